/*
 * One outline entry with its target page, nesting depth and child entries.
 */
package com.fenmelia.reader.data

data class OutlineNode(
    val title: String,
    val pageIndex: Int,
    val depth: Int,
    val children: List<OutlineNode> = emptyList(),
)
