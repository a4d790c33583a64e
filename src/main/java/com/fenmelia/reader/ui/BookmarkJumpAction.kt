/*
 * Carries one bookmark so a no-argument click handler can pass it to onJump.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

internal class BookmarkJumpAction(
    private val onJump: (BookmarkRecord) -> Unit,
    private val bm: BookmarkRecord,
) : () -> Unit {
    override fun invoke() {
        onJump(bm)
    }
}
