package com.fenmelia.reader.ui

/** An undoable edit. */
internal class UndoEntry(
    val undo: suspend () -> Unit,
    val redo: suspend () -> Unit,
)
