package com.selterex.app.model

import com.squareup.moshi.JsonClass

/**
 * One choice of the game list filter: the id of a team, division or conference, or for
 * collegeDivision an index into CollegeDivision.values().
 */
@JsonClass(generateAdapter = true)
data class GameFilter(val type: GameFilterType, val value: Int) {

    val isTeam: Boolean
        get() = type == GameFilterType.team

    val isDivision: Boolean
        get() = type == GameFilterType.division

    val isConference: Boolean
        get() = type == GameFilterType.conference

    /**
     * Java already sees the properties as isTeam() and the like. These functions take other JVM
     * names so the two getters don't clash.
     */
    @JvmName("checkTeam")
    fun isTeam(): Boolean = isTeam

    @JvmName("checkDivision")
    fun isDivision(): Boolean = isDivision

    @JvmName("checkConference")
    fun isConference(): Boolean = isConference
}
