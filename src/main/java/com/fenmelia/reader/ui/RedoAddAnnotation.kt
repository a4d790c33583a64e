/*
 * Re-inserts the annotation held in the shared reference, stores the returned record there so
 * later deletes use its id, then reloads annotations.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord
import java.util.concurrent.atomic.AtomicReference

internal class RedoAddAnnotation(
    private val current: AtomicReference<AnnotationRecord?>,
    private val model: ReaderViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Requires a non-null record; the copy has id 0.
        val inserted = model.container.annotations.insert(current.get()!!.copy(id = 0))
        current.set(inserted)
        model.refreshAnnotations()
    }
}
