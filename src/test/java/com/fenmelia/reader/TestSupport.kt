package com.fenmelia.reader

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.fenmelia.reader.data.DocumentRecord
import com.fenmelia.reader.ui.PdfReaderView
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Robolectric knows no package for the app's uid and no external storage volume, which a device
 * does; the storage checks of DevicePdfScanner need both. Order it before the activity's rule.
 */
class HostRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<FenmeLiaApp>()
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        ShadowEnvironment.addExternalDir("emulated")
    }
}

/** Writes a Letter-sized PDF with one line of [lines] per page, an outline entry per page and a title. */
fun makePdf(
    context: Context,
    file: File,
    lines: List<String>,
    title: String = "Sample",
    password: String? = null,
    rotation: Int = 0,
): File {
    PDFBoxResourceLoader.init(context)
    file.parentFile?.mkdirs()
    PDDocument().use { doc ->
        val outline = PDDocumentOutline()
        lines.forEachIndexed { i, text ->
            val page = PDPage(PDRectangle.LETTER).apply { this.rotation = rotation }
            doc.addPage(page)
            PDPageContentStream(doc, page).use { s ->
                s.setNonStrokingColor(0f, 0f, 0f)
                s.addRect(72f, 600f, 200f, 40f)
                s.fill()
                s.beginText()
                s.setFont(PDType1Font.HELVETICA, 24f)
                s.newLineAtOffset(72f, 700f)
                s.showText(text)
                s.endText()
            }
            outline.addLast(PDOutlineItem().apply { this.title = "Chapter ${i + 1}"; setDestination(page) })
        }
        doc.documentCatalog.documentOutline = outline
        doc.documentInformation.title = title
        doc.documentInformation.author = "Tester"
        if (password != null) doc.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 128 })
        doc.save(file)
    }
    return file
}

/** The first view of type [T] in the activity's window. */
inline fun <reified T : View> Activity.findView(): T? = allViews(window.decorView).filterIsInstance<T>().firstOrNull()

fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/** Pixels of [bitmap] darker than mid grey. */
fun darkPixels(bitmap: Bitmap): Int {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return pixels.count { android.graphics.Color.red(it) + android.graphics.Color.green(it) + android.graphics.Color.blue(it) < 300 }
}

/** Draws [view] into a bitmap, after running what the main looper has queued (renders land there). */
fun drawView(view: View): Bitmap {
    shadowOf(Looper.getMainLooper()).idle()
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

/** Draws the activity's window into a PNG. */
fun screenshot(activity: Activity, file: File): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}

/** MainActivity under Robolectric with helpers that drive it as a user does. */
abstract class ScreenTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = compose.activity
    val container: AppContainer get() = (activity.application as FenmeLiaApp).container

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun click(text: String, substring: Boolean = false) {
        // As a user does, wait until the button is enabled (undo, redo) before clicking it.
        val node = hasText(text, substring) and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // Rows that scroll sideways can hold the node out of sight, where a click would miss it.
        compose.onAllNodes(node)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun pdf(name: String, lines: List<String> = listOf("alpha one", "beta two", "gamma alpha"), title: String = "Sample", password: String? = null) =
        makePdf(activity, File(activity.cacheDir, "src/$name"), lines, title, password)

    /** Imports [file] as the library does and brings the library back to the front to list it. */
    fun import(file: File): DocumentRecord {
        val record = runBlocking {
            val imported = container.documents.importPdf(Uri.fromFile(file), copyIfNeeded = true)
            container.documents.saveDocument(imported, 3, null, null)
        }
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText(record.effectiveTitle)
        return record
    }

    /** Opens [file] from the library; the reader shows its first page count. */
    fun openInReader(file: File, title: String): DocumentRecord {
        val record = import(file)
        click(title)
        waitForText(" / ", substring = true)
        return record
    }

    val readerView: PdfReaderView get() = activity.findView<PdfReaderView>()!!

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }
}

/** A finger down and up at one point of the reader's page view. */
fun ScreenTest.tap(x: Float, y: Float) = touch(listOf(x to y))

/** A finger down at the first point, moved through the others and lifted at the last. */
fun ScreenTest.touch(points: List<Pair<Float, Float>>, holdMillis: Long = 0) {
    val view = readerView
    val start = android.os.SystemClock.uptimeMillis()
    fun event(action: Int, p: Pair<Float, Float>, time: Long) =
        android.view.MotionEvent.obtain(start, time, action, p.first, p.second, 0).also { view.dispatchTouchEvent(it); it.recycle() }
    activity.runOnUiThread {
        event(android.view.MotionEvent.ACTION_DOWN, points.first(), start)
    }
    if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis))
    activity.runOnUiThread {
        points.drop(1).forEachIndexed { i, p -> event(android.view.MotionEvent.ACTION_MOVE, p, start + holdMillis + 10L * (i + 1)) }
        event(android.view.MotionEvent.ACTION_UP, points.last(), start + holdMillis + 10L * points.size)
    }
    compose.waitForIdle()
}
