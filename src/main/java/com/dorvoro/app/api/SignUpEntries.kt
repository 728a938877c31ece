package com.dorvoro.app.api

/**
 * The account-creation entry points available: the self-registration mode and
 * whether an invite-code entry is offered.
 */
data class SignUpEntries(
    /** How self-registration behaves. */
    val register: Register,
    /** Whether an invite-code entry is offered. */
    val invite: Boolean,
) {
    /** True when at least one sign-up entry point is available. */
    val any: Boolean get() = invite || register != Register.NONE

    /**
     * Any mode other than NONE makes `any` true, even when no invite entry is offered.
     */
    enum class Register {
        /** Self-registration unavailable. */
        NONE,

        REQUEST,

        CREATE,
    }

}
