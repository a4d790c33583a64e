/*
 * Disposal handler that flushes the reader model's state, then clears a view-model store.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModelStore

internal class FlushAndClearStoreOnDispose(private val vm: ReaderViewModel, private val store: ViewModelStore) : DisposableEffectResult {
    override fun dispose() {
        // This flush runs before clear(), which calls onCleared on each stored view model.
        vm.flushState()
        store.clear()
    }
}
