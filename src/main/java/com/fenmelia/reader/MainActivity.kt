/*
 * Hosts the whole UI in one activity without a navigation library. A nullable ReaderRequest held
 * in composition decides whether the library or the reader shows. The library calls back with a
 * request to open the reader, and back, or the reader's own back action, sets it to null again.
 * The library view model is scoped to the activity. Each reader gets a fresh ViewModelStore tied
 * to its request, so another document builds a new reader view model, and leaving the reader
 * disposes it.
 */
package com.fenmelia.reader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.fenmelia.reader.ui.FlushAndClearStoreOnDispose
import com.fenmelia.reader.ui.LibraryScreen
import com.fenmelia.reader.ui.LibraryViewModel
import com.fenmelia.reader.ui.LibraryViewModelFactory
import com.fenmelia.reader.ui.ReaderRequest
import com.fenmelia.reader.ui.ReaderScreen
import com.fenmelia.reader.ui.ReaderViewModel
import com.fenmelia.reader.ui.ReaderViewModelFactory

/** Shows the library and, while a document is open, the reader; back returns to the library. */
class MainActivity : ComponentActivity() {
    /**
     * Built from the app's container, so it uses the same single database and repositories as
     * every reader. Being activity-scoped, it survives configuration changes.
     */
    private val library: LibraryViewModel by viewModels { LibraryViewModelFactory(application as FenmeLiaApp) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_FenmeLia)
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // Held with remember rather than rememberSaveable, so an open request is not
                    // restored when the activity is recreated. Null means the library shows.
                    var request by remember { mutableStateOf<ReaderRequest?>(null) }
                    // The library's saved state (its tab, its sort) outlives the reader that replaces it.
                    val saved = rememberSaveableStateHolder()
                    // Copied to a local val so the smart cast to non-null holds inside the else
                    // branch.
                    val open = request
                    if (open == null) {
                        saved.SaveableStateProvider("library") { LibraryScreen(library) { request = it } }
                    } else {
                        // Composed only while the reader shows, so back in the library falls
                        // through to the activity's default handling.
                        BackHandler { request = null }
                        // key(open) throws away the reader's remembered store and view model
                        // whenever the request is unequal to the previous one.
                        key(open) { Reader(open) { request = null } }
                    }
                }
            }
        }
    }

    /** The reader's view model lives in a store of its own, flushed and cleared when it leaves. */
    @Composable
    private fun Reader(request: ReaderRequest, onBack: () -> Unit) {
        // The store belongs to this composition rather than to the activity, so the reader's view
        // model ends with the reader, not with the activity.
        val store = remember { ViewModelStore() }
        // Built once per composition of this reader. The factory gets the request's id, uri and
        // copy flag, and ViewModelProvider returns the same instance for later lookups in this
        // store.
        val vm = remember {
            val factory = ReaderViewModelFactory(application as FenmeLiaApp, request.docId, request.uri, request.copyIfNeeded)
            ViewModelProvider(store, factory)[ReaderViewModel::class.java]
        }
        // Keyed on vm, which stays the same for the life of this reader, so the dispose step runs
        // only when the reader leaves composition.
        DisposableEffect(vm) { FlushAndClearStoreOnDispose(vm, store) }
        ReaderScreen(vm, onBack)
    }
}
