/*
 * Holds one document's stored record, and new records default to id 0, page 0, offset 0, zoom 1,
 * vertical layout and unread status.
 */
package com.fenmelia.reader.data

/**
 * 一份文档的记录：文件指纹（hash）、加载 URI（uri）、用户可读元数据以及阅读进度。
 *
 * - `lastPage`：最近阅读的页码；
 * - `pageOffset`：当前页内已滚动的偏移量；
 * - `zoom`：阅读缩放倍率；
 * - `layoutMode`：布局模式（`LayoutMode` 的取值）；
 * - `status` / `title` / `author` / `tags`：书籍元数据与阅读状态。
 */
data class DocumentRecord(
    val id: Long = 0,
    val hash: String,
    val uri: String,
    val displayName: String,
    val size: Long,
    val pageCount: Int,
    val addedAt: Long,
    val lastOpenedAt: Long,
    val lastPage: Int = 0,
    val pageOffset: Float = 0f,
    val zoom: Float = 1f,
    val layoutMode: Int = LayoutMode.VERTICAL.value,
    val status: Int = ReadingStatus.UNREAD.value,
    val title: String? = null,
    val author: String? = null,
    val tags: String? = null,
) {
    /**
     * Uses title unless it is null, empty or whitespace only, so a title of "  " with displayName
     * "a.pdf" gives "a.pdf".
     */
    val effectiveTitle: String
        get() = title?.takeIf { it.isNotBlank() } ?: displayName
}
