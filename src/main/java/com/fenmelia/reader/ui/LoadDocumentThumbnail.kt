package com.fenmelia.reader.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.fenmelia.reader.data.DocumentRecord

import java.io.File

/** Thumbnail cached at filesDir/thumbs/<hash24>_0.jpg; null when it does not exist. */
internal suspend fun loadDocumentThumbnail(context: Context, doc: DocumentRecord): Bitmap? {
        // take(24) uses a shorter hash whole instead of throwing.
        val f = File(context.filesDir, "thumbs/${doc.hash.take(24)}_0.jpg")
        // A file that exists but cannot be decoded also gives null.
        return if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }
