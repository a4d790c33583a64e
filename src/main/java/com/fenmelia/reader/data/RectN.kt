/*
 * Holds page-relative rectangles and converts them to and from JSON. Each rect serializes as a
 * four-number array in left, top, right, bottom order, and a list becomes an array of those
 * arrays. listFromJson reads that form back and yields an empty list for null, blank or malformed
 * input.
 */
package com.fenmelia.reader.data

import org.json.JSONArray

/**
 * A rectangle in page-relative coordinates: each component is a fraction
 * (0f..1f) of the page width / height.
 */
data class RectN(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Negative when the corners are reversed; call normalized() first for a non-negative size.
     */
    val width get() = right - left
    val height get() = bottom - top

    /**
     * Swaps reversed corners, then clamps each one into 0..1, so RectN(0.8, 1.2, 0.2, 0.3) becomes
     * (0.2, 0.3, 0.8, 1.0).
     */
    fun normalized(): RectN = RectN(
        left = minOf(left, right).coerceIn(0f, 1f),
        top = minOf(top, bottom).coerceIn(0f, 1f),
        right = maxOf(left, right).coerceIn(0f, 1f),
        bottom = maxOf(top, bottom).coerceIn(0f, 1f),
    )

    fun toJson(): JSONArray = JSONArray().apply {
        put(left); put(top); put(right); put(bottom)
    }

    companion object {
        fun fromJson(array: JSONArray) = RectN(
            left = array.getDouble(0).toFloat(),
            top = array.getDouble(1).toFloat(),
            right = array.getDouble(2).toFloat(),
            bottom = array.getDouble(3).toFloat(),
        )

        /** Serializes a list of rects as a JSON array string. */
        fun listToJson(rects: List<RectN>): String =
            JSONArray().apply { rects.forEach { put(it.toJson()) } }.toString()

        fun listFromJson(raw: String?): List<RectN> {
            if (raw.isNullOrBlank()) return emptyList()
            // Any parse error, such as an inner array with fewer than four numbers, drops the
            // whole list rather than keeping the rects already read.
            return runCatching {
                val array = JSONArray(raw)
                (0 until array.length()).map { fromJson(array.getJSONArray(it)) }
            }.getOrDefault(emptyList())
        }
    }
}
