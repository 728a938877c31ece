package com.dorvoro.app.ui

import com.dorvoro.app.api.SharedPoiDto

/**
 * View-model for a shared POI page.
 */
data class PoiPage(
    val title: String,
    val category: String?,
    val description: String?,
    /** Optional map coordinates; null when lat or lng is missing. */
    val position: Position?,
) {
    /** Map coordinates of the POI. */
    data class Position(val lat: Double, val lng: Double)

    companion object {
        /**
         * Blank category or description becomes null; category gets an uppercase first letter
         * ("cafe" -> "Cafe"). Position is set only when both lat and lng are present.
         */
        fun of(poi: SharedPoiDto) = PoiPage(
            title = poi.title,
            category = poi.category.takeIf { it.isNotBlank() }
                ?.replaceFirstChar { it.uppercase() },
            description = poi.description?.takeIf { it.isNotBlank() },
            position = if (poi.lat != null && poi.lng != null) Position(poi.lat, poi.lng) else null,
        )
    }
}
