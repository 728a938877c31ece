package com.dorvoro.app.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.util.UploadFailure
import com.dorvoro.app.util.UploadFailures
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Uploads photos independently of the screen they were picked on, and
 * publishes progress and the final result through [state].
 *
 * Results are written through to the routes repository, so the trip re-renders
 * with the new photos without waiting for a sync.
 */
object PhotoUploads {

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Asked, mid-upload, when a photo has no position of its own. Returns the
     * id of the place to pin the photo to, or null to skip the photo.
     *
     * Null means nobody can be asked, and such photos are skipped.
     */
    @Volatile
    var askForPlace: (suspend () -> Long?)? = null

    /** Dismiss a result once the UI has shown it. */
    fun clear() {
        _state.value = State.Idle
    }

    /**
     * Upload [uris], attached to [activityId] and [poiId] when given.
     *
     * [fallbackLat], [fallbackLng] are passed along for the first attempt at
     * each photo.
     */
    suspend fun run(
        context: Context,
        uris: List<Uri>,
        activityId: Long? = null,
        poiId: Long? = null,
        fallbackLat: Double? = null,
        fallbackLng: Double? = null,
    ): Summary {
        // Returns before touching state, so an earlier Done or Idle stays as it is.
        if (uris.isEmpty()) return Summary()
        val app = context.applicationContext
        var placed = 0
        var skipped = 0
        var failed = 0
        val reasons = mutableListOf<UploadFailure>()

        // Keep what failed, not just how many, and log it.
        fun fail(error: Throwable?) {
            if (error is CancellationException) throw error
            failed++
            val reason = UploadFailures.classify(error)
            reasons.add(reason)
            Log.w("PhotoUploads", "photo failed: $reason", error)
        }

        _state.value = State.Working(0, uris.size)
        uris.forEachIndexed { index, uri ->
            _state.value = State.Working(index, uris.size)
            try {
                uploadAndCache(app, uri, activityId, poiId, fallbackLat, fallbackLng)
                placed++
            } catch (e: PhotoUploader.PhotoWithoutPositionException) {
                // No position: ask for a place, and skip the photo if none comes back.
                _state.value = State.Working(index, uris.size, waitingForPlace = true)
                // Any throwable from the prompt, cancellation included, counts as no place, so the
                // photo is skipped and the loop moves on.
                val place = try {
                    askForPlace?.invoke()
                } catch (cancelled: Throwable) {
                    null
                }
                // Clears waitingForPlace before the retry, so the prompt state never outlasts the
                // answer.
                _state.value = State.Working(index, uris.size)
                if (place == null) {
                    skipped++
                    return@forEachIndexed
                }
                try {
                    // The chosen place replaces poiId and no fallback position is sent. A second
                    // failure counts as failed, and nobody is asked again.
                    uploadAndCache(app, uri, activityId, place, null, null)
                    placed++
                } catch (again: Throwable) {
                    fail(again)
                }
            } catch (e: Throwable) {
                fail(e)
            }
        }
        // Refresh so the new photos show up now rather than on the next sync.
        try {
            // The cast sits inside the try, so a failed cast is dropped like a failed refresh.
            with(app as DorvoroApplication) { routeRepository.refresh(app) }
        } catch (e: Throwable) {
            // A failed refresh does not change the summary.
        }
        val summary = Summary(placed, skipped, failed, reasons.toList())
        _state.value = State.Done(summary)
        return summary
    }

    private suspend fun uploadAndCache(
        app: Context,
        uri: Uri,
        activityId: Long?,
        poiId: Long?,
        lat: Double?,
        lng: Double?,
    ) {
        // The upload runs on the IO dispatcher, and the cache write below runs on the caller's.
        val stored = withContext(Dispatchers.IO) {
            PhotoUploader.upload(app, uri, activityId, poiId, lat, lng)
        }
        try {
            with(app as DorvoroApplication) { routeRepository.cacheUploadedPhoto(stored) }
        } catch (e: Throwable) {
            // The upload itself succeeded; the cache is convenience.
        }
    }

    /** What the caller should have on screen. */
    sealed interface State {
        data object Idle : State

        /**
         * @property waitingForPlace the current photo has no position and a
         * place for it is being asked for.
         */
        data class Working(
            val done: Int,
            val total: Int,
            val waitingForPlace: Boolean = false,
        ) : State {
            /**
             * One-based index of the photo in progress, kept within 1..total. For example, done 2
             * of 3 gives 3, and total 0 gives 1.
             */
            val current: Int get() = (done + 1).coerceAtMost(total.coerceAtLeast(1))
            val showsPosition: Boolean get() = total > 1
        }

        data class Done(val summary: Summary) : State
    }

    data class Summary(
        val placed: Int = 0,
        val skipped: Int = 0,
        val failed: Int = 0,
        /** Why the failures failed. */
        val reasons: List<UploadFailure> = emptyList(),
    ) {
        /**
         * Each uri adds to exactly one counter, so this equals the number of uris passed to run.
         */
        val total: Int get() = placed + skipped + failed
        /**
         * Keeps the order in which each reason first appeared.
         */
        val distinctReasons: List<UploadFailure> get() = reasons.distinct()

        /** Whether the notice may leave on its own: only when nothing was skipped or failed. */
        val mayFade: Boolean get() = skipped == 0 && failed == 0
    }
}
