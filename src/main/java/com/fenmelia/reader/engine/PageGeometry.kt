package com.fenmelia.reader.engine

import android.graphics.RectF

/**
 * Geometry of one page after applying its rotation ([rotation] is the
 * clockwise angle in quarter turns: 0..3). Converts between:
 *  - unrotated page box coordinates (pt, origin top-left)
 *  - displayed (rotated) coordinates (pt, origin top-left)
 *  - PDF coordinates (pt, origin bottom-left)
 */
data class PageGeometry(
    val displayWidth: Float,
    val displayHeight: Float,
    val rotation: Int,
) {
    /**
     * Odd quarter turns swap the axes, so the unrotated width is the displayed height.
     */
    val unrotatedWidth: Float = if (rotation % 2 == 0) displayWidth else displayHeight
    val unrotatedHeight: Float = if (rotation % 2 == 0) displayHeight else displayWidth

    /** Unrotated (origin top-left) → displayed (origin top-left). */
    fun unrotatedToDisplay(x: Float, y: Float): Pair<Float, Float> = when (rotation) {
        // Worked example: a 600 by 800 displayed page at rotation 1 maps unrotated (0, 0) to (600,
        // 0), the top-right corner.
        1 -> displayWidth - y to x
        2 -> displayWidth - x to displayHeight - y
        3 -> y to displayHeight - x
        else -> x to y
    }

    /** Displayed (origin top-left) → unrotated (origin top-left). */
    fun displayToUnrotated(x: Float, y: Float): Pair<Float, Float> = when (rotation) {
        // Each branch inverts the matching branch of unrotatedToDisplay, so a round trip returns
        // the input point.
        1 -> y to displayWidth - x
        2 -> displayWidth - x to displayHeight - y
        3 -> displayHeight - y to x
        else -> x to y
    }

    /**
     * Convert a box given in PDF space (origin bottom-left) directly to a
     * displayed (origin top-left) rectangle.
     */
    fun boxBottomLeftToDisplay(box: RectF): RectF {
        val x0 = box.left
        // Flipping y uses the unrotated height because PDF space is unrotated with a bottom-left
        // origin.
        val y0 = unrotatedHeight - box.top
        val x1 = box.right
        val y1 = unrotatedHeight - box.bottom
        val corners = listOf(
            unrotatedToDisplay(x0, y0),
            unrotatedToDisplay(x1, y0),
            unrotatedToDisplay(x0, y1),
            unrotatedToDisplay(x1, y1),
        )
        // Rotation can swap which corner is top-left, so the result takes the min and max over all
        // four corners.
        return RectF(
            corners.minOf { it.first },
            corners.minOf { it.second },
            corners.maxOf { it.first },
            corners.maxOf { it.second },
        )
    }
}
