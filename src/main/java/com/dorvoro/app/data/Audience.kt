package com.dorvoro.app.data

import com.dorvoro.app.api.ApiError
import com.dorvoro.app.api.Visibility
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * Audience rules for objects and their photos.
 */
object Audience {

    /**
     * `null` unless [item] differs from a known [expected] audience, in which
     * case it is an exception to the rule and returned as such.
     */
    fun exception(
        item: Visibility?,
        expected: Visibility?,
    ): Visibility? = item.takeIf { it != null && expected != null && it != expected }

    /**
     * The audience a photo is expected to have: its parent's when it has a
     * parent, otherwise the account's photo default.
     */
    fun expectedForPhoto(
        hasParent: Boolean,
        parent: Visibility?,
        photoDefault: Visibility?,
    ): Visibility? = if (hasParent) parent else photoDefault

    /**
     * A photo's exception to its expected audience; a photo that follows its
     * parent never has one.
     */
    fun photoException(
        photo: Visibility?,
        followsParent: Boolean,
        hasParent: Boolean,
        parent: Visibility?,
        photoDefault: Visibility?,
    ): Visibility? = if (followsParent) null
                     else exception(photo, expectedForPhoto(hasParent, parent, photoDefault))

    /**
     * The audiences a caller may pick, given the one already held.
     * With none held, `null` leads the [available] list; otherwise the held
     * one is replaced by `null` in place.
     */
    fun uploadChoices(
        visibility: Visibility?,
        available: List<Visibility> = Visibility.choices,
    ): List<Visibility?> =
        if (visibility == null) listOf<Visibility?>(null) + available
        else available.map { it.takeIf { offered -> offered != visibility } }

    /** An object with a share lock is locked. */
    fun isLocked(shareLock: String?): Boolean = shareLock != null

    /** What a change did — or did not — do to the server. */
    sealed interface Outcome {
        /**
         * The audience the call returned, which may be null.
         */
        data class Saved(val visibility: Visibility?) : Outcome

        /** Refused by the server because of a lock; carries its reason. */
        data class Locked(val reason: String?) : Outcome

        data class Failed(val failure: SocialFailure) : Outcome
    }

    /**
     * A 409 whose error body carries the code `strava_locked` is a lock;
     * anything else is classified as a failure.
     */
    fun failureOf(t: Throwable): Outcome {
        // Only a 409 can mean a lock; every other error goes straight to the general
        // classification.
        if (t is HttpException && t.code() == 409) {
            // The error body can be read only once, so it is kept here and reused for both the
            // lock check and the failure. A read that throws counts as no body.
            val raw = runCatching { t.response()?.errorBody()?.string() }.getOrNull()
            val error = ApiError.parse(raw)
            // An unparseable or absent body gives a null error and falls through to Failed.
            if (error?.code == "strava_locked") return Outcome.Locked(error.message)
            return Outcome.Failed(SocialFailure.from(409, raw))
        }
        return Outcome.Failed(SocialFailure.from(t))
    }

    /**
     * Run one change and classify it; cancellation is passed on.
     */
    suspend fun change(call: suspend () -> Visibility?): Outcome = try {
        Outcome.Saved(call())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failureOf(e)
    }
}
