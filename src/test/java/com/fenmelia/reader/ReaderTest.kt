/*
 * Covers the reader's open states and navigation: password prompts, a file that fails to parse,
 * restoring the last reading position, and horizontal paging with zoom. Each test imports or opens
 * a generated PDF through the ScreenTest helpers. It then acts on the screen or on the reader view
 * directly, and waits for the page counter or the stored state.
 */
package com.fenmelia.reader

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.LayoutMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The reader screen: open states, reading position, layouts. */
@RunWith(AndroidJUnit4::class)
class ReaderTest : ScreenTest() {
    @Test
    fun passwordIsAskedRefusedAndAccepted() {
        import(pdf("locked.pdf", password = "s3cret"))
        // Matched as a substring, so extra text in the row's label does not break the match.
        click("locked.pdf", substring = true)
        waitForText("该 PDF 需要密码")
        // The first attempt types into the field found by its label; the retry replaces that text,
        // since typing again would append to the wrong password.
        compose.onNodeWithText("密码").performTextInput("wrong")
        click("打开")
        waitForText("密码错误，请重试")
        compose.onNode(hasSetTextAction()).performTextReplacement("s3cret")
        click("打开")
        waitForText("1 / 3")
    }

    @Test
    fun notAPdfShowsItsFailure() {
        // A plain-text file with a .pdf name is imported like any other, and fails only when the
        // reader parses it.
        val file = File(activity.cacheDir, "src/notes.pdf").apply { parentFile!!.mkdirs(); writeText("plain words") }
        import(file)
        click("notes.pdf")
        waitForText("无法打开文档")
        waitForText("PDF 解析失败", substring = true)
    }

    @Test
    fun positionIsRestoredOnReopen() {
        val record = openInReader(pdf("book.pdf"), "book.pdf")
        // goToPage acts on the view, so it runs on the UI thread; page index 2 is the third page.
        activity.runOnUiThread { readerView.goToPage(2, 0.25f) }
        back()
        waitForText("导入 PDF")
        // The stored last page is polled because it is saved after the reader is left.
        waitUntil { runBlocking { container.documents.get(record.id)!!.lastPage } == 2 }
        click("book.pdf")
        waitForText("3 / 3")
        // The reopened view must start at that same page index.
        assertEquals(2, readerView.positionSnapshot()!!.pageIndex)
    }

    @Test
    fun horizontalPagingTurnsPagesByTap() {
        container.settings.update { it.copy(defaultLayout = LayoutMode.HORIZONTAL) }
        openInReader(pdf("paged.pdf"), "paged.pdf")
        assertEquals(LayoutMode.HORIZONTAL, readerView.layoutMode)
        // A tap at 90 percent of the width turns forward, and one at 10 percent turns back.
        tap(readerView.width * 0.9f, readerView.height / 2f)
        waitForText("2 / 3")
        tap(readerView.width * 0.1f, readerView.height / 2f)
        waitForText("1 / 3")
        click("放大")
        // One zoom-in step is expected to give 1.25, and reset to return to 1.
        assertEquals(1.25f, readerView.zoom)
        click("重置缩放")
        assertEquals(1f, readerView.zoom)
    }
}
