/*
 * Disposal handler that shows the system bars again when its effect leaves composition.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ShowSystemBarsOnDispose(private val controller: WindowInsetsControllerCompat?) : DisposableEffectResult {
    /**
     * A null controller makes this a no-op.
     */
    override fun dispose() { controller?.show(WindowInsetsCompat.Type.systemBars()) }
}
