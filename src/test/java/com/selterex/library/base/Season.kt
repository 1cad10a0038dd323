/*
 * Builds one league season from an inline JSON string and stores it through the repositories, so
 * tests share a fixed data set. parse turns the string into a LeagueSeasonResponse through the
 * app's JsonParser. load then writes each part of the response to its own repo. Tests call load
 * after BaseLibrary.init, because it writes straight to the repos.
 */
package com.selterex.library.base

import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.network.responses.LeagueSeasonResponse
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.LeagueRepo
import com.selterex.library.base.repository.TeamRepo
import okio.Buffer

/**
 * A small season for the tests: three teams, three weeks, each team one bye (Las Vegas week 1,
 * Denver week 2, Kansas City week 3). Kansas City won weeks 1 and 2, the second in overtime.
 */
object Season {
    /**
     * This string is the source of the tests' expected values: team ids 1 to 3, game ids 101 to
     * 103, week labels, odds and scores. Team 1 alone has a channel and an explicit null
     * ticketUrl. Game 103 has no status, scores or odds, so parsing must accept absent fields.
     */
    val json = """
        {"serverTime": "2026-12-12 18:00:00",
         "league": {"id": 3, "name": "National Football League", "shortName": "NFL", "sport": "football",
                    "season": "2026", "seasonStart": "2026-09-10", "postSeasonStart": "2027-01-16",
                    "postSeasonEnd": "2027-02-14", "active": true},
         "conferences": [{"id": 1, "leagueId": 3, "name": "American Football Conference", "shortName": "AFC"}],
         "divisions": [{"id": 11, "leagueId": 3, "conferenceId": 1, "name": "AFC West", "shortName": "West"}],
         "teams": [
           {"id": 1, "leagueId": 3, "conferenceId": 1, "divisionId": 11, "location": "Kansas City", "name": "Chiefs",
            "shortName": "KC", "color": "E31837", "channel": "kc", "ticketUrl": null},
           {"id": 2, "leagueId": 3, "conferenceId": 1, "divisionId": 11, "location": "Denver", "name": "Broncos",
            "shortName": "DEN", "color": "FB4F14"},
           {"id": 3, "leagueId": 3, "conferenceId": 1, "divisionId": 11, "location": "Las Vegas", "name": "Raiders",
            "shortName": "LV", "color": "000000"}],
         "games": [
           {"id": 101, "leagueId": 3, "seasonType": "regular", "week": "Week 1", "weekDisplay": "Week 1", "homeId": 1,
            "awayId": 2, "start": "2026-09-13T12:00:00-05:00", "status": "final", "homeScore": 27, "awayScore": 20,
            "tv": "CBS", "odds": {"spread": "KC -3.5", "total": "O/U 47.5"}},
           {"id": 102, "leagueId": 3, "seasonType": "regular", "week": "Week 2", "weekDisplay": "Week 2", "homeId": 3,
            "awayId": 1, "start": "2026-09-20T15:25:00-05:00", "status": "final_ot", "homeScore": 30, "awayScore": 33},
           {"id": 103, "leagueId": 3, "seasonType": "regular", "week": "Week 3", "weekDisplay": "Week 3", "homeId": 2,
            "awayId": 3, "start": "2026-09-27T19:20:00-05:00"}]}
    """.trimIndent()

    /**
     * The string is wrapped in an okio Buffer because JsonParser.parse reads from a source. The !!
     * makes a null parse fail the test at once.
     */
    fun parse(): LeagueSeasonResponse = JsonParser.parse(Buffer().writeUtf8(json), LeagueSeasonResponse::class.java)!!

    /** Stores the season as the app's initialization does. */
    fun load() {
        val season = parse()
        // saveLeagues takes a list, so the response's single league is wrapped in one.
        LeagueRepo.saveLeagues(listOf(season.league))
        LeagueRepo.saveConferences(season.conferences)
        LeagueRepo.saveDivisions(season.divisions)
        // Rows are saved as leagues, conferences, divisions, teams, then games, each after the
        // rows its ids refer to.
        TeamRepo.saveTeams(season.teams)
        GameRepo.saveGames(season.games)
    }
}
