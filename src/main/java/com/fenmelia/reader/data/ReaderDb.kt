/*
 * Stores a document reader's library in SQLite: one row per document with its saved reading
 * position, plus annotations and bookmarks in child tables that point back to that row.
 * SQLiteOpenHelper builds the schema the first time the database is opened. Foreign keys are
 * switched on for every connection, so deleting a document also removes its child rows. Writes go
 * through writableDatabase and reads through readableDatabase, and private cursor mappers at the
 * end turn every query row into a record. When a file is opened, upsertDocument matches it by
 * hash, so reopening the same hash from a different uri updates the existing row instead of adding
 * a second one.
 */
package com.fenmelia.reader.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passes schema version 1 to SQLiteOpenHelper, which calls onCreate only when the database file
 * has no schema yet and calls onUpgrade only when this number is above the stored version.
 */
class ReaderDb(context: Context) : SQLiteOpenHelper(context, "fenmelia.db", null, 1) {

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign key enforcement off for each new connection, and onConfigure runs
        // on every open before onCreate. Without this call the ON DELETE CASCADE clauses below
        // would do nothing, and deleteDocument would leave orphan annotation and bookmark rows.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE constraint on hash allows at most one row per hash. The reading-state columns
        // have defaults (page 0, offset 0, zoom 1, layout 0, status 0), so the insert in
        // upsertDocument can leave them out. The title, author and tags columns may be NULL.
        db.execSQL(
            """
            CREATE TABLE documents (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                hash TEXT NOT NULL UNIQUE,
                uri TEXT NOT NULL,
                display_name TEXT NOT NULL,
                size INTEGER NOT NULL,
                page_count INTEGER NOT NULL,
                added_at INTEGER NOT NULL,
                last_opened_at INTEGER NOT NULL,
                last_page INTEGER NOT NULL DEFAULT 0,
                page_offset REAL NOT NULL DEFAULT 0,
                zoom REAL NOT NULL DEFAULT 1,
                layout_mode INTEGER NOT NULL DEFAULT 0,
                reading_status INTEGER NOT NULL DEFAULT 0,
                title TEXT,
                author TEXT,
                tags TEXT
            )
            """.trimIndent()
        )
        // Rects are stored as one JSON text column, written by RectN.listToJson and read back by
        // RectN.listFromJson.
        db.execSQL(
            """
            CREATE TABLE annotations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                doc_id INTEGER NOT NULL,
                page_index INTEGER NOT NULL,
                type TEXT NOT NULL,
                color INTEGER NOT NULL,
                rects TEXT NOT NULL,
                quote_text TEXT NOT NULL DEFAULT '',
                note_text TEXT NOT NULL DEFAULT '',
                start_char INTEGER NOT NULL DEFAULT -1,
                end_char INTEGER NOT NULL DEFAULT -1,
                tag TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                extra TEXT NOT NULL DEFAULT '',
                FOREIGN KEY(doc_id) REFERENCES documents(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE bookmarks (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                doc_id INTEGER NOT NULL,
                page_index INTEGER NOT NULL,
                label TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                FOREIGN KEY(doc_id) REFERENCES documents(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // These composite indexes match the doc_id lookups and the doc_id plus page_index lookups
        // used by listAnnotations, listBookmarks and findBookmark.
        db.execSQL("CREATE INDEX idx_annotations_doc_page ON annotations(doc_id, page_index)")
        db.execSQL("CREATE INDEX idx_bookmarks_doc_page ON bookmarks(doc_id, page_index)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only schema version 1 exists; nothing to migrate.
    }

    // region Documents

    fun upsertDocument(hash: String, uri: String, displayName: String, size: Long, pageCount: Int): DocumentRecord {
        // One timestamp is used for both added_at and last_opened_at, so a newly inserted row has
        // the two values equal.
        val now = System.currentTimeMillis()
        val existing = findDocumentByHash(hash)
        if (existing == null) {
            val values = ContentValues().apply {
                put("hash", hash)
                put("uri", uri)
                put("display_name", displayName)
                put("size", size)
                put("page_count", pageCount)
                put("added_at", now)
                put("last_opened_at", now)
            }
            // insertOrThrow throws SQLException on failure, for example a UNIQUE conflict on hash,
            // instead of returning -1.
            val id = writableDatabase.insertOrThrow("documents", null, values)
            // The row is read back so the returned record includes the column defaults the insert
            // left out. The !! assumes the row just inserted can be found.
            return getDocument(id)!!
        } else {
            // The update path changes only the file facts and last_opened_at. It leaves added_at,
            // the reading position and the user-edited title, author, tags and status alone. For
            // example, if the same hash is opened from a new uri, the new uri is stored and
            // last_page is kept.
            val values = ContentValues().apply {
                put("uri", uri)
                put("display_name", displayName)
                put("size", size)
                put("page_count", pageCount)
                put("last_opened_at", now)
            }
            writableDatabase.update("documents", values, "id = ?", arrayOf(existing.id.toString()))
            return getDocument(existing.id)!!
        }
    }

    fun findDocumentByHash(hash: String): DocumentRecord? {
        // Returning from inside use still closes the cursor. The "1" limit matches the UNIQUE
        // hash, which allows at most one row anyway.
        readableDatabase.query(
            "documents", null, "hash = ?", arrayOf(hash), null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return toDocument(cursor)
        }
        return null
    }

    fun getDocument(id: Long): DocumentRecord? {
        readableDatabase.query(
            "documents", null, "id = ?", arrayOf(id.toString()), null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return toDocument(cursor)
        }
        return null
    }

    fun listDocuments(sort: String = "last_opened_at DESC"): List<DocumentRecord> {
        // Only these fixed ORDER BY strings reach SQL, and any unknown key falls back to
        // last_opened_at DESC. For "title", a row whose title is NULL or empty sorts by
        // display_name instead, ignoring case.
        val order = when (sort) {
            "added_at" -> "added_at DESC"
            "title" -> "COALESCE(NULLIF(title, ''), display_name) COLLATE NOCASE ASC"
            "size" -> "size DESC"
            else -> "last_opened_at DESC"
        }
        val list = mutableListOf<DocumentRecord>()
        readableDatabase.query("documents", null, null, null, null, null, order).use { cursor ->
            while (cursor.moveToNext()) list += toDocument(cursor)
        }
        return list
    }

    fun updateReadingState(
        docId: Long,
        page: Int,
        offset: Float,
        zoom: Float,
        layoutMode: Int
    ) {
        // Saving the reading position also sets last_opened_at, which moves the document to the
        // front of the default listDocuments order.
        val values = ContentValues().apply {
            put("last_page", page)
            put("page_offset", offset)
            put("zoom", zoom)
            put("layout_mode", layoutMode)
            put("last_opened_at", System.currentTimeMillis())
        }
        writableDatabase.update("documents", values, "id = ?", arrayOf(docId.toString()))
    }

    fun touchDocument(docId: Long) {
        val values = ContentValues().apply { put("last_opened_at", System.currentTimeMillis()) }
        writableDatabase.update("documents", values, "id = ?", arrayOf(docId.toString()))
    }

    /**
     * All four columns are replaced on every call. Passing null for title, author or tags writes
     * SQL NULL, which clears the stored value.
     */
    fun updateDocumentInfo(docId: Long, title: String?, author: String?, tags: String?, status: Int) {
        val values = ContentValues().apply {
            put("title", title)
            put("author", author)
            put("tags", tags)
            put("reading_status", status)
        }
        writableDatabase.update("documents", values, "id = ?", arrayOf(docId.toString()))
    }

    fun deleteDocument(docId: Long) {
        // The cascade removes this document's annotations and bookmarks, because onConfigure
        // turned on foreign keys.
        writableDatabase.delete("documents", "id = ?", arrayOf(docId.toString()))
    }

    // endregion

    // region Annotations

    private fun toValues(record: AnnotationRecord): ContentValues = ContentValues().apply {
        put("doc_id", record.docId)
        put("page_index", record.pageIndex)
        put("type", record.type)
        put("color", record.colorArgb)
        // The id column is not put here, so inserts let SQLite assign the id. Updates rewrite
        // every other column, including doc_id and created_at, from the record.
        put("rects", RectN.listToJson(record.rects))
        put("quote_text", record.quote)
        put("note_text", record.note)
        put("start_char", record.startChar)
        put("end_char", record.endChar)
        put("tag", record.tag)
        put("created_at", record.createdAt)
        put("updated_at", record.updatedAt)
        put("extra", record.extra)
    }

    fun insertAnnotation(record: AnnotationRecord): AnnotationRecord {
        // Any id already on the record is ignored. The returned copy carries the id the database
        // assigned.
        val id = writableDatabase.insertOrThrow("annotations", null, toValues(record))
        return record.copy(id = id)
    }

    fun updateAnnotation(record: AnnotationRecord) {
        // updated_at is always replaced with the current time, whatever record.updatedAt holds.
        // The record passed in is not changed and nothing is returned, so a caller must use
        // getAnnotation to see the stored timestamp.
        val values = toValues(record).apply { put("updated_at", System.currentTimeMillis()) }
        writableDatabase.update("annotations", values, "id = ?", arrayOf(record.id.toString()))
    }

    fun deleteAnnotation(id: Long) {
        writableDatabase.delete("annotations", "id = ?", arrayOf(id.toString()))
    }

    fun getAnnotation(id: Long): AnnotationRecord? {
        readableDatabase.query(
            "annotations", null, "id = ?", arrayOf(id.toString()), null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) return toAnnotation(cursor)
        }
        return null
    }

    /**
     * With a null pageIndex, every annotation of the document is returned. Results are ordered by
     * page, then by creation time within a page.
     */
    fun listAnnotations(docId: Long, pageIndex: Int? = null): List<AnnotationRecord> {
        val selection: String
        val args: Array<String>
        if (pageIndex == null) {
            selection = "doc_id = ?"
            args = arrayOf(docId.toString())
        } else {
            selection = "doc_id = ? AND page_index = ?"
            args = arrayOf(docId.toString(), pageIndex.toString())
        }
        val list = mutableListOf<AnnotationRecord>()
        readableDatabase.query(
            "annotations", null, selection, args, null, null, "page_index ASC, created_at ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) list += toAnnotation(cursor)
        }
        return list
    }

    fun allAnnotations(): List<AnnotationRecord> {
        val list = mutableListOf<AnnotationRecord>()
        // Covers every document, with the most recently updated annotations first.
        readableDatabase.query(
            "annotations", null, null, null, null, null, "updated_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) list += toAnnotation(cursor)
        }
        return list
    }

    // endregion

    // region Bookmarks

    fun insertBookmark(record: BookmarkRecord): BookmarkRecord {
        val values = ContentValues().apply {
            put("doc_id", record.docId)
            put("page_index", record.pageIndex)
            put("label", record.label)
            put("created_at", record.createdAt)
        }
        // createdAt comes from the caller's record; it is not set here.
        val id = writableDatabase.insertOrThrow("bookmarks", null, values)
        return record.copy(id = id)
    }

    fun updateBookmark(record: BookmarkRecord) {
        // Only page_index and label can change here; doc_id and created_at stay as first inserted.
        val values = ContentValues().apply {
            put("page_index", record.pageIndex)
            put("label", record.label)
        }
        writableDatabase.update("bookmarks", values, "id = ?", arrayOf(record.id.toString()))
    }

    fun deleteBookmark(id: Long) {
        writableDatabase.delete("bookmarks", "id = ?", arrayOf(id.toString()))
    }

    fun listBookmarks(docId: Long): List<BookmarkRecord> {
        val list = mutableListOf<BookmarkRecord>()
        readableDatabase.query(
            "bookmarks", null, "doc_id = ?", arrayOf(docId.toString()), null, null, "page_index ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) list += toBookmark(cursor)
        }
        return list
    }

    /**
     * The schema allows several bookmarks on the same page. With LIMIT 1 and no ORDER BY, which of
     * them is returned is not fixed.
     */
    fun findBookmark(docId: Long, pageIndex: Int): BookmarkRecord? {
        readableDatabase.query(
            "bookmarks", null, "doc_id = ? AND page_index = ?",
            arrayOf(docId.toString(), pageIndex.toString()), null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return toBookmark(cursor)
        }
        return null
    }

    // endregion

    // region Cursor mapping

    private fun toDocument(c: Cursor): DocumentRecord = DocumentRecord(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        hash = c.getString(c.getColumnIndexOrThrow("hash")),
        uri = c.getString(c.getColumnIndexOrThrow("uri")),
        displayName = c.getString(c.getColumnIndexOrThrow("display_name")),
        size = c.getLong(c.getColumnIndexOrThrow("size")),
        pageCount = c.getInt(c.getColumnIndexOrThrow("page_count")),
        addedAt = c.getLong(c.getColumnIndexOrThrow("added_at")),
        lastOpenedAt = c.getLong(c.getColumnIndexOrThrow("last_opened_at")),
        lastPage = c.getInt(c.getColumnIndexOrThrow("last_page")),
        pageOffset = c.getFloat(c.getColumnIndexOrThrow("page_offset")),
        zoom = c.getFloat(c.getColumnIndexOrThrow("zoom")),
        layoutMode = c.getInt(c.getColumnIndexOrThrow("layout_mode")),
        status = c.getInt(c.getColumnIndexOrThrow("reading_status")),
        title = c.getString(c.getColumnIndexOrThrow("title")),
        author = c.getString(c.getColumnIndexOrThrow("author")),
        tags = c.getString(c.getColumnIndexOrThrow("tags"))
    )

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. The text
     * columns read here are all NOT NULL with defaults, so getString does not return null for
     * them.
     */
    private fun toAnnotation(c: Cursor): AnnotationRecord = AnnotationRecord(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        docId = c.getLong(c.getColumnIndexOrThrow("doc_id")),
        pageIndex = c.getInt(c.getColumnIndexOrThrow("page_index")),
        type = c.getString(c.getColumnIndexOrThrow("type")),
        colorArgb = c.getInt(c.getColumnIndexOrThrow("color")),
        rects = RectN.listFromJson(c.getString(c.getColumnIndexOrThrow("rects"))),
        quote = c.getString(c.getColumnIndexOrThrow("quote_text")),
        note = c.getString(c.getColumnIndexOrThrow("note_text")),
        startChar = c.getInt(c.getColumnIndexOrThrow("start_char")),
        endChar = c.getInt(c.getColumnIndexOrThrow("end_char")),
        tag = c.getString(c.getColumnIndexOrThrow("tag")),
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
        updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at")),
        extra = c.getString(c.getColumnIndexOrThrow("extra"))
    )

    /**
     * The columns are looked up by name, so the mapping does not depend on column order in the
     * SELECT.
     */
    private fun toBookmark(c: Cursor): BookmarkRecord = BookmarkRecord(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        docId = c.getLong(c.getColumnIndexOrThrow("doc_id")),
        pageIndex = c.getInt(c.getColumnIndexOrThrow("page_index")),
        label = c.getString(c.getColumnIndexOrThrow("label")),
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
    )

    // endregion
}
