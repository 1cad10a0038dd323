package com.selterex.app.model.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selterex.app.global.Initialization
import com.selterex.library.base.coroutines.CoroutineDispatchers
import com.selterex.library.base.repository.AppRepo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    /** When the app's remote settings were last fetched (ms, 0 = never). */
    val lastServerCheck: Long
        get() = AppRepo.lastUpdateCheck()

    private var initialization: Job? = null

    /** Runs the app's initialization again in the background; a run still going is not doubled. */
    fun initializeApp() {
        // A run that is still active is left to finish; a finished or cancelled one allows a new
        // run.
        if (initialization?.isActive == true) return
        // viewModelScope cancels a running initialization when the view model is cleared.
        initialization = viewModelScope.launch(CoroutineDispatchers.background()) {
            Initialization.initialize(false)
        }
    }
}
