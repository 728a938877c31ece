/*
 * Runs one copy call inside social and turns its SocialResult into an Outcome, so a failure
 * flagged as a duplicate is told apart from other failures.
 */
package com.dorvoro.app.data

import com.dorvoro.app.api.CopiedRouteDto
import com.dorvoro.app.api.SocialApi

/**
 * Copies a friend's route or activity and reports it as saved, a duplicate, or failed.
 */
object FriendCopy {

    sealed interface Outcome {
        data class Saved(val route: CopiedRouteDto) : Outcome
        data object Duplicate : Outcome
        data class Failed(val failure: SocialFailure) : Outcome
    }

    /**
     * isRoute picks copyRoute or copyActivity; a failure whose isDuplicate is true becomes
     * Duplicate, which carries no failure detail.
     */
    suspend fun copy(api: SocialApi, username: String, id: Long, isRoute: Boolean): Outcome =
        when (val result = social { if (isRoute) api.copyRoute(username, id) else api.copyActivity(username, id) }) {
            is SocialResult.Ok -> Outcome.Saved(result.value)
            is SocialResult.Failed ->
                if (result.failure.isDuplicate) Outcome.Duplicate else Outcome.Failed(result.failure)
        }
}
