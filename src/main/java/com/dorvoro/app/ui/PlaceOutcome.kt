/*
 * Sorts a place lookup's result into a closed set of outcomes, and of maps a thrown error onto one
 * of them.
 */
package com.dorvoro.app.ui

import java.io.IOException
import retrofit2.HttpException

sealed interface PlaceOutcome {
    data class Found(val place: NearPlace) : PlaceOutcome
    /** The service answered 404. */
    data object NotFound : PlaceOutcome
    data object GeocoderDown : PlaceOutcome
    data object Offline : PlaceOutcome
    data object Failed : PlaceOutcome

    companion object {
        fun of(error: Throwable): PlaceOutcome = when {
            // Checks run in order, so an HttpException with code 500 matches neither status code,
            // is not an IOException, and becomes Failed.
            error is HttpException && error.code() == 502 -> GeocoderDown
            error is HttpException && error.code() == 404 -> NotFound
            error is IOException -> Offline
            else -> Failed
        }
    }
}
