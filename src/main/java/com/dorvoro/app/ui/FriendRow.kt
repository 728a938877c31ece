package com.dorvoro.app.ui

/**
 * Every kind of row the list can render — a labelled header or an
 * actionable entry. [FriendRowAdapter] renders these.
 */
internal sealed interface FriendRow {
    /** A section header. */
    data class Header(val text: String) : FriendRow

    /**
     * One person: who they are, a line of detail, and the actions left
     * open on them. Tapping it opens their profile when [opensProfile] is set.
     */
    data class Person(
        val username: String,
        val title: String,
        val meta: String?,
        val primary: RowAction? = null,
        val secondary: RowAction? = null,
        val opensProfile: Boolean = true,
        val avatarUrl: String? = null,
    ) : FriendRow

    /**
     * A single note, shown bold while unread.
     */
    data class Note(
        val title: String,
        val meta: String?,
        val initial: String,
        val unread: Boolean,
        /** Runs when the note is tapped; the row is not clickable without it. */
        val onOpen: (() -> Unit)? = null,
        val avatarUrl: String? = null,
    ) : FriendRow

    /** A pending invite the owner can still revoke. */
    data class Invite(
        val id: Long,
        val title: String,
        val meta: String?,
    ) : FriendRow
}
