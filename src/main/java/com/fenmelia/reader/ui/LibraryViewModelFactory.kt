/*
 * Builds a LibraryViewModel from the app for every request, whatever modelClass asks for, by an
 * unchecked cast to T.
 */
package com.fenmelia.reader.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenmelia.reader.FenmeLiaApp

class LibraryViewModelFactory(private val app: FenmeLiaApp) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LibraryViewModel(app) as T
}
