package com.fenmelia.reader.engine

/** Failure while opening a PDF document. */
open class PdfOpenException(message: String, cause: Throwable? = null) : Exception(message, cause)
