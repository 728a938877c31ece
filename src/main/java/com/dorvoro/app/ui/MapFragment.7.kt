package com.dorvoro.app.ui

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.R
import com.dorvoro.app.api.FriendPhotoDto
import com.dorvoro.app.api.FriendPoiDto
import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.api.FriendsApi
import com.dorvoro.app.data.FriendLayer
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.FriendsLayer
import com.dorvoro.app.data.LayerSwitches
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.overlay.FriendsOverlayController
import com.dorvoro.app.overlay.PhotosOverlayController
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.PhotoSet
import com.dorvoro.app.util.PreferenceHelper
import java.util.Locale
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var _binding: FragmentMapBinding? = null
    private var photosController: PhotosOverlayController? = null

    /** The bottom sheet behaviour, if it has been set up. */
    private var sheetBehavior: BottomSheetBehavior<android.view.View>? = null

    /**
     * Set while the map is waiting for the user to point at something (e.g. a
     * photo's place). A map tap is handed to it.
     */
    private var awaitingMapPick: ((GeoPoint) -> Unit)? = null

    /**
     * The callback that swallows the device back button while [awaitingMapPick]
     * is set, so a stray back press can never close the app mid-pick. Held so
     * it can be switched off the moment the pick ends.
     */
    private var mapPickBack: OnBackPressedCallback? = null

    /** The banner telling the user to tap the map, shown until the pick ends. */
    private var mapPickPrompt: Snackbar? = null

    /**
     * Lets the user point at a place on the map and calls back with that
     * [GeoPoint], or with null if they abandon the pick (the cancel action of
     * the hint banner, or the back button).
     *
     * The bottom sheet is collapsed first so it doesn't cover the map.
     */
    internal fun pickPointOnMap(onPicked: (GeoPoint?) -> Unit) {
        // The map tap, the back press and the banner's cancel action all answer through this one
        // wrapper.
        val answer = once(onPicked)
        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED

        // The pick state is cleared before answering, so a callback that starts a new pick right
        // away keeps that new state instead of having it wiped afterwards.
        awaitingMapPick = { point ->
            endMapPick()
            answer(point)
        }
        // The callback is enabled from the start. It is tied to the view's lifecycle, so it is
        // also removed when the view is destroyed mid-pick.
        mapPickBack = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                endMapPick()
                answer(null)
            }
        }.also { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        // The banner is indefinite and stays up until endMapPick dismisses it.
        mapPickPrompt = Snackbar.make(
            binding.root, R.string.photo_place_pick_hint, Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.import_cancel) { endMapPick(); answer(null) }
            .also { it.show() }
    }

    /**
     * Every field is nulled after it is released, so calling this again once the pick has ended
     * does nothing.
     */
    private fun endMapPick() {
        awaitingMapPick = null
        mapPickBack?.remove()
        mapPickBack = null
        mapPickPrompt?.dismiss()
        mapPickPrompt = null
    }

    /**
     * Wires up the layer of friends' shared content and the overlay that
     * draws it on the map.
     */
    private fun setupFriendsLayer() {
        // The fetch lambda and the switches store hold the application context, not the
        // fragment's.
        val ctx = requireContext().applicationContext
        val layer = FriendsLayer(
            { box -> FriendsApi.mapItems(ctx, box) },
            viewLifecycleOwner.lifecycleScope,
        )
        friendsLayer = layer
        val controller = FriendsOverlayController(
            binding.mapView,
            viewLifecycleOwner.lifecycleScope,
            ::showFriendPhoto,
            ::openFriendTrack,
            ::showFriendPoi,
            ::chooseFriendTrack,
        )
        friendsController = controller
        controller.setDrawMode(PreferenceHelper.getDrawMode(requireContext()))
        // Feeds the layer's content to the overlay while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collecting stops when the view is stopped and starts again when it is started, so
            // the overlay isn't fed while off screen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                layer.items.collect { controller.show(it) }
            }
        }
        // Loads the saved layer switches and applies them.
        viewLifecycleOwner.lifecycleScope.launch {
            val switches = FriendLayerSwitches(ctx)
            friendSwitches = switches
            applyFriendSwitches(switches.load())
            // The refresh comes after the saved switches are applied, so the first fetch uses
            // them.
            layer.refresh()
        }
    }

    /** The saved friend-layer switches; null until they are ready. */
    internal var friendSwitches: FriendLayerSwitches? = null

    /** Friends' shared content for the map to draw. */
    private var friendsLayer: FriendsLayer? = null

    /** Friends' photos, tracks and places on the map. */
    private var friendsController: FriendsOverlayController? = null

    /** Which friend layers are currently on. */
    private lateinit var friendLayersOn: LayerSwitches

    /** Applies the friend-layer switches to the view model and the layer. */
    internal fun applyFriendSwitches(switches: LayerSwitches) {
        friendLayersOn = switches
        viewModel.friendRoutesOn.value = switches.routes
        friendsLayer?.setSwitches(switches)
    }

    /**
     * Flips one shared layer on or off, and saves the choice.
     */
    private fun setFriendLayer(kind: FriendLayer, on: Boolean) {
        // Until the saved switches have loaded, flipping a layer does nothing.
        val switches = friendSwitches ?: return
        // The new switches are applied at once so the map follows the flip, and the save runs
        // afterwards in the background.
        applyFriendSwitches(friendLayersOn.with(kind, on))
        viewLifecycleOwner.lifecycleScope.launch {
            switches.set(kind, on)
        }
    }

    /** Shows a friend's shared photo in the viewer. */
    internal fun showFriendPhoto(photo: FriendPhotoDto) {
        // Never stack a second viewer on one still open.
        if (childFragmentManager.findFragmentByTag("PhotoViewer") != null) return

        val viewed = PhotoViewer.Photo(
            photo.id,
            photo.caption,
            photo.takenAt,
            photo.thumbUrl,
            photo.url,
            photo.lat,
            photo.lng,
            getString(R.string.shared_owner, photo.owner.shownName),
            fromFriend = true,
            friendUsername = photo.owner.username,
            friendOwnerName = photo.owner.shownName,
        )
        PhotoViewer.of(listOf(viewed), photo.id).show(childFragmentManager, "PhotoViewer")
    }

    /** Lets the user choose which of several friend tracks to open. */
    internal fun chooseFriendTrack(tracks: List<FriendTrackDto>) {
        // Both the labels and the tap lookup use this sorted list, so item i opens sorted[i], not
        // tracks[i].
        val sorted = tracks.sortedBy { it.title }
        val labels = sorted.map {
            // The distance suffix is left out when distanceKm is null. For example, 12.345 gives
            // "<title> · <owner> · 12.3 km", with the decimal mark of the default locale.
            val km = it.distanceKm?.let { " · %.1f km".format(Locale.getDefault(), it) } ?: ""
            "${it.title} · ${it.owner.shownName}$km"
        }.toTypedArray()

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.route_chooser_title)
            .setItems(labels) { _, i -> openFriendTrack(sorted[i]) }
            .setNegativeButton(R.string.import_cancel, null)
            .show()
    }

    /** Opens a friend's shared track, as a route or an activity. */
    internal fun openFriendTrack(track: FriendTrackDto) {
        val ctx = requireContext()
        // isRoute picks between the route page and the activity page for the same id.
        startActivity(if (track.isRoute) {
            SharedItemActivity.route(
                ctx, track.owner.username, track.owner.shownName, track.id
            )
        } else {
            SharedItemActivity.activity(
                ctx, track.owner.username, track.owner.shownName, track.id
            )
        })
    }

    /** Opens a friend's shared place on its page. */
    internal fun showFriendPoi(poi: FriendPoiDto) {
        startActivity(
            PoiPageActivity.intent(requireContext(), ItemRouting.friendMapPlace(poi)),
        )
    }

    /**
     * Wires up the map's photo markers.
     */
    private fun setupPhotosOverlay() {
        photosController = PhotosOverlayController(
            mapView = binding.mapView,
            scope = viewLifecycleOwner.lifecycleScope,
            onPhotosTapped = { this.showPhotos(it) },
        ).also { it.setVisible(PreferenceHelper.isShowPhotosEnabled(requireContext())) }
    }

    /**
     * A tapped photo, or the photos behind a tapped pile of them, shown in
     * the viewer starting at the first.
     */
    internal fun showPhotos(photos: List<CachedPhoto>) {
        // An empty pile opens nothing, which also keeps first() from throwing.
        if (photos.isEmpty()) return

        openPhotoViewer(viewerPhotos(photos), photos.first().id)
    }

    private fun viewerPhotos(photos: List<CachedPhoto>): List<PhotoViewer.Photo> =
            photos.map { PhotoViewer.of(it, photoBelongsTo(it)) }

    /** Refreshes the thumbnail strip for whatever the map currently shows. */
    internal fun refreshInViewPhotos() {
        // This can be called after the view is gone or the fragment is detached, and then it
        // returns without touching anything.
        if (_binding == null) return
        val ctx = context ?: return
        val band = binding.inviewPhotos
        if (binding.browseRoot.root.visibility != View.VISIBLE ||
            !PreferenceHelper.isShowPhotosEnabled(ctx)
        ) {
            band.visibility = View.GONE
            binding.inviewStrip.removeAllViews()
            // The list is reset along with the cleared strip, so the id check below can't skip
            // redrawing when the strip shows again.
            inViewPhotos = emptyList()
            return
        }

        val inView = PhotoSet.inView(
            viewModel.photos.value, viewModel.mapFrame.value.box,
            lat = { it.lat }, lng = { it.lng },
            takenAt = { it.takenAt }, id = { it.id },
        )
        if (inView.shown.isEmpty()) {
            band.visibility = View.GONE
            binding.inviewStrip.removeAllViews()
            inViewPhotos = emptyList()
            return
        }
        band.visibility = View.VISIBLE

        // Nothing to redraw if the strip already shows these photos.
        if (inView.shown.map { it.id } == inViewPhotos.map { it.id }) return
        inViewPhotos = inView.shown
        // The title says when the strip shows only part of the photos in view.
        binding.textInviewTitle.text = if (inView.total > inView.shown.size) {
            getString(R.string.photos_in_view_capped, inView.shown.size, inView.total)
        } else {
            getString(R.string.photos_in_view)
        }

        binding.inviewStrip.removeAllViews()
        for (photo in inView.shown) {
            val thumb = photoTileView(photo.caption)
            // Reads the live strip, not one captured when it drew.
            thumb.setOnClickListener {
                openPhotoViewer(viewerPhotos(inViewPhotos), photo.id)
            }
            binding.inviewStrip.addView(thumb)
            // Thumbnails load in the view's lifecycle scope, so loading stops when the view is
            // destroyed.
            PhotoImages.tileInto(thumb, photo.id, photo.thumbPath, viewLifecycleOwner.lifecycleScope)
        }
    }

    /** The photos the in-view strip currently shows. */
    private var inViewPhotos: List<CachedPhoto> = emptyList()

    /** Opens the photo viewer on the given photos, starting at [startId]. */
    private fun openPhotoViewer(photos: List<PhotoViewer.Photo>, startId: Long) {
        if (photos.isEmpty()) return
        // This uses the same tag that showFriendPhoto looks for.
        PhotoViewer.of(photos, startId).show(childFragmentManager, "PhotoViewer")
    }

    /** Reads the viewer's hand-off back: reveal the photos and show the spot. */
    private fun listenForPhotoViewer() {
        childFragmentManager.setFragmentResultListener(
            "photo_viewer", viewLifecycleOwner,
        ) { _, bundle ->
            val ctx = context ?: return@setFragmentResultListener
            // A viewer hand-off turns the photo layer on and saves that choice, so the marked spot
            // shows on the map.
            if (!PreferenceHelper.isShowPhotosEnabled(ctx)) {
                PreferenceHelper.setShowPhotosEnabled(ctx, true)
                photosController?.setVisible(true)
            }
            // The zoom is at least 17, and a closer zoom is kept. The move animates over 800 ms.
            binding.mapView.controller.animateTo(
                GeoPoint(
                    bundle.getDouble("show_lat"),
                    bundle.getDouble("show_lng"),
                ),
                binding.mapView.zoomLevelDouble.coerceAtLeast(17.0), 800L,
            )
        }
    }

    /**
     * Names what a photo belongs to: its place, its activity, or neither.
     */
    private fun photoBelongsTo(photo: CachedPhoto): String = when {
        // The place is checked first, so a photo with both a place and an activity is named by its
        // place. If that place isn't among the loaded places, the photo is called loose and its
        // activity is not tried.
        photo.poiId != null ->
            viewModel.pois.value.firstOrNull { it.id == photo.poiId }
                ?.let { getString(R.string.photo_at_place, it.title) }
        photo.activityId != null ->
            viewModel.activities.value.firstOrNull { it.id == photo.activityId }
                ?.let { getString(R.string.photo_on_activity, it.title) }
        else -> null
    } ?: getString(R.string.photo_loose)

    /**
     * Opens one of the user's own places as a full page in its own activity.
     */
    internal fun showPoiDetail(poi: CachedPoi) {
        startActivity(
            PoiPageActivity.ownIntent(requireContext(), poi.id)
        )
    }
}
