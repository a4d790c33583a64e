/*
 * Turns a Uri into an ImportedFile holding a display name, the content's SHA-256 hex digest, its
 * byte count, and either the original uri string or a file uri to a copy. The hash is computed
 * first, so the copy's name comes from the content. Identical content therefore maps to one file
 * under filesDir/imports, which is reused when it is non-empty. The source stream is opened once
 * for hashing and again for copying.
 */
package com.fenmelia.reader.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class DocumentStorage(private val context: Context) {
    fun import(uri: Uri, copyIfNeeded: Boolean): ImportedFile {
        val displayName = displayName(uri)
        val (hash, size) = hash(uri)
        val uriString = if (copyIfNeeded) copyToInternal(uri, hash) else uri.toString()
        return ImportedFile(uriString, hash, size, displayName)
    }

    fun displayName(uri: Uri): String {
        // For file uris, the last element of the path is used. Other uris query DISPLAY_NAME, and
        // a blank value, an empty cursor or any exception falls back to the last path segment and
        // then to "document.pdf".
        if (uri.scheme == "file") return uri.path?.let { File(it).name } ?: "document.pdf"
        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index)?.takeIf { it.isNotBlank() } else null
                } else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
    }

    // Returns the hex SHA-256 of the content and its size in bytes.
    fun hash(uri: Uri): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val input = context.contentResolver.openInputStream(uri) ?: error("无法读取文件")
        var size = 0L
        input.use {
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a 0 also ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
                size += read
            }
        }
        // Each byte becomes two lowercase hex digits, and a negative byte is treated as unsigned,
        // so -1 gives "ff". A 32-byte digest yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) } to size
    }

    private fun copyToInternal(uri: Uri, hash: String): String {
        val dir = File(context.filesDir, "imports").apply { mkdirs() }
        val target = File(dir, "$hash.pdf")
        // Because the name is the content hash, an existing non-empty file is returned without
        // copying.
        if (target.exists() && target.length() > 0) return Uri.fromFile(target).toString()
        // The copy is written beside the target and renamed once complete, so an interrupted copy
        // never stands under the final name.
        val part = File(dir, "$hash.pdf.part")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(part).use { output -> input.copyTo(output, 65536) }
        } ?: error("无法复制文件")
        // A failed rename throws rather than returning a uri to a file that doesn't exist.
        if (!part.renameTo(target)) error("无法复制文件")
        return Uri.fromFile(target).toString()
    }
}
