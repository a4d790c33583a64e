/*
 * Holds a page index, start and end-exclusive offsets, and a list of RectN rectangles.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.RectN

internal data class SearchMark(
    val pageIndex: Int,
    val start: Int,
    val endExclusive: Int,
    val rects: List<RectN>,
)
