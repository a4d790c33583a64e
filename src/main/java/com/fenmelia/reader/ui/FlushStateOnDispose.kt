/*
 * Disposal handler that flushes the reader model's state when its effect ends.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.DisposableEffectResult

internal class FlushStateOnDispose(private val vm: ReaderViewModel) : DisposableEffectResult {
    override fun dispose() { vm.flushState() }
}
