package com.dorvoro.app.data

import android.content.Context
import android.content.SharedPreferences
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.SocialApi

/**
 * The on/off switches ([LayerSwitches]) for each friends layer, held on the server.
 *
 * A change that could not be pushed is kept locally and pushed on the next [sync]; with nothing saved, the map falls back to [LayerSwitches.FACTORY].
 */
class FriendLayerSwitches(
    private val store: Store,
    private val api: SocialApi,
) {
    /** What the map is to show right now, without touching the network. */
    fun current(): LayerSwitches = store.load()?.switches ?: LayerSwitches.FACTORY

    /**
     * Adopt the server's switches, pushing a local one first if [set] left one unsent.
     *
     * Returns what the map should show. When the server cannot be reached it is what we had, so the panel is never blank.
     */
    suspend fun sync(): LayerSwitches {
        // Only a change left unsent by set is pushed here, and it goes as the whole set of
        // switches, not just one layer.
        store.load()?.takeIf { it.unsent }?.let { saved ->
            when (val pushed = social { api.setFriendsLayerSwitches(saved.switches.toDto()) }) {
                is SocialResult.Ok -> return keep(LayerSwitches.from(pushed.value, fallback = saved.switches))
                // A failed push keeps the local switches, still unsent; only a read-only server sends us on to read its own.
                is SocialResult.Failed ->
                    if (pushed.failure.kind != FailureKind.READ_ONLY) return saved.switches
            }
        }
        // Reached when nothing was unsent or the server is read-only. A read that succeeds
        // replaces even an unsent change and clears its flag; a failed read leaves it unsent.
        return when (val result = social { api.friendsLayerSwitches() }) {
            is SocialResult.Ok -> keep(LayerSwitches.from(result.value, fallback = current()))
            is SocialResult.Failed -> current()
        }
    }

    /**
     * The optimistic write: the map changes now, the server later. The change is KEPT before it is sent, so a failed send is pushed again on the next [sync] instead of being lost.
     */
    suspend fun set(layer: FriendLayer, on: Boolean): LayerSwitches {
        // Built on the displayed switches, so toggling one layer keeps the others as the map shows
        // them.
        val wanted = current().with(layer, on)
        val earlierUnsent = store.load()?.unsent == true
        // Saved before the network call, so a failure or an interrupted call still leaves unsent
        // true for the next sync.
        store.save(Saved(wanted, unsent = true))
        // Sends only the toggled layer, or the whole set when an earlier change is still unsent;
        // the server's reply, not this request, becomes what is kept.
        val request = if (earlierUnsent) wanted.toDto() else LayerSwitches.change(layer, on)
        return when (val result = social { api.setFriendsLayerSwitches(request) }) {
            is SocialResult.Ok -> keep(LayerSwitches.from(result.value, fallback = wanted))
            // The change stays local and unsent, to be pushed by the next sync.
            is SocialResult.Failed -> wanted
        }
    }

    /**
     * Saves with unsent false, marking these switches as matching the server.
     */
    private fun keep(switches: LayerSwitches): LayerSwitches {
        store.save(Saved(switches))
        return switches
    }

    /** Where the switches live between launches, per server — see [PrefsStore]. */
    interface Store {
        fun load(): Saved?
        fun save(saved: Saved)
    }

    /** The switches and whether they have yet to reach the server. */
    data class Saved(val switches: LayerSwitches, val unsent: Boolean = false)

    /**
     * Persists the switches in SharedPreferences, keyed per server.
     *
     * A fresh install reads nothing back (`load()` is null) and the map falls back to [LayerSwitches.FACTORY].
     */
    class PrefsStore(context: Context) : Store {
        private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Every key is prefixed with this, so one preferences file holds separate switches for
         * each server.
         */
        private val key = ServerConfig.databaseFile(context)

        override fun load(): Saved? =
            // `photos` is the anchor: if it is absent, nothing was saved for this server yet.
            if (!prefs.contains("$key.photos")) null
            else Saved(
                LayerSwitches(
                    prefs.getBoolean("$key.photos", true),
                    prefs.getBoolean("$key.routes", false),
                    prefs.getBoolean("$key.pois", false),
                    prefs.getBoolean("$key.activities", false),
                ),
                unsent = prefs.getBoolean("$key.unsent", false),
            )

        override fun save(saved: Saved) {
            // All five keys go in one edit, so the unsent flag is never stored apart from the
            // switches it refers to.
            prefs.edit()
                .putBoolean("$key.photos", saved.switches.photos)
                .putBoolean("$key.routes", saved.switches.routes)
                .putBoolean("$key.pois", saved.switches.pois)
                .putBoolean("$key.activities", saved.switches.activities)
                .putBoolean("$key.unsent", saved.unsent)
                .apply()
        }

        private companion object {
            const val PREFS = "friend_layers"
        }
    }
}
