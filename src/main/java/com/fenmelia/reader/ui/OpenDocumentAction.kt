/*
 * Opens a document by passing its id and uri to the supplied callback when invoked.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.DocumentRecord

internal class OpenDocumentAction(
    private val onOpenDocument: (Long, String) -> Unit,
    private val doc: DocumentRecord,
) : () -> Unit {
    override fun invoke() = onOpenDocument(doc.id, doc.uri)
}
