/*
 * Shares a document by handing its uri and effective title to the supplied share function.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.DocumentRecord

internal class ShareDocumentAction(
    private val sharePdf: (String, String) -> Unit,
    private val doc: DocumentRecord,
) : () -> Unit {
    override fun invoke() = sharePdf(doc.uri, doc.effectiveTitle)
}
