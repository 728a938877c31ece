package com.dorvoro.app.jobs

import android.view.View
import android.widget.TextView
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.ServerTest
import com.dorvoro.app.settings.SettingsFragment
import com.dorvoro.app.ui.ActivityDetailActivity
import com.dorvoro.app.ui.FriendsActivity
import com.dorvoro.app.ui.SharingActivity
import com.dorvoro.app.ui.StatsFragment
import com.dorvoro.stub.FriendRequest
import com.dorvoro.stub.createActivity
import com.dorvoro.stub.samplesAlong
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of the tabs other than the map: stats, profile, friends, feed, routes and activities (T1–T13). */
@RunWith(RobolectricTestRunner::class)
class TabJobsTest : ServerTest() {

    @Test
    fun T1_stats() {
        val alice = signIn()
        val now = Instant.now()
        val walk = store.createActivity(alice, "Long walk", samplesAlong(52.0 to 5.0, 52.05 to 5.0, start = now.minus(Duration.ofMinutes(10))))
        store.createActivity(alice, "Short walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0, start = ZonedDateTime.now().minusYears(1).toInstant()))
        val main = main()
        openStats(main)
        waitUntil("the year's report") { main.text(R.id.hero_value).startsWith("5.6") }
        assertEquals("1", main.view<View>(R.id.tile_count).findViewById<TextView>(R.id.tile_value).text.toString())

        // Previous shows last year's walk, Next comes back.
        main.click(R.id.stats_previous)
        waitUntil("last year") { main.text(R.id.hero_value).startsWith("1.1") }
        main.click(R.id.stats_next)
        waitUntil("this year again") { main.text(R.id.hero_value).startsWith("5.6") }
        for ((period, km) in listOf(R.id.period_week to "5.6", R.id.period_month to "5.6", R.id.period_all to "6.7")) {
            main.click(period)
            waitUntil("period $period") { main.text(R.id.hero_value).startsWith(km) }
        }
        assertEquals(View.GONE, main.view<View>(R.id.stats_stepper).visibility)

        // Chart ⇄ table.
        assertEquals(View.VISIBLE, main.view<View>(R.id.volume_chart).visibility)
        main.click(R.id.volume_table_toggle)
        assertEquals(View.VISIBLE, main.view<View>(R.id.volume_table).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.volume_chart).visibility)

        // A record opens its activity.
        val records = main.view<android.view.ViewGroup>(R.id.records_list)
        (1 until records.childCount).map { records.getChildAt(it) }.first { it.hasOnClickListeners() }.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ActivityDetailActivity::class.java.name, opened.component?.className)
        assertEquals(walk.id, opened.getLongExtra("activity_id", 0))

        // Offline: the same report comes from the cache with a note.
        server.stop()
        main.click(R.id.period_week)
        waitUntil("the cached week") { main.view<View>(R.id.text_stats_note).visibility == View.VISIBLE && main.text(R.id.hero_value).startsWith("5.6") }
        assertTrue(main.text(R.id.text_stats_note).startsWith("Offline"))
    }


    @Test
    fun T2_profile() {
        // Signed out: the sign-in card, which starts the browser sign-in.
        var main = main()
        main.tab(R.id.nav_profile)
        assertEquals(View.VISIBLE, main.view<View>(R.id.profile_sign_in).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.profile_header).visibility)
        main.click(R.id.profile_sign_in)
        waitUntil("the browser") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.contains("/oauth/authorize"))

        val alice = signIn()
        alice.displayName = "Alice Archer"
        store.content.avatars[alice.id] = png()
        store.content.befriend(alice.id, store.createUser("bob", "secret").id, store.now)
        val carol = store.createUser("carol", "secret")
        store.content.requests += FriendRequest(carol.id, alice.id, store.now)
        store.createActivity(alice, "Walk", samplesAlong(52.0 to 5.0, 52.02 to 5.0, start = Instant.now()))
        main = main()
        main.tab(R.id.nav_profile)
        waitUntil("the profile") { main.text(R.id.profile_name) == "Alice Archer" && main.view<TextView>(R.id.profile_initial).background != null }
        assertEquals("@alice · 1 friend", main.text(R.id.profile_meta))
        waitUntil("the counts") { main.view<View>(R.id.profile_friends).text(R.id.row_summary) == "1 friend · 1 request" }
        val tiles = main.view<android.view.ViewGroup>(R.id.profile_stats)
        waitUntil("the totals") { tiles.getChildAt(0).text(R.id.stat_value) == "1" }
        assertEquals("2 km", tiles.getChildAt(1).text(R.id.stat_value))

        // The rows: Friends and Sharing open their screens, Stats and Settings open over the tab.
        main.view<View>(R.id.profile_friends).performClick()
        assertEquals(FriendsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.view<View>(R.id.profile_sharing).performClick()
        assertEquals(SharingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.click(R.id.profile_stats_row)
        assertTrue(main.shown() is StatsFragment)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        main.click(R.id.profile_settings)
        assertTrue(main.shown() is SettingsFragment)
    }

    // ---- helpers ----

    /** MainActivity as the launcher starts it, with its start-up permission requests set aside. */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        while (shadowOf(it).nextStartedActivity != null) Unit
    }

    private fun MainActivity.tab(id: Int) {
        binding.bottomNav.selectedItemId = id
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun openStats(main: MainActivity) {
        main.tab(R.id.nav_profile)
        main.view<View>(R.id.profile_stats_row).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    private fun MainActivity.text(id: Int): String = view<TextView>(id).text.toString()

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** A small PNG, as a picture or photo. */
    private fun png(color: Int = 0x3366cc): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun MainActivity.click(id: Int) {
        view<View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
