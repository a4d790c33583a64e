/*
 * Redo step for a bookmark rename: writes the renamed record back and refreshes the bookmark list.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

internal class RedoRenameBookmark(
    private val model: ReaderViewModel,
    private val after: BookmarkRecord
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.container.bookmarks.update(after)
        model.refreshBookmarks()
    }
}
