// Stand-in for the PDFium binding's text page, backed by PdfBox-Android's PDFTextStripper; see
// README. Boxes are in PDFium's text space: unrotated, origin bottom-left, points, with
// RectF.top the upper edge (top > bottom).
package io.garrania.pdfiumandroid

import android.graphics.RectF
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.Writer
import kotlin.math.abs

class PdfTextPage internal constructor(document: PDDocument, index: Int, private val pageHeight: Float) : AutoCloseable {
    /** The page's characters in reading order; separators the stripper adds have no box. */
    private val chars = StringBuilder()
    private val boxes = mutableListOf<RectF?>()
    private var rects: List<RectF> = emptyList()

    init {
        val stripper = object : PDFTextStripper() {
            override fun writeString(text: String, textPositions: List<TextPosition>) {
                for (position in textPositions) {
                    val box = box(position)
                    position.unicode.forEach { add(it, box) }
                }
            }

            override fun writeWordSeparator() = add(' ', null)

            override fun writeLineSeparator() = add('\n', null)
        }
        stripper.startPage = index + 1
        stripper.endPage = index + 1
        stripper.writeText(document, Writer.nullWriter())
    }

    private fun add(char: Char, box: RectF?) {
        chars.append(char)
        boxes += box
    }

    private fun box(position: TextPosition): RectF {
        val x = position.xDirAdj
        val baseline = pageHeight - position.yDirAdj
        return RectF(x, baseline + position.heightDir, x + position.widthDirAdj, baseline)
    }

    fun textPageCountChars(): Int = chars.length

    fun textPageGetText(startIndex: Int, length: Int): String? {
        if (startIndex < 0 || startIndex > chars.length) return null
        return chars.substring(startIndex, (startIndex + length).coerceAtMost(chars.length))
    }

    fun textPageGetCharBox(index: Int): RectF? = boxes.getOrNull(index)?.let(::RectF)

    /**
     * The character whose box holds ([x], [y]), else the nearest one whose box, widened by the
     * tolerances, holds it; -1 when there is none.
     */
    fun textPageGetCharIndexAtPos(x: Double, y: Double, toleranceX: Double, toleranceY: Double): Int {
        var best = -1
        var bestDistance = Double.MAX_VALUE
        boxes.forEachIndexed { i, box ->
            if (box == null) return@forEachIndexed
            val dx = maxOf(box.left - x, x - box.right, 0.0)
            val dy = maxOf(box.bottom - y, y - box.top, 0.0)
            if (dx > toleranceX || dy > toleranceY) return@forEachIndexed
            val distance = dx * dx + dy * dy
            if (distance < bestDistance) {
                best = i
                bestDistance = distance
            }
        }
        return best
    }

    /** Prepares one rectangle per line run of the range for [textPageGetRect]; returns their count. */
    fun textPageCountRects(startIndex: Int, count: Int): Int {
        val out = mutableListOf<RectF>()
        for (i in startIndex.coerceAtLeast(0) until (startIndex + count).coerceAtMost(boxes.size)) {
            val box = boxes[i] ?: continue
            val last = out.lastOrNull()
            if (last != null && abs(last.bottom - box.bottom) < 0.5f * (box.top - box.bottom).coerceAtLeast(1f) && box.left >= last.left) {
                last.right = maxOf(last.right, box.right)
                last.top = maxOf(last.top, box.top)
                last.bottom = minOf(last.bottom, box.bottom)
            } else {
                out += RectF(box)
            }
        }
        rects = out
        return out.size
    }

    fun textPageGetRect(rectIndex: Int): RectF? = rects.getOrNull(rectIndex)?.let(::RectF)

    override fun close() = Unit
}
