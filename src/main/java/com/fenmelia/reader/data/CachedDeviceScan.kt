/*
 * Holds one device scan's PDF list, mode, note and scan timestamp.
 */
package com.fenmelia.reader.data

data class CachedDeviceScan(
    val files: List<DevicePdf>,
    val mode: DeviceScanMode,
    val note: String,
    val scannedAt: Long,
)
