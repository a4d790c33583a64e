/*
 * Describes what a note attaches to: page, rectangles, quoted text, character range, and any
 * existing annotation.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.RectN

data class NoteTarget(
    val pageIndex: Int,
    val rects: List<RectN>,
    val quote: String,
    val start: Int,
    val endExclusive: Int,
    val existing: AnnotationRecord? = null,
)
