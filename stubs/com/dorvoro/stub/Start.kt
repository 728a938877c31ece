// The start example: runs the app against the stand-in server and shows each tab. It does the host's
// part: starts the stand-in with a demo user and a little data, points the app at it (`dorvoro.server`,
// keystore stand-in), launches MainActivity through Robolectric, signs in with an API token as
// Settings does, opens each tab, prints what each screen shows and writes target/start/<tab>.png.
// Run it with `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false` (not part of the tests).
package com.dorvoro.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.api.ServerConfig
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Start {
    @Test
    fun run() {
        val server = Server().start(System.getProperty("dorvoro.server").substringAfterLast(':').toInt())
        try {
            val demo = seed(server.store)
            val app = RuntimeEnvironment.getApplication()
            // Settings' "API token" entry stores a token the same way.
            ServerConfig.setToken(app, server.store.issueAccessToken(demo))
            println("Stand-in server at ${server.url}, signed in as ${demo.username} (password \"demo\")")

            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val out = File("target/start").apply { mkdirs() }
            val tabs = listOf(R.id.nav_map to "map", R.id.nav_routes to "routes", R.id.nav_activities to "activities", R.id.nav_feed to "feed", R.id.nav_profile to "profile")
            for ((id, name) in tabs) {
                main.binding.bottomNav.selectedItemId = id
                settle(main.window.decorView)
                println("== ${main.binding.bottomNav.menu.findItem(id).title} ==")
                shownTexts(main.window.decorView).take(14).forEach { println("  $it") }
                val png = File(out, "$name.png")
                png.outputStream().use { render(main.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  -> ${png.path}")
            }
        } finally {
            server.stop()
        }
    }

    /** A demo user with a route, an activity and a place, and a friend who shares a route and gave kudos. */
    private fun seed(store: Store): Store.User {
        val demo = store.createUser("demo", "demo", displayName = "Demo Walker", email = "demo@example.org")
        val sam = store.createUser("sam", "sam", displayName = "Sam Hill")
        store.content.befriend(demo.id, sam.id, Instant.parse("2024-04-01T10:00:00Z"))
        val start = Instant.parse("2024-05-04T08:30:00Z")
        store.createRoute(demo, "Canal loop", samplesAlong(52.370 to 4.890, 52.380 to 4.905, 52.372 to 4.920, 52.370 to 4.890))
        val walk = store.createActivity(demo, "Morning walk", samplesAlong(52.370 to 4.890, 52.380 to 4.905, 52.372 to 4.920, start = start))
        store.createPoi(demo, "Lookout bench", 52.380, 4.905, category = "viewpoint")
        store.createRoute(sam, "Dune ridge", samplesAlong(52.400 to 4.600, 52.420 to 4.610, 52.430 to 4.630), visibility = "friends")
        store.notification(demo, "kudos", sam, walk)
        return demo
    }

    /** Runs the main looper until the screen's texts stop changing (the app's calls have answered). */
    private fun settle(root: View) {
        val end = System.currentTimeMillis() + 10_000
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = shownTexts(root)
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 800) {
                return
            }
            Thread.sleep(50)
        }
    }

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.replace('\n', ' ')?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }.distinct()

    private fun render(root: View): Bitmap =
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }

    companion object {
        /** Runs in the Robolectric sandbox before the application is created. */
        @JvmStatic
        @BeforeClass
        fun pointTheAppAtTheServer() {
            AndroidKeyStoreProvider.install()
            if (System.getProperty("dorvoro.server") == null) {
                val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
                System.setProperty("dorvoro.server", "http://127.0.0.1:$port")
            }
        }
    }
}
