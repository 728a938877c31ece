package com.dorvoro.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.MeDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.AppNotifications
import com.dorvoro.app.data.KudosSync
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.data.VisibilityDefaults
import com.dorvoro.app.database.AccountDatabases
import com.dorvoro.stub.AndroidKeyStoreProvider
import com.dorvoro.stub.Server
import com.dorvoro.stub.Store
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests that talk to the stand-in server: a fresh server (empty [store]) per test on one
 * address for the whole run, given to the app as the `dorvoro.server` property, and the keystore
 * stand-in installed before the application starts. The app's process-wide state is cleared before
 * each test, as a new process would start.
 */
abstract class ServerTest {
    protected lateinit var server: Server
    protected val store: Store get() = server.store
    protected val app: DorvoroApplication get() = RuntimeEnvironment.getApplication() as DorvoroApplication

    /** Screens the test started; ended after it, as the end of a process ends them. */
    private val screens = mutableListOf<Activity>()

    @Before
    fun startServer() {
        freshProcess()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { screens += activity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        server = Server().start(port())
    }

    /** The one port the stand-in server takes for the whole run, so a stopped server can start again on it. */
    protected fun port() = System.getProperty(PROPERTY)!!.substringAfterLast(':').toInt()

    @After
    fun stopServer() {
        // A screen left started would still collect the process-wide state (the session, the unread
        // count) while the next test runs.
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        screens.filterIsInstance<ComponentActivity>().forEach { screen ->
            val state = screen.lifecycle.currentState
            runCatching {
                if (state.isAtLeast(Lifecycle.State.RESUMED)) instrumentation.callActivityOnPause(screen)
                if (state.isAtLeast(Lifecycle.State.STARTED)) instrumentation.callActivityOnStop(screen)
                if (state != Lifecycle.State.DESTROYED) instrumentation.callActivityOnDestroy(screen)
            }
        }
        server.stop()
        (RuntimeEnvironment.getApplication() as? DorvoroApplication)?.closeDatabase()
    }

    /** Signs the app in as [username] (created with password "secret" when new), as OAuth would. */
    protected fun signIn(username: String = "alice", status: String = "active"): Store.User {
        val user = store.userByName(username) ?: store.createUser(username, "secret", status = status)
        val me = MeDto(user.id, user.username, user.status, user.email)
        ServerConfig.signIn(app, store.issueTokens(user), me, AccountDatabases.fileFor(ServerConfig.baseUrl(app), user.id))
        return user
    }

    /** Runs the main looper until [done] holds, while the app's background work answers. */
    protected fun waitUntil(what: String = "the app", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A small JPEG; with [lat] and [lng] its EXIF carries them, as a phone camera writes them. */
    protected fun jpeg(lat: Double? = null, lng: Double? = null): ByteArray {
        val file = File.createTempFile("photo", ".jpg")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)
        if (lat != null && lng != null) ExifInterface(file).apply { setLatLong(lat, lng); saveAttributes() }
        return file.readBytes().also { file.delete() }
    }

    private fun freshProcess() {
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        field(ServerConfig, "prefs").set(null, null)
        @Suppress("UNCHECKED_CAST")
        (field(ServerConfig, "session").get(null) as MutableStateFlow<Any>).value = ServerConfig.Session.SignedOut
        listOf("cached", "cachedHttp", "cachedSocial", "httpCache", "anonymous").forEach { field(ApiClient, it).set(null, null) }
        field(AppNotifications, "poll").set(null, null)
        field(VisibilityDefaults, "loadedFor").set(null, null)
        KudosSync.drain()
        PhotoUploads.clear()
        // Lifecycle keeps the view-model factory of the first application it saw, which would hand
        // every later screen's AndroidViewModels that application (and its database).
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // Material's snackbar queue is process-wide too; a bar left showing by the last test would hold the next one back.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    companion object {
        const val PROPERTY = "dorvoro.server"

        /** Runs in each Robolectric sandbox before its application is created. */
        @JvmStatic
        @BeforeClass
        fun pointTheAppAtTheServer() {
            AndroidKeyStoreProvider.install()
            if (System.getProperty(PROPERTY) == null) {
                val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
                System.setProperty(PROPERTY, "http://127.0.0.1:$port")
            }
        }
    }
}
