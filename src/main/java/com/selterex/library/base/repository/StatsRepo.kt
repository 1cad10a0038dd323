package com.selterex.library.base.repository

import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.model.stats.Stats
import java.io.File
import java.lang.reflect.Type

/** The stat leaders, kept in a file so that every screen sees the last ones at once. */
object StatsRepo {

    /**
     * Read from the file on every access; null when no file exists or it no longer parses.
     */
    val stats: Stats?
        get() = JsonCache.read("stats", Stats::class.java)

    /** Fetches and keeps the stats; null when the request fails. */
    suspend fun updateStats(version: Int): Stats? = runCatching { fetchStats(version) }.getOrNull()

    /** Fetches and keeps the stats; throws when the request fails. */
    internal suspend fun fetchStats(version: Int): Stats =
        SeasonApi.service.getStats(version).also { JsonCache.write("stats", Stats::class.java, it) }
}

/** Answers kept as JSON files in the app's files directory. */
internal object JsonCache {
    /**
     * The name "stats" maps to library_stats.json in the files directory.
     */
    private fun file(name: String) = File(BaseLibrary.context.filesDir, "library_$name.json")

    /**
     * A file that fails to parse gives null rather than throwing.
     */
    fun <T> read(name: String, type: Type): T? =
        file(name).takeIf { it.exists() }?.let { runCatching { JsonParser.fromJson<T>(it.readText(), type) }.getOrNull() }

    fun <T> write(name: String, type: Type, value: T) {
        // Overwrites the whole file; an exception from writing reaches the caller.
        file(name).writeText(JsonParser.toJson(value, type))
    }
}
