/*
 * Describes one device PDF by its URI, name, path, size and modified time.
 */
package com.fenmelia.reader.data

data class DevicePdf(
    val uri: String,
    val name: String,
    val path: String,
    val size: Long,
    val modified: Long,
)
