/*
 * Maps stored integer codes to page layout directions.
 */
package com.fenmelia.reader.data

/** 页面排列方向；[from] 遇到未知值时回退为 VERTICAL。 */
enum class LayoutMode(val value: Int) {
    VERTICAL(0),
    HORIZONTAL(1);

    companion object {
        /**
         * For example, from(1) gives HORIZONTAL and from(7) gives VERTICAL.
         */
        fun from(value: Int): LayoutMode = entries.firstOrNull { it.value == value } ?: VERTICAL
    }
}
