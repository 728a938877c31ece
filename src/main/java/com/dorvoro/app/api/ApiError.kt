package com.dorvoro.app.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * A structured error pulled from a failed API response. The backend returns
 * `{"detail": {"code": "...", "message": "..."}}`; a detail may also be a bare
 * string, or a list whose first entry carries a `msg`. [parse] extracts the
 * machine `code` (e.g. `signup_closed`, `invite_invalid`) that drives targeted
 * user messaging, falling back to the human `message` when there's no code.
 */
internal data class ApiError(val code: String?, val message: String?) {

    companion object {
        // Sign-up / invite error codes.
        const val SIGNUP_CLOSED = "signup_closed"
        const val INVITE_INVALID = "invite_invalid"
        const val INVITE_QUOTA = "invite_quota"
        const val ACCOUNT_PENDING_APPROVAL = "account_pending_approval"
        const val ACCOUNT_SUSPENDED = "account_suspended"

        private val json = Json { ignoreUnknownKeys = true }

        /** Returns the parsed error from a response body, or null if it can't be read. */
        fun parse(body: String?): ApiError? {
            // Null and whitespace-only bodies short-circuit, so callers get null rather than a
            // parse failure.
            if (body.isNullOrBlank()) return null
            // Malformed JSON or a top-level array or primitive throws inside runCatching; that and
            // a missing `detail` both end in null.
            val detail = runCatching { json.parseToJsonElement(body).jsonObject["detail"] }
                .getOrNull() ?: return null
            // A JSON null detail is a JsonPrimitive that isn't a string, so it also yields null.
            return when (detail) {
                is JsonPrimitive -> detail.text()?.let { ApiError(null, it) }
                is JsonObject -> {
                    // A non-string `code`, such as a number or nested object, reads as absent
                    // instead of throwing.
                    val code = (detail["code"] as? JsonPrimitive)?.text()
                    val message = (detail["message"] as? JsonPrimitive)?.text()
                    if (code != null || message != null) ApiError(code, message) else null
                }
                is JsonArray -> ((detail.firstOrNull() as? JsonObject)
                    ?.get("msg") as? JsonPrimitive)
                    ?.text()
                    ?.let { ApiError(null, it) }
            }
        }

        /** A JSON string primitive's text, or null if it's blank. */
        private fun JsonPrimitive.text(): String? =
            if (isString && content.isNotBlank()) content else null
    }
}
