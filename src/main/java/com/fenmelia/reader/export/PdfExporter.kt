/*
 * Builds a copy of a PDF with the reader's annotation records written into it. exportAnnotated
 * loads the source document, groups the records by page index and pairs each group with the
 * PageGeometry at the same index. For each record it either paints strokes into the page or
 * attaches annotation objects, then saves the whole document to outputUri. Every position passes
 * through pdfPoint, which pdfBounds, quadPoints and inkStrokes all share, so a page's geometry
 * must match the page being drawn on. A failure on one record is swallowed, so the remaining
 * records still export.
 */
package com.fenmelia.reader.export

import android.content.Context
import android.graphics.Color
import android.net.Uri
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.RectN
import com.fenmelia.reader.engine.PageGeometry
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * 把批注导出为标准 PDF 标注，写入 outputUri 指向的文件。
 * 坐标系: 显示空间归一化坐标 -> PDF 未旋转空间(原点左下)。
 * INK 以内容流直接绘制，其余类型转换成 PDFBox 的标准 PDF annotation。
 */
object PdfExporter {

    /**
     * The password may be null for unprotected files. Records are matched to pages and geometries
     * by pageIndex, and a page that has no geometry is skipped.
     */
    fun exportAnnotated(
        context: Context,
        sourceUri: String,
        password: String?,
        annotations: List<AnnotationRecord>,
        geometries: List<PageGeometry>,
        outputUri: Uri
    ) {
        // A file-scheme URI is read straight from disk, and any other scheme goes through the
        // content resolver.
        val src = Uri.parse(sourceUri)
        val input: InputStream = if (src.scheme == "file") {
            FileInputStream(File(src.path!!))
        } else {
            context.contentResolver.openInputStream(src) ?: error("无法读取原 PDF")
        }
        // The input stream is closed as soon as loading finishes, while the outer use keeps the
        // document open until the save has completed.
        input.use { PDDocument.load(it, password) }.use { doc ->
            val byPage = annotations.groupBy { it.pageIndex }
            for ((pageIndex, list) in byPage) {
                val page = doc.getPage(pageIndex) ?: continue
                val geo = geometries.getOrNull(pageIndex) ?: continue
                for (ann in list) {
                    if (ann.type == "INK") {
                        // Each record runs in its own runCatching, so a malformed record is
                        // silently dropped instead of aborting the export.
                        runCatching { drawInk(doc, page, geo, ann) }
                        continue
                    }
                    runCatching { addAnnotation(doc, page, geo, ann) }
                }
            }
            // Mode "wt" opens the output for writing and truncates it, so no bytes of an older,
            // longer file stay behind. A null stream from the resolver fails the export.
            context.contentResolver.openOutputStream(outputUri, "wt")?.use { out ->
                doc.save(out)
            } ?: error("无法写入导出文件")
        }
    }

    private fun addAnnotation(doc: PDDocument, page: PDPage, geo: PageGeometry, ann: AnnotationRecord) {
        // A record with no rectangles is skipped, because both the bounding box and the quad
        // points are computed from its rects.
        ann.rects.firstOrNull() ?: return
        val bbox = pdfBounds(geo, ann.rects)
        // Quote and note are joined with a blank line between them, e.g. quote "abc" and note "x"
        // give "abc\n\nx"; a record with only a note gives "x".
        val contents = buildString {
            if (ann.quote.isNotBlank()) append(ann.quote)
            if (ann.note.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append(ann.note)
            }
        }
        // NOTE records fall through to the Highlight subtype, so a note is shown as a highlight
        // over its text.
        val a: PDAnnotationMarkup = when (ann.type) {
            "UNDERLINE", "STRIKEOUT", "HIGHLIGHT", "NOTE" -> {
                val subtype = when (ann.type) {
                    "UNDERLINE" -> "Underline"
                    "STRIKEOUT" -> "StrikeOut"
                    else -> "Highlight"
                }
                PDAnnotationTextMarkup(subtype).apply {
                    // Each rectangle contributes four corners, i.e. 8 floats, to the quad point
                    // array.
                    quadPoints = this@PdfExporter.quadPoints(geo, ann.rects)
                    color = pdColor(ann.colorArgb)
                    this.contents = contents
                    isPrinted = true
                }
            }
            "SQUARE" -> {
                PDAnnotationSquareCircle("Square").apply {
                    color = pdColor(ann.colorArgb)
                    borderStyle = PDBorderStyleDictionary().apply {
                        width = 2f
                        style = "S"
                    }
                    this.contents = contents
                }
            }
            else -> PDAnnotationText().apply {
                name = "Comment"
                color = pdColor(ann.colorArgb)
                this.contents = contents
            }
        }
        // These settings apply to every branch. When the contents are blank the type name is used
        // instead, e.g. an unnoted HIGHLIGHT gets the contents "HIGHLIGHT".
        a.rectangle = bbox
        a.isPrinted = true
        a.contents = contents.ifBlank { ann.type }
        a.setModifiedDate(Calendar.getInstance())
        page.annotations.add(a)
        // A TEXTBOX also gets a bordered square over the same box, and that square carries only
        // the note.
        if (ann.type == "TEXTBOX") {
            PDAnnotationSquareCircle("Square").apply {
                color = pdColor(ann.colorArgb)
                rectangle = bbox
                borderStyle = PDBorderStyleDictionary().apply {
                    width = 1.5f
                    style = "S"
                }
                this.contents = ann.note
                isPrinted = true
            }.also { page.annotations.add(it) }
        }
        // NOTE 额外放一个 Text annot(图标)
        if (ann.type == "NOTE" && ann.note.isNotBlank()) {
            // The 20×20 icon's lower-left corner sits 12 pt inside the box's upper-right corner,
            // so the icon overhangs the box by 8 pt to the right and upward.
            val icon = PDAnnotationText().apply {
                name = "Comment"
                color = pdColor(ann.colorArgb)
                this.contents = ann.note
                rectangle = PDRectangle(
                    bbox.upperRightX - 12f,
                    bbox.upperRightY - 12f,
                    20f, 20f
                )
                isPrinted = true
            }
            page.annotations.add(icon)
        }
    }

    private fun drawInk(doc: PDDocument, page: PDPage, geo: PageGeometry, ann: AnnotationRecord) {
        val strokes = inkStrokes(geo, ann.extra)
        if (strokes.isEmpty()) return
        // Alpha is ignored; only the RGB channels, scaled to the 0..1 range, are used.
        val rgb = Color.red(ann.colorArgb) / 255f to
            (Color.green(ann.colorArgb) / 255f to
                Color.blue(ann.colorArgb) / 255f)
        // The stream appends to the existing page content. Compression is on, and the last true
        // resets the graphics context, so transforms left by the page's own content do not distort
        // the strokes.
        PDPageContentStream(
            doc, page, PDPageContentStream.AppendMode.APPEND, true, true
        ).use { stream ->
            stream.setStrokingColor(rgb.first, rgb.second.first, rgb.second.second)
            stream.setLineWidth(inkWidth(ann.extra, geo))
            // Style 1 gives round line caps and round joins.
            stream.setLineCapStyle(1)
            stream.setLineJoinStyle(1)
            for (pts in strokes) {
                // A stroke needs at least two points (4 floats) to form a line.
                if (pts.size < 4) continue
                stream.moveTo(pts[0], pts[1])
                var i = 2
                while (i + 1 < pts.size) {
                    stream.lineTo(pts[i], pts[i + 1])
                    i += 2
                }
                stream.stroke()
            }
        }
    }

    /** 显示空间归一化坐标 -> PDF 用户空间(原点左下, 单位 pt, 未旋转的 mediabox 空间)。 */
    private fun pdfPoint(geo: PageGeometry, nx: Float, ny: Float): Pair<Float, Float> {
        // Normalized values are clamped to 0..1 and then scaled to the display size, so a point
        // outside the page lands on its edge.
        val xd = nx.coerceIn(0f, 1f) * geo.displayWidth
        val yd = ny.coerceIn(0f, 1f) * geo.displayHeight
        val (xu, yu) = geo.displayToUnrotated(xd, yd)
        // The y value is flipped against the unrotated height, e.g. a yu of 100 on a 792 pt tall
        // page becomes 692.
        return xu to (geo.unrotatedHeight - yu)
    }

    private fun pdfBounds(geo: PageGeometry, rects: List<RectN>): PDRectangle {
        // All four corners of every rectangle are collected, so the box is correct whichever
        // corner ends up lowest after the mapping.
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (r in rects) {
            val pts = listOf(
                pdfPoint(geo, r.left, r.top),
                pdfPoint(geo, r.right, r.top),
                pdfPoint(geo, r.left, r.bottom),
                pdfPoint(geo, r.right, r.bottom)
            )
            for ((x, y) in pts) {
                minX = min(minX, x); minY = min(minY, y)
                maxX = max(maxX, x); maxY = max(maxY, y)
            }
        }
        // Width and height are raised to at least 1 pt, so a degenerate rectangle still yields a
        // valid box.
        return PDRectangle(minX, minY, (maxX - minX).coerceAtLeast(1f), (maxY - minY).coerceAtLeast(1f))
    }

    /** 每个矩形四点: 左上 -> 右上 -> 左下 -> 右下(PDF 坐标, 原点左下)。 */
    private fun quadPoints(geo: PageGeometry, rects: List<RectN>): FloatArray {
        // Each rectangle writes 8 floats: x and y for each of its four corners.
        val out = FloatArray(rects.size * 8)
        var i = 0
        for (r in rects) {
            val tl = pdfPoint(geo, r.left, r.top)
            val tr = pdfPoint(geo, r.right, r.top)
            val bl = pdfPoint(geo, r.left, r.bottom)
            val br = pdfPoint(geo, r.right, r.bottom)
            // TL, TR, BL, BR
            for ((x, y) in listOf(tl, tr, bl, br)) {
                out[i++] = x
                out[i++] = y
            }
        }
        return out
    }

    private fun inkStrokes(geo: PageGeometry, extra: String): List<FloatArray> {
        // The extra JSON is expected to look like {"strokes":[[[x,y],...],...],"width":w}. Blank
        // or unparseable text yields no strokes.
        if (extra.isBlank()) return emptyList()
        val root = runCatching { JSONObject(extra) }.getOrNull() ?: return emptyList()
        val arr = root.optJSONArray("strokes") ?: return emptyList()
        val out = mutableListOf<FloatArray>()
        for (si in 0 until arr.length()) {
            val stroke = arr.optJSONArray(si) ?: continue
            val pts = FloatArray(stroke.length() * 2)
            var pi = 0
            for (pj in 0 until stroke.length()) {
                // A point that is not an array is skipped. pi counts only the floats actually
                // written, and copyOf(pi) trims the unused tail.
                val p = stroke.optJSONArray(pj) ?: continue
                val x = p.optDouble(0).toFloat()
                val y = p.optDouble(1).toFloat()
                val (px, py) = pdfPoint(geo, x, y)
                pts[pi++] = px
                pts[pi++] = py
            }
            // A stroke with fewer than two valid points is dropped here.
            if (pi >= 4) out.add(pts.copyOf(pi))
        }
        return out
    }

    private fun inkWidth(extra: String, geo: PageGeometry): Float {
        val root = runCatching { JSONObject(extra) }.getOrNull() ?: return 2f
        // The width is a fraction of the display width. The default 0.003 on a 600-unit-wide page
        // gives 1.8 pt, and the result is clamped to 0.5..12.
        val w = root.optDouble("width", 0.003).toFloat()
        return (w * geo.displayWidth).coerceIn(0.5f, 12f)
    }

    /**
     * Alpha is discarded, and the annotation colour is built as opaque DeviceRGB with each channel
     * in 0..1.
     */
    private fun pdColor(argbInt: Int): PDColor {
        val r = Color.red(argbInt) / 255f
        val g = Color.green(argbInt) / 255f
        val b = Color.blue(argbInt) / 255f
        return PDColor(floatArrayOf(r, g, b), PDDeviceRGB.INSTANCE)
    }
}
