/*
 * Serves as a DisposableEffect cleanup: disposing it detaches the given observer from the owner's
 * lifecycle, so lifecycle events stop reaching it.
 */
package com.fenmelia.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
