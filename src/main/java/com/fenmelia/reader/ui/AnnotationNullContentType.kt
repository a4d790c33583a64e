/*
 * Gives every item a null content type, whatever item it receives.
 */
package com.fenmelia.reader.ui

internal class AnnotationNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
