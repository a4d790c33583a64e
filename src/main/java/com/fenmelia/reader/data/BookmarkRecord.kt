/*
 * Holds one labelled bookmark on a document page, stamped at creation time.
 */
package com.fenmelia.reader.data

data class BookmarkRecord(
    val id: Long = 0,
    val docId: Long,
    val pageIndex: Int,
    val label: String,
    val createdAt: Long = System.currentTimeMillis(),
)
