package com.selterex.library.base.repository

import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.network.responses.AppUpdateResponse
import org.joda.time.DateTimeUtils

/** The app's remote settings and the times (ms, 0 = never) of the last successful checks. */
object AppRepo {
    /**
     * Both keys hold epoch milliseconds in the preferences.
     */
    private const val KEY_UPDATE_CHECK = "last_update_check"
    private const val KEY_GAMEDAY_STATUS = "last_gameday_status"

    /** When [checkAppUpdate] last succeeded. */
    fun lastUpdateCheck(): Long = BaseLibrary.prefs.getLong(KEY_UPDATE_CHECK, 0L)

    /** When the live games were last refreshed. */
    fun getLastGamedayStatusCode(): Long = BaseLibrary.prefs.getLong(KEY_GAMEDAY_STATUS, 0L)

    /**
     * Written by the library's own refresh of live games.
     */
    internal fun setLastGamedayStatus(millis: Long) {
        BaseLibrary.prefs.edit().putLong(KEY_GAMEDAY_STATUS, millis).apply()
    }

    /** Fetches the remote settings changed since [since]; throws when the request fails. */
    suspend fun checkAppUpdate(version: Int, since: String): AppUpdateResponse? {
        val response = SeasonApi.service.getAppUpdate(version, since)
        // Written only after the request returned, so a request that throws leaves the last
        // success time unchanged.
        BaseLibrary.prefs.edit().putLong(KEY_UPDATE_CHECK, DateTimeUtils.currentTimeMillis()).apply()
        return response
    }
}
