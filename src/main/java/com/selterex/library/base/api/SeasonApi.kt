package com.selterex.library.base.api

import com.selterex.library.base.BaseLibrary
import com.selterex.library.base.R
import com.selterex.library.base.json.JsonParser
import com.selterex.library.base.model.DraftPick
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Standings
import com.selterex.library.base.model.stats.Stats
import com.selterex.library.base.network.responses.AppUpdateResponse
import com.selterex.library.base.network.responses.LeagueSeasonResponse
import com.selterex.library.base.network.responses.NewsResponse
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException
import java.util.concurrent.TimeUnit

/** The data server's routes; `v` is the build's version (league id). */
interface SportsService {
    /**
     * Returns the Response, so an HTTP error reaches the caller as a status instead of an
     * exception.
     */
    @GET("season/{v}")
    suspend fun getLeagueSeason(@Path("v") version: Int, @Query("season") season: String): Response<LeagueSeasonResponse>

    /**
     * A plain return type: a non-2xx answer throws Retrofit's HttpException, and no network throws
     * IOException.
     */
    @GET("app/{v}")
    suspend fun getAppUpdate(@Path("v") version: Int, @Query("since") since: String): AppUpdateResponse

    /** Games live now, plus those changed since [since] (an ISO date-time) when given. */
    @GET("games/{v}/live")
    suspend fun getLiveGames(@Path("v") version: Int, @Query("since") since: String?): List<Game>

    /**
     * The only route keyed by the game's id alone, without the version.
     */
    @GET("game/{id}")
    suspend fun getGame(@Path("id") id: Int): Game

    /** [teams]: team ids joined by commas. */
    @GET("news/{v}")
    suspend fun getNews(@Path("v") version: Int, @Query("teams") teams: String): NewsResponse

    @GET("standings/{v}")
    suspend fun getStandings(@Path("v") version: Int): List<Standings>

    @GET("stats/{v}")
    suspend fun getStats(@Path("v") version: Int): Stats

    @GET("draft/{v}")
    suspend fun getDraft(@Path("v") version: Int): List<DraftPick>

    @GET("draft/{v}/{id}")
    suspend fun getDraftPick(@Path("v") version: Int, @Path("id") id: Int): DraftPick
}

/** The season request, and the service the library's repos and view models call. */
object SeasonApi {

    /**
     * Built on first use. It reads BaseLibrary.context, so init must run before any request, and
     * Retrofit requires server_url to end with "/".
     */
    val service: SportsService by lazy {
        // A dead server fails after 5 s; a stalled answer fails after 15 s without data.
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BaseLibrary.context.getString(R.string.server_url))
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(JsonParser.moshi))
            .build()
            .create(SportsService::class.java)
    }

    /**
     * The league's season, asked with the stored [season]. An unreachable server answers as an
     * error without a body, so the caller falls back to the data it has.
     */
    suspend fun getLeagueSeason(version: Int, season: String): Response<LeagueSeasonResponse> = try {
        // HTTP errors come back as the server's own Response; only IOException, which includes
        // timeouts, is caught here.
        service.getLeagueSeason(version, season)
    } catch (e: IOException) {
        // The 503 with an empty body marks "no connection", so callers need just one error path.
        Response.error(503, ResponseBody.create(null, ""))
    }
}
