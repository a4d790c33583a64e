/*
 * Wraps DocumentStorage and ReaderDb behind suspend functions that each move their work onto
 * Dispatchers.IO, so callers can use them from the main thread. An import takes two calls in
 * order: importPdf reads the content, and then saveDocument stores the resulting ImportedFile's
 * hash, uri string, name and size with the page count.
 */
package com.fenmelia.reader.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DocumentRepository(
    private val context: Context,
    private val db: ReaderDb,
) {
    private val storage = DocumentStorage(context)

    suspend fun importPdf(uri: Uri, copyIfNeeded: Boolean = false): ImportedFile = withContext(Dispatchers.IO) {
        storage.import(uri, copyIfNeeded)
    }

    suspend fun saveDocument(file: ImportedFile, pageCount: Int, title: String?, author: String?): DocumentRecord = withContext(Dispatchers.IO) {
        val record = db.upsertDocument(file.hash, file.uriString, file.displayName, file.size, pageCount)
        // A title is written only when the stored one is blank and a non-blank one is given. An
        // existing title is never replaced, and author is saved only along with a title. Tags and
        // status are passed back unchanged.
        if (record.title.isNullOrBlank() && !title.isNullOrBlank()) {
            db.updateDocumentInfo(record.id, title, author, record.tags, record.status)
        }
        // The record is read again so the result includes any title just written; the !! throws if
        // the row is gone.
        db.getDocument(record.id)!!
    }

    suspend fun list(sort: String = "last_opened_at DESC") = withContext(Dispatchers.IO) { db.listDocuments(sort) }

    suspend fun get(id: Long) = withContext(Dispatchers.IO) { db.getDocument(id) }

    suspend fun saveReadingState(docId: Long, page: Int, offset: Float, zoom: Float, layoutMode: Int): Unit = withContext(Dispatchers.IO) {
        db.updateReadingState(docId, page, offset, zoom, layoutMode)
    }

    suspend fun updateInfo(docId: Long, title: String?, author: String?, tags: String?, status: Int): Unit = withContext(Dispatchers.IO) {
        db.updateDocumentInfo(docId, title, author, tags, status)
    }

    suspend fun delete(docId: Long): Unit = withContext(Dispatchers.IO) { db.deleteDocument(docId) }
}
