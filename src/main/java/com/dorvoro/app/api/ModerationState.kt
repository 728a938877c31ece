package com.dorvoro.app.api

/**
 * Moderation state of a dorvoro instance, as sent by the server.
 *
 * Any value this client doesn't recognise decodes to [OK] rather than
 * throwing, so it is treated as visible.
 */
enum class ModerationState(val wire: String) {
    OK("ok"),
    HIDDEN("hidden"),
    ;

    val isHidden: Boolean get() = this == HIDDEN

    companion object {
        /**
         * A null value also yields OK, since no entry's wire string is null.
         */
        fun fromWire(value: String?): ModerationState =
            entries.firstOrNull { it.wire == value } ?: OK
    }
}
