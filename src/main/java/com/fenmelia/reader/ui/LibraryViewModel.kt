/*
 * Holds the library screen's state as StateFlows: the stored document list and the results of
 * scanning the device for PDFs with the container's deviceScanner. Sorting, info edits and deletes
 * run in viewModelScope and then reload the list through refresh. On startup a cached scan result
 * is shown if the scanner has one. Scans are skipped while one is already running, and each
 * successful result is saved back through the scanner.
 */
package com.fenmelia.reader.ui

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenmelia.reader.FenmeLiaApp
import com.fenmelia.reader.data.DevicePdf
import com.fenmelia.reader.data.DeviceScanMode
import com.fenmelia.reader.data.DocumentRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(private val app: FenmeLiaApp) : ViewModel() {
    // ── 文档 ─────────────────────────────────────
    private val _documents = MutableStateFlow<List<DocumentRecord>>(emptyList())
    val documents = _documents.asStateFlow()
    /**
     * Passed as is to documents.list on every refresh, and replaced by setSort.
     */
    private var sort = "last_opened_at DESC"

    // ── 文件 ─────────────────────────────────────
    private val scanner = app.container.deviceScanner
    private val _deviceFiles = MutableStateFlow<List<DevicePdf>>(emptyList())
    val deviceFiles = _deviceFiles.asStateFlow()
    private val _scanning = MutableStateFlow(false)
    val scanning = _scanning.asStateFlow()
    private val _scanMode = MutableStateFlow(DeviceScanMode.NONE)
    val scanMode = _scanMode.asStateFlow()
    private val _scanNote = MutableStateFlow("")
    val scanNote = _scanNote.asStateFlow()
    private val _hasAllFilesAccess = MutableStateFlow(scanner.hasAllFilesAccess())
    val hasAllFilesAccess = _hasAllFilesAccess.asStateFlow()
    /**
     * Stays 0 until a cached result or a successful scan sets it, which is the state
     * ensureDeviceFilesScanned checks for.
     */
    private var lastScanAt = 0L

    init {
        // 启动时若有缓存,立即填充,并显示"已加载缓存"提示
        scanner.cachedResult()?.let { cached ->
            _deviceFiles.value = cached.files
            _scanMode.value = cached.mode
            // A cached note that is blank gives "已扫描内部存储 · 已加载缓存", and a non-blank note gets the
            // same suffix.
            _scanNote.value = cached.note.ifBlank { "已扫描内部存储" } + " · 已加载缓存"
            lastScanAt = cached.scannedAt
        }
        refresh()
    }

    fun refresh() { viewModelScope.launch { _documents.value = app.container.documents.list(sort) } }
    fun setSort(next: String) { sort = next; refresh() }
    fun updateInfo(doc: DocumentRecord, title: String, author: String, tags: String, status: Int) {
        viewModelScope.launch {
            // A blank title or author is stored as null, for example "  " becomes null. Tags are
            // passed unchanged.
            app.container.documents.updateInfo(doc.id, title.ifBlank { null }, author.ifBlank { null }, tags, status)
            refresh()
        }
    }
    fun delete(doc: DocumentRecord) { viewModelScope.launch { app.container.documents.delete(doc.id); refresh() } }

    fun refreshDeviceFiles() {
        // A call made while a scan is running returns without launching another one.
        if (_scanning.value) return
        viewModelScope.launch {
            _scanning.value = true
            // 重新查一次"所有文件访问"权限
            _hasAllFilesAccess.value = scanner.hasAllFilesAccess()
            // The mode becomes ALL_FILES before the scan starts and is overwritten by the result's
            // mode on success.
            if (_hasAllFilesAccess.value) _scanMode.value = DeviceScanMode.ALL_FILES
            runCatching { scanner.scan() }
                .onSuccess {
                    _deviceFiles.value = it.files
                    _scanMode.value = it.mode
                    _scanNote.value = it.note
                    scanner.saveCachedResult(it)   // 持久化扫描结果,下次启动可用
                    lastScanAt = System.currentTimeMillis()
                }
                .onFailure { _scanNote.value = "扫描失败：${it.message}" }
            // Reached after both success and failure, so the scanning flag is always cleared.
            _scanning.value = false
        }
    }

    /** 页面回到前台时调用 —— 刷新文档列表,并在"所有文件访问"权限刚被授予时重扫文件。 */
    fun onResume(filesTabVisible: Boolean) {
        refresh()
        val before = _hasAllFilesAccess.value
        // The new permission value is stored even when the files tab is hidden. A later resume
        // then sees no false-to-true change and will not rescan.
        _hasAllFilesAccess.value = scanner.hasAllFilesAccess()
        // 只有"文件 tab 当前可见"且"权限刚被授予"才立刻重扫
        if (filesTabVisible && _hasAllFilesAccess.value && !before) refreshDeviceFiles()
    }

    /** 仅在从未扫描过且没有缓存时触发一次扫描。 */
    fun ensureDeviceFilesScanned() {
        // A cached result means init has already filled the list, so no scan is started.
        if (lastScanAt <= 0L && scanner.cachedResult() == null) {
            refreshDeviceFiles()
        }
    }

    /**
     * The folder is handed to the scanner first, so the rescan that follows can include it.
     */
    fun addFolder(uri: Uri) { scanner.addFolder(uri); refreshDeviceFiles() }
    fun allFilesAccessIntent(): Intent? = scanner.allFilesAccessIntent()
    fun needsLegacyStoragePermission(): Boolean = scanner.needsLegacyStoragePermission()
}
