/*
 * Tests AppLink.parse on public web links: profile, route and activity paths give their item, and
 * anything else gives null.
 */
package com.dorvoro.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Public links open the item they name, and nothing else is taken for one. */
class AppLinkTest {
    @Test
    fun publicLinksParseIntoTheirItem() {
        assertEquals(AppLink.Profile("alice"), AppLink.parse("https://dorvoro.example/alice"))
        // The host is matched without regard to case, and usernames may hold dots and underscores
        // (next line).
        assertEquals(AppLink.Route("alice", 12), AppLink.parse("https://DORVORO.example/alice/routes/12"))
        assertEquals(AppLink.Activity("al.ice_2", 3), AppLink.parse("https://dorvoro.example/al.ice_2/activities/3"))
        // Only https links on the app's own host are accepted.
        assertNull(AppLink.parse("http://dorvoro.example/alice"))
        assertNull(AppLink.parse("https://other.example/alice"))
        // An id of 0 is refused, as are unknown sections, a missing id and percent-encoded names.
        assertNull(AppLink.parse("https://dorvoro.example/alice/routes/0"))
        assertNull(AppLink.parse("https://dorvoro.example/alice/photos/4"))
        assertNull(AppLink.parse("https://dorvoro.example/alice/routes"))
        assertNull(AppLink.parse("https://dorvoro.example/a%20b"))
    }
}
