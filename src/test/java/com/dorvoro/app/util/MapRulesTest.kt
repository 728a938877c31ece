package com.dorvoro.app.util

import com.dorvoro.app.ui.FollowState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

/**
 * The pure rules under the map: pin clustering and end-flag thinning (M1, M4), fitting a box to
 * the uncovered map (M8, M17), camera follow (M13), route focus and navigation (S17).
 */
class MapRulesTest {

    private data class P(val lat: Double, val lng: Double)

    @Test
    fun clusteringGroupsOnlyWhatTouchesOnScreen() {
        // About 11 m apart, and a third point about 11 km away.
        val pts = listOf(P(52.0, 5.0), P(52.0001, 5.0), P(52.1, 5.0))
        val far = MarkerClusterer.cluster(pts, 10, 40.0, 256, { it.lat }, { it.lng })
        assertEquals(listOf(2, 1), far.map { it.members.size })
        // Zoomed in, the same pair no longer shares a circle.
        val near = MarkerClusterer.cluster(pts, 19, 40.0, 256, { it.lat }, { it.lng })
        assertEquals(3, near.size)
        // A radius of zero switches grouping off.
        assertEquals(3, MarkerClusterer.cluster(pts, 10, 0.0, 256, { it.lat }, { it.lng }).size)
    }

    @Test
    fun thinningKeepsTheFirstItemOfEachScreenCell() {
        val pts = listOf(P(52.0, 5.0), P(52.00001, 5.00001), P(53.0, 5.0))
        val kept = ScreenThinning.thin(pts, 12, 16.0, latOf = { it.lat }, lngOf = { it.lng })
        assertEquals(listOf(pts[0], pts[2]), kept)
    }

    @Test
    fun fitKeepsTheBoxInTheUncoveredPartAndCapsTheZoom() {
        val insets = MapInsets(top = 0, right = 0, bottom = 500)
        val cam = VisibleMapFit.fit(52.1, 52.0, 5.1, 5.0, 1000, 1000, insets, 0, 20.0)
        // The fitted box is 0.1° tall; with half the map covered the centre moves south of it,
        // so the box sits in the top half.
        assertTrue("centre south of the box: ${cam.latitude}", cam.latitude < 52.05)
        val open = VisibleMapFit.fit(52.1, 52.0, 5.1, 5.0, 1000, 1000, MapInsets(), 0, 20.0)
        assertTrue("less room, wider view", cam.zoom < open.zoom)
        // A single point zooms in only as far as the cap.
        assertEquals(16.0, VisibleMapFit.fit(52.0, 52.0, 5.0, 5.0, 1000, 1000, MapInsets(), 0, 16.0).zoom, 0.0)
    }

    @Test
    fun followStartsOnFirstFixUnlessTheCameraWasClaimed() {
        val fresh = FollowState()
        assertTrue(fresh.onFirstFix())
        fresh.onUserPan()
        assertFalse("a pan stops following", fresh.movesCameraOnFix())

        val claimed = FollowState()
        claimed.onShowOnMap()
        assertFalse("show-on-map keeps the camera", claimed.onFirstFix())
        assertTrue("the button takes it back", claimed.onToggle())
        assertTrue(claimed.onFirstFix())
    }

    @Test
    fun routeFocusFollowsThroughTheStoreAndDropsVanishedSelections() {
        var stored = 0L
        val store = object : FollowStore {
            override fun read() = stored
            override fun write(routeId: Long) { stored = routeId }
        }
        val focus = RouteFocus(store)
        focus.follow(7L)
        focus.select(3L)
        focus.onEmptyMapTap()
        assertNull(focus.selectedId)
        assertEquals("a tap never drops the follow", 7L, RouteFocus(store).followedId)
        focus.select(4L)
        focus.onRoutesRefreshed(listOf(7L))
        assertNull(focus.selectedId)
        assertEquals(listOf(7L), listOfNotNull(focus.followedFrom(listOf(5L, 7L)) { it }))
        focus.stopFollowing()
        assertNull(focus.followedId)
    }

    @Test
    fun navigationReportsOffTrackAndArrivesOnlyPastHalfway() {
        // A straight route north, about 2.2 km long.
        val line = listOf(listOf(52.0, 5.0), listOf(52.01, 5.0), listOf(52.02, 5.0))
        val onTrack = NavigationEngine.evaluate(line, 52.005, 5.0)!!
        assertFalse(onTrack.offTrack)
        assertTrue(abs(onTrack.progressKm - onTrack.totalKm / 4) < 0.01)
        assertTrue("about 70 m east", NavigationEngine.evaluate(line, 52.005, 5.001)!!.offTrack)
        assertTrue(NavigationEngine.evaluate(line, 52.02, 5.0)!!.arrived)
        // A loop ends where it starts: standing at the start is not arriving.
        val loop = line + listOf(listOf(52.0, 5.0001))
        assertFalse(NavigationEngine.evaluate(loop, 52.0, 5.0)!!.arrived)
        assertNull(NavigationEngine.evaluate(line.take(1), 52.0, 5.0))
    }
}
