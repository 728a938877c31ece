/*
 * Combines the repository's POI and photo streams, picks out the POI with this id and its photos,
 * and redraws the page on each emission from either stream. The first emission alone decides
 * whether a missing POI closes the page and starts loading related items.
 */
package com.dorvoro.app.ui

import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.data.RouteRepository
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** Shows the POI and keeps it live while this page is open. */
internal suspend fun PoiPageActivity.observeOwnPoi(
    repository: RouteRepository,
    poiId: Long,
    fallback: PoiPage,
    visibility: VisibilityPicker,
    name: String,
) {
    var first = true
    combine(repository.observePois(), repository.observePhotos()) { pois, photos ->
        pois.firstOrNull { it.id == poiId } to photos.filter { it.poiId == poiId }
    }
        .collect { (poi, photos) ->
            ownPoi = poi
            if (poi == null) {
                // Nothing to show on the first pass and no fallback title: close the page.
                if (first && fallback.title.isEmpty()) finish()
                // ownPoi is already cleared, but the last drawn page stays on screen.
                return@collect
            }
            visibility.subtitle = poi.title
            visibility.show(poi.visibility, null, poi.moderation)
            show(
                PoiPage.of(
                    SharedPoiDto(poi.id, poi.title, poi.category, poi.description, poi.lat, poi.lng)
                ),
                name,
                intent.getStringExtra("avatar"),
                true,
            )
            showOwnPhotos(poi.title, photos)
            // Launched separately so the related load doesn't hold up this collector, and it runs
            // only once per observation.
            if (first) lifecycleScope.launch { loadOwnRelated(poiId) }
            first = false
        }
}
