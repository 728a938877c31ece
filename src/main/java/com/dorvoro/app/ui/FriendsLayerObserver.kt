/*
 * Connects the friends layer's shown flow to a collector that draws the overlay and fills the view
 * model's route list.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.FriendsLayer
import com.dorvoro.app.overlay.FriendsOverlayController
import kotlinx.coroutines.CoroutineScope

/**
 * Observes [FriendsLayer.shown], renders the friends overlay and populates
 * [MapViewModel.friendRoutes].
 */
internal class FriendsLayerObserver(
    private val layer: FriendsLayer,
    private val controller: FriendsOverlayController,
    private val fragment: MapFragment,
) {
    /**
     * Returns only when the flow completes or its collection is cancelled.
     */
    suspend fun observe(scope: CoroutineScope) {
        layer.shown.collect(FriendsLayerCollector(controller, fragment))
    }
}
