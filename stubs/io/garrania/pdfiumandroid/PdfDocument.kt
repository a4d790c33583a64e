// Stand-in for the PDFium binding's document, backed by PdfBox-Android; see README.
package io.garrania.pdfiumandroid

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import com.tom_roush.pdfbox.rendering.PDFRenderer
import io.garrania.pdfiumandroid.api.Bookmark

class PdfDocument internal constructor(internal val document: PDDocument) : AutoCloseable {
    internal val renderer by lazy { PDFRenderer(document) }

    class Meta(val title: String?, val author: String?)

    val pageCount: Int get() = document.numberOfPages

    val documentMeta: Meta
        get() = document.documentInformation.let { Meta(it.title, it.author) }

    /** The outline in document order; an entry whose target cannot be found points at page -1. */
    val tableOfContents: List<Bookmark>
        get() = document.documentCatalog.documentOutline?.let(::bookmarks).orEmpty()

    private fun bookmarks(node: PDOutlineNode): List<Bookmark> = node.children().map { item ->
        val page = runCatching { item.findDestinationPage(document) }.getOrNull()
        val index = page?.let { document.pages.indexOf(it) } ?: -1
        Bookmark(item.title, index.toLong(), bookmarks(item))
    }

    fun openPage(index: Int): PdfPage? =
        if (index in 0 until pageCount) PdfPage(this, index, document.getPage(index)) else null

    override fun close() = document.close()
}
