/*
 * Undo step for an annotation edit: writes back the earlier record, then refreshes the annotation
 * list.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord

internal class UndoUpdateAnnotation(
    private val model: ReaderViewModel,
    private val before: AnnotationRecord
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.container.annotations.update(before)
        model.refreshAnnotations()
    }
}
