/*
 * Saves a bitmap to a cache file as JPEG at quality 78, catching failures into a Result instead of
 * throwing.
 */
package com.fenmelia.reader.ui

import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope

internal class WriteCachedThumbnail(
    private val cached: File,
    private val bmp: Bitmap
) : suspend (CoroutineScope) -> Result<Boolean> {
    override suspend fun invoke(scope: CoroutineScope): Result<Boolean> {
        return runCatching {
            // The Boolean is the return value of compress, and an open or write exception becomes
            // a failed Result.
            FileOutputStream(cached).use { bmp.compress(Bitmap.CompressFormat.JPEG, 78, it) }
        }
    }
}
