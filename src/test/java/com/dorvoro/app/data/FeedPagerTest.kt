/*
 * Drives FeedPager with a fetch lambda that serves two pages from a map keyed by cursor, failing
 * the second page at first. The test checks how entries accumulate, when fetching stops and how
 * one entry is rewritten. Entries are keyed as kind:id, so activity 1 and route 1 both stay, while
 * route 1 repeated on page c1 drops out.
 */
package com.dorvoro.app.data

import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.FeedPageDto
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.PersonDto
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The feed pages by cursor (T9): repeats across pages drop out, the end stops fetching, a failed page keeps the rest. */
class FeedPagerTest {
    private fun entry(kind: String, id: Long) = FeedEntryDto(kind = kind, id = id, owner = PersonDto("ann"))

    @Test
    fun pagesByCursorDroppingRepeatsUntilTheEnd() = runBlocking {
        val pages = mapOf(
            null to FeedPageDto(listOf(entry("activity", 1), entry("route", 1)), next = "c1"),
            "c1" to FeedPageDto(listOf(entry("route", 1), entry("activity", 2)), next = null),
        )
        val asked = mutableListOf<String?>()
        var failing = true
        // Every cursor the pager asks for is recorded in asked, so the test can see which loads
        // reached the fetch.
        val pager = FeedPager { cursor ->
            asked += cursor
            if (cursor == "c1" && failing) throw IOException("offline")
            pages.getValue(cursor)
        }

        // refresh loads the null-cursor page. The first loadMore asks for c1, whose IOException
        // comes back as a Failed result of kind OFFLINE, while the two entries and hasMore are
        // kept.
        pager.refresh()
        val failed = pager.loadMore()
        assertEquals(FailureKind.OFFLINE, (failed as SocialResult.Failed).failure.kind)
        assertEquals(listOf("activity:1", "route:1"), pager.entries.map { it.key })
        assertTrue(pager.hasMore)

        failing = false
        // With the fetch working, c1 adds only activity:2 and its null next ends paging. The third
        // loadMore makes no request, so asked holds c1 twice, not three times.
        pager.loadMore()
        assertEquals(listOf("activity:1", "route:1", "activity:2"), pager.entries.map { it.key })
        assertFalse(pager.hasMore)
        pager.loadMore()
        assertEquals(listOf(null, "c1", "c1"), asked)

        // update rewrites only the entry with that key; the other entries keep a null kudos.
        pager.update("route:1") { it.copy(kudos = KudosStateDto(3, given = true)) }
        assertEquals(listOf(null, KudosStateDto(3, true), null), pager.entries.map { it.kudos })
    }
}
