/*
 * Carries the PDFs found by a device scan, the scan mode used, and an optional note.
 */
package com.fenmelia.reader.data

data class DeviceScanResult(
    val files: List<DevicePdf>,
    val mode: DeviceScanMode,
    val note: String = "",
)
