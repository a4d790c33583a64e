/*
 * A content type function that returns null for every item it is given.
 */
package com.fenmelia.reader.ui

internal object DeviceFilesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
