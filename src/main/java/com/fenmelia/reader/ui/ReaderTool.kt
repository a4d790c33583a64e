/*
 * Names the reader's four tool modes: NONE, PEN, ERASER and TEXTBOX.
 */
package com.fenmelia.reader.ui

enum class ReaderTool { NONE, PEN, ERASER, TEXTBOX }
