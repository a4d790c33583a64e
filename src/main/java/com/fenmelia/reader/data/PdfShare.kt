/*
 * Hands a PDF, given as a file or content URI string, to the system share chooser with read access
 * granted.
 */
package com.fenmelia.reader.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

object PdfShare {

    fun share(context: Context, uriString: String, title: String) {
        val src = Uri.parse(uriString)
        val shareUri = when (src.scheme) {
            "file" -> {
                val file = File(src.path ?: error("文件路径无效"))
                check(file.exists()) { "文件不存在" }
                // The authority must match a declared FileProvider, and the file must lie under
                // its configured paths, or this call throws.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.files",
                    file,
                )
            }
            "content" -> src
            else -> error("不支持分享该文件地址")
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // Setting clipData lets the read-permission grant reach the app picked from the
            // chooser.
            clipData = ClipData.newUri(context.contentResolver, title, shareUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Errors from the checks above are not caught here and reach the caller.
        context.startActivity(Intent.createChooser(intent, "分享 PDF"))
    }
}
