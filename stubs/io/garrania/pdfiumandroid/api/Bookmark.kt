// Stand-in for the PDFium binding's outline entry (no registry serves the binding); see README.
package io.garrania.pdfiumandroid.api

/** One outline entry: its title, target page index and nested entries. */
class Bookmark(
    val title: String?,
    val pageIdx: Long,
    val children: List<Bookmark>,
)
