/*
 * String codes for the annotation kinds, a list of all codes in declaration order, and a mapping
 * from each code to its Chinese display label.
 */
package com.fenmelia.reader.data

object AnnoType {
    const val HIGHLIGHT = "HIGHLIGHT"
    const val UNDERLINE = "UNDERLINE"
    const val STRIKEOUT = "STRIKEOUT"
    const val NOTE = "NOTE"
    const val TEXTBOX = "TEXTBOX"
    const val INK = "INK"
    const val SQUARE = "SQUARE"

    val all = listOf(HIGHLIGHT, UNDERLINE, STRIKEOUT, NOTE, TEXTBOX, INK, SQUARE)

    /**
     * Any code not listed here is returned unchanged as its own label.
     */
    fun label(type: String) = when (type) {
        HIGHLIGHT -> "高亮"
        UNDERLINE -> "下划线"
        STRIKEOUT -> "删除线"
        NOTE -> "笔记"
        TEXTBOX -> "文本框"
        INK -> "手写"
        SQUARE -> "矩形"
        else -> type
    }
}
