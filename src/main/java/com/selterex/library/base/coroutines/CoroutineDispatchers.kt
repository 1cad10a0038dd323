package com.selterex.library.base.coroutines

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** Where the library's requests and the app's background work run. */
object CoroutineDispatchers {
    /**
     * IO suits the blocking database reads and network calls done off the main thread.
     */
    fun background(): CoroutineContext = Dispatchers.IO
}

/** The same dispatcher under the name the widget uses. */
object AppDispatchers {
    /**
     * Delegates, so the widget and the library always share one dispatcher.
     */
    fun background(): CoroutineContext = CoroutineDispatchers.background()
}
