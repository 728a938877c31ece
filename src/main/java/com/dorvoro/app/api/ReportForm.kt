package com.dorvoro.app.api

/** The report composer's decisions. */
object ReportForm {
    /** Optional note cap. */
    const val NOTE_MAX = 500

    /** Trim + clamp a free-text note; blank becomes `null` (the field is optional). */
    fun note(raw: String?): String? =
        raw?.trim()?.take(NOTE_MAX)?.takeIf { it.isNotEmpty() }

    /**
     * The JSON body for a report. A user report with a known username targets the username
     * instead of the id.
     */
    fun body(
        kind: String,
        id: Long?,
        username: String?,
        reason: ReportReason,
        note: String?,
    ): ReportBody =
        if (kind == ReportTarget.USER && username != null) {
            // Only the username is passed here, never the id, so the id argument is ignored for
            // user reports.
            ReportBody(targetKind = kind, username = username, reason = reason.wire, note = note(note))
        } else {
            // Every other kind, or a user report without a username, targets the id, which may
            // itself be null.
            ReportBody(targetKind = kind, targetId = id, reason = reason.wire, note = note(note))
        }
}
