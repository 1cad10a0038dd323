package com.selterex.library.base.model.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selterex.library.base.coroutines.CoroutineDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [block] on the background dispatcher, hands a success to [onSuccess] on the main thread,
 * then posts the result (a failure as [Result.failure]) to [target]. It starts in a later turn of
 * the main thread, never inside the call: a request that fails at once (a refused connection)
 * would otherwise set [target] before the screen that called observes it, and that screen would
 * miss the value it had first.
 */
internal fun <T> ViewModel.request(target: MutableLiveData<Result<T>>, block: suspend () -> T, onSuccess: (T) -> Unit = {}) {
    // Tied to viewModelScope, so nothing is posted once the ViewModel is cleared.
    viewModelScope.launch(Dispatchers.Main) {
        // An exception from block becomes a failure Result instead of escaping the coroutine.
        val result = withContext(CoroutineDispatchers.background()) { runCatching { block() } }
        // Runs before the post, so a field it sets is current when observers get the value.
        result.onSuccess(onSuccess)
        target.value = result
    }
}
