/*
 * Collects shown routes, and on each emission refreshes the routes controller, pending route
 * selection and sheet stats.
 */
package com.dorvoro.app.ui

class CollectShownRoutes(private val fragment: MapFragment) {

    suspend fun invoke() {
        fragment.viewModel.shownRoutes.collect { routes ->
            val controller = fragment.routesController
            if (controller != null) {
                controller.setRoutes(routes)
            }
            val followedController = fragment.routesController
            if (followedController != null) {
                // Reads the full routes value, not the emitted list.
                followedController.showFollowed(fragment.viewModel.routes.value)
            }
            fragment.maybeSelectPendingRoute(routes)
            fragment.updateSheetStats()
        }
    }
}
