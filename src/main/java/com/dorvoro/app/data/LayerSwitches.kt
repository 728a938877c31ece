package com.dorvoro.app.data

import com.dorvoro.app.api.LayerSwitchesDto

data class LayerSwitches(
    val photos: Boolean = true,
    val routes: Boolean = false,
    val pois: Boolean = false,
    val activities: Boolean = false,
) {
    /**
     * Exhaustive whens here, in with and in change must each gain a branch when FriendLayer grows.
     */
    operator fun get(layer: FriendLayer): Boolean = when (layer) {
        FriendLayer.PHOTOS -> photos
        FriendLayer.ROUTES -> routes
        FriendLayer.POIS -> pois
        FriendLayer.ACTIVITIES -> activities
    }

    fun with(layer: FriendLayer, on: Boolean): LayerSwitches = when (layer) {
        FriendLayer.PHOTOS -> copy(photos = on)
        FriendLayer.ROUTES -> copy(routes = on)
        FriendLayer.POIS -> copy(pois = on)
        FriendLayer.ACTIVITIES -> copy(activities = on)
    }

    /** The layers that are switched on, as a set. */
    val on: Set<FriendLayer> get() = FriendLayer.entries.filter { get(it) }.toSet()

    /**
     * All four fields are sent non-null, a full state, unlike change.
     */
    fun toDto(): LayerSwitchesDto =
        LayerSwitchesDto(photos, routes, pois, activities)

    /**
     * Example: a DTO carrying only routes=true gives photos on, routes on, POIs off and activities
     * off.
     */
    companion object {
        // Defaults: photos on; routes/POIs/activities off.
        val FACTORY = LayerSwitches()

        /**
         * Build from a wire DTO. Layers the server doesn't send
         * (null field) fall back to the given value.
         */
        fun from(dto: LayerSwitchesDto, fallback: LayerSwitches = FACTORY): LayerSwitches =
            LayerSwitches(
                photos = dto.photos ?: fallback.photos,
                routes = dto.routes ?: fallback.routes,
                pois = dto.pois ?: fallback.pois,
                activities = dto.activities ?: fallback.activities,
            )

        /**
         * Single-field DTO for a partial update: null on the wire means
         * "leave those layers alone".
         */
        fun change(layer: FriendLayer, on: Boolean): LayerSwitchesDto = when (layer) {
            // Only the named layer is set; the other fields keep their constructor defaults.
            FriendLayer.PHOTOS -> LayerSwitchesDto(photos = on)
            FriendLayer.ROUTES -> LayerSwitchesDto(routes = on)
            FriendLayer.POIS -> LayerSwitchesDto(pois = on)
            FriendLayer.ACTIVITIES -> LayerSwitchesDto(activities = on)
        }
    }
}
