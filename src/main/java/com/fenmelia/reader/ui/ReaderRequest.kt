package com.fenmelia.reader.ui

/**
 * Identifies the document the reader opens, by [docId] or by [uri].
 */
data class ReaderRequest(
    val docId: Long?,
    val uri: String?,
    val copyIfNeeded: Boolean,
)
