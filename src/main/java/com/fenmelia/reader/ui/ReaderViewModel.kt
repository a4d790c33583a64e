/*
 * Backs the PDF reader screen. On creation it either loads a stored document record or imports the
 * given file, then opens it with a PdfEngine and reports loading, password-needed, failed or ready
 * through openState. Screen state lives in StateFlows the UI observes, while calls to the
 * container's document, annotation and bookmark stores run in viewModelScope. The scroll position
 * is kept twice: pending values restore the view and are saved after a debounce, and live values
 * are written by flushState and exportSidecar. Annotation and bookmark edits push paired undo/redo
 * entries, search scans page text in a cancellable job, and three exports write to a
 * caller-supplied content URI on the IO dispatcher.
 */
package com.fenmelia.reader.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenmelia.reader.AppContainer
import com.fenmelia.reader.FenmeLiaApp
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.BookmarkRecord
import com.fenmelia.reader.data.DocumentRecord
import com.fenmelia.reader.data.ImportedFile
import com.fenmelia.reader.data.LayoutMode
import com.fenmelia.reader.data.ReadingStatus
import com.fenmelia.reader.data.RectN
import com.fenmelia.reader.data.SearchHit
import com.fenmelia.reader.data.toJson
import com.fenmelia.reader.engine.PageGeometry
import com.fenmelia.reader.engine.PasswordRequiredException
import com.fenmelia.reader.engine.PdfEngine
import com.fenmelia.reader.engine.PdfOpenException
import com.fenmelia.reader.engine.WrongPasswordException
import com.fenmelia.reader.export.PdfExporter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Either initialDocId names a stored document or initialUri names a file to import. A stored
 * record that is found takes precedence, and copyIfNeeded is only forwarded to importPdf.
 */
class ReaderViewModel(
    private val app: FenmeLiaApp,
    private val initialDocId: Long?,
    private val initialUri: String?,
    private val copyIfNeeded: Boolean,
) : ViewModel() {

    internal val container: AppContainer = app.container
    /**
     * Null until the first successful open. A new engine replaces it only after opening succeeds,
     * and onCleared closes it.
     */
    private var engine: PdfEngine? = null
    /**
     * Null until a stored document is found or saved; most actions return early while it is null.
     */
    private var record: DocumentRecord? = null
    /**
     * The imported* fields describe the file to open. They are filled from the stored record or
     * from importPdf, and openWithPassword needs importedUri and importedHash to be set.
     */
    private var importedUri: String? = initialUri
    private var importedHash: String? = null
    private var importedSize: Long = 0
    private var importedName: String? = null
    /**
     * The password that opened the current engine, kept so exportAnnotatedPdf can open the same
     * file again.
     */
    private var sessionPassword: String? = null
    /**
     * Holds the delayed save started by onPositionChanged; each new position cancels the previous
     * one, so only the last position in a burst is written.
     */
    private var saveJob: Job? = null
    private var searchJob: Job? = null

    private val _openState = MutableStateFlow<OpenState>(OpenState.Loading)
    val openState: StateFlow<OpenState> = _openState.asStateFlow()

    internal val _annotations = MutableStateFlow<List<AnnotationRecord>>(emptyList())
    val annotations: StateFlow<List<AnnotationRecord>> = _annotations.asStateFlow()

    private val _bookmarks = MutableStateFlow<List<BookmarkRecord>>(emptyList())
    val bookmarks: StateFlow<List<BookmarkRecord>> = _bookmarks.asStateFlow()

    private val _currentPage = MutableStateFlow(0)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    private val _currentZoom = MutableStateFlow(1f)
    val currentZoom: StateFlow<Float> = _currentZoom.asStateFlow()

    private val _search = MutableStateFlow(SearchState())
    val search: StateFlow<SearchState> = _search.asStateFlow()

    private val _searchJump = MutableStateFlow<SearchJump?>(null)
    val searchJump: StateFlow<SearchJump?> = _searchJump.asStateFlow()

    private val _busyMessage = MutableStateFlow<String?>(null)
    val busyMessage: StateFlow<String?> = _busyMessage.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _passwordError = MutableStateFlow<String?>(null)
    val passwordError: StateFlow<String?> = _passwordError.asStateFlow()

    /**
     * Newest entry last. pushUndo caps this at 120 entries, and every new edit clears redoStack.
     */
    private val undoStack = ArrayDeque<UndoEntry>()
    private val redoStack = ArrayDeque<UndoEntry>()
    private val _canUndo = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()
    private val _canRedo = MutableStateFlow(false)
    val canRedo: StateFlow<Boolean> = _canRedo.asStateFlow()

    /**
     * The position used to restore the view on open and to drive the debounced save. pendingPage
     * is clamped to the page count before use.
     */
    private var pendingPage = 0
    private var pendingOffset = 0f
    private var pendingZoom = 1f
    private var pendingLayout = LayoutMode.VERTICAL

    init {
        viewModelScope.launch {
            try {
                // A missing id or an id with no stored row both fall through to importing from
                // initialUri.
                val existing = initialDocId?.let { container.documents.get(it) }
                if (existing != null) {
                    record = existing
                    importedUri = existing.uri
                    importedHash = existing.hash
                    importedSize = existing.size
                    importedName = existing.displayName
                    pendingPage = existing.lastPage
                    pendingOffset = existing.pageOffset
                    // Stored zoom is clamped, so a saved 0.1 restores as 0.2 and a saved 9
                    // restores as 6.
                    pendingZoom = existing.zoom.coerceIn(0.2f, 6f)
                    pendingLayout = LayoutMode.from(existing.layoutMode)
                } else {
                    // A missing URI throws here, and the catch below turns the throw into a Failed
                    // state.
                    val uri = initialUri ?: error("缺少文件地址")
                    val imported = container.documents.importPdf(android.net.Uri.parse(uri), copyIfNeeded)
                    importedUri = imported.uriString
                    importedHash = imported.hash
                    importedSize = imported.size
                    importedName = imported.displayName
                }
                openWithPassword(null)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Falls back to a generic failure message when the exception has no message.
                _openState.value = OpenState.Failed(e.message ?: "打开失败")
            }
        }
    }

    /**
     * Set only by rememberPosition. flushState and exportSidecar read these, so a caller that uses
     * onPositionChanged alone leaves them at their defaults.
     */
    private var livePage = 0
    private var liveOffset = 0f
    private var liveZoom = 1f
    private var liveLayout = LayoutMode.VERTICAL

    fun currentEngine(): PdfEngine? = engine

    /**
     * Empty unless the state is Ready, which callers such as thumbnail and exportAnnotatedPdf
     * depend on.
     */
    fun geometries(): List<PageGeometry> = (_openState.value as? OpenState.Ready)?.geometries.orEmpty()

    fun retryWithPassword(password: String) {
        viewModelScope.launch {
            _passwordError.value = null
            // Clearing the old error and showing Loading first means a stale message never sits
            // beside a new attempt.
            _openState.value = OpenState.Loading
            openWithPassword(password)
        }
    }

    private suspend fun openWithPassword(password: String?) {
        val uriString = importedUri
        if (uriString == null) {
            _openState.value = OpenState.Failed("文件地址丢失")
            return
        }
        try {
            // An engine opened after the screen was left is closed here, not dropped.
            var opening: PdfEngine? = null
            // Opening runs on IO; the reference is captured as soon as open returns, so a
            // cancellation during withContext still closes it.
            val opened = try {
                withContext(Dispatchers.IO) { PdfEngine.open(app, uriString, password).also { opening = it } }
            } catch (ce: CancellationException) {
                opening?.close()
                throw ce
            }
            // The old engine is closed only after the new one opened, so a failed retry keeps the
            // previous engine alive.
            engine?.close()
            engine = opened
            sessionPassword = password

            // A record is written only on the first open of an imported file; a reopen or retry
            // reuses the stored record.
            val persisted = record ?: container.documents.saveDocument(
                ImportedFile(
                    uriString = uriString,
                    hash = importedHash!!,
                    size = importedSize,
                    displayName = importedName ?: "document.pdf",
                ),
                opened.pageCount,
                opened.title,
                opened.author,
            )
            record = persisted
            // First time this document is opened — flip 未读 → 阅读中; later keep the user's choice.
            if (persisted.status == ReadingStatus.UNREAD.value) {
                container.documents.updateInfo(persisted.id, persisted.title, persisted.author, persisted.tags, ReadingStatus.READING.value)
                record = persisted.copy(status = ReadingStatus.READING.value)
            }
            // Annotations and bookmarks load before Ready is published, so the first frame already
            // has them.
            _annotations.value = container.annotations.list(persisted.id)
            _bookmarks.value = container.bookmarks.list(persisted.id)
            val outline = opened.outline()
            // For example, a saved page 12 in a 10-page file opens at page 9, and a 0-page file
            // opens at page 0.
            val safePage = pendingPage.coerceIn(0, (opened.pageCount - 1).coerceAtLeast(0))
            _currentPage.value = safePage
            _currentZoom.value = pendingZoom
            _openState.value = OpenState.Ready(
                doc = record!!,
                pageCount = opened.pageCount,
                geometries = opened.geometries,
                outline = outline,
                initialPage = safePage,
                initialOffset = pendingOffset,
                initialZoom = pendingZoom,
            )
            // Runs after Ready so the cover render does not delay showing the document.
            generateCoverThumbnail()
        } catch (_: PasswordRequiredException) {
            // Both password cases leave the engine untouched, and retryWithPassword tries again.
            _openState.value = OpenState.NeedPassword
        } catch (_: WrongPasswordException) {
            _openState.value = OpenState.NeedPassword
            _passwordError.value = "密码错误，请重试"
        } catch (e: PdfOpenException) {
            _openState.value = OpenState.Failed(e.message ?: "无法打开 PDF")
        } catch (e: Exception) {
            _openState.value = OpenState.Failed(e.message ?: "无法打开 PDF")
        }
    }

    /**
     * Updates the pending position at once but writes it to storage only after 650 ms without
     * another call.
     */
    fun onPositionChanged(page: Int, offset: Float, zoom: Float, layoutMode: LayoutMode) {
        pendingPage = page
        pendingOffset = offset
        pendingZoom = zoom
        pendingLayout = layoutMode
        // The flows are written only on a real change: page by equality, zoom beyond 0.01, so
        // 1.004 against 1.0 does not emit.
        if (_currentPage.value != page) _currentPage.value = page
        if (abs(_currentZoom.value - zoom) > 0.01f) _currentZoom.value = zoom
        // Before a record exists the position is kept in memory only, and openWithPassword later
        // uses it as the start position.
        val id = record?.id ?: return
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(650)
            container.documents.saveReadingState(id, page, offset, zoom, layoutMode.value)
        }
    }

    fun flushState() {
        val id = record?.id ?: return
        // Runs apart from the scope, which clearing the view model cancels before the save starts.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) {
            container.documents.saveReadingState(id, livePage, liveOffset, liveZoom, liveLayout.value)
        }
    }

    /**
     * Records the live position used by flushState and the sidecar export, then goes through the
     * same debounced save.
     */
    fun rememberPosition(page: Int, offset: Float, zoom: Float, layout: LayoutMode) {
        livePage = page
        liveOffset = offset
        liveZoom = zoom
        liveLayout = layout
        onPositionChanged(page, offset, zoom, layout)
    }

    // --- Thumbnails -----------------------------------------------------------------------

    private fun generateCoverThumbnail() {
        val doc = record ?: return
        val eng = engine ?: return
        // Only page 0 is checked; an existing cover file skips the render entirely.
        if (thumbnailFile(doc.hash, 0).exists()) return
        viewModelScope.launch(Dispatchers.IO, block = GenerateCoverThumbnail(eng, this, doc))
    }

    internal fun thumbnailFile(hash: String, page: Int): File {
        val dir = File(app.filesDir, "thumbs").apply { mkdirs() }
        // One file per hash and page, named from the first 24 hash characters, for example "<24
        // chars>_3.jpg" for page index 3.
        return File(dir, "${hash.take(24)}_$page.jpg")
    }

    /**
     * Returns the cached file when present; otherwise renders the page, writes the cache and
     * returns the fresh bitmap. Returns null with no record, no engine, an out-of-range page or a
     * failed render.
     */
    suspend fun thumbnail(pageIndex: Int, widthPx: Int = 180): Bitmap? {
        val doc = record ?: return null
        val file = thumbnailFile(doc.hash, pageIndex)
        if (file.exists()) return withContext(Dispatchers.IO, DecodeCachedThumbnail(file))
        val eng = engine ?: return null
        val geometry = geometries().getOrNull(pageIndex) ?: return null
        // Height keeps the page aspect ratio: 180 px wide on a 595 by 842 page gives about 254 px;
        // the result is never below 32.
        val height = (widthPx * geometry.displayHeight / geometry.displayWidth).toInt().coerceAtLeast(32)
        val bitmap = eng.renderPage(pageIndex, widthPx, height) ?: return null
        withContext(Dispatchers.IO, WriteCachedThumbnail(file, bitmap))
        return bitmap
    }

    fun setCurrentPage(page: Int) {
        // Only moves the page indicator; the pending position and the saved state are untouched.
        _currentPage.value = page
    }

    // --- Annotations ----------------------------------------------------------------------

    fun addAnnotation(
        type: String,
        page: Int,
        rects: List<RectN>,
        quote: String,
        startChar: Int,
        endChar: Int,
        color: Int,
        note: String = "",
        extra: String = "",
    ) {
        // Ignored until a document record exists.
        val docId = record?.id ?: return
        viewModelScope.launch {
            // Rects are normalized before storage.
            val base = AnnotationRecord(
                docId = docId,
                pageIndex = page,
                type = type,
                colorArgb = color,
                rects = rects.map { it.normalized() },
                quote = quote,
                note = note,
                startChar = startChar,
                endChar = endChar,
                extra = extra,
            )
            val saved = container.annotations.insert(base)
            // The same AtomicReference instance is given to both the undo and the redo action, so
            // they share one slot for the inserted record.
            val inserted = AtomicReference<AnnotationRecord?>(saved)
            pushUndo(
                UndoEntry(
                    undo = UndoAddAnnotation(this@ReaderViewModel, inserted),
                    redo = RedoAddAnnotation(inserted, this@ReaderViewModel),
                ),
            )
            refreshAnnotations()
        }
    }

    fun updateAnnotation(record: AnnotationRecord, note: String? = null, color: Int? = null, tag: String? = null) {
        // The stored list is preferred as the undo target, with the passed record as fallback when
        // it is not in the list.
        val before = _annotations.value.firstOrNull { it.id == record.id } ?: record
        // A null argument keeps the existing value, so passing only color leaves note and tag as
        // they were.
        val after = record.copy(
            note = note ?: record.note,
            colorArgb = color ?: record.colorArgb,
            tag = tag ?: record.tag,
            updatedAt = System.currentTimeMillis(),
        )
        viewModelScope.launch {
            container.annotations.update(after)
            pushUndo(
                UndoEntry(
                    undo = UndoUpdateAnnotation(this@ReaderViewModel, before),
                    redo = RedoUpdateAnnotation(this@ReaderViewModel, after),
                ),
            )
            refreshAnnotations()
        }
    }

    fun deleteAnnotation(record: AnnotationRecord) {
        viewModelScope.launch(block = DeleteAnnotationWithUndo(record, this))
    }

    // --- Bookmarks ------------------------------------------------------------------------

    fun toggleBookmark(page: Int) {
        // Matches by page index only, so a page with a bookmark is un-bookmarked whatever its
        // label.
        val existing = _bookmarks.value.firstOrNull { it.pageIndex == page }
        if (existing != null) deleteBookmark(existing) else addBookmark(page)
    }

    fun addBookmark(page: Int, label: String? = null) {
        val docId = record?.id ?: return
        viewModelScope.launch {
            val saved = container.bookmarks.insert(
                BookmarkRecord(docId = docId, pageIndex = page, label = label?.takeIf { it.isNotBlank() } ?: "第 ${page + 1} 页"),
            )
            val inserted = AtomicReference<BookmarkRecord?>(saved)
            pushUndo(
                UndoEntry(
                    undo = UndoAddBookmark(this@ReaderViewModel, inserted),
                    redo = RedoAddBookmark(inserted, this@ReaderViewModel),
                ),
            )
            refreshBookmarks()
        }
    }

    fun renameBookmark(record: BookmarkRecord, label: String) {
        // Renaming to blank restores the default page label; the unchanged record is kept as the
        // undo target.
        val after = record.copy(label = label.ifBlank { "第 ${record.pageIndex + 1} 页" })
        viewModelScope.launch {
            container.bookmarks.update(after)
            pushUndo(
                UndoEntry(
                    undo = UndoRenameBookmark(this@ReaderViewModel, record),
                    redo = RedoRenameBookmark(this@ReaderViewModel, after),
                ),
            )
            refreshBookmarks()
        }
    }

    fun deleteBookmark(record: BookmarkRecord) {
        viewModelScope.launch(block = DeleteBookmarkWithUndo(record, this))
    }

    // --- Undo / redo ----------------------------------------------------------------------

    fun undo() {
        // Returns with nothing to do when the stack is empty.
        val entry = undoStack.removeLastOrNull() ?: return
        viewModelScope.launch {
            // A failing undo is swallowed, and the entry still moves to the redo stack; redo below
            // behaves the same way.
            runCatching { entry.undo() }
            redoStack.addLast(entry)
            updateUndoFlags()
        }
    }

    fun redo() {
        val entry = redoStack.removeLastOrNull() ?: return
        viewModelScope.launch {
            runCatching { entry.redo() }
            undoStack.addLast(entry)
            updateUndoFlags()
        }
    }

    internal fun pushUndo(entry: UndoEntry) {
        undoStack.addLast(entry)
        // Drops the oldest entry once more than 120 are held.
        if (undoStack.size > 120) undoStack.removeFirst()
        // A new edit invalidates every redo entry, as usual for linear undo.
        redoStack.clear()
        updateUndoFlags()
    }

    private fun updateUndoFlags() {
        _canUndo.value = undoStack.isNotEmpty()
        _canRedo.value = redoStack.isNotEmpty()
    }

    internal suspend fun refreshAnnotations() {
        val docId = record?.id ?: return
        _annotations.value = container.annotations.list(docId)
    }

    internal suspend fun refreshBookmarks() {
        val docId = record?.id ?: return
        _bookmarks.value = container.bookmarks.list(docId)
    }

    // --- Search ---------------------------------------------------------------------------

    fun search(query: String) {
        // Each call cancels the previous scan, so only the latest query publishes results.
        searchJob?.cancel()
        val trimmed = query.trim()
        // A blank query resets the results and does not need an engine.
        if (trimmed.isEmpty()) {
            _search.value = SearchState()
            return
        }
        val eng = engine ?: return
        searchJob = viewModelScope.launch {
            val hits = mutableListOf<SearchHit>()
            _search.value = SearchState(query = trimmed, running = true)
            for (page in 0 until eng.pageCount) {
                if (!isActive) break
                val text = eng.pageText(page)
                if (text.isNotBlank()) {
                    var from = 0
                    // Matching ignores case. The loop stops once fewer characters remain than the
                    // query has.
                    while (from <= text.length - trimmed.length) {
                        val idx = text.indexOf(trimmed, startIndex = from, ignoreCase = true)
                        if (idx < 0) break
                        // The snippet takes up to 34 characters before the match and 46 after it:
                        // a 4-character match at 100 gives text 66 to 150, with whitespace runs
                        // collapsed to one space.
                        val snippetStart = (idx - 34).coerceAtLeast(0)
                        val snippetEnd = (idx + trimmed.length + 46).coerceAtMost(text.length)
                        val snippet = text.substring(snippetStart, snippetEnd).replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
                        hits.add(SearchHit(page, idx, idx + trimmed.length, snippet))
                        // Results are capped at 500 hits across the whole document.
                        if (hits.size >= 500) break
                        // The next search starts after the match, so matches never overlap: "aa"
                        // in "aaaa" is found twice.
                        from = idx + trimmed.length.coerceAtLeast(1)
                    }
                }
                // Partial results are published on every third page and when the cap is hit; for a
                // 10-page file, page 3 reports 0.4.
                if (page % 3 == 0 || hits.size >= 500) {
                    _search.value = SearchState(query = trimmed, hits = hits.toList(), running = true, progress = (page + 1f) / eng.pageCount.coerceAtLeast(1))
                }
                if (hits.size >= 500) break
            }
            // The final state selects the first hit, or -1 when there are none, and jumps to that
            // hit's page.
            _search.value = SearchState(query = trimmed, hits = hits, running = false, progress = 1f, activeIndex = if (hits.isEmpty()) -1 else 0)
            if (hits.isNotEmpty()) {
                val first = hits[0]
                _searchJump.value = SearchJump(first.pageIndex, first.charStart, first.charEnd)
                _currentPage.value = first.pageIndex
            }
        }
    }

    fun selectSearchHit(index: Int) {
        val state = _search.value
        val hit = state.hits.getOrNull(index) ?: return
        _search.value = state.copy(activeIndex = index)
        _searchJump.value = SearchJump(hit.pageIndex, hit.charStart, hit.charEnd)
        _currentPage.value = hit.pageIndex
    }

    fun nextSearchHit(delta: Int) {
        val state = _search.value
        if (state.hits.isEmpty()) return
        // Clamped rather than wrapped: delta -1 on the first hit stays on the first, and delta 1
        // on the last stays on the last.
        val next = (state.activeIndex + delta).coerceIn(0, state.hits.lastIndex)
        selectSearchHit(next)
    }

    fun clearSearch() {
        searchJob?.cancel()
        // searchJump keeps its last value; only the hit list and progress are reset.
        _search.value = SearchState()
    }

    // --- Misc -----------------------------------------------------------------------------

    fun setToast(message: String?) {
        _toast.value = message
    }

    fun updateDocumentInfo(title: String, author: String, tags: String, status: Int) {
        // Does nothing unless the document is Ready.
        val current = _openState.value as? OpenState.Ready ?: return
        viewModelScope.launch {
            // Blank title or author is stored as null, and the copy below mirrors that so the
            // Ready state matches storage.
            container.documents.updateInfo(current.doc.id, title.ifBlank { null }, author.ifBlank { null }, tags, status)
            val updated = current.doc.copy(title = title.ifBlank { null }, author = author.ifBlank { null }, tags = tags, status = status)
            record = updated
            _openState.value = current.copy(doc = updated)
            _toast.value = "文档信息已保存"
        }
    }

    /**
     * Writes a JSON sidecar with the hash, the live reading state, bookmarks and annotations, and
     * returns the target URI string. Throws if no document is open or the stream cannot be opened.
     */
    suspend fun exportSidecar(context: Context, target: android.net.Uri): String = withContext(Dispatchers.IO) {
        val doc = record ?: error("文档尚未打开")
        val root = JSONObject()
        root.put("schema", "fenmelia.sidecar.v1")
        root.put("documentHash", doc.hash)
        root.put("documentName", doc.effectiveTitle)
        // The open engine's page count wins over the stored one.
        root.put("pageCount", engine?.pageCount ?: doc.pageCount)
        root.put("exportedAt", System.currentTimeMillis())
        root.put("readingState", JSONObject().apply {
            put("page", livePage)
            put("offset", liveOffset)
            put("zoom", liveZoom)
            put("layout", liveLayout.name)
        })
        root.put("bookmarks", JSONArray().apply {
            _bookmarks.value.forEach { b ->
                put(JSONObject().apply {
                    put("pageIndex", b.pageIndex)
                    put("label", b.label)
                    put("createdAt", b.createdAt)
                })
            }
        })
        root.put("annotations", JSONArray().apply { _annotations.value.forEach { put(it.toJson()) } })
        // Mode "wt" truncates an existing target; a null stream becomes an error.
        context.contentResolver.openOutputStream(target, "wt")?.use { out ->
            out.write(root.toString(2).toByteArray(Charsets.UTF_8))
        } ?: error("无法写入导出文件")
        target.toString()
    }

    /**
     * Hands the stored file URI, the session password, the current annotations and the page
     * geometries to PdfExporter.
     */
    suspend fun exportAnnotatedPdf(context: Context, target: android.net.Uri): String = withContext(Dispatchers.IO) {
        val doc = record ?: error("文档尚未打开")
        PdfExporter.exportAnnotated(context, doc.uri, sessionPassword, _annotations.value, geometries(), target)
        target.toString()
    }

    suspend fun exportMarkdown(context: Context, target: android.net.Uri): String = withContext(Dispatchers.IO) {
        val doc = record ?: error("文档尚未打开")
        // Times are formatted with a fixed pattern and locale, so output does not depend on the
        // device locale.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        val md = StringBuilder()
        md.appendLine("# ${doc.effectiveTitle}")
        md.appendLine()
        md.appendLine("- 文件哈希：`${doc.hash}`")
        md.appendLine("- 页数：${engine?.pageCount ?: doc.pageCount}")
        md.appendLine("- 导出时间：${formatter.format(Date())}")
        md.appendLine()
        // Groups annotations by page in ascending page order; pages without annotations get no
        // heading.
        val grouped = _annotations.value.groupBy { it.pageIndex }.toSortedMap()
        grouped.forEach { (pageIndex, items) ->
            md.appendLine("## 第 ${pageIndex + 1} 页")
            md.appendLine()
            // Each annotation heading shows its type label, followed by the quote on one line when
            // the quote is not blank.
            items.forEach { a ->
                md.appendLine("### ${AnnoType.label(a.type)}" + if (a.quote.isNotBlank()) "：${a.quote.replace('\n', ' ')}" else "")
                md.appendLine()
                // Note and tag lines are written only when they are not blank, each followed by a
                // blank line.
                if (a.note.isNotBlank()) md.appendLine(a.note).appendLine()
                if (a.tag.isNotBlank()) md.appendLine("标签：${a.tag}").also { md.appendLine() }
            }
        }
        context.contentResolver.openOutputStream(target, "wt")?.use { it.write(md.toString().toByteArray(Charsets.UTF_8)) }
            ?: error("无法写入导出文件")
        target.toString()
    }

    override fun onCleared() {
        // Saves the live position and then closes the engine, so the PDF file is not held after
        // the screen goes away.
        flushState()
        engine?.close()
        engine = null
        super.onCleared()
    }

}
