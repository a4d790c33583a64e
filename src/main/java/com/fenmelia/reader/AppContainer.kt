/*
 * Builds each data component once per container. The single ReaderDb is created first and handed
 * to the document, annotation and bookmark repositories, so all three read and write the same
 * database. The scanner and settings take only the context.
 */
package com.fenmelia.reader

import android.content.Context
import com.fenmelia.reader.data.AnnotationRepository
import com.fenmelia.reader.data.BookmarkRepository
import com.fenmelia.reader.data.DevicePdfScanner
import com.fenmelia.reader.data.DocumentRepository
import com.fenmelia.reader.data.ReaderDb
import com.fenmelia.reader.data.SettingsRepository

/** Creates the app's single database and everything that reads or writes app data. */
class AppContainer(context: Context) {
    val db = ReaderDb(context)
    val documents = DocumentRepository(context, db)
    val annotations = AnnotationRepository(db)
    val bookmarks = BookmarkRepository(db)
    val deviceScanner = DevicePdfScanner(context)
    val settings = SettingsRepository(context)
}
