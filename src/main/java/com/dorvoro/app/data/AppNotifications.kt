package com.dorvoro.app.data

import android.content.Context
import android.os.SystemClock
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.NotificationsDto
import com.dorvoro.app.api.ServerConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide notification poll, shared by every screen.
 */
object AppNotifications {

    @Volatile
    private var poll: NotificationPoll? = null
    @Volatile
    private var lastTouch = SystemClock.elapsedRealtime()

    private fun poll(context: Context): NotificationPoll {
        // The poll lives for the whole process, so it keeps the application context rather than a
        // screen's context.
        val app = context.applicationContext
        // Double-checked: the volatile read skips the lock once set, and the re-check under the
        // lock ensures that concurrent first calls create only one poll.
        return poll ?: synchronized(this) {
            poll ?: NotificationPoll({
                ApiClient.social(app).notifications()
            }).also { poll = it }
        }
    }

    fun unread(context: Context): StateFlow<Int> = poll(context).unread

    /** @return null when no server is configured. */
    suspend fun poll(context: Context, force: Boolean = false): NotificationsDto? {
        if (!ServerConfig.isConfigured(context)) return null
        return poll(context).poll(force)
    }

    fun setUnread(context: Context, unread: Int) = poll(context).set(unread)

    /** Call on every user action: polling backs off with the time since the last one. */
    fun touched() {
        lastTouch = SystemClock.elapsedRealtime()
    }

    /**
     * Never returns; stop it by cancelling the calling coroutine.
     */
    suspend fun pollWhileShown(context: Context): Nothing {
        while (true) {
            poll(context, false)
            // The wait grows with the time since the last user action, and touched() shortens it
            // again.
            delay(PollBackoff.delayFor(SystemClock.elapsedRealtime() - lastTouch))
        }
    }
}
