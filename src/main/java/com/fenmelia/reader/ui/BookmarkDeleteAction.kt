/*
 * Carries one bookmark so a no-argument click handler can pass it to onDelete.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

internal class BookmarkDeleteAction(
    private val onDelete: (BookmarkRecord) -> Unit,
    private val bm: BookmarkRecord,
) : () -> Unit {
    override fun invoke() {
        onDelete(bm)
    }
}
