/*
 * Marks a document as being edited by storing it in a shared Compose state holder when invoked.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.MutableState

import com.fenmelia.reader.data.DocumentRecord

internal class EditDocumentAction(
    private val editing: MutableState<DocumentRecord?>,
    private val doc: DocumentRecord,
) : () -> Unit {
    override fun invoke() {
        editing.value = doc
    }
}
