package com.dorvoro.app.ui

import android.content.Context

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig

import kotlinx.coroutines.flow.FlowCollector

/** Sets up the friend layer switches and refreshes the viewport when signed in; otherwise turns friend routes off
 *  and clears the friends layer. */
internal class MapFragmentSessionCollector(
    private val ctx: Context?,
    private val fragment: com.dorvoro.app.ui.MapFragment,
    private val layer: com.dorvoro.app.data.FriendsLayer,
) : FlowCollector<ServerConfig.Session> {

    /**
     * A null ctx makes the `!!` below throw. Every emission builds a new FriendLayerSwitches
     * and replaces the fragment's.
     */
    override suspend fun emit(value: ServerConfig.Session) {
        if (value is ServerConfig.Session.SignedIn) {
            val store = com.dorvoro.app.data.FriendLayerSwitches.PrefsStore(ctx!!)
            val service = ApiClient.social(ctx)
            val switches = com.dorvoro.app.data.FriendLayerSwitches(store, service)
            fragment.friendSwitches = switches
            // Applies the current switches before sync() runs, then replaces them with sync()'s
            // result.
            fragment.applyFriendSwitches(switches.current())
            layer.resume()
            // Skipped while _binding is null, since there is no view to update.
            if (fragment._binding != null) fragment.updateViewport()
            val updated = switches.sync()
            fragment.applyFriendSwitches(updated)
        } else {
            // Signed out: the switches are dropped, friend routes are switched off and the layer
            // is emptied.
            fragment.friendSwitches = null
            fragment.viewModel.friendRoutesOn.value = false
            layer.clear()
        }
    }
}
