/*
 * Exercises the reader's sheets end to end. Each test opens the same three-page PDF, preloaded
 * with two annotations, opens a sheet from the reader and checks the page counter, the stored
 * records or the exported files. openAnnotated sets docId, which stored and the bookmark checks
 * read, so it must run first in every test. Export tests answer the create-document picker through
 * the activity shadow. They wait for the confirming toast before reading the written file.
 */
package com.fenmelia.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.RectN
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The reader's sheets: outline, search, annotations, bookmarks, thumbnails, export and info. */
@RunWith(AndroidJUnit4::class)
class ReaderSheetsTest : ScreenTest() {
    /**
     * Id of the document that openAnnotated imported; it stays 0 until then.
     */
    private var docId = 0L

    /** Opens a three-page PDF that already has a highlight on page 1 and a note on page 3. */
    private fun openAnnotated() {
        val file = pdf("sheets.pdf")
        val record = import(file)
        docId = record.id
        // The records are inserted before the document is clicked, so the reader finds them when
        // it opens.
        runBlocking {
            container.annotations.insert(
                AnnotationRecord(docId = docId, pageIndex = 0, type = AnnoType.HIGHLIGHT, colorArgb = 0xFFFFEB3B.toInt(), rects = listOf(RectN(0.1f, 0.1f, 0.3f, 0.13f)), quote = "alpha", startChar = 0, endChar = 5),
            )
            container.annotations.insert(
                AnnotationRecord(docId = docId, pageIndex = 2, type = AnnoType.NOTE, colorArgb = 0xFFFF9800.toInt(), rects = listOf(RectN(0.1f, 0.1f, 0.3f, 0.13f)), quote = "gamma", note = "check this"),
            )
        }
        // Clicking the library row opens the reader, which shows 1 / 3 once the first page is
        // ready.
        click("sheets.pdf")
        waitForText("1 / 3")
    }

    private fun stored() = runBlocking { container.annotations.list(docId) }

    @Test
    fun outlineEntryGoesToItsPage() {
        openAnnotated()
        click("目录")
        // The outline entry is expected to jump to the last page.
        click("Chapter 3")
        waitForText("3 / 3")
    }

    @Test
    fun searchListsHitsStepsAndClears() {
        openAnnotated()
        click("查找")
        // onNode requires exactly one text field on screen here; it fails on none or several.
        compose.onNode(hasSetTextAction()).performTextReplacement("alpha")
        click("搜索")
        // The counter shows the current hit and the total; the second hit is expected on page 3
        // and is listed as a row.
        waitForText("1 / 2 个结果")
        compose.onNodeWithText("第 3 页").assertExists()
        click("下一个")
        waitForText("2 / 2 个结果")
        waitForText("3 / 3")
        click("清除")
        // The substring match catches any counter text, so no match means the search was cleared.
        waitUntil { compose.onAllNodesWithText("个结果", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun annotationsAreFilteredEditedAndDeleted() {
        openAnnotated()
        click("批注")
        // Matched as a substring because the note need not be the node's whole text.
        waitForText("check this", substring = true)
        // The notes filter should hide the highlight, so its quote alpha disappears; the all
        // filter brings it back.
        click("笔记")
        waitUntil { compose.onAllNodesWithText("alpha").fetchSemanticsNodes().isEmpty() }
        click("全部")
        waitForText("alpha")
        // Index 0 edits the first listed annotation, and stored()[0] is then expected to carry the
        // new note, so list order and store order must agree.
        compose.onAllNodesWithContentDescription("编辑")[0].performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("first word")
        click("保存")
        waitUntil { stored()[0].note == "first word" }
        // Deleting the first entry must leave only the note, which shows that the highlight was
        // listed first.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitUntil { stored().map { it.type } == listOf(AnnoType.NOTE) }
    }

    @Test
    fun bookmarkIsAddedRenamedAndDeleted() {
        openAnnotated()
        click("书签")
        click("把当前页加入书签")
        // The new bookmark is expected to show up labelled with the current page, page 1.
        waitForText("第 1 页")
        compose.onAllNodesWithContentDescription("重命名")[0].performClick()
        waitForText("重命名书签")
        compose.onNode(hasSetTextAction()).performTextReplacement("Opening")
        click("保存")
        // The rename is checked in storage rather than on screen.
        waitUntil { runBlocking { container.bookmarks.list(docId) }.map { it.label } == listOf("Opening") }
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitUntil { runBlocking { container.bookmarks.list(docId) }.isEmpty() }
    }

    @Test
    fun thumbnailsShowAndTheCoverIsListed() {
        openAnnotated()
        click("缩略图")
        // Thumbnails are found by content description, one per page number; they appear after
        // rendering, so the test polls.
        waitUntil { compose.onAllNodesWithContentDescription("第 3 页").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("第 3 页")[0].performClick()
        waitForText("3 / 3")
        back()
        // Back leaves the reader for the library, where the document's cover is expected by its
        // content description.
        waitUntil { compose.onAllNodesWithContentDescription("封面").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Picks [name] in the create-document picker that the last click started: a file with older, longer content. */
    private fun pick(name: String): File {
        // The file is pre-filled with 300,000 characters, 50,000 copies of a six-character word.
        // An export that wrote over it without truncating would leave that word behind.
        val file = File(activity.cacheDir, "out/$name").apply { parentFile!!.mkdirs(); writeText("stale ".repeat(50_000)) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The picker result is fed back as if the user had chosen this file's URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return file
    }

    @Test
    fun exportsWriteSidecarMarkdownAndAnnotatedPdf() {
        openAnnotated()
        click("导出")
        click("标注备份（JSON）")
        val sidecar = pick("backup.json")
        // The toast shows that the write has finished, so the file is read only after it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "标注备份已导出" }
        val json = JSONObject(sidecar.readText())
        // The sidecar declares its schema and holds both preloaded annotations.
        assertEquals("fenmelia.sidecar.v1", json.getString("schema"))
        assertEquals(2, json.getJSONArray("annotations").length())

        click("导出")
        click("Markdown 笔记")
        val markdown = pick("notes.md")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Markdown 笔记已导出" }
        val text = markdown.readText()
        // The note is expected under a heading for page 3 and a sub-heading that names its quote,
        // followed by its text.
        assertTrue(text, text.contains("## 第 3 页") && text.contains("### 笔记：gamma") && text.contains("check this"))

        click("导出")
        click("带批注的 PDF")
        val annotated = pick("annotated.pdf")
        waitUntil { ShadowToast.getTextOfLatestToast() == "带批注 PDF 已导出，原文件未修改" }
        // No file may still contain the pre-filled word, which shows that each export replaced the
        // whole content.
        assertTrue(listOf(sidecar, markdown, annotated).none { it.readText().contains("stale") })
        PDDocument.load(annotated).use { doc ->
            assertEquals(listOf("Highlight"), doc.getPage(0).annotations.map { it.subtype })
            assertEquals(listOf("Highlight", "Text"), doc.getPage(2).annotations.map { it.subtype })
        }
    }

    @Test
    fun infoEditsShowInTheLibrary() {
        openAnnotated()
        click("信息")
        // The first text field is taken as the title, as the library check after back confirms.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Renamed Book")
        click("已读")
        click("保存")
        waitUntil { ShadowToast.getTextOfLatestToast() == "文档信息已保存" }
        back()
        waitForText("Renamed Book")
        // The library row must show the new title and the chosen status.
        waitForText("已读")
    }
}
