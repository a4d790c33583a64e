/*
 * Shows one entry of a lazy document list. It reads the record at the given index, builds five
 * action objects bound to that record, and passes them with the record to DocumentCard. Each
 * action is remembered with the record as a key, and also the callback or view model it wraps
 * where that is a key, so recomposition reuses the same instances until one of those keys changes.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenmelia.reader.data.DocumentRecord

// 文档列表中单个条目:为每个文档记住各个操作回调,再交给 DocumentCard 绘制
class LibraryScreenItem(
    private val items: List<DocumentRecord>,
    private val onOpenDocument: (Long, String) -> Unit,
    private val sharePdf: (String, String) -> Unit,
    private val vm: LibraryViewModel,
    private val editing: MutableState<DocumentRecord?>,
    private val deleting: MutableState<DocumentRecord?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index i must be within items, otherwise this throws IndexOutOfBoundsException.
        val record = items[i]
        val open = remember(onOpenDocument, record) { OpenDocumentAction(onOpenDocument, record) }
        val share = remember(sharePdf, record) { ShareDocumentAction(sharePdf, record) }
        val edit = remember(record) { EditDocumentAction(editing, record) }
        val delete = remember(record) { DeleteDocumentAction(deleting, record) }
        val update = remember(vm, record) { UpdateInfoAction(vm, record) }
        DocumentCard(record, open, share, edit, delete, update)
    }
}
