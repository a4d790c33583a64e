/*
 * Draws one annotation row for a lazy list: invoke reads the AnnotationRecord at index i from
 * items, shows a clickable rounded Surface with two text lines beside AnnotationActionIcons, then
 * a faint divider. The jump, edit and delete callbacks are not called here; each is wrapped with
 * the record in an action object, so a tap hands that exact record back to the caller.
 */
@file:Suppress("FunctionName", "UNUSED_PARAMETER")

package com.fenmelia.reader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenmelia.reader.data.AnnotationRecord

class AnnotationItem(
    private val items: List<AnnotationRecord>,
    private val onJump: (AnnotationRecord) -> Unit,
    private val onEdit: (AnnotationRecord) -> Unit,
    private val onDelete: (AnnotationRecord) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the caller must pass an index below items.size.
        val record = items[i]
        Surface(
            onClick = remember(onJump, record) { AnnotationJumpAction(onJump, record) },
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the text column take all the width left after the action icons.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = annotationLabel(record),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = annotationPageLabel(record),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                AnnotationActionIcons(
                    annotation = record,
                    onEdit = AnnotationEditAction(onEdit, record),
                    onDelete = AnnotationDeleteAction(onDelete, record),
                )
            }
        }
        // The outline color at 15% alpha keeps the divider faint.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
        )
    }
}
