package com.dorvoro.app.data

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ApiError
import java.io.IOException
import retrofit2.HttpException

/**
 * A failure from a social call, named after what the user can do about it.
 *   - **Duplicate** ([isDuplicate]): a 409 that carries no error code.
 *   - **Not active** ([FailureKind.NOT_ACTIVE]): the 403 `account_not_active`
 *     body, with the server's message.
 *
 * Any other 403 stays distinct ([FailureKind.READ_ONLY]).
 */
data class SocialFailure(
  val kind: FailureKind,
  val message: String? = null,
  /** True for a 409 that did not match a specific error code. */
  val conflict: Boolean = false,
  val code: String? = null,
) {
  /**
   * Only the 409 fallback sets [conflict]. A 409 with an unrecognised code is a conflict but not a
   * duplicate.
   */
  val isDuplicate: Boolean get() = conflict && code == null
  /** Not-found and read-only both mean the item can't be reached. */
  val itemUnavailable: Boolean
    get() = kind == FailureKind.NOT_FOUND || kind == FailureKind.READ_ONLY

  companion object {
    private const val ACCOUNT_NOT_ACTIVE = "account_not_active"

    /**
     * A null or unparseable body makes `err` null. Each status then takes its default branch with
     * no message; for example, a 403 with no body gives READ_ONLY.
     */
    fun from(httpCode: Int, body: String?): SocialFailure {
      val err = ApiError.parse(body)
      return when (httpCode) {
        // 400 and 422 both mean the input was refused, and the server's message is kept for
        // display.
        400, 422 -> SocialFailure(FailureKind.REJECTED, err?.message)
        401 -> SocialFailure(FailureKind.SIGNED_OUT)
        // Code-first: `account_not_active` is its own state; any other 403 is
        // read-only. The code, not the HTTP status, picks the copy.
        403 -> when (err?.code) {
          ACCOUNT_NOT_ACTIVE -> SocialFailure(FailureKind.NOT_ACTIVE, err?.message)
          else -> SocialFailure(FailureKind.READ_ONLY)
        }
        404 -> when (err?.code) {
          // A bad invite code reads "invite not valid"; every other 404 means
          // the item is gone.
          "invite_invalid" -> SocialFailure(FailureKind.INVITE_INVALID, err?.message)
          else -> SocialFailure(FailureKind.NOT_FOUND)
        }
        // Only signup_closed drops the server message.
        409 -> when (err?.code) {
          "signup_closed" -> SocialFailure(FailureKind.SIGNUP_CLOSED)
          "invite_quota" -> SocialFailure(FailureKind.INVITE_QUOTA, err?.message)
          else -> SocialFailure(FailureKind.REJECTED, err?.message, conflict = true, code = err?.code)
        }
        429 -> SocialFailure(FailureKind.TOO_MANY)
        else -> SocialFailure(FailureKind.OTHER, err?.message)
      }
    }

    /**
     * If reading the error body throws, the body is null and the HTTP status alone picks the kind.
     */
    fun from(t: Throwable): SocialFailure = when (t) {
      is HttpException -> from(t.code(), runCatching { t.response()?.errorBody()?.string() }.getOrNull())
      // A client that is not configured is treated as signed-out.
      is ApiClient.NotConfiguredException -> SocialFailure(FailureKind.SIGNED_OUT)
      // Transport failures
      is IOException -> SocialFailure(FailureKind.OFFLINE)
      else -> SocialFailure(FailureKind.OTHER, t.message)
    }
  }
}
