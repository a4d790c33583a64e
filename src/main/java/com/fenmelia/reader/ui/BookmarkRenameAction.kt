/*
 * Stores one bookmark into a shared MutableState when invoked, replacing whatever that state held
 * before.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.MutableState

import com.fenmelia.reader.data.BookmarkRecord

internal class BookmarkRenameAction(
    private val bm: BookmarkRecord,
    private val renaming: MutableState<BookmarkRecord?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = bm
    }
}
