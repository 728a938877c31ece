package com.dorvoro.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log

import androidx.annotation.StringRes

import com.google.firebase.messaging.FirebaseMessaging
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.PushDeviceBody
import com.dorvoro.app.api.ServerConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The notification channels and FCM token registration.
 */
object Push {

    /**
     * A notification channel, one per group of pushes.
     */
    enum class Channel(val id: String, @StringRes val title: Int) {
        /**
         * The system stores channels under these ids; changing one leaves the old channel and
         * creates a new one.
         */
        KUDOS("push_kudos", R.string.push_channel_kudos),
        COMMENTS("push_comments", R.string.push_channel_comments),
        FRIENDS("push_friends", R.string.push_channel_friends),
        SHARES("push_shares", R.string.push_channel_shares),

        /** Any topic without a channel of its own. */
        OTHER("push_other", R.string.push_channel_other);

        companion object {
            /** The channel behind a server `topic` — unknown ones land in [OTHER]. */
            fun forTopic(topic: String?): Channel =
                when (topic) {
                    "kudos" -> KUDOS
                    "comments" -> COMMENTS
                    "friends" -> FRIENDS
                    "shares" -> SHARES
                    else -> OTHER
                }
        }
    }

    /** Creates the notification channels. */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        for (channel in Channel.entries) {
            // Creating an existing id only updates its name, so calling this on every start is
            // harmless.
            manager.createNotificationChannel(
                NotificationChannel(channel.id, context.getString(channel.title), NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }

    private const val PREFS = "push"
    private const val KEY_TOKEN = "registered_token"
    /**
     * SupervisorJob keeps one failed registration from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fetches the current FCM token and registers it with the server — unless no
     * server is configured or Firebase is not available.
     */
    fun register(context: Context) {
        if (!ServerConfig.isConfigured(context)) return
        // Application context, since the token listener may fire after the caller is gone.
        val appContext = context.applicationContext
        // getInstance throws when Firebase is not set up; that is logged instead.
        runCatching { FirebaseMessaging.getInstance().token }
            .onSuccess { it.addOnSuccessListener { token -> send(appContext, token) } }
            .onFailure { Log.w(TAG, "FCM is not available", it) }
    }

    /**
     * Registers [token] with the server in the background and stores it once the
     * server accepts it.
     */
    fun send(context: Context, token: String) {
        if (!ServerConfig.isConfigured(context)) return
        scope.launch {
            runCatching { ApiClient.social(context).registerPushDevice(PushDeviceBody(token)) }
                .onSuccess { response ->
                    if (response.isSuccessful) {
                        // Stored only on a successful response, so unregister only targets a token
                        // the server accepted.
                        prefs(context).edit().putString(KEY_TOKEN, token).apply()
                    }
                }
                .onFailure { Log.w(TAG, "could not register for push", it) }
        }
    }

    /**
     * Drops this device's stored token server-side. Best effort: a failure is
     * ignored, and the stored token is cleared regardless.
     */
    suspend fun unregister(context: Context) {
        // Nothing stored means nothing to drop server-side.
        val token = prefs(context).getString(KEY_TOKEN, null) ?: return
        runCatching { ApiClient.social(context).unregisterPushDevice(PushDeviceBody(token)) }
        // Cleared even if the call failed, so a failed unregister is not retried.
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val TAG = "Push"
}
