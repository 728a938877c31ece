package com.dorvoro.app.data

import java.util.concurrent.CancellationException

/**
 * Run one social call and convert its failure into [SocialResult].
 *
 * Cancellation is rethrown.
 */
suspend fun <T> social(call: suspend () -> T): SocialResult<T> {
    return try {
        SocialResult.Ok(call())
    } catch (cancel: CancellationException) {
        // CancellationException is itself an Exception, so this catch must stay before the general
        // one or a cancelled call would come back as Failed.
        throw cancel
    } catch (error: Exception) {
        SocialResult.Failed(SocialFailure.from(error))
    }
}
