package com.fenmelia.reader

import android.app.Application

/** The application; its [container] holds the one database and the repositories built on it. */
class FenmeLiaApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
