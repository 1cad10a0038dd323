package com.selterex.app.ui.decorators

import android.view.View
import androidx.annotation.IdRes

/**
 * For views that look up the same children again on every bind: the first lookup of an id is kept
 * in the view's tags under that id, so later lookups skip the tree search. Implementers need no
 * members of their own.
 */
interface ViewCacheProvider {

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(@IdRes id: Int): T? {
        // Implementers must be Views; for anything else this cast throws ClassCastException.
        val view = this as View
        return view.getTag(id) as? T ?: view.findViewById<T>(id)?.also { view.setTag(id, it) }
    }
}
