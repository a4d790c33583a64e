/*
 * Internal selection record with the same fields as SelectionInfo; info() copies them across
 * unchanged.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.RectN

internal data class TextSelection(
    val pageIndex: Int,
    val start: Int,
    val endExclusive: Int,
    val quote: String,
    val rects: List<RectN>,
) {
    fun info() = SelectionInfo(pageIndex, start, endExclusive, quote, rects)
}
