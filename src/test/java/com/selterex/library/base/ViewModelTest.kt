/*
 * Tests GameViewModel and StatsViewModel under Robolectric, with the season from Season stored
 * before each test. The game test makes a request that runs on the IO pool and posts a Result to
 * LiveData, so awaitValue polls the main looper until a value appears. The stats test writes a
 * Stats object into JsonCache, reads it back through StatsViewModel, and checks column ordering
 * and top-player ranking.
 */
package com.selterex.library.base

import android.os.Looper
import androidx.lifecycle.LiveData
import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.model.data.GameViewModel
import com.selterex.library.base.model.data.StatsViewModel
import com.selterex.library.base.model.stats.Stats
import com.selterex.library.base.repository.JsonCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {

    @Before
    fun setUp() {
        BaseLibrary.init(RuntimeEnvironment.getApplication())
        Season.load()
    }

    /** Idles the main looper until the request posts (the request itself runs on the IO pool). */
    private fun <T> LiveData<T>.awaitValue(): T {
        // Waits up to 30 seconds of wall time, idling the looper every 20 ms. If no value arrives
        // by then, value!! throws and fails the test.
        val until = System.currentTimeMillis() + 30_000
        while (value == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return value!!
    }

    @Test
    fun failedFetchPostsFailureAndKeepsTheStoredGame() {
        val model = GameViewModel()
        // Game 101 must already be stored by Season.load for setGameId to return it.
        val stored = model.setGameId(101)!!
        // the data server has no game 987654 (or is not running): either way the request fails
        model.refreshGame(987654)
        val result = model.gameObservable.awaitValue()
        assertTrue(result.isFailure)
        assertNotNull(result.exceptionOrNull())
        // A failed refresh leaves the stored game in place on the model.
        assertEquals(stored, model.game)

        model.refreshGameLocal(101)
        // Read without awaitValue, so refreshGameLocal must set the value before it returns. The
        // score 27 is the stored one from the JSON.
        assertEquals(27, model.gameObservable.value!!.getOrNull()!!.homeScore)
    }

    @Test
    fun keptStatsAreOrderedByColumnWithTopStatsPerColumn() {
        val json = """{"players": [{"category": "Passing",
            "headers": [{"shortLabel": "YDS", "longLabel": "Yards"}, {"shortLabel": "TD", "longLabel": "Touchdowns"}],
            "rows": [{"values": ["1,200", "9"], "player": {"id": 7, "name": "A. Passer", "teamId": 2}, "teamId": 2},
                     {"values": ["1,350", "8"], "player": {"id": 15, "name": "P. Mahomes", "position": "QB", "teamId": 1}, "teamId": 1}]}],
            "teams": []}"""
        // Stores parsed stats in JsonCache under "stats", where StatsViewModel finds them in this
        // test.
        JsonCache.write("stats", Stats::class.java, JsonParser.fromJson<Stats>(json, Stats::class.java)!!)

        val stats = StatsViewModel().stats!!
        assertEquals(listOf("Passing"), stats.playerCategories)
        // Column 1 is TD. Sorted by it, 9 puts A. Passer ahead of P. Mahomes's 8; row 0 is the
        // header.
        val byTouchdowns = stats.playerStatsForCategory("Passing", 1)
        assertTrue(byTouchdowns.first().isHeader)
        assertEquals(listOf("A. Passer", "P. Mahomes"), byTouchdowns.drop(1).map { it.player!!.name })
        // The player's teamId 1 resolves to the stored Chiefs.
        assertEquals("Chiefs", byTouchdowns[2].player!!.team!!.name)

        val top = stats.topPlayerStats("Passing")
        // Two columns give two blocks of three, each a header followed by two players.
        assertEquals(listOf(true, false, false, true, false, false), top.map { it.isHeader })
        // In the YDS column, 1,350 ranks ahead of 1,200, so player 15 is rank 1 and player 7 is
        // rank 2.
        assertEquals(listOf(15, 7), top.subList(1, 3).map { it.row.player!!.id })
        assertEquals(listOf(1, 2), top.subList(1, 3).map { it.rank })
    }
}
