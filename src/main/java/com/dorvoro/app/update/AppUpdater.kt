package com.dorvoro.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.preference.PreferenceManager
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Self-update: asks the server for the latest release, downloads and verifies the APK, and hands
 * it to the system installer, whose answer arrives in [UpdateInstallReceiver].
 */
object AppUpdater {

    sealed class Check {
        data class Available(val release: AppRelease) : Check()
        object UpToDate : Check()
        object NotSignedIn : Check()
        data class Failed(val error: Throwable) : Check()
    }

    /** The download's size or SHA-256 differs from the release metadata. */
    class HashMismatch : Exception("The download does not match the published release")

    /** The file is not a newer build of this app; the message is shown as it is. */
    class NotAnUpdate(message: String) : Exception(message)

    private const val LATEST_PATH = "api/app/android/latest"
    private const val KEY_AUTO_UPDATE = "auto_update"
    private const val PREFS = "app_update"
    private const val KEY_LAST_CHECK = "last_check_ms"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Whether the unattended start-up check should run now: signed in, "auto_update" on, and a
     * day since the last one. A yes is recorded as the last check.
     */
    fun isStartupCheckDue(ctx: Context): Boolean {
        if (!ServerConfig.isConfigured(ctx)) return false
        if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_AUTO_UPDATE, true)) return false
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!UpdateRules.isCheckDue(prefs.getLong(KEY_LAST_CHECK, 0L), now)) return false
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        return true
    }

    suspend fun check(ctx: Context): Check {
        if (!ServerConfig.isConfigured(ctx)) return Check.NotSignedIn
        return try {
            val release = withContext(Dispatchers.IO) { latest(ctx) } ?: return Check.UpToDate
            if (UpdateRules.isNewer(release.versionCode, installedVersion(ctx))) Check.Available(release)
            else Check.UpToDate
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Check.Failed(e)
        }
    }

    /** The published release, or null when the server has none (404). */
    private fun latest(ctx: Context): AppRelease? {
        val request = Request.Builder().url("${ServerConfig.baseUrl(ctx)}/$LATEST_PATH").build()
        ApiClient.http(ctx).newCall(request).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return json.decodeFromString(AppRelease.serializer(), response.body!!.string())
        }
    }

    private fun installedVersion(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /**
     * Streams the release's APK into the cache, reporting percent done, and returns it once its
     * size and SHA-256 match the metadata.
     */
    suspend fun download(ctx: Context, release: AppRelease, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val base = ServerConfig.baseUrl(ctx).toHttpUrl()
            val url = base.resolve(release.downloadUrl)
                ?: throw IOException("Bad download address: ${release.downloadUrl}")
            // The token goes only to the app's own server; the APK is kept out of the HTTP cache.
            val client = (if (url.host == base.host) ApiClient.http(ctx) else ApiClient.anonymous())
                .newBuilder().cache(null).build()
            val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
            dir.listFiles()?.forEach { it.delete() }
            val apk = File(dir, "dorvoro-${release.versionCode}.apk")
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                response.body!!.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var shown = -1
                        while (true) {
                            ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            val percent = if (release.size > 0) (done * 100 / release.size).toInt().coerceIn(0, 100) else 0
                            if (percent != shown) {
                                shown = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            }
            if (apk.length() != release.size || !apk.inputStream().use { UpdateRules.hashMatches(it, release.sha256) }) {
                apk.delete()
                throw HashMismatch()
            }
            apk
        }

    /**
     * Checks [apk] is a strictly newer build of this app, then commits it to a PackageInstaller
     * session. Blocking; the outcome goes to [UpdateInstallReceiver].
     */
    fun install(ctx: Context, apk: File) {
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, 0)
            ?: throw NotAnUpdate("The downloaded file is not an Android app.")
        if (archive.packageName != ctx.packageName) {
            throw NotAnUpdate("The downloaded app (${archive.packageName}) is not this app.")
        }
        if (!UpdateRules.isNewer(archive.longVersionCode, installedVersion(ctx))) {
            throw NotAnUpdate("The downloaded version ${archive.versionName} is not newer than the installed one.")
        }
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            // Mutable, so the system can add EXTRA_STATUS and the confirmation intent.
            val result = PendingIntent.getBroadcast(
                ctx,
                sessionId,
                Intent(ctx, UpdateInstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(result.intentSender)
        }
    }
}
