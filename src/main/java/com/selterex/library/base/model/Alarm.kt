package com.selterex.library.base.model

import com.selterex.library.base.repository.AlarmRepo
import com.squareup.moshi.JsonClass

/** The alerts chosen for a game or a team, stored by [AlarmRepo] under [alarmId]. */
@JsonClass(generateAdapter = true)
class Alarm(val alarmId: String) {
    var score: Boolean = false
    var periodEnd: Boolean = false
    var gameEnd: Boolean = false
    var overtime: Boolean = false
    var redZone: Boolean = false
    var closeGame: Boolean = false

    /** Minutes before the start for the start alert; null for none. */
    @set:JvmName("assignGameStart")
    var gameStart: Int? = null

    /**
     * The property setter is renamed to assignGameStart so this function can keep the JVM name
     * setGameStart without a clash.
     */
    fun setGameStart(minutes: Int?) {
        gameStart = minutes
    }

    val hasGameStartNotification: Boolean
        get() = gameStart != null

    /** True when no alert at all is on. */
    val isEmpty: Boolean
        get() = !(score || periodEnd || gameEnd || overtime || redZone || closeGame || hasGameStartNotification)

    /** Turns on what [other] (a team's alarm) has on, for a game alarm made from team defaults. */
    fun updateFrom(other: Alarm) {
        // Only turns alerts on: the game's own choices are never switched off by the team's.
        score = score || other.score
        periodEnd = periodEnd || other.periodEnd
        gameEnd = gameEnd || other.gameEnd
        overtime = overtime || other.overtime
        redZone = redZone || other.redZone
        closeGame = closeGame || other.closeGame
        // The game's own lead time wins; the team's is used only when the game has none.
        gameStart = gameStart ?: other.gameStart
    }
}

/** The stored alarm of a game or team. */
val Alarmable.alarm: Alarm?
    get() = AlarmRepo.getAlarm(alarmId)

/**
 * Reads AlarmRepo on every access.
 */
val Alarmable.hasAlarm: Boolean
    get() = alarm != null
