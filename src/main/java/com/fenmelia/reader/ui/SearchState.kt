package com.fenmelia.reader.ui

import com.fenmelia.reader.data.SearchHit

/**
 * The defaults describe no query: no hits, nothing running, zero progress and no focused hit.
 */
data class SearchState(
    val query: String = "",
    val hits: List<SearchHit> = emptyList(),
    val running: Boolean = false,
    val progress: Float = 0f,
    /** Index of the focused hit in [hits], or -1 when none. */
    val activeIndex: Int = -1,
)
