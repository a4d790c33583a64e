/*
 * Binds one annotation record to a jump callback; invoking it passes that record.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord

internal class AnnotationJumpAction(
    private val onJump: (AnnotationRecord) -> Unit,
    private val record: AnnotationRecord,
) : () -> Unit {
    override fun invoke() {
        onJump(record)
    }
}
