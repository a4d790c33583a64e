/*
 * Binds one annotation record to a delete callback; invoking it passes that record.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord

internal class AnnotationDeleteAction(
    private val onDelete: (AnnotationRecord) -> Unit,
    private val record: AnnotationRecord,
) : () -> Unit {
    override fun invoke() {
        onDelete(record)
    }
}
