/*
 * Holds one layer and its on/off value, and writes them to the switches when run is called from a
 * coroutine.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.FriendLayer
import com.dorvoro.app.data.FriendLayerSwitches

/**
 * Runs suspend [FriendLayerSwitches.set] for one layer.
 */
internal class FriendLayerSetter(
    private val switches: FriendLayerSwitches,
    private val layer: FriendLayer,
    private val enabled: Boolean,
) {
    suspend fun run() {
        switches.set(layer, enabled)
    }
}
