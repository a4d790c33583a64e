package com.fenmelia.reader.engine

/** Size of a page in PDF points (1 pt = 1/72 inch). */
data class PageSizePt(val width: Float, val height: Float)
