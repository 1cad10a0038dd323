/*
 * Gives screens teams, conferences and divisions read from the repositories, and keeps no state of
 * its own: each property and function reads its repository again on every call. TeamViewModel
 * sends team lookups, favourites and bye weeks to TeamRepo and GameRepo, and builds a per-team
 * LiveData that fetches the team from TeamRepo again when teams or alarms change. LeagueViewModel
 * keys conferences and divisions by id.
 */
package com.selterex.library.base.model.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.selterex.library.base.model.Conference
import com.selterex.library.base.model.Division
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.AlarmRepo
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.LeagueRepo
import com.selterex.library.base.repository.TeamRepo

class TeamViewModel : ViewModel() {

    fun team(id: Int): Team? = TeamRepo.getTeam(id)

    val teams: List<Team>
        get() = TeamRepo.getTeams()

    /** The teams after a save or a change of favourites. */
    val teamsObservable: LiveData<List<Team>>
        get() = TeamRepo.teamsObservable

    /** The team again whenever teams, favourites or alarms change. */
    fun teamObservable(id: Int): LiveData<Team?> = MediatorLiveData<Team?>().apply {
        // The observer ignores the value it is given and fetches the team again, so a change in
        // either source posts the current team, and null once the team is gone.
        val update = Observer<Any?> { value = TeamRepo.getTeam(id) }
        addSource(TeamRepo.teamsObservable, update)
        addSource(AlarmRepo.alarmsObservable, update)
    }

    /** The ids of the teams without a game in [week] (none when the week has no games). */
    fun teamsOnBye(week: String): List<Int> {
        val games = GameRepo.gamesForWeek(week)
        // Without this check, a week with no games would list every team as on bye.
        if (games.isEmpty()) return emptyList()
        val playing = games.flatMap { listOf(it.homeId, it.awayId) }.toSet()
        // Placeholder teams are left out. For example, games 1 v 2 and teams 1, 2, 3 give [3].
        return TeamRepo.getTeams().filter { !it.isTemporary && it.id !in playing }.map { it.id }
    }

    fun getFavoriteIds(): Collection<Int> = TeamRepo.favoriteIds()
}

class LeagueViewModel : ViewModel() {

    val conferences: Map<Int, Conference>
        get() = LeagueRepo.conferences().associateBy { it.id }

    val divisions: Map<Int, Division>
        get() = LeagueRepo.divisions().associateBy { it.id }

    fun divisionsFor(conferenceId: Int): List<Division> = LeagueRepo.divisionsFor(conferenceId)
}
