/*
 * Pairs an exported file's uri string with its shown name.
 */
package com.fenmelia.reader.data

data class ExportResult(val uri: String, val displayName: String)
