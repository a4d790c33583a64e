// Stand-in for the PDFium binding's password error (no registry serves the binding); see README.
package io.garrania.pdfiumandroid.api

import java.io.IOException

/** The document is encrypted and the password is missing or wrong. */
class PdfPasswordException(message: String?) : IOException(message)
