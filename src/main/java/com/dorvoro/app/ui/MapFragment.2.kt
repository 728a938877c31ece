package com.dorvoro.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.data.DevicePhotos
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.util.ElevationGain
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.SessionStats
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var _binding: FragmentMapBinding? = null

    private var sheetBehavior: BottomSheetBehavior<View>? = null

    // Re-renders the tracking bar every second while tracking.
    private val statsHandler = Handler(Looper.getMainLooper())
    private val statsTicker = object : Runnable {
        override fun run() {
            renderTrackingBar()
            statsHandler.postDelayed(this, 1000L)
        }
    }
    private var sessionTrailLines: List<Polyline> = emptyList()

    // The live session's points and distance, kept for the tracking bar's figures.
    private var sessionPoints: List<TrackPoint> = emptyList()
    private var sessionDistanceM = 0.0
    // Hysteresis for the live speed so the figure doesn't flicker at rest.
    private var movingForFigure = false

    private fun renderTrackingBar() {
        // The ticker can fire after the fragment is detached or its view is gone, so this returns
        // early.
        val ctx = context ?: return
        val b = _binding ?: return
        val tracking = PreferenceHelper.isTrackingEnabled(ctx)
        b.cardTrackingBar.visibility = if (tracking) View.VISIBLE else View.GONE
        // Not tracking: the bar is hidden and no figures are computed.
        if (!tracking) return

        val elapsed = timedSeconds(ctx)
        val paceMode = PreferenceHelper.isPaceMode(ctx)
        val paused = PreferenceHelper.isTrackingPaused(ctx)
        setBarTile(0, getString(if (paused) R.string.track_time_paused else R.string.track_time),
            SessionStats.formatDuration(elapsed))
        setBarTile(1, getString(R.string.sheet_distance),
            getString(R.string.track_distance_value, sessionDistanceM / 1000))
        setBarTile(2, getString(if (paceMode) R.string.track_avg_pace else R.string.track_avg_speed),
            paceFigure(paceMode, sessionDistanceM, elapsed))
        setBarTile(3, getString(if (paceMode) R.string.track_now_pace else R.string.track_now_speed),
            currentFigure(paceMode))
    }

    private fun setBarTile(index: Int, label: String, value: String) {
        // Tiles missing from the layout are skipped.
        val tile = binding.trackingBarStats.getChildAt(index) ?: return
        tile.findViewById<TextView>(R.id.stat_label).text = label
        tile.findViewById<TextView>(R.id.stat_value).text = value
    }

    private fun timedSeconds(ctx: android.content.Context): Long {
        return SessionStats.timedSeconds(
            PreferenceHelper.getSessionId(ctx),
            PreferenceHelper.getPausedTotalMillis(ctx),
            PreferenceHelper.getPausedAt(ctx),
            System.currentTimeMillis()
        )
    }

    private fun paceFigure(paceMode: Boolean, distanceM: Double, elapsedSec: Long): String =
        SplitRows.paceFigure(requireContext(), paceMode, distanceM, elapsedSec)

    /** The current figure: rolling speed from the session's recent fixes.
     *  While paused, or when not moving, it shows the no-figure text in
     *  either mode. */
    private fun currentFigure(paceMode: Boolean): String {
        // Resetting here makes the figure start from "not moving" after a resume.
        if (context?.let { PreferenceHelper.isTrackingPaused(it) } == true) {
            movingForFigure = false
            return getString(R.string.track_no_figure)
        }
        val speed = SessionStats.recentSpeedMps(
            sessionPoints, lastFixLat, lastFixLng, lastFixAt, System.currentTimeMillis()
        )
        if (speed != null) {
            // The previous moving state is passed in, so the threshold can differ when starting
            // and stopping.
            movingForFigure = SessionStats.isMoving(speed, movingForFigure)
            if (!movingForFigure) return getString(R.string.track_no_figure)
            // Pace is seconds per kilometre from metres per second. For example, 2.5 m/s gives
            // 1000 / 2.5 = 400 s/km, and as speed it gives 2.5 × 3.6 = 9 km/h.
            return if (paceMode) SessionStats.formatPace(1000.0 / speed)
            else getString(R.string.track_speed_value, speed * 3.6)
        }
        // No recent speed is available, so the hysteresis state restarts from rest.
        movingForFigure = false
        return getString(R.string.track_no_figure)
    }

    // Last GPS fix, fed to the rolling current speed.
    private var lastFixAt = -1L
    private var lastFixLat: Double? = null
    private var lastFixLng: Double? = null

    /** Flips between pace and speed in both the tracking bar and the
     *  session sheet — both read the same preference. */
    private fun togglePaceUnit() {
        val ctx = context ?: return
        // Both the tracking bar and the session sheet read this preference, so both are redrawn.
        PreferenceHelper.setPaceMode(ctx, !PreferenceHelper.isPaceMode(ctx))
        renderTrackingBar()
        renderSessionDetail(viewModel.sessionTrack.value)
    }

    private fun openSessionDetail() {
        updateSheetContent()
        sheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    private fun updateTrackingStatsUi() {
        val ctx = context ?: return
        val tracking = PreferenceHelper.isTrackingEnabled(ctx)
        binding.cardSessionDetail.visibility = if (tracking) View.VISIBLE else View.GONE
        updateSheetContent()
        // Drops any queued tick first so that calling this again never leaves two tickers posting
        // every second.
        statsHandler.removeCallbacks(statsTicker)
        if (tracking) {
            viewModel.trackingSessionId.value = PreferenceHelper.getSessionId(ctx)
            // Renders at once, then reschedules itself every 1000 ms until the callbacks are
            // removed.
            statsTicker.run()
        } else {
            // 0 marks "no session" and is the value checked in renderSessionTrail.
            viewModel.trackingSessionId.value = 0L
            sessionDistanceM = 0.0
            sessionPoints = emptyList()
            movingForFigure = false
            // Drop the live trail.
            binding.mapView.overlays.removeAll(sessionTrailLines)
            sessionTrailLines = emptyList()
            // Hides the bar now, since the ticker has been stopped.
            renderTrackingBar()
        }
    }

    // Fills the session sheet: splits, elevation profile and elevation gain.
    private fun renderSessionDetail(points: List<TrackPoint>) {
        val b = _binding ?: return
        renderSplits(SessionStats.splits(points))

        // The profile and gain need more than four altitude samples.
        val elevations = points.mapNotNull { it.altitude }
        val ok = elevations.size > 4
        b.textSessionElevationTitle.visibility = if (ok) View.VISIBLE else View.GONE
        if (ok) b.sessionElevation.setElevations(elevations) else b.sessionElevation.visibility = View.GONE
        // ElevationGain may still return null, which hides the gain text.
        val gain = if (ok) ElevationGain.ofTrack(points) else null
        b.textSessionElevationGain.visibility = if (gain == null) View.GONE else View.VISIBLE
        if (gain != null) b.textSessionElevationGain.text =
            getString(R.string.session_elevation_gain, gain)
    }

    // Thin adapter; the rows themselves are built by SplitRows.
    private fun renderSplits(splits: List<SessionStats.Split>) =
        renderSplits(binding.sessionSplits, binding.textSessionSplitsEmpty, splits)

    private fun renderSplits(host: LinearLayout, empty: android.widget.TextView,
                             splits: List<SessionStats.Split>,
                             partialLabel: Int = R.string.session_split_partial) {
        SplitRows.render(host, empty, splits,
            partialLabel, PreferenceHelper.isPaceMode(requireContext()))
    }

    /** Draws the live session's trail (a white casing under the trail
     *  colour) and refreshes the tracking bar and session sheet. */
    internal fun renderSessionTrail(points: List<TrackPoint>) {
        val b = _binding ?: return
        // Nothing to do once tracking has stopped and no points remain.
        if (viewModel.trackingSessionId.value == 0L && points.isEmpty()) return
        sessionPoints = points
        sessionDistanceM = SessionStats.distanceMeters(points)
        renderTrackingBar()
        renderSessionDetail(points)
        // Old lines must go before new ones are added, or each update would stack another pair of
        // overlays.
        b.mapView.overlays.removeAll(sessionTrailLines)
        sessionTrailLines = emptyList()
        // A single point cannot form a line, so nothing is drawn until there are two.
        if (points.size > 1) {
            val geo = points.map { GeoPoint(it.latitude, it.longitude) }
            // The wider white line comes first in the list so the narrower trail line is drawn
            // over it, leaving a 2 px casing on each side.
            sessionTrailLines = listOf(R.color.white to 10f, R.color.session_trail to 6f).map { (colorRes, width) ->
                Polyline(b.mapView).apply {
                    outlinePaint.color = ContextCompat.getColor(requireContext(), colorRes)
                    outlinePaint.strokeWidth = width
                    setPoints(geo)
                    // No info window, so tapping the trail opens no popup.
                    infoWindow = null
                    setOnClickListener { _, _, _ -> false } // taps fall through to the map
                }
            }
            b.mapView.overlays.addAll(sessionTrailLines)
        }
        b.mapView.invalidate()
    }

    // Uploads on the app scope, so the upload outlives the fragment.
    private fun startPhotoUpload(uris: List<Uri>, activityId: Long? = null) {
        if (uris.isEmpty()) return
        // Requires the application object to be a DorvoroApplication, or the cast throws.
        val app = requireContext().applicationContext as DorvoroApplication
        app.appScope.launch {
            app.photoUploads.upload(uris, activityId)
        }
    }

    // Photos picked for the session, waiting to be attached.
    private var pendingPhotos: List<Uri>? = null

    // The "add photos" button on the bottom sheet's photo card, kept so picking
    // photos can relabel it in place.
    private var photoCountLabel: Button? = null

    // Runs once the media-location permission prompt has been answered.
    private var afterMediaLocationAnswer: (() -> Unit)? = null
    private val mediaLocationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Cleared before invoking, so a prompt started again from inside the callback is not wiped
        // afterwards. The callback runs whether or not the permission was granted, since the
        // result is ignored.
        val then = afterMediaLocationAnswer
        afterMediaLocationAnswer = null
        then?.invoke()
    }

    private fun onSessionPhotosPicked(uris: List<Uri>) {
        pendingPhotos = uris
        // The picked photos are kept even when the sheet button is not present.
        val button = photoCountLabel ?: return
        // Relabel the sheet button to show how many photos are ready.
        button.text = if (uris.isEmpty()) getString(R.string.upload_add_photos)
        else resources.getQuantityString(R.plurals.upload_photos_selected, uris.size, uris.size)
    }

    private fun choosePhotoSource(onGallery: () -> Unit, onFiles: () -> Unit, onDevice: () -> Unit) {
        val labels = arrayOf(
            getString(R.string.photo_source_gallery),
            getString(R.string.photo_source_files),
            getString(R.string.photo_source_device)
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.photo_source_title)
            .setItems(labels) { _, which ->
                when (which) {
                    0 -> onGallery()
                    1 -> onFiles()
                    else -> onDevice()
                }
            }
            .show()
    }

    private fun pickImagesFromGallery(launcher: ActivityResultLauncher<PickVisualMediaRequest>) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun askForMediaLocation(thenPick: () -> Unit) {
        val granted = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_MEDIA_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Already granted, so no prompt is needed and the pick starts straight away.
        if (granted) {
            thenPick()
            return
        }
        // Stored before launching, so the launcher's result callback can find it.
        afterMediaLocationAnswer = thenPick
        mediaLocationPermissionLauncher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }

    // Only the permissions not granted yet are requested, after the in-app explanation.
    private fun askForPhotoAccess(thenShow: () -> Unit) {
        val missing = DevicePhotos.requiredPermissions(Build.VERSION.SDK_INT).filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        // Nothing is missing, so the explanation dialog is skipped.
        if (missing.isEmpty()) {
            thenShow()
            return
        }
        // The system prompt is only launched if the user agrees. On "not now", thenShow never
        // runs.
        confirmPhotoAccess {
            afterPhotoAccessAnswer = thenShow
            photoAccessPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun confirmPhotoAccess(onAgreed: () -> Unit) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.photo_access_title)
            .setMessage(R.string.photo_access_message)
            .setNegativeButton(R.string.photo_access_not_now, null)
            .setPositiveButton(R.string.photo_access_continue) { _, _ -> onAgreed() }
            .show()
    }

    // Runs once the photo-access permission prompt has been answered.
    private var afterPhotoAccessAnswer: (() -> Unit)? = null
    private val photoAccessPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Cleared before invoking, as with the media-location prompt. The callback runs on any
        // answer, even when some permissions were denied.
        val then = afterPhotoAccessAnswer
        afterPhotoAccessAnswer = null
        then?.invoke()
    }

    private fun showPhotoGrid(target: String) =
        PhotoGridSheet.of(target).show(childFragmentManager, "PhotoGridSheet")

    // Photos picked in the grid: a "session" target relabels the sheet's
    // button, anything else is uploaded straight away.
    private fun listenForPhotoGridPicks() {
        // Tied to the view lifecycle, so the listener is dropped when the view is destroyed.
        childFragmentManager.setFragmentResultListener("photo_grid_pick", viewLifecycleOwner) { _, result ->
            @Suppress("DEPRECATION")
            val uris = result.getParcelableArrayList<Uri>("uris")
            // A null or empty result is ignored, so the session button keeps its current label.
            if (uris.isNullOrEmpty()) return@setFragmentResultListener
            when (result.getString("target")) {
                "session" -> onSessionPhotosPicked(uris)
                else -> startPhotoUpload(uris)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMapBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // osmdroid reads its settings from the default shared preferences.
        Configuration.getInstance().load(requireContext(),
            PreferenceManager.getDefaultSharedPreferences(requireContext()))

        listenForPhotoGridPicks()
        listenForPhotoViewer()
        // The photo viewer's fit request retries any pending fit.
        childFragmentManager.setFragmentResultListener(
            "photo_viewer_fit", viewLifecycleOwner
        ) { _, _ -> maybeFitPending() }
        watchPhotoUploads()
        // Runs after the osmdroid configuration has been loaded above.
        setupMap()
        setupBaseLayerButton()
        setupRoutesOverlay()
        setupActivitiesOverlay()
        setupDrawModeButton()
        setupFriendsLayer()
        setupPoisOverlay()
        setupPhotosOverlay()
        setupMapListener()
        setupBrowse()
        setupTrackingBar()
        setupTrackingButton()
        setupFollowButton()
        setupMapTouchListener()
        setupMapSearch()
        observeViewModel()
        checkAndRequestPermissions()
        // Update the viewport once the map has been laid out.
        binding.mapView.post { updateViewport() }
    }

}
