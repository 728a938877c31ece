package com.dorvoro.app.api

/**
 * Account status as the server reports it in `status` of api/auth/me; wire values are the API's
 * literal strings.
 */
enum class AccountStatus(val wire: String?) {
    ACTIVE("active"),
    PENDING_VERIFICATION("pending_verification"),
    PENDING_APPROVAL("pending_approval"),
    SUSPENDED("suspended"),
    DELETING("deleting"),
    DELETED("deleted"),
    UNKNOWN(null);

    /** Until the e-mail is confirmed the account may share nothing publicly. */
    val isPrivateOnly: Boolean get() = this == PENDING_VERIFICATION

    companion object {
        /** Null or unrecognised values give UNKNOWN. */
        fun from(wire: String?): AccountStatus =
            if (wire == null) UNKNOWN else entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
