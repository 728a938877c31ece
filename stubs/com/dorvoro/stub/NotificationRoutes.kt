// Stands in for the Dorvoro server's notifications: the list with its unread count, marking read, and
// the push devices (FCM tokens) per user.
package com.dorvoro.stub

import com.dorvoro.app.api.MarkReadBody
import com.dorvoro.app.api.NotificationDto
import com.dorvoro.app.api.NotificationTargetDto
import com.dorvoro.app.api.NotificationsDto
import com.dorvoro.app.api.PushDeviceBody
import com.dorvoro.app.api.UnreadDto

fun Server.notificationRoutes() {
    get("/api/notifications") {
        val mine = mine()
        ok(NotificationsDto(mine.count { !it.read }, mine.map { n ->
            NotificationDto(
                n.id, n.kind, n.actorId?.let { store.users[it] }?.let { person(it) }, isoTime(n.createdAt), n.read,
                n.targetKind?.let { kind ->
                    NotificationTargetDto(
                        kind, n.targetId ?: 0, n.targetTitle, n.targetOwnerId?.let { store.users[it] }?.let { person(it) },
                        n.commentId, n.excerpt,
                    )
                },
            )
        }))
    }

    // No ids: all of the caller's.
    post("/api/notifications/read") {
        val ids = body<MarkReadBody>().ids?.toSet()
        val mine = mine()
        mine.filter { ids == null || it.id in ids }.forEach { it.read = true }
        ok(UnreadDto(mine.count { !it.read }))
    }

    // A device token belongs to the one user who registered it last.
    post("/api/notifications/devices") {
        val device = body<PushDeviceBody>()
        if (device.token.isBlank()) throw ApiException(422, "invalid_body", "The token is empty")
        store.content.devices.values.forEach { it.remove(device.token) }
        store.content.devices.getOrPut(user.id) { LinkedHashMap() }[device.token] = device.platform
        Reply.noContent()
    }

    post("/api/notifications/devices/unregister") {
        store.content.devices[user.id]?.remove(body<PushDeviceBody>().token)
        Reply.noContent()
    }
}

/** The caller's notifications, newest first. */
private fun Call.mine(): List<Notification> = store.content.notifications.filter { it.userId == user.id }
    .sortedWith(compareByDescending<Notification> { it.createdAt }.thenByDescending { it.id })

/** Test hook: records a notification for [to] from [actor] (about [item] when given), as the calls do; returns it. */
fun Store.notification(to: Store.User, kind: String, actor: Store.User?, item: Owned? = null): Notification {
    val targetKind = when (item) { is Activity -> "activity"; is Route -> "route"; is Photo -> "photo"; is Poi -> "poi"; else -> null }
    return Notification(nextId(), to.id, kind, actor?.id, now, targetKind, item?.id, item?.ownerId, item?.let(::titleOf))
        .also { content.notifications += it }
}
