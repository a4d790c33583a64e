/*
 * Renders a document's first page at 320 by 440 and saves it as that document's page-zero
 * thumbnail JPEG at quality 82, keyed by the record's hash.
 */
package com.fenmelia.reader.ui

import android.graphics.Bitmap

import com.fenmelia.reader.data.DocumentRecord
import com.fenmelia.reader.engine.PdfEngine

import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope

internal class GenerateCoverThumbnail(
    private val engine: PdfEngine,
    private val model: ReaderViewModel,
    private val record: DocumentRecord
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed or null render returns early, writing nothing.
        val bmp = runCatching { engine.renderPage(pageIndex = 0, targetWidth = 320, targetHeight = 440) }.getOrNull() ?: return
        // Write failures are swallowed, and the bitmap is still recycled afterwards.
        runCatching { FileOutputStream(model.thumbnailFile(record.hash, 0)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) } }
        bmp.recycle()
    }
}
