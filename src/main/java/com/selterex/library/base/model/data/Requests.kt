package com.selterex.library.base.model.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selterex.library.base.coroutines.CoroutineDispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [block] on the background dispatcher, hands a success to [onSuccess] on the main thread,
 * then posts the result (a failure as [Result.failure]) to [target].
 */
internal fun <T> ViewModel.request(target: MutableLiveData<Result<T>>, block: suspend () -> T, onSuccess: (T) -> Unit = {}) {
    viewModelScope.launch {
        val result = withContext(CoroutineDispatchers.background()) { runCatching { block() } }
        result.onSuccess(onSuccess)
        target.value = result
    }
}
