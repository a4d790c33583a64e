/*
 * Adapts a per-record content-type function into an index-based one by looking up
 * items[itemIndex].
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.BookmarkRecord

class BookmarkContentType(
    private val contentType: (BookmarkRecord) -> Any?,
    private val items: List<BookmarkRecord>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
