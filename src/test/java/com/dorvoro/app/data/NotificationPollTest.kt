/*
 * Runs NotificationPoll against a fetch that counts its calls and a PollGate with a 30 000 ms
 * window on a clock the test sets by hand.
 */
package com.dorvoro.app.data

import com.dorvoro.app.api.NotificationsDto
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The unread badge is fetched at most once a window, and a failure keeps the count. */
class NotificationPollTest {
    @Test
    fun pollsAreGatedAndFailuresKeepTheCount() = runBlocking {
        var now = 0L
        var calls = 0
        var fail = false
        val poll = NotificationPoll({
            calls++
            if (fail) throw IOException("offline") else NotificationsDto(unread = calls)
        }, PollGate(30_000L) { now })

        // At time 0, the first poll fetches (unread 1), a second unforced poll returns null
        // without a call, and force goes past the gate (2). At 30 000 the fetch fails: the poll
        // gives null and unread keeps 2. The next unforced poll at the same time is let through,
        // so a failure does not use up the window. The total is 4 calls.
        assertEquals(1, poll.poll(force = false)?.unread)
        assertNull(poll.poll(force = false))
        assertEquals(2, poll.poll(force = true)?.unread)
        now = 30_000L
        fail = true
        assertNull(poll.poll(force = false))
        assertEquals(2, poll.unread.value)
        fail = false
        assertEquals(4, poll.poll(force = false)?.unread)
        assertEquals(4, calls)
    }
}
