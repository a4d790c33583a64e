/*
 * Deletes one annotation from the store and from the in-memory list, then pushes an undo entry
 * whose first action re-inserts it and whose second deletes it again.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class DeleteAnnotationWithUndo(
    private val record: AnnotationRecord,
    private val model: ReaderViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Shared by both actions, so each re-insert updates it and the next delete uses the newest
        // row id.
        val ref = AtomicReference<AnnotationRecord?>(record)
        model.container.annotations.delete(record.id)
        // Drops the record from the current list by id instead of reloading.
        model._annotations.value = model._annotations.value.filterNot { it.id == record.id }
        model.pushUndo(UndoEntry(
            {
                // Inserts a copy with id reset to 0 and keeps the returned record for the delete
                // action.
                val inserted = model.container.annotations.insert(ref.get()!!.copy(id = 0))
                ref.set(inserted)
                model.refreshAnnotations()
            },
            {
                model.container.annotations.delete(ref.get()!!.id)
                model.refreshAnnotations()
            },
        ))
    }
}
