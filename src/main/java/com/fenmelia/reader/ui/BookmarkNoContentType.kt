/*
 * Maps every item to a null content type, whatever value it receives.
 */
package com.fenmelia.reader.ui

object BookmarkNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
