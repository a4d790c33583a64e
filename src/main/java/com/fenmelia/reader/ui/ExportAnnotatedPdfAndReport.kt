package com.fenmelia.reader.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun exportAnnotatedPdfAndReport(
    readerView: MutableState<PdfReaderView?>,
    vm: ReaderViewModel,
    context: Context,
    uri: Uri,
    exportBusy: MutableState<Boolean>,
    sheet: MutableState<ReaderSheet>
) {
    // Saves the current position before exporting. A null view or snapshot skips this.
    readerView.value?.positionSnapshot()?.let { vm.rememberPosition(it.pageIndex, it.offset, it.zoom, it.mode) }
    runCatching { vm.exportAnnotatedPdf(context, uri) }
        .onSuccess { vm.setToast("带批注 PDF 已导出，原文件未修改") }
        .onFailure { if (it is CancellationException) throw it; vm.setToast("导出失败：${it.message}") }
    // runCatching absorbs every failure but cancellation, so the busy flag and the open sheet are
    // reset after the toast.
    exportBusy.value = false
    sheet.value = ReaderSheet.NONE
}
