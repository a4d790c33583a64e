/*
 * Draws one annotation as a row: a colour dot, a text column with type, page, quote, note and
 * time, then edit and delete buttons. Both buttons hand the same record to the callbacks given at
 * construction.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord

internal class AnnotationRowContent(
    private val record: AnnotationRecord,
    private val onEdit: (AnnotationRecord) -> Unit,
    private val onDelete: (AnnotationRecord) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Top alignment keeps the dot and buttons level with the first text line, however many
        // lines the quote and note take.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 4dp top padding lowers the 10dp dot toward the middle of the first label line;
            // colorArgb is read as a packed ARGB colour.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(record.colorArgb)),
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 lets the text take all width left after the dot and the two buttons, which
            // stay at the right edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // pageIndex counts from zero, so pageIndex 0 is shown as page 1.
                Text(
                    AnnoType.label(record.type) + " · " + "第 ${record.pageIndex + 1} 页",
                    style = MaterialTheme.typography.labelLarge,
                )
                // Blank or whitespace-only quotes are skipped; newlines become spaces so the
                // two-line limit counts wrapped text rather than source lines.
                if (record.quote.isNotBlank()) {
                    Text(
                        record.quote.replace('\n', ' '),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The note keeps its own line breaks and is cut with an ellipsis after three
                // lines.
                if (record.note.isNotBlank()) {
                    Text(
                        record.note,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // updatedAt is taken as milliseconds since the epoch; a new formatter is built on
                // each composition, and the year is not shown.
                Text(
                    java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA)
                        .format(java.util.Date(record.updatedAt)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Edit and delete only call back with the record; any confirmation or change happens
            // in the callers.
            IconButton(onClick = { onEdit(record) }) {
                Icon(Icons.Default.Edit, contentDescription = "编辑批注")
            }
            IconButton(onClick = { onDelete(record) }) {
                Icon(Icons.Default.Delete, contentDescription = "删除批注")
            }
        }
    }
}
