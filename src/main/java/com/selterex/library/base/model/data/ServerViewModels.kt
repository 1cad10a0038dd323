package com.selterex.library.base.model.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.model.DraftPick
import com.selterex.library.base.model.Standings
import com.selterex.library.base.model.stats.Stats
import com.selterex.library.base.network.responses.NewsResponse
import com.selterex.library.base.repository.JsonCache
import com.selterex.library.base.repository.StatsRepo
import com.squareup.moshi.Types

/** The standings the server computes; the last ones are kept for the next screen. */
class StandingsViewModel : ViewModel() {

    /**
     * Starts from the cached copy so a screen can draw before any fetch. It is empty when nothing
     * is cached.
     */
    var standings: List<Standings> = JsonCache.read(CACHE, listType) ?: emptyList()
        private set

    private val standingsLive = MutableLiveData<Result<List<Standings>?>>()

    val standingsObservable: LiveData<Result<List<Standings>?>>
        get() = standingsLive

    fun fetchStandings(version: Int) = request(standingsLive, {
        // The cache is written only when the fetch succeeds, on the background dispatcher.
        SeasonApi.service.getStandings(version).also { JsonCache.write(CACHE, listType, it) }
    }) { standings = it ?: emptyList() }

    private companion object {
        const val CACHE = "standings"
        /**
         * List<Standings> as a Moshi type, used for both reading and writing the cache.
         */
        val listType = Types.newParameterizedType(List::class.java, Standings::class.java)
    }
}

class NewsViewModel : ViewModel() {

    private val newsLive = MutableLiveData<Result<NewsResponse>>()

    val newsItems: LiveData<Result<NewsResponse>>
        get() = newsLive

    /** League news, and news of the teams [teamIds]. */
    fun fetchNews(version: Int, teamIds: Set<Int>) = request(newsLive, {
        // Team ids go comma-separated, e.g. {3, 7} becomes "3,7".
        SeasonApi.service.getNews(version, teamIds.joinToString(","))
    })
}

/** Stat leaders of players or teams ([showPlayerStats]); [stats] starts with the kept ones. */
class StatsViewModel : ViewModel() {

    /**
     * Taken from StatsRepo so it outlives this ViewModel. It is null before any fetch.
     */
    var stats: Stats? = StatsRepo.stats
        private set

    /** Starts with the kept stats (null before any fetch), as a screen's first update, then each fetch's result. */
    private val statsLive = MutableLiveData<Result<Stats?>>(Result.success(stats))

    val statsObservable: LiveData<Result<Stats?>>
        get() = statsLive

    private val showPlayerStatsLive = MutableLiveData(true)

    val showPlayerStatsObserver: LiveData<Boolean>
        get() = showPlayerStatsLive

    var showPlayerStats: Boolean = true
        set(value) {
            field = value
            // The field and the LiveData change together, so readers of either see the same
            // choice. Setting it off the main thread throws.
            showPlayerStatsLive.value = value
        }

    /** Fetches the stats; with [refresh] false the kept ones are posted instead when there are some. */
    fun fetchStats(version: Int, refresh: Boolean) {
        val kept = stats
        // Posted at once on the calling thread, with no request.
        if (!refresh && kept != null) {
            statsLive.value = Result.success(kept)
            return
        }
        // stats changes only on success, so a failed fetch keeps the previous stats.
        request(statsLive, { StatsRepo.fetchStats(version) }) { stats = it }
    }
}

class DraftViewModel : ViewModel() {

    private val draftPickLive = MutableLiveData<Result<DraftPick>>()
    private val draftPicksLive = MutableLiveData<Result<List<DraftPick>>>()

    val draftPick: LiveData<Result<DraftPick>>
        get() = draftPickLive

    /** The draft board: every pick in order. */
    val draftPicks: LiveData<Result<List<DraftPick>>>
        get() = draftPicksLive

    fun refreshDraftPick(version: Int, id: Int) = request(draftPickLive, { SeasonApi.service.getDraftPick(version, id) })

    fun refreshDraft(version: Int) = request(draftPicksLive, {
        // The board relies on the overall pick number, not on the server's order.
        SeasonApi.service.getDraft(version).sortedBy { it.overallPick }
    })
}
