/*
 * Turns a per-item content type function into a lookup by index over a fixed list.
 */
package com.fenmelia.reader.ui

internal class DeviceFilesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
