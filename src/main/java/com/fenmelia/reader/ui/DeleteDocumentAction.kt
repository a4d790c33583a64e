/*
 * Marks a document as pending deletion by storing it in a shared Compose state holder when
 * invoked.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.MutableState

import com.fenmelia.reader.data.DocumentRecord

internal class DeleteDocumentAction(
    private val deleting: MutableState<DocumentRecord?>,
    private val doc: DocumentRecord,
) : () -> Unit {
    override fun invoke() {
        deleting.value = doc
    }
}
