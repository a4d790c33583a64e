package com.fenmelia.reader.data

/** One search result: a character range on a page, with a snippet. */
data class SearchHit(
    val pageIndex: Int,
    val charStart: Int,
    val charEnd: Int,
    val snippet: String,
)
