package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendsLayerDto
import com.dorvoro.app.overlay.FriendsOverlayController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives [FriendsLayerDto] from [FriendsLayer.shown] and renders the friends
 * overlay, then populates [MapViewModel.friendRoutes] (empty when there is no layer data).
 */
internal class FriendsLayerCollector(
    private val controller: FriendsOverlayController,
    private val fragment: MapFragment,
) : FlowCollector<FriendsLayerDto?> {
    /**
     * The overlay is updated first, even for null. Null or missing routes reset friendRoutes to
     * empty, so old routes never remain.
     */
    override suspend fun emit(value: FriendsLayerDto?) {
        controller.show(value)
        fragment.viewModel.friendRoutes.value = value?.routes?.items ?: emptyList()
    }
}
