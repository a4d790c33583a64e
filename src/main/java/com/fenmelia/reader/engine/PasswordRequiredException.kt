/*
 * PDF open failure meaning the document needs a password; it carries a fixed message and no cause.
 */
package com.fenmelia.reader.engine

class PasswordRequiredException : PdfOpenException("该 PDF 需要密码")
