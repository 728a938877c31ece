package com.dorvoro.app.ui

import android.content.Context

import com.dorvoro.app.api.ServerConfig

import kotlinx.coroutines.CoroutineScope

/** Collects the session and reconfigures the friends layer on every change. */
internal class SetupFriendsLayerJob(
    private val ctx: Context?,
    private val fragment: com.dorvoro.app.ui.MapFragment,
    private val layer: com.dorvoro.app.data.FriendsLayer,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends while the session flow is collected and runs the collector once per emission.
        // Throws if ctx is null.
        ServerConfig.session(ctx!!).collect(MapFragmentSessionCollector(ctx, fragment, layer))
    }
}
