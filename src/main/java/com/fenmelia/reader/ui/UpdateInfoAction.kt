/*
 * Changes only a document's rating; the title, author and tags are sent back unchanged, with null
 * values replaced by empty strings.
 */
package com.fenmelia.reader.ui

import com.fenmelia.reader.data.DocumentRecord

internal class UpdateInfoAction(
    private val vm: LibraryViewModel,
    private val doc: DocumentRecord,
) : (Int) -> Unit {
    override fun invoke(rating: Int) = vm.updateInfo(
        doc,
        doc.title.orEmpty(),
        doc.author.orEmpty(),
        doc.tags.orEmpty(),
        rating,
    )
}
