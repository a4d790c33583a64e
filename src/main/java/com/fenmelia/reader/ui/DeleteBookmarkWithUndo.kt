/*
 * Deletes one bookmark, refreshes the bookmark list, then pushes an undo entry whose undo and redo
 * actions act through one shared reference to the record.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class DeleteBookmarkWithUndo(
    private val record: BookmarkRecord,
    private val model: ReaderViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Shared with the undo action; redo deletes whatever record it holds.
        val current = AtomicReference<BookmarkRecord?>(record)
        // Deletion comes before pushing the entry, so the entry is only offered once the record is
        // gone.
        model.container.bookmarks.delete(record.id)
        // Refresh right after deleting so the shown list drops the bookmark before undo becomes
        // available.
        model.refreshBookmarks()
        model.pushUndo(
            UndoEntry(
                undo = UndoDeleteBookmark(current, model),
                redo = {
                    model.container.bookmarks.delete(current.get()!!.id)
                    model.refreshBookmarks()
                }
            )
        )
    }
}
