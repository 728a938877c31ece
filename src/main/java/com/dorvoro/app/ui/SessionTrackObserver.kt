package com.dorvoro.app.ui

/**
 * Observes [MapViewModel.sessionTrack] and hands every emitted track to a
 * [SessionTrailCollector].
 */
internal class SessionTrackObserver(private val fragment: MapFragment) {
    /**
     * Suspends until the flow completes or the calling coroutine is cancelled.
     */
    suspend fun observe() {
        with(fragment) {
            viewModel.sessionTrack.collect(SessionTrailCollector(fragment))
        }
    }
}
