package com.fenmelia.reader.engine

/** Access-ordered cache that keeps at most 24 entries, evicting the least recently used. */
class PageTextCache internal constructor() : LinkedHashMap<Int, String>(16, 0.75f, true) {
    /**
     * Returning true after an insert drops the least recently accessed entry, keeping 24.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, String>?): Boolean = size > 24
}
