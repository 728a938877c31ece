/*
 * Receives FCM token refreshes and pushes, turning a push that names a notification id into a
 * system notification whose tap deep-links to its target. onMessageReceived filters the payload,
 * checks permission and fetches the list, then passes the matching item to show. show composes the
 * text and calls open for the tap intent. open sits in the companion object, so it needs only a
 * Context.
 */
package com.dorvoro.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.NotificationDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.AppNotifications
import com.dorvoro.app.ui.FriendsActivity
import com.dorvoro.app.ui.NotificationText
import com.dorvoro.app.ui.RelatedCard
import com.dorvoro.app.util.ItemRouting

import kotlinx.coroutines.runBlocking

/**
 * Handles Firebase Cloud Messaging callbacks.
 *
 * Pushes carry only the notification's id. On each push, this fetches the
 * notification list, updates the unread count, resolves the wording with
 * [NotificationText] and only then shows the local notification.
 *
 * If the notification is not in the fetched list, nothing is shown.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Push.send(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A push whose "type" is missing or different is dropped without any fetch.
        if (data["type"] != "notification") return
        // A missing or non-numeric id, such as "12a", gives null and ends handling.
        val notificationId = data["notification_id"]?.toLongOrNull() ?: return
        // Without permission, nothing is fetched and the unread count is left as it was. Before
        // API 33 posting needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // runBlocking holds this callback until the fetch finishes. runCatching turns any thrown
        // failure into null, so a network error returns without touching the count.
        val list = runCatching {
            runBlocking { ApiClient.social(applicationContext).notifications() }
        }.getOrNull() ?: return
        // The count is set before the id lookup, so it updates even when the pushed item is
        // absent.
        AppNotifications.setUnread(applicationContext, list.unread)
        val note = list.items.firstOrNull { it.id == notificationId } ?: return
        show(note, channel = Push.Channel.forTopic(data["topic"]))
    }

    private fun show(note: NotificationDto, channel: Push.Channel) {
        val actorName = note.actor?.shownName ?: getString(R.string.notification_someone)
        val excerpt = note.target?.excerpt?.takeIf { it.isNotBlank() }
        // aboutRes is null when there is no target or when aboutItem yields nothing for this kind.
        // Either way the text falls back to resFor with only the actor name.
        val aboutRes = if (note.target != null) NotificationText.aboutItem(note.kind, excerpt != null) else null
        val text = if (aboutRes != null && note.target != null) {
            // Blank titles count as absent. A title Trip becomes “Trip”. The note.target check in
            // the condition lets Kotlin smart-cast it to non-null here.
            val title = note.target.title?.takeIf { it.isNotBlank() }
                ?.let { "“$it”" }
                ?: getString(R.string.notification_your_item)
            getString(aboutRes, actorName, title, excerpt)
        } else {
            getString(NotificationText.resFor(note.kind), actorName)
        }
        val notification = NotificationCompat.Builder(this, channel.id)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(open(this, note))
            .build()
        // Using note.id as the Int id means a repeat push for the same notification replaces the
        // earlier one. Any exception from notify is discarded.
        runCatching { NotificationManagerCompat.from(this).notify(note.id.toInt(), notification) }
    }

    companion object {
        /**
         * Deep-links a push notification to its target, or to the friends screen
         * when it has none.
         */
        fun open(context: Context, note: NotificationDto): PendingIntent {
            // me is null unless the session is SignedIn.
            val me = (ServerConfig.session(context).value as? ServerConfig.Session.SignedIn)?.username
            val card = note.target?.let { ItemRouting.notification(it, me) }
            // A routable card wins. Otherwise, a friend request opens the requests tab and any
            // other kind opens the notifications tab.
            val content = when {
                card != null -> RelatedCard.intent(context, card)
                note.kind == "friend_request" ->
                    Intent(context, FriendsActivity::class.java).putExtra("tab", FriendsActivity.TAB_REQUESTS)
                else -> Intent(context, FriendsActivity::class.java).putExtra("tab", FriendsActivity.TAB_NOTIFICATIONS)
            }
            // MainActivity sits beneath the target so Back lands there. Using note.id as the
            // request code keeps PendingIntents distinct per notification, and FLAG_UPDATE_CURRENT
            // refreshes the extras when an id recurs.
            return TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, MainActivity::class.java))
                .addNextIntent(content)
                .getPendingIntent(
                    note.id.toInt(),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )!!
        }
    }
}
