/*
 * Undo step for a bookmark rename: restores the record as it was before and refreshes the bookmark
 * list.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

internal class UndoRenameBookmark(
    private val model: ReaderViewModel,
    private val before: BookmarkRecord
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.container.bookmarks.update(before)
        model.refreshBookmarks()
    }
}
