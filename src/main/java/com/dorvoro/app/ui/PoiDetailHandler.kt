package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedPoi

/** Opens the detail of a tapped place. */
internal class PoiDetailHandler(private val fragment: com.dorvoro.app.ui.MapFragment) : (CachedPoi) -> Unit {
    /**
     * Runs synchronously on the caller's thread; the fragment opens the detail.
     */
    override fun invoke(poi: CachedPoi) { fragment.showPoiDetail(poi) }
}
