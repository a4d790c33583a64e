/*
 * PDF open failure for a rejected password; it carries a fixed retry message and no cause.
 */
package com.fenmelia.reader.engine

class WrongPasswordException : PdfOpenException("密码错误，请重试")
