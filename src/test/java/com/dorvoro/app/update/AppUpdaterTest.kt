/*
 * Tests the app-update rules and the installer's refusals. UpdateRules decides whether a version
 * code is newer, whether a daily check is due (also after the clock is set back), and whether a
 * stream's SHA-256 matches a hex digest. AppUpdater.install is run under Robolectric against a
 * file that is not an app and against the build's own resource archive.
 */
package com.dorvoro.app.update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The decisions behind the app update (S14). */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    @Test
    fun offersOnlyNewerVersionsChecksDailyAndMatchesHashes() {
        assertTrue(UpdateRules.isNewer(41, 40))
        // Equal version codes are not newer, so only a strictly higher code is offered.
        assertFalse(UpdateRules.isNewer(40, 40))

        val now = 1_700_000_000_000L
        val day = UpdateRules.CHECK_INTERVAL_MS
        // A last-check time of 0, as when no check has run yet, counts as due.
        assertTrue(UpdateRules.isCheckDue(0, now))
        // One millisecond short of a full interval is not due, and exactly one interval is, so the
        // boundary is inclusive.
        assertFalse(UpdateRules.isCheckDue(now - day + 1, now))
        assertTrue(UpdateRules.isCheckDue(now - day, now))
        // A clock set back must not silence checks for good.
        assertTrue(UpdateRules.isCheckDue(now + 60_000, now))

        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // The expected digest still matches when it is upper-cased and wrapped in whitespace, so
        // the comparison ignores case and trims surrounding whitespace.
        assertTrue(UpdateRules.hashMatches("abc".byteInputStream(), " ${abc.uppercase()}\n"))
        assertFalse(UpdateRules.hashMatches("abd".byteInputStream(), abc))
    }

    @Test
    fun installRefusesWhatIsNotANewerBuildOfThisApp() {
        val ctx = RuntimeEnvironment.getApplication()
        // A file that is not an APK at all must be refused with NotAnUpdate, not with some other
        // exception.
        val junk = File(ctx.cacheDir, "junk.apk").apply { writeText("not an app") }
        assertThrows(AppUpdater.NotAnUpdate::class.java) { AppUpdater.install(ctx, junk) }
        // The build's own resource archive carries this app's package and its installed versionCode.
        val same = assertThrows(AppUpdater.NotAnUpdate::class.java) {
            AppUpdater.install(ctx, File("target/resources.apk"))
        }
        // Checking the message separates the not-newer refusal from the not-an-app refusal above.
        assertTrue(same.message, same.message!!.contains("not newer"))
    }
}
