/*
 * Wraps an opened PDFium document behind suspend functions that render pages, extract page text
 * and map characters to rectangles in display coordinates. The companion's open() turns a URI into
 * a read-only file descriptor and loads the document with an optional password. It then hands both
 * to the private constructor, which reads page geometry and metadata once. Every public operation
 * first switches to one single-thread dispatcher and then takes the mutex, so only one caller at a
 * time touches the shared cache of one open page and its text page. close() queues teardown on
 * that same thread, behind work already waiting there.
 */
package com.fenmelia.reader.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import io.garrania.pdfiumandroid.PdfDocument
import io.garrania.pdfiumandroid.PdfPage
import io.garrania.pdfiumandroid.PdfTextPage
import io.garrania.pdfiumandroid.PdfiumCore
import io.garrania.pdfiumandroid.api.Bookmark
import io.garrania.pdfiumandroid.api.PdfPasswordException
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 封装 PDFium，并在对应的坐标系之间做转换，让 UI 层只看到一种坐标：
 * **显示坐标** —— 相对于页面自然走向（旋转后）、原点在左上、单位为 PDF points。
 *
 * - PdfiumCore 的 text API（字符框 / 命中测试）使用的是未经旋转的、
 *   原点在左下的坐标系；这里用每页的 [PageGeometry] 在它们之间做转换。
 * - 所有打开/操作都串行化到这里的单线程 dispatcher 上，并由 [mutex] 保护。
 */
class PdfEngine private constructor(
    private val context: Context,
    private val pfd: ParcelFileDescriptor,
    private val document: PdfDocument,
) : AutoCloseable {

    private val core: PdfiumCore = PdfiumCore(context)

    /**
     * A daemon thread, so the engine's worker never keeps the process alive; every PDFium call
     * made through the dispatcher runs on this one thread.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pdfium-engine").apply { isDaemon = true }
    }
    private val dispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()

    /**
     * Guards the cached page, cached text page and textCache; the private helpers below assume it
     * is held.
     */
    private val mutex = Mutex()

    /** 当前打开的页面及其文本页缓存。 */
    private var cachedPage: PdfPage? = null
    /**
     * -1 means no page is cached; page() and textPage() reuse cached objects only when the
     * requested index equals this one.
     */
    private var cachedPageIndex: Int = -1
    /**
     * Always opened from cachedPage, and closeCachedPage closes it first, so it never outlives its
     * page.
     */
    private var cachedTextPage: PdfTextPage? = null

    /** 按页索引缓存的页面文本。 */
    private val textCache = PageTextCache()

    /**
     * Volatile because close() sets it on the caller's thread while operations read it on the
     * engine thread.
     */
    @Volatile
    private var closed = false

    /** 文档页数。 */
    val pageCount: Int = document.pageCount

    /** 每页几何信息（显示尺寸 / 旋转）。构造时一次性读取。 */
    val geometries: List<PageGeometry>

    /** 文档的元数据标题（可能为空）。 */
    val title: String?
    val author: String?

    init {
        geometries = mutableListOf<PageGeometry>().also { out ->
            if (pageCount > 0) {
                // 先读前若干页，若尺寸一致则复用；否则逐页读取。
                val sampleCount = if (pageCount > 120) 16 else pageCount
                // Documents over 120 pages sample only 16 pages, smaller ones read every page;
                // pages that fail to open are dropped from the sample.
                val sample = (0 until sampleCount).mapNotNull { readGeometry(it) }
                if (sample.isEmpty()) {
                    // When no sampled page opens, every page gets a fixed 595×842 point size with
                    // no rotation, so geometries still has pageCount entries.
                    repeat(pageCount) { out.add(PageGeometry(595f, 842f, 0)) }
                } else {
                    val first = sample.first()
                    val uniform = sample.all { it == first }
                    if (pageCount > 120 && !uniform) {
                        // 大文档且尺寸参差：逐页读取
                        for (i in 0 until pageCount) out.add(readGeometry(i) ?: first)
                    } else if (uniform) {
                        // When every sample equals the first, all pages reuse it; a 300-page
                        // document with 16 equal samples opens only those 16 pages.
                        repeat(pageCount) { out.add(first) }
                    } else {
                        // Otherwise every page is read on its own, and a page that fails to open
                        // takes the first sample's geometry.
                        for (i in 0 until pageCount) out.add(readGeometry(i) ?: first)
                    }
                }
            }
        }
        // Metadata reads are wrapped so a failure leaves title or author null instead of failing
        // construction.
        title = runCatching { document.documentMeta.title }.getOrNull()
        author = runCatching { document.documentMeta.author }.getOrNull()
    }

    /**
     * Opens a page only to read its size and closes it in finally even if reading throws; returns
     * null when openPage returns null.
     */
    private fun readGeometry(index: Int): PageGeometry? {
        val page = document.openPage(index) ?: return null
        return try {
            // Clamped so PageGeometry never receives a rotation outside 0..3.
            val rotation = page.pageRotation.coerceIn(0, 3)
            PageGeometry(
                page.pageWidthPoint,
                page.pageHeightPoint,
                rotation,
            )
        } finally {
            page.close()
        }
    }

    /**
     * PDF 书签 / 目录。按文档原顺序深度优先展开，自带层级。
     */
    suspend fun outline(): List<OutlineEntry> = withContext(dispatcher) {
        mutex.withLock {
            if (closed) return@withLock emptyList()
            val out = mutableListOf<OutlineEntry>()
            // Any failure reading the table of contents yields an empty outline rather than an
            // exception.
            val tocs = runCatching { document.tableOfContents }.getOrDefault(emptyList())
            walk(out, tocs, 0)
            out
        }
    }

    /**
     * Depth-first: each node is added before its children, which get depth + 1. Nodes with blank
     * titles are skipped, but their children are still visited. Page indices are clamped to
     * 0..pageCount-1, or to 0 when there are no pages.
     */
    private fun walk(out: MutableList<OutlineEntry>, nodes: List<Bookmark>, depth: Int) {
        for (node in nodes) {
            val title = node.title?.trim().orEmpty()
            val page = node.pageIdx.toInt()
            if (title.isNotEmpty()) {
                out.add(OutlineEntry(title, page.coerceIn(0, (pageCount - 1).coerceAtLeast(0)), depth))
            }
            walk(out, node.children, depth + 1)
        }
    }

    /**
     * 渲染某页到 [targetWidth]×[targetHeight]（单位 px）的 [Bitmap]；文档已关闭或出错时返回 null。
     */
    suspend fun renderPage(
        pageIndex: Int,
        targetWidth: Int,
        targetHeight: Int,
        renderAnnotations: Boolean = false,
    ): Bitmap? = withContext(dispatcher) {
        mutex.withLock {
            // A closed engine or an out-of-range index returns null without touching PDFium.
            if (closed || pageIndex !in 0 until pageCount) return@withLock null
            // Each side is clamped to 16..4096 px, so a 5000×10 request renders a 4096×16 bitmap.
            val w = targetWidth.coerceIn(16, 4096)
            val h = targetHeight.coerceIn(16, 4096)
            runCatching {
                // Rendering the same index repeatedly reuses the cached page; switching pages
                // closes the previous page and its text page.
                val page = page(pageIndex)
                // 先填充白色背景
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF_FFFF.toInt()) }
                // Any exception from opening or rendering is logged below and turns into a null
                // result.
                page.renderPageBitmap(bmp, 0, 0, w, h, renderAnnotations, false, -1, -1)
                bmp
            }.onFailure { e ->
                Log.w("PdfEngine", "renderPage $pageIndex ${w}x$h failed", e)
            }.getOrNull()
        }
    }

    /** 某页的纯文本（带缓存）。 */
    suspend fun pageText(pageIndex: Int): String = withContext(dispatcher) {
        mutex.withLock {
            if (closed || pageIndex !in 0 until pageCount) return@withLock ""
            // Cached text returns without opening a text page. A failed extraction is not cached
            // and is retried on the next call.
            textCache[pageIndex]?.let { return@withLock it }
            runCatching {
                val text = textPage(pageIndex).let { tp ->
                    val count = tp.textPageCountChars()
                    // A zero or negative char count gives "", and so does a null from
                    // textPageGetText.
                    if (count <= 0) "" else tp.textPageGetText(0, count) ?: ""
                }
                textCache[pageIndex] = text
                text
            }.getOrDefault("")
        }
    }

    /**
     * 在 [xDisplay]、[yDisplay]（显示坐标）处的字符索引命中测试。未命中时返回 -1。
     * 显示坐标系转文本坐标系（原点左下）后传给 PdfiumCore。
     */
    suspend fun charIndexAt(pageIndex: Int, xDisplay: Float, yDisplay: Float): Int = withContext(dispatcher) {
        mutex.withLock {
            var result = -1
            if (!closed) {
                // getOrNull makes an out-of-range page index return -1.
                geometries.getOrNull(pageIndex)?.let { geo ->
                    val (xa, yu) = geo.displayToUnrotated(xDisplay, yDisplay)
                    // Flips y against the unrotated height: with height 842 and yu 100, PDFium
                    // receives y 742.
                    val yT = geo.unrotatedHeight - yu   // unrotated (原点左上) -> 原点左下
                    result = runCatching {
                        // The hit test accepts characters within 24 points on each axis.
                        textPage(pageIndex).textPageGetCharIndexAtPos(xa.toDouble(), yT.toDouble(), TOLERANCE_X, TOLERANCE_Y)
                    }.getOrDefault(-1)
                }
            }
            result
        }
    }

    /**
     * 以 [charIndex] 为中心扩展并返回连续词字符（字母/数字/下划线/CJK 等）的范围。
     * 空白字符返回其自身；文档已关闭、索引为负或无文本时返回空范围。
     */
    suspend fun wordRangeAt(pageIndex: Int, charIndex: Int): IntRange = withContext(dispatcher) {
        mutex.withLock {
            if (closed || charIndex < 0) return@withLock IntRange.EMPTY
            val text = textForLocked(pageIndex)
            if (text.isEmpty()) return@withLock IntRange.EMPTY
            // An index past the end of the text is clamped to the last character.
            val c = charIndex.coerceIn(0, text.length - 1)
            if (text[c].isWhitespace()) return@withLock c..c
            var s = c
            // Both scans stop at the first non-word character. For text "ab cd" and index 4: s
            // moves to 3, e stops at 5, giving 3..4.
            while (s > 0 && text[s - 1].isWordChar() && text[s].isWordChar()) s--
            var e = c + 1
            while (e < text.length && text[e].isWordChar() && text[e - 1].isWordChar()) e++
            s..e - 1
        }
    }

    /** 单个字符框，已转换到显示坐标（原点左上）。 */
    suspend fun charBox(pageIndex: Int, charIndex: Int): RectF? = withContext(dispatcher) {
        mutex.withLock {
            if (closed || charIndex < 0) return@withLock null
            val geo = geometries.getOrNull(pageIndex) ?: return@withLock null
            runCatching {
                // A null box from PDFium gives null; otherwise the bottom-left box is converted
                // through the page geometry.
                val box = textPage(pageIndex).textPageGetCharBox(charIndex) ?: return@runCatching null
                geo.boxBottomLeftToDisplay(box)
            }.getOrNull()
        }
    }

    /**
     * [start, endExclusive) 字符范围的选区矩形，转换到显示坐标。
     */
    suspend fun rangeRects(pageIndex: Int, start: Int, endExclusive: Int): List<RectF> =
        withContext(dispatcher) {
            mutex.withLock {
                if (closed || start < 0 || endExclusive <= start) return@withLock emptyList()
                val geo = geometries.getOrNull(pageIndex) ?: return@withLock emptyList()
                runCatching {
                    val tp = textPage(pageIndex)
                    // PDFium takes a start and a count, so [5, 9) asks for 4 characters. The rects
                    // are then read by index, and null rects are skipped.
                    val total = tp.textPageCountRects(start, endExclusive - start)
                    val out = mutableListOf<RectF>()
                    for (i in 0 until total) {
                        val rect = tp.textPageGetRect(i) ?: continue
                        out.add(geo.boxBottomLeftToDisplay(rect))
                    }
                    out
                }.getOrDefault(emptyList())
            }
        }

    /** 该页是否有非空白文本。 */
    suspend fun hasText(pageIndex: Int): Boolean = pageText(pageIndex).isNotBlank()

    // —— 内部 —（只能在 [mutex] 持锁期间调用）——

    private fun textForLocked(pageIndex: Int): String {
        // Does the same work as pageText without taking the lock, and fills the same textCache, so
        // either path serves the other's later calls.
        textCache[pageIndex]?.let { return it }
        return runCatching {
            val tp = textPage(pageIndex)
            val count = tp.textPageCountChars()
            val text = if (count <= 0) "" else textPage(pageIndex).textPageGetText(0, count) ?: ""
            textCache[pageIndex] = text
            text
        }.getOrDefault("")
    }

    /**
     * Only one page is open at a time; another index closes the cached page first. A failed open
     * throws IOException, which every caller catches through runCatching.
     */
    private fun page(pageIndex: Int): PdfPage {
        cachedPage?.let { if (cachedPageIndex == pageIndex) return it }
        closeCachedPage()
        return (document.openPage(pageIndex) ?: throw IOException("无法打开第 ${pageIndex + 1} 页"))
            .also { cachedPage = it; cachedPageIndex = pageIndex }
    }

    private fun textPage(pageIndex: Int): PdfTextPage {
        cachedTextPage?.let { if (cachedPageIndex == pageIndex) return it }
        // The old text page is closed before page() may replace the page it belongs to.
        closeCachedTextPage()
        return page(pageIndex).openTextPage().also { cachedTextPage = it }
    }

    private fun closeCachedTextPage() {
        runCatching { cachedTextPage?.close() }
        cachedTextPage = null
    }

    /**
     * Closes the text page before its page and resets the index, so the next page() or textPage()
     * call opens fresh objects.
     */
    private fun closeCachedPage() {
        closeCachedTextPage()
        runCatching { cachedPage?.close() }
        cachedPage = null
        cachedPageIndex = -1
    }

    override fun close() {
        // A second call returns at once.
        if (closed) return
        closed = true
        // Closing runs on the engine's own thread after the operations already queued there, so it
        // never closes pages or the document under an operation that holds the lock; tryLock
        // avoids blocking that thread.
        executor.execute {
            if (mutex.tryLock()) {
                runCatching { closeCachedPage() }
                mutex.unlock()
            }
            runCatching { document.close() }
            runCatching { pfd.close() }
        }
        // shutdown rejects new tasks but still runs the teardown queued above.
        executor.shutdown()
    }

    companion object {

        private const val TOLERANCE_X = 24.0
        private const val TOLERANCE_Y = 24.0

        /**
         * 打开 [uriString] 处的文档。[password] 为空用于无锁；文档加密但
         * 未提供密码时抛出 [PasswordRequiredException]；密码错误抛出 [WrongPasswordException]。
         */
        fun open(context: Context, uriString: String, password: String?): PdfEngine {
            val uri = Uri.parse(uriString)
            val pfd = try {
                // file: URIs open the path directly and other schemes go through ContentResolver;
                // any exception here, including a null path, becomes a PdfOpenException carrying
                // the cause.
                if (uri.scheme == "file") {
                    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
                } else {
                    context.contentResolver.openFileDescriptor(uri, "r")
                        ?: throw PdfOpenException("无法读取该文件")
                }
            } catch (e: Exception) {
                throw PdfOpenException("无法打开文件：${e.message}", e)
            }

            val core = PdfiumCore(context)
            val doc = try {
                core.newDocument(pfd, password)
            } catch (e: PdfPasswordException) {
                runCatching { pfd.close() }
                if (password.isNullOrEmpty()) throw PasswordRequiredException()
                throw WrongPasswordException()
            } catch (e: Exception) {
                runCatching { pfd.close() }
                throw PdfOpenException("PDF 解析失败：${e.message}", e)
            }
            return try {
                // The constructor opens pages to read geometry; if it throws, the document and
                // descriptor are closed before rethrowing.
                PdfEngine(context, pfd, doc)
            } catch (e: Exception) {
                // 构造失败时关闭已打开的资源。
                runCatching { doc.close() }
                runCatching { pfd.close() }
                throw PdfOpenException("PDF 解析失败：${e.message}", e)
            }
        }

        // CJK 等字符也视为词字符，空白与标点除外
        private fun Char.isWordChar(): Boolean =
            isLetterOrDigit() || this == '_' || (code > 0x2E80 && !isWhitespace() && !category.code.startsWith("P"))
    }
}
