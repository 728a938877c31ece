package com.dorvoro.app.data

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.NotificationsDto
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * Fetches the notification list at most once per [PollGate] window and keeps the unread count
 * for the badge. A failed fetch (offline, signed out, server error) leaves the count as it was.
 */
class NotificationPoll(
    private val fetch: suspend () -> NotificationsDto,
    private val gate: PollGate = PollGate(MIN_INTERVAL_MS),
) {
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    /** @return the list, or null when the window refused the call or the fetch failed. */
    suspend fun poll(force: Boolean): NotificationsDto? {
        if (!gate.tryAcquire(force)) return null
        val list = try {
            fetch()
        } catch (e: IOException) {
            null
        } catch (e: HttpException) {
            null
        } catch (e: ApiClient.NotConfiguredException) {
            null
        } ?: return null.also { gate.release() }
        _unread.value = list.unread
        return list
    }

    fun set(unread: Int) {
        _unread.value = unread
    }

    companion object {
        /** Screens and the poll loop together fetch at most twice a minute. */
        const val MIN_INTERVAL_MS = 30_000L
    }
}
