/*
 * Binds one annotation record to an edit callback; invoking it passes that record.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord

internal class AnnotationEditAction(
    private val onEdit: (AnnotationRecord) -> Unit,
    private val record: AnnotationRecord,
) : () -> Unit {
    override fun invoke() {
        onEdit(record)
    }
}
