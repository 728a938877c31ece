package com.dorvoro.app.ui

import android.util.Log

/** Collects the shown activities flow; it never completes on its own. */
internal suspend fun MapFragment.collectShownActivities() {
    viewModel.shownActivities.collect { entries ->
        if (Settings.dbg) Log.d(TAG, "collectShownActivities activities=${entries.size}")
        // Live hot-fixes toast.
        if (binding?.hotfixPill?.visibility == android.view.View.VISIBLE) {
            // Reached only while the pill is visible; a null binding counts as hidden and skips
            // the toast.
            blm.maybeToast(entries)
        }
        broadcastTrack()
    }
}
