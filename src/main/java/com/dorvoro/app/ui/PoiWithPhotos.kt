package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi

// Picks this spot from the cached spots, together with the cached
// photos hung on it.
class PoiWithPhotos(
    private val poiId: Long,
) {
    /**
     * If no cached spot has this poiId, the first value is null, but matching photos are still
     * returned.
     */
    suspend operator fun invoke(
        pois: List<CachedPoi>,
        photos: List<CachedPhoto>,
    ): Pair<CachedPoi?, List<CachedPhoto>> =
        Pair(pois.firstOrNull { it.id == poiId }, photos.filter { it.poiId == poiId })
}
