/*
 * Each ReaderDb annotation call is wrapped in a suspend function that runs on the IO dispatcher,
 * so callers on the main thread can await it without blocking.
 */
package com.fenmelia.reader.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AnnotationRepository(private val db: ReaderDb) {
    /**
     * A null page is passed unchanged to listAnnotations.
     */
    suspend fun list(docId: Long, page: Int? = null) = withContext(Dispatchers.IO) {
        db.listAnnotations(docId, page)
    }

    suspend fun all() = withContext(Dispatchers.IO) { db.allAnnotations() }

    suspend fun insert(record: AnnotationRecord) = withContext(Dispatchers.IO) {
        db.insertAnnotation(record)
    }

    /**
     * The declared Unit type discards whatever the database call returns.
     */
    suspend fun update(record: AnnotationRecord): Unit = withContext(Dispatchers.IO) {
        db.updateAnnotation(record)
    }

    suspend fun delete(id: Long): Unit = withContext(Dispatchers.IO) { db.deleteAnnotation(id) }

    suspend fun get(id: Long) = withContext(Dispatchers.IO) { db.getAnnotation(id) }
}
