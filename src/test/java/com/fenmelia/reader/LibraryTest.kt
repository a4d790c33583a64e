/*
 * Drives the library screen through Compose UI tests that share the ScreenTest setup. Each test
 * imports generated PDFs, clicks through the screen, then checks both the screen text and the
 * records read back from container. Several tests set the all-files-access app op through
 * Robolectric's AppOpsManager shadow, or register test content providers, before they open the
 * device-files tab. The tab's scan-source label depends on that setup. Intents the screen starts
 * are never run: the tests take them from the activity shadow and, for pickers, feed a result
 * back.
 */
package com.fenmelia.reader

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.BookmarkRecord
import com.fenmelia.reader.data.ReadingStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The library screen: documents, sorting, editing, deleting, sharing and the device files. */
@RunWith(AndroidJUnit4::class)
class LibraryTest : ScreenTest() {
    /**
     * Returns the node's top edge in root coordinates, so a smaller value means the text sits
     * higher on screen; fetchSemanticsNode fails unless exactly one node matches the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * MODE_ALLOWED grants the manage-external-storage op for this app's uid and MODE_ERRORED
     * denies it, which lets each test choose the scan source the device-files tab should report.
     */
    private fun setAllFilesAccess(allowed: Boolean) {
        val appOps = activity.getSystemService(AppOpsManager::class.java)
        shadowOf(appOps).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
        )
    }

    /**
     * Stepping down to STARTED pauses the activity and stepping back to RESUMED resumes it, giving
     * the screen a fresh resume, as after returning from system settings.
     */
    private fun resume() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun documentsAreListedSortedAndOpened() {
        import(pdf("apple.pdf", listOf("a")))
        import(pdf("zebra.pdf", listOf("z", "z")))
        // With no sort picked yet, the later import is expected above the earlier one.
        waitForText("zebra.pdf")
        assertTrue(top("zebra.pdf") < top("apple.pdf"))
        // After the sort label is clicked, the titles are expected in alphabetical order;
        // waitUntil polls because the list recomposes after the click.
        click("标题")
        waitUntil { top("apple.pdf") < top("zebra.pdf") }
        click("zebra.pdf")
        // The counter reads 1 / 2 because zebra.pdf was built with two pages.
        waitForText("1 / 2")
    }

    @Test
    fun infoAndStatusAreEdited() {
        val doc = import(pdf("draft.pdf"))
        // Index 0 takes the edit button of the first row; the library holds only this document
        // here.
        compose.onAllNodesWithContentDescription("编辑")[0].performClick()
        waitForText("编辑文档信息")
        // The first text field is expected to hold the title, as the assertion on the stored title
        // confirms.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Final Draft")
        click("保存")
        waitForText("Final Draft")
        // The status control is clicked at its current value and then at the new one; the stored
        // status is polled because the write lands after the click.
        click("未读")
        click("阅读中")
        waitUntil { runBlocking { container.documents.get(doc.id)!!.status } == ReadingStatus.READING.value }
        assertEquals("Final Draft", runBlocking { container.documents.get(doc.id)!!.title })
    }

    @Test
    fun deleteAsksFirstAndTakesAnnotationsAlong() {
        val doc = import(pdf("old.pdf"))
        runBlocking {
            container.annotations.insert(AnnotationRecord(docId = doc.id, pageIndex = 0, type = AnnoType.NOTE, colorArgb = 0, rects = emptyList(), note = "n"))
            container.bookmarks.insert(BookmarkRecord(docId = doc.id, pageIndex = 0, label = "b"))
        }
        // The first attempt is cancelled to show that the dialog guards the delete: the row must
        // still be there.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        click("取消")
        compose.onNodeWithText("old.pdf").assertExists()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitForText("删除文档")
        // The confirm button shares its text with the icons' content description, but text
        // matchers ignore content descriptions, so only the button matches.
        compose.onAllNodesWithText("删除")[0].performClick()
        waitUntil { compose.onAllNodesWithText("old.pdf").fetchSemanticsNodes().isEmpty() }
        runBlocking {
            // The annotation and bookmark inserted above must be gone along with the document.
            assertTrue(container.annotations.list(doc.id).isEmpty())
            assertTrue(container.bookmarks.list(doc.id).isEmpty())
        }
    }

    @Test
    fun shareStartsAChooserWithAContentUri() {
        import(pdf("shared.pdf"))
        compose.onAllNodesWithContentDescription("分享")[0].performClick()
        // The share click starts nothing real; the chooser intent is read from the activity
        // shadow.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer API levels, hence the
        // suppressions.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must be a content URI under the app's own authority, and the subject must be
        // the file name.
        assertEquals("content", stream.scheme)
        assertEquals("com.fenmelia.reader.files", stream.authority)
        assertEquals("shared.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun allFilesAccessFindsPdfsInStorageAndOpensOne() {
        // The PDF is written into external storage's Download folder, so it can only be reached by
        // scanning storage rather than through an import.
        makePdf(activity, File(Environment.getExternalStorageDirectory(), "Download/found.pdf"), listOf("x"))
        click("设备文件")
        waitForText("found.pdf")
        // This test never calls setAllFilesAccess and relies on the default setup reporting the
        // all-files scan.
        waitForText("扫描方式：所有文件访问")
        click("found.pdf")
        waitForText("1 / 1")
        // Back returns to the tab the user left.
        back()
        waitForText("扫描方式：所有文件访问")
    }

    @Test
    fun withoutAccessTheMediaIndexIsUsedAndAccessIsOffered() {
        setAllFilesAccess(false)
        // The file sits in the cache dir and reaches the tab through TestMediaProvider's list.
        val indexed = makePdf(activity, File(activity.cacheDir, "media/indexed.pdf"), listOf("m", "m"))
        // The list must be set before the provider is registered under the media authority that
        // MediaStore queries use.
        TestMediaProvider.files = listOf(indexed)
        Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        click("设备文件")
        waitForText("indexed.pdf")
        waitForText("扫描方式：系统媒体库")
        click("授权所有文件访问")
        // The grant button is expected to start the system's all-files-access settings screen.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Access granted in the system settings: back in the app, the tab scans storage again.
        setAllFilesAccess(true)
        resume()
        waitForText("扫描方式：所有文件访问")
    }

    @Test
    fun addedFolderIsScanned() {
        setAllFilesAccess(false)
        // The root is set before registration so that the provider serves documents from this
        // cache folder.
        TestTreeProvider.root = File(activity.cacheDir, "tree").apply { mkdirs() }
        makePdf(activity, File(TestTreeProvider.root, "Papers/inside.pdf"), listOf("f"))
        Robolectric.setupContentProvider(TestTreeProvider::class.java, TestTreeProvider.AUTHORITY)
        click("设备文件")
        // The first scan, of the media index, ends before the folder is picked.
        waitForText("扫描方式：系统媒体库")
        click("添加文件夹")
        // The folder click starts the document-tree picker for a result; the test answers it with
        // a tree URI whose root document id is "root".
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(TestTreeProvider.AUTHORITY, "root")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitForText("inside.pdf")
        waitForText("扫描方式：授权文件夹")
        // The row shows the file's path starting from the picked folder's name, here
        // tree/Papers/inside.pdf.
        waitForText("tree/Papers/inside.pdf")
        click("inside.pdf")
        waitForText("1 / 1")
    }
}
