/*
 * Keeps one in-memory ReaderSettings in a StateFlow, seeded from SharedPreferences at
 * construction, and writes every change back. Callers change settings only through update, which
 * applies a transform to the current value, publishes the result, then stores each field under its
 * own key. load reads those same keys back, using the ReaderSettings defaults when a key is
 * absent.
 */
package com.fenmelia.reader.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists reader settings with SharedPreferences and exposes them as a StateFlow.
 */
class SettingsRepository(context: Context) {
    /**
     * Must be declared before state, because load() reads prefs while state is being initialized;
     * in the other order prefs would still be unset.
     */
    private val prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(load())
    val settings: StateFlow<ReaderSettings> = state.asStateFlow()

    fun update(transform: (ReaderSettings) -> ReaderSettings) {
        val next = transform(state.value)
        // Published before the write, so collectors see the new value without waiting for storage.
        state.value = next
        // All eight keys go through one editor, so they are stored together, and commit() writes
        // before update returns.
        prefs.edit()
            .putString("color_mode", next.colorMode.name)
            .putBoolean("invert_images", next.invertImages)
            .putBoolean("keep_screen_on", next.keepScreenOn)
            .putFloat("brightness", next.brightness)
            .putString("layout", next.defaultLayout.name)
            .putBoolean("tap_to_turn", next.tapToTurn)
            .putBoolean("zoom_locked", next.zoomLocked)
            .putInt("orientation", next.orientation)
            .commit()
    }

    /**
     * A stored name that matches no enum constant makes valueOf throw; runCatching turns that into
     * DAY or VERTICAL.
     */
    private fun load(): ReaderSettings = ReaderSettings(
        colorMode = runCatching { ColorMode.valueOf(prefs.getString("color_mode", ColorMode.DAY.name)!!) }
            .getOrDefault(ColorMode.DAY),
        invertImages = prefs.getBoolean("invert_images", false),
        keepScreenOn = prefs.getBoolean("keep_screen_on", true),
        brightness = prefs.getFloat("brightness", -1f),
        defaultLayout = runCatching { LayoutMode.valueOf(prefs.getString("layout", LayoutMode.VERTICAL.name)!!) }
            .getOrDefault(LayoutMode.VERTICAL),
        tapToTurn = prefs.getBoolean("tap_to_turn", true),
        zoomLocked = prefs.getBoolean("zoom_locked", false),
        orientation = prefs.getInt("orientation", android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    )
}
