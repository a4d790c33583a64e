/*
 * Deletes the bookmark whose id the shared reference currently holds, then reloads bookmarks from
 * the store.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord
import java.util.concurrent.atomic.AtomicReference

internal class UndoAddBookmark(
    private val model: ReaderViewModel,
    private val current: AtomicReference<BookmarkRecord?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Throws if the reference holds null.
        model.container.bookmarks.delete(current.get()!!.id)
        model.refreshBookmarks()
    }
}
