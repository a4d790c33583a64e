package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord

/**
 * Binds one record to onJump so the click handler takes no arguments.
 */
internal class AnnotationJumpAction(
    private val onJump: (AnnotationRecord) -> Unit,
    private val record: AnnotationRecord,
) : () -> Unit {
    override fun invoke() {
        onJump(record)
    }
}
