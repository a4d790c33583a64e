package com.fenmelia.reader.data

/**
 * 持久化层的批注数据模型。
 */
data class AnnotationRecord(
    val id: Long = 0,
    val docId: Long,
    val pageIndex: Int,
    val type: String,
    val colorArgb: Int,
    val rects: List<RectN>,
    val quote: String = "",        // 文本类高亮/下划线对应的选中文字
    val note: String = "",         // 笔记/自由文本内容
    val startChar: Int = -1,       // 文本类：字符区间起止
    val endChar: Int = -1,
    val tag: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val extra: String = "",
)
