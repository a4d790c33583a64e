/*
 * Builds the library screen from a LibraryViewModel whose flows it collects, with a tab row
 * switching between imported documents and PDFs found on the device. Every open path ends in
 * onOpen with a ReaderRequest. Library documents pass their stored id; picked files and device
 * files pass a uri and a copy flag. The screen tells the view model on each resume whether the
 * device tab is showing, and the device tab asks for a scan whenever it appears. Edits and
 * deletions go through dialogs whose target record sits in local state.
 */
package com.fenmelia.reader.ui

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fenmelia.reader.data.DeviceScanMode
import com.fenmelia.reader.data.DocumentRecord
import com.fenmelia.reader.data.PdfShare

/** The sort keys that ReaderDb.listDocuments knows, with their names. */
private val sorts = listOf("last_opened_at DESC" to "最近打开", "added_at" to "添加时间", "title" to "标题", "size" to "大小")

/**
 * Any exception from PdfShare.share becomes a short toast with its message instead of propagating
 * to the caller.
 */
internal fun sharePdf(context: Context, uri: String, title: String) {
    runCatching { PdfShare.share(context, uri, title) }
        .onFailure { Toast.makeText(context, "分享失败：${it.message}", Toast.LENGTH_SHORT).show() }
}

/** The library: imported documents and the PDFs found on the device, in two tabs. */
@Composable
fun LibraryScreen(vm: LibraryViewModel, onOpen: (ReaderRequest) -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the tab across recreation. Together with the activity's saveable
    // holder, it also keeps the tab while the reader covers the library.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // rememberUpdatedState lets the observer, created once per lifecycle owner, read the current
    // tab rather than the one captured when it was made.
    val filesTabVisible by rememberUpdatedState(tab == 1)
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME is forwarded. Because addObserver replays events up to the current state,
        // the first resume is delivered too, along with every return from another activity such as
        // the all-files settings screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.onResume(filesTabVisible)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Remembered per context so the lambda passed down keeps its identity across recompositions.
    val share = remember(context) { { uri: String, title: String -> sharePdf(context, uri, title) } }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("文档") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("设备文件") })
        }
        // Only the selected tab is composed. State the other tab keeps with remember, such as an
        // open dialog, is dropped on switching.
        if (tab == 0) DocumentsTab(vm, onOpen, share) else DeviceFilesTab(vm, onOpen, share)
    }
}

@Composable
private fun DocumentsTab(vm: LibraryViewModel, onOpen: (ReaderRequest) -> Unit, share: (String, String) -> Unit) {
    val documents by vm.documents.collectAsState()
    // Holds the key, not the label, and starts at the first entry of sorts.
    var sort by rememberSaveable { mutableStateOf(sorts[0].first) }
    val editing = remember { mutableStateOf<DocumentRecord?>(null) }
    val deleting = remember { mutableStateOf<DocumentRecord?>(null) }
    // A picked file opens with no id, its uri, and copyIfNeeded true. A cancelled picker delivers
    // null and nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onOpen(ReaderRequest(null, uri.toString(), true))
    }
    // The String argument is ignored. The request carries only the id, with no uri and no copy.
    val openDocument = remember(onOpen) { { id: Long, _: String -> onOpen(ReaderRequest(id, null, false)) } }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The system picker is limited to the PDF MIME type.
            Button(onClick = { picker.launch(arrayOf("application/pdf")) }) { Text("导入 PDF") }
            // Tapping a chip updates the local selection and passes the same key string to
            // vm.setSort.
            sorts.forEach { (key, label) ->
                FilterChip(selected = sort == key, onClick = { sort = key; vm.setSort(key) }, label = { Text(label) })
            }
        }
        // The message box fills the screen, and the LazyColumn below is still composed, with no
        // items.
        if (documents.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("还没有文档，点“导入 PDF”添加") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Everything a row needs is gathered once per list composition, and each row invokes
            // it with the item scope and its index.
            val item = LibraryScreenItem(documents, openDocument, share, vm, editing, deleting)
            // Rows are keyed by document id, so each row keeps its own state when the list is
            // re-sorted. This requires ids to be unique within documents.
            items(
                count = documents.size,
                key = { documents[it].id },
                contentType = DocumentsContentType(DocumentsDefaultContentType, documents),
            ) { item(this, it) }
        }
    }
    // The edit dialog shows while editing holds a record. Save calls vm.updateInfo and then clears
    // it, and cancel or dismiss only clears it.
    editing.value?.let { doc ->
        Dialog(onDismissRequest = { editing.value = null }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(Modifier.padding(16.dp)) {
                    Text("编辑文档信息", style = MaterialTheme.typography.titleMedium)
                    DocumentInfoForm(
                        doc,
                        onSave = { title, author, tags, status -> vm.updateInfo(doc, title, author, tags, status); editing.value = null },
                        onCancel = { editing.value = null },
                    )
                }
            }
        }
    }
    // Deletion needs confirmation. Confirm calls vm.delete and then closes the dialog, and dismiss
    // only closes it.
    deleting.value?.let { doc ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除文档") },
            text = { Text("删除“${doc.effectiveTitle}”及其批注和书签？") },
            confirmButton = { TextButton(onClick = { vm.delete(doc); deleting.value = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
}

/**
 * An exhaustive when, so a new DeviceScanMode fails to compile until it is labelled.
 */
private fun modeLabel(mode: DeviceScanMode) = when (mode) {
    DeviceScanMode.ALL_FILES -> "所有文件访问"
    DeviceScanMode.FOLDERS -> "授权文件夹"
    DeviceScanMode.MEDIA_STORE -> "系统媒体库"
    DeviceScanMode.NONE -> "尚未扫描"
}

@Composable
private fun DeviceFilesTab(vm: LibraryViewModel, onOpen: (ReaderRequest) -> Unit, share: (String, String) -> Unit) {
    val context = LocalContext.current
    val files by vm.deviceFiles.collectAsState()
    val scanning by vm.scanning.collectAsState()
    val mode by vm.scanMode.collectAsState()
    val note by vm.scanNote.collectAsState()
    val hasAllFiles by vm.hasAllFilesAccess.collectAsState()
    // The Unit key runs this once each time the tab enters composition, which means on every
    // switch to it. Whether a scan actually starts is up to the view model.
    LaunchedEffect(Unit) { vm.ensureDeviceFilesScanned() }
    // Granted folder trees go to vm.addFolder. Null means the picker was cancelled.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.addFolder(uri)
    }
    // The permission result is ignored: granted or not, the list is refreshed.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.refreshDeviceFiles() }
    val refresh = remember(vm) { RefreshDeviceFilesAction(vm) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled while a scan runs, so this button cannot start a second refresh over the
            // first.
            Button(onClick = refresh, enabled = !scanning) { Text("刷新") }
            OutlinedButton(onClick = { folderPicker.launch(null) }) { Text("添加文件夹") }
            // The intent is requested only when all-files access is missing. A null intent hides
            // the button.
            val intent = if (hasAllFiles) null else vm.allFilesAccessIntent()
            if (intent != null) {
                // Any exception from startActivity is swallowed, so a missing settings screen does
                // nothing.
                OutlinedButton(onClick = { runCatching { context.startActivity(intent) } }) { Text("授权所有文件访问") }
            }
            if (vm.needsLegacyStoragePermission()) {
                OutlinedButton(onClick = { permission.launch(Manifest.permission.READ_EXTERNAL_STORAGE) }) { Text("授予存储权限") }
            }
        }
        Text("扫描方式：${modeLabel(mode)}", Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelLarge)
        if (note.isNotBlank()) Text(note, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
        // During a scan the progress bar replaces the empty message. Files already listed still
        // show below it.
        if (scanning) LinearProgressIndicator(Modifier.fillMaxWidth().padding(12.dp))
        else if (files.isEmpty()) Text("没有找到 PDF 文件", Modifier.padding(12.dp))
        val openFile = remember(onOpen) { { pdf: com.fenmelia.reader.data.DevicePdf -> onOpen(ReaderRequest(null, pdf.uri, false)) } }
        val shareFile = remember(share) { { pdf: com.fenmelia.reader.data.DevicePdf -> share(pdf.uri, pdf.name) } }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by uri, so every found PDF must have a distinct uri.
            items(
                count = files.size,
                key = { files[it].uri },
                contentType = DeviceFilesContentType(DeviceFilesDefaultContentType, files),
            ) { DeviceFileItem(files, it, openFile, shareFile) }
        }
    }
}
