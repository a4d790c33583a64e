/*
 * Restores a deleted bookmark by inserting a copy, keeping the returned record in the shared
 * reference, then reloading bookmarks.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord
import java.util.concurrent.atomic.AtomicReference

internal class UndoDeleteBookmark(
    private val ref: AtomicReference<BookmarkRecord?>,
    private val model: ReaderViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Requires a non-null record; the copy has id 0, and the record returned by insert
        // replaces the old one.
        val inserted = model.container.bookmarks.insert(ref.get()!!.copy(id = 0))
        ref.set(inserted)
        model.refreshBookmarks()
    }
}
