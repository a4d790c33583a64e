/*
 * Exports generated one-page PDFs with PdfExporter.exportAnnotated and reloads the output with
 * PDFBox to check what each annotation record became. Records carry rectangles normalised to the
 * displayed page. The test passes a matching PageGeometry so the exporter can map them into PDF
 * user space, including on a page rotated 90 degrees. Markup types are checked as PDF annotations,
 * by subtype, rectangle and quad points. Ink is checked as path operators in the page's content
 * stream.
 */
package com.fenmelia.reader

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.RectN
import com.fenmelia.reader.engine.PageGeometry
import com.fenmelia.reader.export.PdfExporter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The annotated PDF: each type as its PDF annotation, placed in PDF space; ink drawn on the page. */
@RunWith(AndroidJUnit4::class)
class PdfExporterTest {
    private val app = ApplicationProvider.getApplicationContext<FenmeLiaApp>()

    /**
     * Every record sits on page 0 in opaque green with the quote "q"; only the type, rectangle,
     * note and extra vary.
     */
    private fun record(type: String, rect: RectN, note: String = "", extra: String = "") =
        AnnotationRecord(docId = 1, pageIndex = 0, type = type, colorArgb = 0xFF00FF00.toInt(), rects = listOf(rect), quote = "q", note = note, extra = extra)

    private fun export(annotations: List<AnnotationRecord>, rotation: Int = 0): PDDocument {
        val source = makePdf(app, File(app.cacheDir, "src.pdf"), listOf("page"), rotation = rotation)
        val out = File(app.cacheDir, "out.pdf")
        // The rotated geometry swaps the size to 792 by 612 and sets rotation 1, the quarter turn
        // that matches rotation = 90 in the source PDF.
        val geometry = if (rotation == 0) PageGeometry(612f, 792f, 0) else PageGeometry(792f, 612f, 1)
        PdfExporter.exportAnnotated(app, Uri.fromFile(source).toString(), null, annotations, listOf(geometry), Uri.fromFile(out))
        // The caller must close the returned document; both tests do so through use.
        return PDDocument.load(out)
    }

    @Test
    fun typesBecomeTheirAnnotationsAtTheirPlace() {
        val rect = RectN(0.1f, 0.1f, 0.3f, 0.2f)
        export(
            listOf(
                record(AnnoType.HIGHLIGHT, rect),
                record(AnnoType.UNDERLINE, rect),
                record(AnnoType.STRIKEOUT, rect),
                record(AnnoType.NOTE, rect, note = "n"),
                record(AnnoType.TEXTBOX, rect, note = "t"),
            ),
        ).use { doc ->
            val annotations = doc.getPage(0).annotations
            // Five records give seven annotations: a note is expected as a Highlight plus a Text
            // annotation, and a text box as a Text plus a Square, all in record order.
            assertEquals(listOf("Highlight", "Underline", "StrikeOut", "Highlight", "Text", "Text", "Square"), annotations.map { it.subtype })
            val box = annotations[0].rectangle
            // The normalised rect (0.1, 0.1)–(0.3, 0.2) on 612 by 792 gives x 0.1×612 = 61.2 and
            // 0.3×612 = 183.6. Because PDF y grows upward, y is 792 − 0.2×792 = 633.6 and 792 −
            // 0.1×792 = 712.8. Values are rounded to one decimal to absorb float error.
            assertEquals(listOf(61.2f, 633.6f, 183.6f, 712.8f), listOf(box.lowerLeftX, box.lowerLeftY, box.upperRightX, box.upperRightY).map { Math.round(it * 10) / 10f })
            // The note's contents join the quote and the note with a blank line between them.
            assertEquals("q\n\nn", annotations[3].contents)
            // Quad points run top-left, top-right, bottom-left, bottom-right.
            assertEquals(listOf(61.2f, 712.8f, 183.6f, 712.8f), (annotations[0] as PDAnnotationTextMarkup).quadPoints.take(4).map { Math.round(it * 10) / 10f })
        }
    }

    @Test
    fun inkIsDrawnIntoThePageOfARotatedPage() {
        // Ink geometry is JSON in extra: strokes of normalised display points plus a normalised
        // width.
        val ink = """{"strokes":[[[0.5,0.5],[0.6,0.5]]],"width":0.01}"""
        export(listOf(record(AnnoType.INK, RectN(0.5f, 0.5f, 0.6f, 0.5f), extra = ink)), rotation = 90).use { doc ->
            val page = doc.getPage(0)
            // Ink is expected as drawing in the page content, not as an annotation.
            assertEquals(0, page.annotations.size)
            // The last content stream is read because the drawing is expected after the page's own
            // content; ISO-8859-1 maps each byte to one char, so the operators read as text.
            val content = page.contentStreams.asSequence().map { it.createInputStream().readBytes().toString(Charsets.ISO_8859_1) }.last()
            // On a page turned a quarter clockwise, the display point (0.5, 0.5) of 792 x 612 is
            // PDF (306, 396), and a step right on the display is a step up the unrotated page.
            assertEquals(content, true, content.contains("306 396 m") && content.contains("306 475.2") && content.contains("7.92 w"))
        }
    }
}
