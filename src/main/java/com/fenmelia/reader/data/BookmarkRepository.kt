/*
 * Each bookmark operation hands the matching ReaderDb call to withContext(Dispatchers.IO), so
 * callers in any coroutine suspend while the database work runs on the IO dispatcher.
 */
package com.fenmelia.reader.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookmarkRepository(private val db: ReaderDb) {
    suspend fun list(docId: Long): List<BookmarkRecord> = withContext(Dispatchers.IO) { db.listBookmarks(docId) }
    /**
     * Gives back the record that insertBookmark returns, not the argument passed in.
     */
    suspend fun insert(record: BookmarkRecord): BookmarkRecord = withContext(Dispatchers.IO) { db.insertBookmark(record) }
    suspend fun update(record: BookmarkRecord) { withContext(Dispatchers.IO) { db.updateBookmark(record) } }
    suspend fun delete(id: Long) { withContext(Dispatchers.IO) { db.deleteBookmark(id) } }
    suspend fun get(docId: Long, page: Int): BookmarkRecord? = withContext(Dispatchers.IO) { db.findBookmark(docId, page) }
}
