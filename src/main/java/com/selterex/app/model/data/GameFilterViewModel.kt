package com.selterex.app.model.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selterex.app.model.GameFilter
import com.selterex.app.model.Settings

/**
 * The game list's filters. They are kept in [Settings] and changes go through one process-wide
 * LiveData, so the list follows a choice made on the filter screen from another view model.
 */
class GameFilterViewModel : ViewModel() {

    val filters: List<GameFilter>
        get() = Settings.instance.gameFilters

    /** The filters after each change. */
    val gameFilters: LiveData<List<GameFilter>>
        get() = changes

    /** Saves [filters]; the observers hear of it only when they differ from the saved ones. */
    fun setFilters(filters: List<GameFilter>) {
        // Data-class list equality compares items in order, so the same filters in another order
        // count as a change.
        if (filters == this.filters) return
        val settings = Settings.instance
        settings.gameFilters = filters
        settings.save()
        changes.value = filters
    }

    companion object {
        /**
         * Shared by every instance through the companion. It holds no value until the first
         * change, so observers read filters for the current state.
         */
        private val changes = MutableLiveData<List<GameFilter>>()
    }
}
