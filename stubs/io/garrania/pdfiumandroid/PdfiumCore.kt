// Stand-in for the PDFium binding's entry point: no registry serves the binding and its native
// PDFium cannot load on the JVM, so documents are opened with PdfBox-Android instead; see README.
package io.garrania.pdfiumandroid

import android.content.Context
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import io.garrania.pdfiumandroid.api.PdfPasswordException
import java.io.FileInputStream

class PdfiumCore(context: Context) {
    init {
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    /** Reads the whole file behind [fd]; the descriptor stays open and belongs to the caller. */
    fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument {
        val bytes = FileInputStream(fd.fileDescriptor).readBytes()
        val document = try {
            PDDocument.load(bytes, password.orEmpty())
        } catch (e: InvalidPasswordException) {
            throw PdfPasswordException(e.message)
        }
        return PdfDocument(document)
    }
}
