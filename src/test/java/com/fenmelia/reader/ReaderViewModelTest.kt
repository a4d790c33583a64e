/*
 * Tests the reader view model under Robolectric by opening a three-page PDF made by makePdf
 * through ReaderViewModelFactory in a private ViewModelStore. Because the view model works
 * asynchronously, every step polls its state flows with await, which also runs what the main
 * looper has queued. open returns only once openState is Ready, so a test reads state only after
 * that. The store is cleared after each test, so view models do not outlive the test that made
 * them.
 */
package com.fenmelia.reader

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.RectN
import com.fenmelia.reader.data.ReadingStatus
import com.fenmelia.reader.ui.OpenState
import com.fenmelia.reader.ui.ReaderViewModel
import com.fenmelia.reader.ui.ReaderViewModelFactory
import com.fenmelia.reader.ui.SearchJump
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The reader's view model: first open, stale positions, undo / redo and search. */
@RunWith(AndroidJUnit4::class)
class ReaderViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<FenmeLiaApp>()
    /**
     * Owned by the test and cleared in clear(), which clears every view model it holds.
     */
    private val store = ViewModelStore()

    @After
    fun clear() = store.clear()

    /**
     * Polls [condition] for up to 15 seconds; each round runs the main looper's queue and sleeps 5
     * ms so background work can advance. Past the deadline, check throws IllegalStateException
     * "timed out".
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun open(docId: Long? = null, uri: String? = null): ReaderViewModel {
        // The key "$docId$uri" gives each argument pair its own view model, so open(uri = u) keys
        // "null" + u while open(docId = 7) keys "7null" and builds a fresh instance.
        val vm = ViewModelProvider(store, ReaderViewModelFactory(app, docId, uri, true))["$docId$uri", ReaderViewModel::class.java]
        await { vm.openState.value is OpenState.Ready }
        return vm
    }

    /**
     * Each call rewrites vm.pdf: pages "alpha one", "beta two", "gamma alpha", titled "Sample" by
     * default.
     */
    private fun file() = makePdf(app, File(app.cacheDir, "vm.pdf"), listOf("alpha one", "beta two", "gamma alpha"))

    @Test
    fun firstOpenStoresTheDocumentAsReadingAndClampsStalePages() {
        val vm = open(uri = Uri.fromFile(file()).toString())
        val doc = (vm.openState.value as OpenState.Ready).doc
        assertEquals("Sample" to 3, doc.title to doc.pageCount)
        assertEquals(ReadingStatus.READING.value, runBlocking { app.container.documents.get(doc.id)!!.status })
        // Page 40 and zoom 9f lie beyond this document, so the reopen must come back clamped: page
        // 40 of 3 gives the last index 2, and zoom 9f gives 6f.
        runBlocking { app.container.documents.saveReadingState(doc.id, 40, 0.5f, 9f, 0) }
        // Opening by id uses another store key, so a new view model reads the saved state instead
        // of reusing the first one.
        val ready = open(docId = doc.id).openState.value as OpenState.Ready
        assertEquals(2 to 6f, ready.initialPage to ready.initialZoom)
    }

    @Test
    fun undoAndRedoFollowAddUpdateAndDelete() {
        val vm = open(uri = Uri.fromFile(file()).toString())
        // The corners are given out of order; the stored rect comes back as (0.1, 0.1, 0.3, 0.2),
        // smaller values first.
        vm.addAnnotation(AnnoType.HIGHLIGHT, 0, listOf(RectN(0.3f, 0.2f, 0.1f, 0.1f)), "alpha", 0, 5, 1)
        await { vm.annotations.value.size == 1 }
        assertEquals(RectN(0.1f, 0.1f, 0.3f, 0.2f), vm.annotations.value[0].rects[0])
        vm.undo()
        // canRedo is awaited as well, so redo() runs only once the undone step is on the redo
        // side.
        await { vm.annotations.value.isEmpty() && vm.canRedo.value }
        vm.redo()
        await { vm.annotations.value.size == 1 }
        vm.updateAnnotation(vm.annotations.value[0], note = "later")
        await { vm.annotations.value[0].note == "later" }
        // Undoing the update brings back the earlier empty note, not just the last value.
        vm.undo()
        await { vm.annotations.value[0].note == "" }
        vm.deleteAnnotation(vm.annotations.value[0])
        await { vm.annotations.value.isEmpty() }
        vm.undo()
        await { vm.annotations.value.size == 1 }
        // The label counts pages from one, so index 1 is "第 2 页"; a second toggle on the same page
        // removes it.
        vm.toggleBookmark(1)
        await { vm.bookmarks.value.map { it.label } == listOf("第 2 页") }
        vm.toggleBookmark(1)
        await { vm.bookmarks.value.isEmpty() }
    }

    @Test
    fun searchFindsHitsWithSnippetsAndSteps() {
        val vm = open(uri = Uri.fromFile(file()).toString())
        // Spaces and case are ignored: hits on pages 0 and 2 match "alpha one" and "gamma alpha".
        vm.search("  ALPHA ")
        await { !vm.search.value.running && vm.search.value.hits.isNotEmpty() }
        val state = vm.search.value
        assertEquals(listOf(0, 2), state.hits.map { it.pageIndex })
        assertTrue(state.hits[1].snippet, state.hits[1].snippet.contains("gamma alpha"))
        // The first hit is jumped to on its own: page 0, covering the five characters of "alpha"
        // at the start of its text.
        assertEquals(SearchJump(0, 0, 5), vm.searchJump.value)
        // Moves to hit 1, and the current page follows it to page 2.
        vm.nextSearchHit(5)
        assertEquals(1, vm.search.value.activeIndex)
        assertEquals(2, vm.currentPage.value)
        // A blank query clears the hits at once, with no await.
        vm.search(" ")
        assertTrue(vm.search.value.hits.isEmpty())
    }
}
