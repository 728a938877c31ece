package com.dorvoro.app.ui

/** Collects the POI flow; it never completes on its own. */
internal suspend fun MapFragment.collectPois() {
    // Every emitted list is handed over whole; PoisCollector does no filtering.
    viewModel.pois.collect(PoisCollector(this))
}
