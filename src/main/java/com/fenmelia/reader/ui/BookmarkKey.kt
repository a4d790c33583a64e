/*
 * Turns a per-record key function into an index-based one; the keys must stay unique within the
 * list.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

class BookmarkKey(
    private val key: (BookmarkRecord) -> Any,
    private val items: List<BookmarkRecord>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
