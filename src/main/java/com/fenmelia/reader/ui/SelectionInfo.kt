/*
 * Public record of a page, its offsets, the quote text and a RectN list.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.RectN

data class SelectionInfo(
    val pageIndex: Int,
    val start: Int,
    val endExclusive: Int,
    val quote: String,
    val rects: List<RectN>,
)
