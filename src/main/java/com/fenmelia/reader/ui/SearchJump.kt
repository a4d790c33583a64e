/*
 * Holds a page index plus start and end-exclusive offsets, nothing more.
 */
package com.fenmelia.reader.ui

data class SearchJump(
    val pageIndex: Int,
    val start: Int,
    val endExclusive: Int,
)
