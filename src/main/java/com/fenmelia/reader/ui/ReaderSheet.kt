/*
 * Which reader sheet is open; NONE means none is shown.
 */
package com.fenmelia.reader.ui

internal enum class ReaderSheet { NONE, TOC, SEARCH, ANNOTATIONS, BOOKMARKS, THUMBS, SETTINGS, EXPORT, INFO }
