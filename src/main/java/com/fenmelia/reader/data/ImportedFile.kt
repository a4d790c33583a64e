/*
 * Holds an imported file's URI string, hash, size and display name.
 */
package com.fenmelia.reader.data

data class ImportedFile(
    val uriString: String,
    val hash: String,
    val size: Long,
    val displayName: String,
)
