/*
 * Keeps the library's models in one SQLite file, each row holding an id, the model as JSON, and a
 * few plain columns that WHERE and ORDER BY clauses can use. LibraryDatabase defines the tables
 * and shares one open helper, which is rebuilt when the library context changes. Db is the way in
 * and out: writers build rows with row and store them with replace, while readers use query, get,
 * count or delete. Each json cell is parsed back with the type it was written with.
 */
package com.selterex.library.base.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.json.JsonParser

/**
 * The library's database: one table per kind, each row the id and the model's JSON, plus the
 * columns that queries select on. Reads are synchronous, as the app reads repos on the main thread.
 */
internal class LibraryDatabase(val context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    /**
     * Db.query reads back only id and json. The other columns, such as week or start, let queries
     * filter and sort without parsing JSON, and each has an index below. Alarm ids are text such
     * as "g12", not integers.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE league (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE conference (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE division (id INTEGER PRIMARY KEY, conference_id INTEGER, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE team (id INTEGER PRIMARY KEY, channel TEXT, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE game (id INTEGER PRIMARY KEY, week TEXT, home_id INTEGER, away_id INTEGER, start INTEGER, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE alarm (id TEXT PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL("CREATE INDEX team_channel ON team (channel)")
        db.execSQL("CREATE INDEX game_week ON game (week)")
        db.execSQL("CREATE INDEX game_home ON game (home_id)")
        db.execSQL("CREATE INDEX game_away ON game (away_id)")
        db.execSQL("CREATE INDEX game_start ON game (start)")
    }

    /**
     * Every table only caches model JSON, so raising VERSION drops all six tables and recreates
     * them empty. A new table must be added to this list as well as to onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in listOf("league", "conference", "division", "team", "game", "alarm")) {
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
        onCreate(db)
    }

    companion object {
        private const val NAME = "library_base.db"
        private const val VERSION = 1
        private var helper: LibraryDatabase? = null

        /** The database of the context that [BaseLibrary.init] was last given. */
        val db: SQLiteDatabase
            /**
             * Synchronized so that two threads never build two helpers. The helper is reused only
             * while BaseLibrary.context is the very same object; otherwise the old helper is
             * closed before the new one is stored.
             */
            @Synchronized get() {
                val context = BaseLibrary.context
                val current = helper?.takeIf { it.context === context }
                    ?: LibraryDatabase(context).also { helper?.close(); helper = it }
                return current.writableDatabase
            }
    }
}

/** Queries that map rows of a table back to models through their JSON. */
internal object Db {

    fun <T> query(table: String, type: Class<T>, where: String? = null, args: Array<String>? = null,
                  orderBy: String? = null, limit: String? = null): List<T> {
        // Only the json column is selected. A row whose JSON parses to null is dropped, so the
        // list can be shorter than the cursor.
        LibraryDatabase.db.query(table, arrayOf("json"), where, args, null, null, orderBy, limit).use { cursor ->
            val list = ArrayList<T>(cursor.count)
            while (cursor.moveToNext()) {
                JsonParser.fromJson<T>(cursor.getString(0), type)?.let { list.add(it) }
            }
            return list
        }
    }

    fun <T> get(table: String, id: Any, type: Class<T>): T? =
        query(table, type, "id = ?", arrayOf(id.toString())).firstOrNull()

    fun count(table: String): Long =
        android.database.DatabaseUtils.queryNumEntries(LibraryDatabase.db, table)

    /** Inserts or replaces rows in one transaction. */
    fun replace(table: String, rows: List<ContentValues>) {
        val db = LibraryDatabase.db
        db.beginTransaction()
        try {
            rows.forEach { db.insertWithOnConflict(table, null, it, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun delete(table: String, where: String? = null, args: Array<String>? = null) {
        LibraryDatabase.db.delete(table, where, args)
    }

    fun <T> row(id: Any, value: T, type: Class<T>, vararg columns: Pair<String, Any?>): ContentValues =
        ContentValues().apply {
            // An Int id is stored as an integer, matching INTEGER PRIMARY KEY. Any other id, such
            // as an alarm's "g12", is stored as a string, and get compares against id.toString().
            when (id) {
                is Int -> put("id", id)
                else -> put("id", id.toString())
            }
            put("json", JsonParser.toJson(value, type))
            for ((name, v) in columns) {
                when (v) {
                    null -> putNull(name)
                    is Int -> put(name, v)
                    is Long -> put(name, v)
                    else -> put(name, v.toString())
                }
            }
        }
}
