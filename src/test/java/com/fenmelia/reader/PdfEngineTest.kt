/*
 * Opens generated PDFs with PdfEngine straight from file URIs and checks what it reports. The
 * checks cover page count and display size, title and outline, page text, character boxes and hit
 * tests, word ranges, selection rectangles and rendered pixels. The rotation test checks that
 * sizes and boxes come out in display orientation. The password and parse tests check which
 * exception each failed open raises. Every engine opened successfully here is closed through use
 * or close.
 */
package com.fenmelia.reader

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.engine.PasswordRequiredException
import com.fenmelia.reader.engine.PdfEngine
import com.fenmelia.reader.engine.PdfOpenException
import com.fenmelia.reader.engine.WrongPasswordException
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** PdfEngine through the PDFium stand-in: sizes, outline, text, hit tests, rendering, passwords. */
@RunWith(AndroidJUnit4::class)
class PdfEngineTest {
    private val context = ApplicationProvider.getApplicationContext<FenmeLiaApp>()

    /**
     * A null password opens without one; the engine takes the file URI as a string.
     */
    private fun open(file: File, password: String? = null) = PdfEngine.open(context, Uri.fromFile(file).toString(), password)

    @Test
    fun readsPagesOutlineAndText() = runBlocking {
        val file = makePdf(context, File(context.cacheDir, "a.pdf"), listOf("hello world", "second page"))
        open(file).use { engine ->
            assertEquals(2, engine.pageCount)
            // 612 by 792 points is the page size the generated PDFs are expected to have.
            assertEquals(612f, engine.geometries[0].displayWidth)
            assertEquals(792f, engine.geometries[0].displayHeight)
            assertEquals("Sample", engine.title)
            assertEquals(listOf("Chapter 1" to 0, "Chapter 2" to 1), engine.outline().map { it.title to it.pageIndex })
            val text = engine.pageText(0)
            assertTrue(text, text.startsWith("hello world"))
            // "world" is drawn at x 72 + width of "hello ", baseline 700 pt from the bottom (92 from the top).
            val box = engine.charBox(0, 6)!!
            // Hitting the centre of a character's own box must map back to that character's index.
            val index = engine.charIndexAt(0, box.centerX(), box.centerY())
            assertEquals(6, index)
            // The word range is inclusive, 6..10 covering w to d, while rangeRects below takes 11,
            // one past the last character.
            assertEquals(6..10, engine.wordRangeAt(0, index))
            val rects = engine.rangeRects(0, 6, 11)
            assertEquals(1, rects.size)
            // In top-down page coordinates, the rectangle starts above the 92 pt baseline, reaches
            // below 80 pt and begins right of the 72 pt margin.
            assertTrue(rects[0].top < 92f && rects[0].bottom > 80f && rects[0].left > 72f)
            // 306 by 396 is half the page size; more than 1000 dark pixels shows that the text was
            // drawn.
            val bitmap = engine.renderPage(0, 306, 396)!!
            assertTrue(darkPixels(bitmap) > 1000)
        }
    }

    @Test
    fun rotatedPagesReportDisplayedSize() = runBlocking {
        val file = makePdf(context, File(context.cacheDir, "r.pdf"), listOf("turned"), rotation = 90)
        open(file).use { engine ->
            assertEquals(792f, engine.geometries[0].displayWidth)
            assertEquals(1, engine.geometries[0].rotation)
            val box = engine.charBox(0, 0)!!
            // Rotated a quarter turn clockwise, the text's start (x 72) lands near the display's top.
            assertTrue("$box", box.top in 60f..80f)
        }
    }

    @Test(expected = PasswordRequiredException::class)
    fun encryptedWithoutPassword() {
        open(makePdf(context, File(context.cacheDir, "p.pdf"), listOf("secret"), password = "pw")).close()
    }

    @Test
    fun encryptedWithWrongThenRightPassword() {
        val file = makePdf(context, File(context.cacheDir, "p.pdf"), listOf("secret"), password = "pw")
        // runCatching keeps the wrong-password failure from ending the test, so the right password
        // can then be tried on the same file.
        assertTrue(runCatching { open(file, "nope") }.exceptionOrNull() is WrongPasswordException)
        open(file, "pw").use { assertEquals(1, it.pageCount) }
    }

    @Test(expected = PdfOpenException::class)
    fun notAPdf() {
        val file = File(context.cacheDir, "n.pdf").apply { writeText("just text") }
        open(file).close()
    }
}
