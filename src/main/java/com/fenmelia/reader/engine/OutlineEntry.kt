package com.fenmelia.reader.engine

/** One node of the flattened document outline / TOC. */
data class OutlineEntry(
    val title: String,
    val pageIndex: Int,
    val depth: Int,
)
