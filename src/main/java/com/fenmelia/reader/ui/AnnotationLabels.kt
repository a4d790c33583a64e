/*
 * Turns annotation records into text and small controls for annotation lists. The main label falls
 * back from quote to note to type. The caption adds the one-based page, and the row shows a colour
 * dot beside edit and delete buttons whose actions the caller supplies.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord

/** The text an annotation stands for: its quote, else its note, else its type. */
internal fun annotationLabel(record: AnnotationRecord): String =
    record.quote.ifBlank { record.note }.replace('\n', ' ').ifBlank { AnnoType.label(record.type) }

/**
 * The note is appended only when a quote exists too, since without a quote annotationLabel already
 * shows the note. For example, a record with pageIndex 4 and tag x reads as its type label, page
 * 5, then #x.
 */
internal fun annotationPageLabel(record: AnnotationRecord): String {
    val note = if (record.quote.isNotBlank() && record.note.isNotBlank()) " · ${record.note.replace('\n', ' ')}" else ""
    val tag = if (record.tag.isNotBlank()) " · #${record.tag}" else ""
    return "${AnnoType.label(record.type)} · 第 ${record.pageIndex + 1} 页$note$tag"
}

/** The annotation's colour, then its edit and delete buttons. */
@Composable
internal fun AnnotationActionIcons(annotation: AnnotationRecord, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(Color(annotation.colorArgb)))
        IconButton(onClick = onEdit, content = ComposableSingletons.editIcon)
        IconButton(onClick = onDelete, content = ComposableSingletons.deleteIcon)
    }
}
