package com.fenmelia.reader.engine

/** Read-only metadata for an opened document. */
data class OpenedPdfInfo(
    val pageCount: Int,
    val pageSizes: List<PageSizePt>,
    val title: String?,
    val author: String?,
    val outline: List<OutlineEntry>,
)
