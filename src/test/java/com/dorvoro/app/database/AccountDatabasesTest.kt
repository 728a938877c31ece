/*
 * Checks AccountDatabases.fileFor, which names a database file from a server address and a user
 * id, and planSignIn. planSignIn returns null when no switch is needed, or a Switch naming the
 * file and whether the legacy LOCAL file is adopted.
 */
package com.dorvoro.app.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which database file a sign-in opens, and when the legacy file is adopted. */
class AccountDatabasesTest {
    private val server = "https://dorvoro.example"
    private val target = "dorvoro-geo.example-7.db"

    @Test
    fun signInPlansTheAccountsOwnFile() {
        assertEquals(target, AccountDatabases.fileFor(server, 7))
        // A base that does not parse as a URL falls back to server in the name.
        assertEquals("dorvoro-server-7.db", AccountDatabases.fileFor("not a url", 7))
        // planSignIn's arguments are the current file, its user, the server, the user signing in
        // and an exists check. Being on the target file as the same user needs no switch.
        assertNull(AccountDatabases.planSignIn(target, 7, server, 7) { true })
        val onlyLegacy = { name: String -> name == AccountDatabases.LOCAL }
        // Leaving LOCAL with no known user, while only LOCAL exists, adopts it. Another user (8)
        // does not adopt it. The same user 7 does not adopt it either when the target file already
        // exists.
        assertEquals(AccountDatabases.Switch(target, adoptLocal = true),
            AccountDatabases.planSignIn(AccountDatabases.LOCAL, null, server, 7, onlyLegacy))
        assertEquals(AccountDatabases.Switch(target, adoptLocal = false),
            AccountDatabases.planSignIn(AccountDatabases.LOCAL, 8, server, 7, onlyLegacy))
        assertEquals(AccountDatabases.Switch(target, adoptLocal = false),
            AccountDatabases.planSignIn(AccountDatabases.LOCAL, 7, server, 7) { true })
    }
}
