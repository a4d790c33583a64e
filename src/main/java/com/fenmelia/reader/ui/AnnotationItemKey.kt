/*
 * Turns a per-item key function into an index lookup over the given items.
 */
package com.fenmelia.reader.ui

internal class AnnotationItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
