package com.fenmelia.reader.data

/** Reading status with its stored int value. */
enum class ReadingStatus(val value: Int) {
    UNREAD(0),
    READING(1),
    FINISHED(2);

    /**
     * Unknown stored values fall back to UNREAD instead of throwing.
     */
    companion object {
        fun from(value: Int): ReadingStatus =
            entries.firstOrNull { it.value == value } ?: UNREAD
    }
}
