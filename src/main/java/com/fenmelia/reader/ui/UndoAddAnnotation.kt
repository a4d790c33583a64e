/*
 * Deletes the annotation whose id the shared reference currently holds, then reloads annotations
 * from the store.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord
import java.util.concurrent.atomic.AtomicReference

internal class UndoAddAnnotation(
    private val model: ReaderViewModel,
    private val current: AtomicReference<AnnotationRecord?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Throws if the reference holds null.
        model.container.annotations.delete(current.get()!!.id)
        model.refreshAnnotations()
    }
}
