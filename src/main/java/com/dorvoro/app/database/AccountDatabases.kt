package com.dorvoro.app.database

import com.dorvoro.app.api.ServerHosts
import java.net.URI
import java.util.Locale

/**
 * Pure resolution of which Room database file the app should have open for the current
 * signed-in environment.
 */
object AccountDatabases {

    /** The original install path. */
    const val LOCAL = "geogame.db"

    /**
     * The dedicated file for an (environment, account) pair. Keyed on the server's
     * [ServerHosts.identity] plus the numeric user id. Sanitized to a filename-safe token.
     */
    fun fileFor(serverUrl: String, userId: Long): String {
        // A URL that fails to parse or has no host falls back to "server", so all such URLs share
        // one file per user id. Characters outside a-z, 0-9, dot and dash become "_".
        val host = runCatching { URI(serverUrl.trim()).host }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?.let(ServerHosts::identity)
            ?.replace(Regex("[^a-z0-9.-]"), "_")
            ?: "server"

        // For example, a host token "example.org" and user 42 give "dorvoro-example.org-42.db".
        return "dorvoro-$host-$userId.db"
    }

    /**
     * What to do on sign-in: the database file that should be open and whether the legacy
     * [LOCAL] file should first be adopted into it. Returns null when nothing needs to change.
     * Never adopts into an existing per-account file.
     *
     * @param current the database file currently open.
     * @param currentOwner the account that owns [current], or null if unknown.
     * @param exists whether a database file with the given name already exists.
     */
    fun planSignIn(
        current: String,
        currentOwner: Long?,
        serverUrl: String,
        userId: Long,
        exists: (String) -> Boolean,
    ): Switch? {
        val target = fileFor(serverUrl, userId)
        // Already on this account's file, so nothing switches. Otherwise a Switch is always
        // returned, even when nothing is adopted.
        if (current == target) return null

        // Adopt the legacy local file only while the target has never been created and the
        // file has no owner or is already owned by this account.
        val adopt = current == LOCAL &&
            exists(LOCAL) &&
            !exists(target) &&
            (currentOwner == null || currentOwner == userId)

        return Switch(target = target, adoptLocal = adopt)
    }

    data class Switch(val target: String, val adoptLocal: Boolean)
}
