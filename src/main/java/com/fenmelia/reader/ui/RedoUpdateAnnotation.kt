package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord

/** Stores [after] and then reloads the annotation list. */
internal class RedoUpdateAnnotation(
    private val model: ReaderViewModel,
    private val after: AnnotationRecord,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The update is awaited before the reload, so the refreshed list already includes this
        // record.
        model.container.annotations.update(after)
        model.refreshAnnotations()
    }
}
