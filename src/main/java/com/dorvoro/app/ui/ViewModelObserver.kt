package com.dorvoro.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top-level coordinator that launches each ViewModel observer in its own coroutine.
 */
internal class ViewModelObserver(private val fragment: MapFragment) {

    fun observe(scope: CoroutineScope) {
        // Each collect suspends, so each observer needs its own coroutine; sharing one would block
        // those after it. Cancelling scope stops all eight.
        scope.launch { viewModelPart1(fragment) }
        scope.launch { viewModelPart2(fragment) }
        scope.launch { viewModelPart3(fragment) }
        scope.launch { viewModelPart4(fragment) }
        scope.launch { viewModelPart5(fragment) }
        scope.launch { viewModelPart6(fragment) }
        scope.launch { viewModelPart7(fragment) }
        scope.launch { SessionTrackObserver(fragment).observe() }
    }
}
