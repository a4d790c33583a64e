package com.fenmelia.reader.ui

import com.fenmelia.reader.data.LayoutMode

/** A position in the open document. */
data class ReaderPosition(val pageIndex: Int, val offset: Float, val zoom: Float, val mode: LayoutMode)
