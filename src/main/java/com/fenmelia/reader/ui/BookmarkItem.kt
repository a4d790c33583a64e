/*
 * Draws one bookmark row for a lazy list: invoke reads the BookmarkRecord at index i and shows its
 * label and page number in a column, followed by rename and delete icon buttons. Tapping the row
 * wraps onJump, the rename button writes the bookmark into the shared renaming state, and the
 * delete button wraps onDelete. Each handler is built through remember, so the same instance
 * survives recomposition until its keys change.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.fenmelia.reader.data.BookmarkRecord

@Suppress("FunctionName", "UNUSED_PARAMETER")
class BookmarkItem(
    private val items: List<BookmarkRecord>,
    private val onJump: (BookmarkRecord) -> Unit,
    private val onDelete: (BookmarkRecord) -> Unit,
    private val renaming: MutableState<BookmarkRecord?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the index must be below items.size.
        val bm = items[i]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = remember(onJump, bm) { BookmarkJumpAction(onJump, bm) })
                    .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = bm.label, style = MaterialTheme.typography.bodyLarge)
                // The shown number is pageIndex + 1, so a pageIndex of 0 appears as 1.
                Text(
                    text = "第 ${bm.pageIndex + 1} 页",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Only sets renaming.value to this bookmark; whatever reads that state decides what
            // happens next.
            IconButton(onClick = remember(bm) { BookmarkRenameAction(bm, renaming) }) {
                Icon(Icons.Filled.Edit, contentDescription = "重命名", modifier = Modifier.size(18.dp))
            }
            IconButton(onClick = remember(onDelete, bm) { BookmarkDeleteAction(onDelete, bm) }) {
                Icon(Icons.Filled.Delete, contentDescription = "删除", modifier = Modifier.size(18.dp))
            }
        }
    }
}
