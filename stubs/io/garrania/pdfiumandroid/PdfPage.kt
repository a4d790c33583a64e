// Stand-in for the PDFium binding's page, backed by PdfBox-Android; see README.
package io.garrania.pdfiumandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.AnnotationFilter

class PdfPage internal constructor(
    private val doc: PdfDocument,
    private val index: Int,
    private val page: PDPage,
) : AutoCloseable {
    /** Clockwise rotation in quarter turns, 0..3. */
    val pageRotation: Int get() = Math.floorMod(page.rotation, 360) / 90

    private val box get() = page.cropBox
    private val turned get() = pageRotation % 2 == 1

    /** Width in points as displayed, after the rotation. */
    val pageWidthPoint: Float get() = if (turned) box.height else box.width
    val pageHeightPoint: Float get() = if (turned) box.width else box.height

    /**
     * Draws the page, as displayed, into [bitmap] at ([startX], [startY]) scaled to [drawSizeX] by
     * [drawSizeY] pixels, on a white page; annotations of the file are drawn only when
     * [renderAnnot] is set. The last three arguments are not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun renderPageBitmap(
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        drawSizeX: Int,
        drawSizeY: Int,
        renderAnnot: Boolean,
        textMask: Boolean,
        canvasColor: Int,
        pageBackgroundColor: Int,
    ) {
        val renderer = doc.renderer
        renderer.annotationsFilter = if (renderAnnot) AnnotationFilter { true } else AnnotationFilter { false }
        val scale = maxOf(drawSizeX / pageWidthPoint, drawSizeY / pageHeightPoint)
        val image = renderer.renderImage(index, scale)
        val target = RectF(startX.toFloat(), startY.toFloat(), (startX + drawSizeX).toFloat(), (startY + drawSizeY).toFloat())
        Canvas(bitmap).apply {
            drawRect(target, Paint().apply { color = Color.WHITE })
            drawBitmap(image, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        image.recycle()
    }

    fun openTextPage(): PdfTextPage = PdfTextPage(doc.document, index, box.height)

    override fun close() = Unit
}
