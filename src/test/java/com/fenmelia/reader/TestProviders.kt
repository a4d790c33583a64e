/*
 * Two content providers stand in for device sources in tests. TestMediaProvider lists the files of
 * its companion list as a media index, and TestTreeProvider serves a document tree below a root
 * directory. Tests must set the companion fields before the app queries; root is lateinit and
 * throws until it is set. Each query builds a MatrixCursor with the requested columns, and
 * openFile returns a read-only descriptor for the file the uri names, while writes are ignored.
 */
package com.fenmelia.reader

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File

/** The device's media index in tests: the files of [files], by their position as _ID. */
class TestMediaProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * projection!! throws on a null projection, so callers must name their columns. Selection,
     * arguments and order are ignored, so every file is always returned.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection!!).apply {
            files.forEachIndexed { id, file ->
                addRow(projection.map { column ->
                    when (column) {
                        // The list index serves as _ID, so openFile can turn the uri's last
                        // segment back into a file: "2" gives files[2].
                        MediaStore.Files.FileColumns._ID -> id.toLong()
                        MediaStore.Files.FileColumns.DISPLAY_NAME -> file.name
                        MediaStore.Files.FileColumns.SIZE -> file.length()
                        // Milliseconds are cut to seconds, so 5_432 ms gives 5.
                        MediaStore.Files.FileColumns.DATE_MODIFIED -> file.lastModified() / 1000
                        else -> "application/pdf"
                    }
                })
            }
        }

    /**
     * A last segment that is not an index within files throws.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt()], ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        var files: List<File> = emptyList()
    }
}

/** A granted folder tree in tests: document ids are paths below [root]. */
class TestTreeProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The id "root" is the root itself; any other id is a path relative to it.
     */
    private fun file(id: String) = if (id == "root") root else File(root, id)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        // A uri ending in "children" lists the directory's entries, and listFiles()!! throws if
        // the id is not a directory. Otherwise the one row describes the document itself.
        val files = if (uri.lastPathSegment == "children") file(id).listFiles()!!.toList() else listOf(file(id))
        return MatrixCursor(projection!!).apply {
            files.forEach { f ->
                addRow(projection.map { column ->
                    when (column) {
                        // This inverts file(), so ids round-trip: root/a/b.pdf gives "a/b.pdf".
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID -> if (f == root) "root" else f.relativeTo(root).path
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME -> f.name
                        // Directories report the directory MIME type so callers can descend; every
                        // other file counts as a PDF whatever its name.
                        DocumentsContract.Document.COLUMN_MIME_TYPE -> if (f.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "application/pdf"
                        DocumentsContract.Document.COLUMN_SIZE -> f.length()
                        // Kept in milliseconds, as DocumentsContract uses, unlike the seconds of
                        // the media provider.
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                        else -> 0
                    }
                })
            }
        }
    }

    /**
     * Always read-only, whatever [mode] asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        lateinit var root: File
        const val AUTHORITY = "com.example.tree"
    }
}
