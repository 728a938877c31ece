package com.dorvoro.app.ui

/** Collects the shown activities flow; it never completes on its own. */
internal suspend fun MapFragment.collectShownActivities() {
    viewModel.shownActivities.collect(ActivitiesCollector(this))
}
