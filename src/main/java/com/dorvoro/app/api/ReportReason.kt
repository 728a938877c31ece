package com.dorvoro.app.api

/** The closed reason set and their wire values. */
enum class ReportReason(val wire: String) {
    /**
     * The wire strings are what gets sent; renaming constants leaves them unchanged.
     */
    SPAM("spam"),
    HARASSMENT("harassment"),
    INAPPROPRIATE("inappropriate"),
    PRIVACY("privacy"),
    OTHER("other"),
}
