/*
 * Supplies ViewModelProvider with a ReaderViewModel built from the app, nullable docId and uri,
 * and the copyIfNeeded flag.
 */
package com.fenmelia.reader.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenmelia.reader.FenmeLiaApp

class ReaderViewModelFactory(
    private val app: FenmeLiaApp,
    private val docId: Long?,
    private val uri: String?,
    private val copyIfNeeded: Boolean,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so any requested class receives a ReaderViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderViewModel(app, docId, uri, copyIfNeeded) as T
}
