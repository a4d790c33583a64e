/*
 * Renders one scanned device PDF as a tappable card. Opening and sharing are left to the caller's
 * callbacks, so the card keeps no state of its own.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenmelia.reader.data.DevicePdf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One PDF found on the device: name, path, size and date; tap opens it. */
@Composable
fun DeviceFileCard(pdf: DevicePdf, onOpen: () -> Unit, onShare: () -> Unit) {
    // The whole card is the open target. The share button inside it handles its own click instead.
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column whatever width the share button leaves, so long
            // names and paths ellipsize rather than push the button out.
            Column(Modifier.weight(1f)) {
                Text(pdf.name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(pdf.path, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The modified value is read as epoch milliseconds by Date. A new SimpleDateFormat
                // is made on each composition, and it prints year first, down to the minute.
                Text(
                    formatSize(pdf.size) + " · " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(pdf.modified)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, "分享") }
        }
    }
}
