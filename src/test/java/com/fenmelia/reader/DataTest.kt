/*
 * Checks, under Robolectric, the repository, scanner, view-model and settings rules the library
 * rests on, driving them through the app's container as the screens do. Each test builds its own
 * state by importing small cache files or planting files on external storage, then reads the
 * result back and compares it with a fixed expectation.
 */
package com.fenmelia.reader

import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenmelia.reader.data.ColorMode
import com.fenmelia.reader.data.DevicePdf
import com.fenmelia.reader.data.DeviceScanMode
import com.fenmelia.reader.data.DeviceScanResult
import com.fenmelia.reader.data.LayoutMode
import com.fenmelia.reader.data.SettingsRepository
import com.fenmelia.reader.ui.LibraryViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The data rules the library rests on: sorting, re-imports, device scans and settings. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    /**
     * Gives the app's uid a package and adds an external storage dir; the device scanner's storage
     * checks need both.
     */
    @get:Rule
    val host = HostRule()

    private val app = ApplicationProvider.getApplicationContext<FenmeLiaApp>()
    private val container get() = app.container

    /**
     * Each byte of the file is the name's hash cut to a byte, so a repeated name and size give
     * identical content. The file is imported by its file URI and saved with 1, the given title
     * and null.
     */
    private fun save(name: String, bytes: Int, title: String? = null) = runBlocking {
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(bytes) { name.hashCode().toByte() }) }
        container.documents.saveDocument(container.documents.importPdf(Uri.fromFile(file)), 1, title, null)
    }

    @Test
    fun sortKeysOrderTheLibrary() = runBlocking {
        val b = save("b.pdf", 10)
        // The pauses keep the save times apart, so the time-based orders below are strict.
        Thread.sleep(5)
        save("c.pdf", 30, title = "Zed")
        Thread.sleep(5)
        save("a.pdf", 20)
        Thread.sleep(5)
        // Marks b as read after all three saves.
        container.documents.saveReadingState(b.id, 1, 0f, 1f, 0)
        fun order(sort: String) = runBlocking { container.documents.list(sort) }.map { it.displayName }
        // b comes first because it was read last. The unread files follow newest save first: a,
        // then c.
        assertEquals(listOf("b.pdf", "a.pdf", "c.pdf"), order("last_opened_at DESC"))
        // The files were added b, c, a, so this key puts the newest first.
        assertEquals(listOf("a.pdf", "c.pdf", "b.pdf"), order("added_at"))
        // The title, else the file name, without regard to case.
        assertEquals(listOf("a.pdf", "b.pdf", "c.pdf"), order("title"))
        // Largest first: c is 30 bytes, a is 20 and b is 10.
        assertEquals(listOf("c.pdf", "a.pdf", "b.pdf"), order("size"))
        // A sort string the repository does not know, such as this injection attempt, gives the
        // same order as the default.
        assertEquals(order("last_opened_at DESC"), order("title; DROP TABLE documents"))
    }

    @Test
    fun reimportKeepsEditsAndPosition() = runBlocking {
        val first = save("same.pdf", 50, title = "From PDF")
        container.documents.updateInfo(first.id, "Mine", "Me", "tag", 2)
        container.documents.saveReadingState(first.id, 4, 0.5f, 2f, LayoutMode.HORIZONTAL.value)
        // Same name and size means same bytes, so this is a re-import of the first file. It should
        // keep the user's title, author, tags, status 2 and page 4, and ignore the new title
        // "Other".
        val again = save("same.pdf", 50, title = "Other")
        assertEquals(first.id, again.id)
        assertEquals(listOf("Mine", "Me", "tag"), listOf(again.title, again.author, again.tags))
        assertEquals(2 to 4, again.status to again.lastPage)
        // The re-import updates the existing row instead of adding a second one.
        assertEquals(1, container.documents.list().size)
    }

    @Test
    fun anInterruptedCopyIsNotReusedByTheNextImport() = runBlocking {
        val bytes = ByteArray(200_000) { it.toByte() }
        val uri = Uri.parse("content://com.example.picked/doc.pdf")
        var opens = 0
        // The first import reads twice, to hash and then to copy; its copy breaks off halfway.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            val whole = ByteArrayInputStream(bytes)
            // Only the second open breaks: it yields 100 000 bytes and then throws. Opens one,
            // three and four return the whole file.
            if (++opens != 2) whole else SequenceInputStream(ByteArrayInputStream(bytes, 0, 100_000), object : InputStream() {
                override fun read(): Int = throw IOException("read error")
            })
        }
        // The failure must propagate rather than leave a half-written copy marked as done.
        assertTrue(runCatching { container.documents.importPdf(uri, true) }.isFailure)
        val copy = container.documents.importPdf(uri, true)
        // The second import must copy again. A reused partial copy would hold only 100 000 bytes.
        assertArrayEquals(bytes, File(Uri.parse(copy.uriString).path!!).readBytes())
    }

    @Test
    fun storageScanSkipsHiddenSystemAndEmptyFiles() = runBlocking {
        val root = Environment.getExternalStorageDirectory()
        // Files are 8 bytes unless a size is given; a size of 0 makes an empty file.
        fun put(path: String, bytes: Int = 8) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }
        put("Download/keep.PDF")
        put("Books/deep/also.pdf")
        put(".hidden/no.pdf")
        put("Android/data/no.pdf")
        put("Download/empty.pdf", 0)
        put("Download/notes.txt")
        val result = container.deviceScanner.scan()
        assertEquals(DeviceScanMode.ALL_FILES, result.mode)
        // An upper-case extension and nesting two folders deep are both accepted. The hidden
        // folder, Android/data, the empty file and the text file are all left out.
        assertEquals(setOf("Download/keep.PDF", "Books/deep/also.pdf"), result.files.map { it.path }.toSet())
    }

    @Test
    fun cachedScanIsShownAtStart() {
        val scanner = container.deviceScanner
        // Nothing is cached before any scan is saved.
        assertNull(scanner.cachedResult())
        val pdf = DevicePdf("file:///sdcard/x.pdf", "x.pdf", "x.pdf", 3, 4)
        scanner.saveCachedResult(DeviceScanResult(listOf(pdf), DeviceScanMode.FOLDERS, ""))
        // A fresh view model reads the cache as soon as it is constructed, without scanning.
        val vm = LibraryViewModel(app)
        assertEquals(listOf(pdf), vm.deviceFiles.value)
        assertEquals(DeviceScanMode.FOLDERS, vm.scanMode.value)
        assertEquals("已扫描内部存储 · 已加载缓存", vm.scanNote.value)
    }

    @Test
    fun settingsPersistAndBadValuesFallBack() {
        container.settings.update { it.copy(colorMode = ColorMode.NIGHT, brightness = 0.3f, defaultLayout = LayoutMode.HORIZONTAL) }
        val reread = SettingsRepository(app).settings.value
        assertEquals(Triple(ColorMode.NIGHT, 0.3f, LayoutMode.HORIZONTAL), Triple(reread.colorMode, reread.brightness, reread.defaultLayout))
        // commit writes synchronously, so the next repository reads the unknown name "PURPLE" and
        // falls back to DAY.
        app.getSharedPreferences("reader_settings", 0).edit().putString("color_mode", "PURPLE").commit()
        assertEquals(ColorMode.DAY, SettingsRepository(app).settings.value.colorMode)
    }
}
