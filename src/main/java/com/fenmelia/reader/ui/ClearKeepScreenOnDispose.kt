/*
 * Compose disposal result that removes the keep-screen-on window flag when its effect leaves
 * composition.
 */
package com.fenmelia.reader.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearKeepScreenOnDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window makes this a no-op.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
