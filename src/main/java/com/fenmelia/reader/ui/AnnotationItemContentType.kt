/*
 * Turns a per-item content-type function into an index lookup; indexes outside items throw.
 */
package com.fenmelia.reader.ui

internal class AnnotationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
