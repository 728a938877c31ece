/*
 * Decides whether to show the email verification banner and maps a resend call's result to a
 * ResendOutcome. resend runs the supplied call, turns a reply status of "already_verified" into
 * ALREADY_VERIFIED and any other status into SENT, and routes failures through SocialFailure.from
 * and fromFailure.
 */
package com.dorvoro.app.data

import com.dorvoro.app.api.AccountStatus
import com.dorvoro.app.api.ResendDto
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object EmailVerification {

    /** The banner shows only for private-only accounts. */
    fun showsBanner(status: AccountStatus): Boolean = status.isPrivateOnly

    /** 404 or 405 maps to UNSUPPORTED; cancellation is rethrown. */
    suspend fun resend(call: suspend () -> ResendDto): ResendOutcome = try {
        if (call().status == "already_verified") ResendOutcome.ALREADY_VERIFIED
        else ResendOutcome.SENT
    } catch (e: CancellationException) {
        // This is rethrown before the generic Exception catch, which would otherwise turn
        // coroutine cancellation into FAILED.
        throw e
    } catch (e: HttpException) {
        if (e.code() == 404 || e.code() == 405) ResendOutcome.UNSUPPORTED
        else fromFailure(SocialFailure.from(e))
    } catch (e: Exception) {
        fromFailure(SocialFailure.from(e))
    }

    private fun fromFailure(f: SocialFailure): ResendOutcome = when (f.kind) {
        FailureKind.TOO_MANY -> ResendOutcome.TOO_MANY
        FailureKind.OFFLINE -> ResendOutcome.OFFLINE
        FailureKind.SIGNED_OUT -> ResendOutcome.SIGNED_OUT
        else -> ResendOutcome.FAILED
    }
}
