/*
 * Pairs a page index with one RectN and holds no logic.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.RectN

data class TextBoxTarget(
    val pageIndex: Int,
    val rect: RectN,
)
