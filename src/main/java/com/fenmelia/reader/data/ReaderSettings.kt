package com.fenmelia.reader.data

/** Reader display settings. */
data class ReaderSettings(
    val colorMode: ColorMode = ColorMode.DAY,
    val invertImages: Boolean = false,
    val keepScreenOn: Boolean = true,
    /** Brightness value, -1f by default. */
    val brightness: Float = -1f,
    val defaultLayout: LayoutMode = LayoutMode.VERTICAL,
    val tapToTurn: Boolean = true,
    val zoomLocked: Boolean = false,
    /** Screen orientation code, unspecified (-1) by default. */
    val orientation: Int = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
)
