/*
 * Provides the library's document card, an edit form for a document's info, and shared formatting
 * for sizes and reading status. The card loads its cover off the main thread, keyed by the
 * document's hash, and shows a plain placeholder until a bitmap arrives. Status changes go out
 * through onStatus from a dropdown built from every ReadingStatus entry. The form keeps its own
 * editable copies of the fields, resets them when a different record is passed, and hands all four
 * values to onSave at once.
 */
package com.fenmelia.reader.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenmelia.reader.data.DocumentRecord
import com.fenmelia.reader.data.ReadingStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An exhaustive when over the enum, so a new ReadingStatus entry fails to compile until it gets a
 * label. The stored Int goes through ReadingStatus.from first.
 */
internal fun statusLabel(status: Int) = when (ReadingStatus.from(status)) {
    ReadingStatus.UNREAD -> "未读"
    ReadingStatus.READING -> "阅读中"
    ReadingStatus.FINISHED -> "已读"
}

/** One document of the library: cover, title, author, pages, status and its actions. */
@Composable
fun DocumentCard(
    doc: DocumentRecord,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onStatus: (Int) -> Unit,
) {
    val context = LocalContext.current
    // produceState restarts when doc.hash changes, so a card recomposed for another document
    // reloads its cover. Until the load finishes, or if it yields null, the placeholder shows.
    val cover by produceState<Bitmap?>(null, doc.hash) {
        value = withContext(Dispatchers.IO) { loadDocumentThumbnail(context, doc) }
    }
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Local copy so the delegated state can be smart-cast to non-null.
            val image = cover
            if (image != null) {
                Image(image.asImageBitmap(), contentDescription = "封面", modifier = Modifier.size(56.dp, 76.dp))
            } else {
                Box(Modifier.size(56.dp, 76.dp).background(Color(0xFFCFD8DC)), contentAlignment = Alignment.Center) {
                    Text("PDF", color = Color(0xFF263238))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(doc.effectiveTitle, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // isNullOrBlank smart-casts the nullable author, so Text receives a non-null
                // String.
                if (!doc.author.isNullOrBlank()) Text(doc.author, style = MaterialTheme.typography.bodyMedium)
                Text("${doc.pageCount} 页 · ${formatSize(doc.size)}", style = MaterialTheme.typography.bodySmall)
                // Local to this card, so opening one card's status menu leaves the others closed.
                var menu by remember { mutableStateOf(false) }
                Box {
                    TextButton(onClick = { menu = true }) { Text(statusLabel(doc.status)) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Every entry is offered, including the current one. Choosing one closes
                        // the menu first and then calls onStatus with the entry's Int value.
                        ReadingStatus.entries.forEach { status ->
                            DropdownMenuItem(
                                text = { Text(statusLabel(status.value)) },
                                onClick = { menu = false; onStatus(status.value) },
                            )
                        }
                    }
                }
            }
            Column {
                IconButton(onClick = onShare) { Icon(Icons.Default.Share, "分享") }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "编辑") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "删除") }
            }
        }
    }
}

/** Title, author, tags and status of a document, saved together. */
@Composable
internal fun DocumentInfoForm(doc: DocumentRecord, onSave: (String, String, String, Int) -> Unit, onCancel: (() -> Unit)? = null) {
    // remember(doc) resets all four fields whenever the caller passes a record unequal to the last
    // one, which drops edits not yet saved.
    var title by remember(doc) { mutableStateOf(doc.title.orEmpty()) }
    var author by remember(doc) { mutableStateOf(doc.author.orEmpty()) }
    var tags by remember(doc) { mutableStateOf(doc.tags.orEmpty()) }
    // The status is kept as the raw Int value that ReadingStatus entries carry, and is compared
    // with entry.value for the chips.
    var status by remember(doc) { mutableIntStateOf(doc.status) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty title shows the display name as a placeholder only. onSave still receives the
        // empty string.
        OutlinedTextField(title, { title = it }, label = { Text("标题") }, placeholder = { Text(doc.displayName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(author, { author = it }, label = { Text("作者") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(tags, { tags = it }, label = { Text("标签") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReadingStatus.entries.forEach { entry ->
                FilterChip(selected = status == entry.value, onClick = { status = entry.value }, label = { Text(statusLabel(entry.value)) })
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The cancel button exists only when a handler is given.
            if (onCancel != null) TextButton(onClick = onCancel, content = ComposableSingletons.cancelText)
            // The fields are sent exactly as typed, without trimming.
            TextButton(onClick = { onSave(title, author, tags, status) }, content = ComposableSingletons.saveText)
        }
    }
}

/**
 * The thresholds are binary: 1 shl 20 is 1,048,576 and 1 shl 10 is 1,024. So 1,572,864 bytes
 * prints 1.5 MB, 1,536 prints 1.5 KB, and 1,023 prints 1023 B. format uses the default locale's
 * decimal separator.
 */
internal fun formatSize(bytes: Long): String = when {
    bytes >= 1 shl 20 -> "%.1f MB".format(bytes / 1048576.0)
    bytes >= 1 shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
