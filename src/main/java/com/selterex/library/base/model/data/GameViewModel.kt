package com.selterex.library.base.model.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selterex.library.base.api.SeasonApi
import com.selterex.library.base.model.Game
import com.selterex.library.base.repository.GameRepo
import com.selterex.library.base.repository.TimeZoneRepo

/** One game's screen; [game] is set by [setGameId] and renewed before each post. */
class GameViewModel : ViewModel() {

    /**
     * Reading it before setGameId or a successful refresh throws
     * UninitializedPropertyAccessException.
     */
    lateinit var game: Game
        private set

    private val gameLive = MutableLiveData<Result<Game>>()

    val gameObservable: LiveData<Result<Game>>
        get() = gameLive

    /** The stored game, null when there is none. */
    fun setGameId(id: Int): Game? = GameRepo.getGame(id)?.also { game = it }

    /** Fetches the game with its live state, plays and boxscore, saves it and posts it. */
    fun refreshGame(id: Int) = request(gameLive, {
        // Saved before posting, so a later refreshGameLocal reads the same game.
        SeasonApi.service.getGame(id).also { GameRepo.saveGame(it) }
    }) { game = it }

    /** Reads the stored game again (live updates may have changed it) and posts it. */
    fun refreshGameLocal(id: Int) {
        // Nothing is posted when the game isn't stored.
        val stored = GameRepo.getGame(id) ?: return
        game = stored
        // setValue requires the main thread.
        gameLive.value = Result.success(stored)
    }

    /** The chosen time zone id; "" follows the device. */
    val timeZoneId: String
        get() = TimeZoneRepo.instance.timeZoneId

    fun saveTimeZone(id: String) = TimeZoneRepo.instance.saveTimeZone(id)
}
