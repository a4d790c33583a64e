/*
 * Renders the device PDF at the given index through DeviceFileCard, handing it open and share
 * callbacks bound to that PDF.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenmelia.reader.data.DevicePdf

@Composable
internal fun LazyItemScope.DeviceFileItem(
    items: List<DevicePdf>,
    index: Int,
    onOpen: (DevicePdf) -> Unit,
    onShare: (DevicePdf) -> Unit,
) {
    val pdf = items[index]
    // Keying remember on both the callback and the PDF keeps the same lambdas across
    // recompositions until either of them changes.
    DeviceFileCard(
        pdf,
        remember(onOpen, pdf) { { onOpen(pdf) } },
        remember(onShare, pdf) { { onShare(pdf) } },
    )
}
