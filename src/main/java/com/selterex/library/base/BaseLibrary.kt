package com.selterex.library.base

import android.content.Context
import android.content.SharedPreferences

/**
 * The library's hold on the application: the app calls [init] once from its Application.onCreate,
 * and the database, preferences, resources and network setup read the context from here.
 */
object BaseLibrary {
    /**
     * Reading this before init throws UninitializedPropertyAccessException, and the database,
     * preferences and server address all read it.
     */
    lateinit var context: Context
        private set

    fun init(context: Context) {
        // Keeps the application context so no activity is held here; the context itself is kept
        // only when it has none.
        this.context = context.applicationContext ?: context
    }

    /**
     * Looked up on every read, always the same private file.
     */
    val prefs: SharedPreferences
        get() = context.getSharedPreferences("library_base", Context.MODE_PRIVATE)
}
