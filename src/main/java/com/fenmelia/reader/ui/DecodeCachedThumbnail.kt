/*
 * Decodes a cached thumbnail file into a bitmap, as a suspend function whose coroutine scope goes
 * unused.
 */
package com.fenmelia.reader.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class DecodeCachedThumbnail(
    private val cached: File
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // Null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(cached.absolutePath)
    }
}
