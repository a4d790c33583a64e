/*
 * Disposal handler that sets the window's screen brightness back to a value saved earlier.
 */
package com.fenmelia.reader.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreBrightnessOnDispose(private val window: Window?, private val previous: Float) : DisposableEffectResult {
    override fun dispose() {
        window?.let {
            val attrs = it.attributes
            attrs.screenBrightness = previous
            // Assigning the attributes back is what makes the window apply the changed brightness.
            it.attributes = attrs
        }
    }
}
