package com.dorvoro.app.data

/** One friend-shareable layer, with its wire name. */
enum class FriendLayer(val wire: String) {
    /**
     * Renaming a constant leaves its wire name unchanged.
     */
    PHOTOS("photos"),
    ROUTES("routes"),
    POIS("pois"),
    ACTIVITIES("activities"),
}
