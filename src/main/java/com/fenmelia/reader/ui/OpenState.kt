/*
 * Models opening a document as exactly four outcomes: loading, needing a password, failed with a
 * message, or ready; being sealed, a when over it can be exhaustive.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.DocumentRecord
import com.fenmelia.reader.engine.OutlineEntry
import com.fenmelia.reader.engine.PageGeometry

/** State of opening a document in the reader. */
sealed interface OpenState {
    data object Loading : OpenState
    data object NeedPassword : OpenState
    data class Failed(val message: String) : OpenState
    /**
     * Carries page geometry, outline and the initial page, offset and zoom.
     */
    data class Ready(
        val doc: DocumentRecord,
        val pageCount: Int,
        val geometries: List<PageGeometry>,
        val outline: List<OutlineEntry>,
        val initialPage: Int,
        val initialOffset: Float,
        val initialZoom: Float,
    ) : OpenState
}
