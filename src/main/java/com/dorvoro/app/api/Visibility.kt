package com.dorvoro.app.api

/**
 * Visibility levels; wire values are the API's literal strings.
 */
enum class Visibility(val wire: String) {
    PUBLIC("public"),
    FRIENDS("friends"),
    PRIVATE("private");

    companion object {
        /**
         * choicesFor keeps this order when it drops PUBLIC.
         */
        val choices: List<Visibility> = listOf(PUBLIC, FRIENDS, PRIVATE)

        /**
         * Null or unrecognised values return null instead of throwing.
         */
        fun fromWire(value: String?): Visibility? = entries.firstOrNull { it.wire == value }

        /** Accounts limited to private-only visibility cannot choose Public. */
        fun choicesFor(status: AccountStatus): List<Visibility> =
            if (status.isPrivateOnly) choices - PUBLIC else choices
    }
}
