package com.dorvoro.app.data

import java.util.concurrent.CancellationException

/**
 * Prepares following a friend's route: make sure the friend's route is a
 * saved copy ([FriendCopy]), fetch it into the local cache, and report it as
 * ready only once it is cached.
 */
object FriendFollow {

    sealed interface Outcome {
        /** Saved & cached — follow [routeId]. [savedNow] is true when this call saved it. */
        data class Ready(val routeId: Long, val savedNow: Boolean) : Outcome

        /** The route could not be saved or fetched without a connection — offer retry. */
        data object NeedsConnection : Outcome

        /**
         * [failure] is null when a duplicate has no findable copy id, or a completed fetch left
         * the route uncached.
         */
        data class Failed(val failure: SocialFailure?) : Outcome
    }

    /**
     * [myCopyId] : the local copy already recorded for this friendship, if
     * any — then no save is attempted at all. [copy] performs a fresh save;
     * [existingCopyId] looks up the existing copy when the save reports a
     * duplicate. [refreshCache] fetches into the local cache; [isCached]
     * checks the route is in the local cache.
     */
    suspend fun prepare(
        myCopyId: Long?,
        copy: suspend () -> FriendCopy.Outcome,
        existingCopyId: suspend () -> Long?,
        refreshCache: suspend () -> Unit,
        isCached: suspend (Long) -> Boolean,
    ): Outcome {
        // An already cached copy needs neither a save nor a fetch.
        if (myCopyId != null && isCached(myCopyId)) {
            return Outcome.Ready(myCopyId, savedNow = false)
        }
        // Only a fresh save sets this; recorded and duplicate copies stay false.
        var savedNow = false
        val routeId = if (myCopyId != null) {
            myCopyId
        } else {
            when (val outcome = copy()) {
                is FriendCopy.Outcome.Saved -> {
                    savedNow = true
                    outcome.route.id
                }
                // A copy already exists — use its id.
                FriendCopy.Outcome.Duplicate -> existingCopyId()
                    ?: return Outcome.Failed(null)
                is FriendCopy.Outcome.Failed ->
                    return if (outcome.failure.kind == FailureKind.OFFLINE) {
                        Outcome.NeedsConnection
                    } else {
                        Outcome.Failed(outcome.failure)
                    }
            }
        }
        var fetched = true
        // Cancellation is rethrown so the coroutine still stops; other errors only mark the fetch
        // as failed.
        try { refreshCache() } catch (e: CancellationException) { throw e } catch (_: Exception) { fetched = false }
        return when {
            // Checked even after a failed fetch: a route cached earlier still counts as ready.
            isCached(routeId) -> Outcome.Ready(routeId, savedNow)
            // The fetch worked yet the route is missing, so a retry would not help.
            fetched -> Outcome.Failed(null)
            else -> Outcome.NeedsConnection
        }
    }
}
