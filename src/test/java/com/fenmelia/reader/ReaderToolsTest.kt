/*
 * Drives the reader's annotation tools and reading settings with touches on the reader view. It
 * then checks the annotation records stored for the opened document, and the activity window's
 * flags and brightness. Touch points are given in PDF points on page 1 and converted by at, which
 * assumes page 1 fills the view's width from its top. Every test calls open first, because stored
 * needs docId and at needs a laid-out view with a nonzero width.
 */
package com.fenmelia.reader

import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.ColorMode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Selection, notes, ink, eraser, text boxes, undo / redo and the reading settings. */
@RunWith(AndroidJUnit4::class)
class ReaderToolsTest : ScreenTest() {
    private var docId = 0L

    private fun open() {
        docId = openInReader(pdf("tools.pdf"), "tools.pdf").id
        // The view must have a width before at can scale points.
        waitUntil { readerView.width > 0 }
    }

    private fun stored(): List<AnnotationRecord> = runBlocking { container.annotations.list(docId) }

    /** A point of page 1, which opens at the view's top, from PDF points measured from its top left. */
    private fun at(xPt: Float, yPt: Float): Pair<Float, Float> {
        // The page is taken to fit the view's width, so the same scale applies on both axes: for a
        // 1080 px view the scale is about 1.76, and (90, 84) becomes about (159, 148).
        val scale = readerView.width / 612f
        return xPt * scale to yPt * scale
    }

    @Test
    fun selectedWordIsHighlightedAndNoted() {
        open()
        // "alpha" starts at x 72 on the baseline 92 pt from the top, in 24 pt type.
        touch(listOf(at(90f, 84f)), holdMillis = 800)
        click("高亮")
        waitUntil { stored().isNotEmpty() }
        val highlight = stored().single()
        assertEquals(AnnoType.HIGHLIGHT, highlight.type)
        assertEquals("alpha", highlight.quote)
        // The range is end-exclusive: 0 to 5 spans the five letters.
        assertEquals(0 to 5, highlight.startChar to highlight.endChar)
        val rect = highlight.rects.single()
        // Rect values are fractions of the page: left 72/612 ≈ 0.118 and the 92 pt baseline 92/792
        // ≈ 0.116.
        assertTrue("$rect", rect.left in 0.11f..0.13f && rect.bottom in 0.10f..0.13f)

        // x 150 on the same line falls on the next word, whose quote is expected to be "one".
        touch(listOf(at(150f, 84f)), holdMillis = 800)
        click("添加笔记")
        compose.onNode(hasSetTextAction()).performTextReplacement("remember this")
        click("添加")
        waitUntil { stored().size == 2 }
        val note = stored().last()
        assertEquals(AnnoType.NOTE to "one", note.type to note.quote)
        assertEquals("remember this", note.note)
    }

    @Test
    fun inkIsStoredErasedAndBroughtBackByUndo() {
        open()
        click("画笔")
        touch(listOf(at(100f, 300f), at(200f, 320f), at(300f, 300f)))
        waitUntil { stored().isNotEmpty() }
        val ink = stored().single()
        assertEquals(AnnoType.INK, ink.type)
        val extra = JSONObject(ink.extra)
        val stroke = extra.getJSONArray("strokes").getJSONArray(0)
        assertEquals(3, stroke.length())
        // Points are stored as fractions of the page: 100/612 ≈ 0.163 across and 300/792 ≈ 0.379
        // down, each within 0.01.
        assertEquals(100 / 612.0, stroke.getJSONArray(0).getDouble(0), 0.01)
        assertEquals(300 / 792.0, stroke.getJSONArray(0).getDouble(1), 0.01)
        assertTrue(extra.getDouble("width") > 0)

        click("橡皮擦")
        // Between the stroke's first two recorded points, on the line drawn from one to the other.
        tap(at(150f, 310f).first, at(150f, 310f).second)
        waitUntil { stored().isEmpty() }
        // Undo brings the erased stroke back, and redo erases it again.
        click("撤销")
        waitUntil { stored().size == 1 }
        click("重做")
        waitUntil { stored().isEmpty() }
    }

    @Test
    fun textBoxIsDraggedAndWritten() {
        open()
        click("文本框工具")
        touch(listOf(at(100f, 400f), at(250f, 440f), at(400f, 480f)))
        waitForText("文字")
        compose.onNode(hasSetTextAction()).performTextReplacement("boxed words")
        click("添加")
        waitUntil { stored().isNotEmpty() }
        val box = stored().single()
        assertEquals(AnnoType.TEXTBOX to "boxed words", box.type to box.note)
        // The drag ends at x 400, which sets the box's right edge to 400/612 ≈ 0.654.
        assertEquals(400 / 612f, box.rects.single().right, 0.01f)
    }

    @Test
    fun nightModeAndKeepScreenOnTakeEffect() {
        open()
        // Keep-screen-on is expected to be set on opening; clicking the setting turns it off.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        click("设置")
        click("夜间")
        click("保持屏幕常亮")
        waitUntil { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0 }
        assertEquals(ColorMode.NIGHT, readerView.settings.colorMode)
        // The page's white paper is drawn dark.
        waitUntil { darkPixels(drawView(readerView)) > readerView.width * readerView.height / 2 }
        // Brightness is changed through the settings store rather than the UI, and must still
        // reach the window's screenBrightness.
        container.settings.update { it.copy(brightness = 0.4f) }
        waitUntil { activity.window.attributes.screenBrightness == 0.4f }
        click("自动")
        // The automatic choice clears the override, which the window reports as
        // BRIGHTNESS_OVERRIDE_NONE.
        waitUntil { activity.window.attributes.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
    }
}
