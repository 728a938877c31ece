package com.dorvoro.app.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.dorvoro.app.R
import com.dorvoro.app.api.PoiDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.util.UploadFailure
import kotlin.coroutines.resume
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.osmdroid.util.GeoPoint

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var _binding: FragmentMapBinding? = null
    private lateinit var loosePhotoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    private lateinit var looseFilePickerLauncher: ActivityResultLauncher<Array<String>>

    private lateinit var imageMimeTypes: Array<String>

    /** The upload status message currently visible, so progress can be updated in place. */
    private var uploadStatus: Snackbar? = null

    /** Pending clearing of a finished summary; cancelled on every status update. */
    private var uploadStatusFade: Runnable? = null

    /**
     * Add a place at [point].
     *
     * [onDone], when supplied, receives the created place (or null if cancelled or it failed).
     */
    internal fun showAddPoiDialog(point: GeoPoint, onDone: ((PoiDto?) -> Unit)? = null) {
        val ctx = requireContext()
        // Wrapped so the save callback and the dismiss listener cannot both deliver an answer.
        val answer = onDone?.let { once(it) }
        if (!ServerConfig.isConfigured(ctx)) {
            // No server is configured, so the place could not be saved.
            Toast.makeText(ctx, R.string.poi_not_configured, Toast.LENGTH_LONG).show()
            answer?.invoke(null)
            return
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_poi, null)
        val title = dialogView.findViewById<EditText>(R.id.edit_poi_title)
        val category = setupChoice(dialogView, R.id.spinner_poi_category, R.array.poi_category_labels)

        // The dialog can be dismissed by a tap outside it, which would otherwise leave the
        // caller waiting forever — so whatever happens, the answer gets delivered exactly once.
        var saving = false
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.poi_dialog_title)
            .setView(dialogView)
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(R.string.poi_save) { _, _ ->
                val label = title.text.toString().trim()
                if (label.isEmpty()) return@setPositiveButton
                // The values array must match the labels array index for index.
                val categoryValue = resources.getStringArray(R.array.poi_category_values)[category()]
                // Set before saving because the click also dismisses the dialog. An empty title
                // returns before this, so that dismissal answers null as a cancel.
                saving = true
                viewModel.addPoi(label, categoryValue, point.latitude, point.longitude) { result ->
                    if (isAdded) {
                        val message = result.fold(
                            onSuccess = { getString(R.string.poi_saved) },
                            onFailure = { getString(R.string.poi_save_failed, it.message ?: "?") },
                        )
                        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                    }
                    answer?.invoke(result.getOrNull())
                }
            }
            .setOnDismissListener { if (!saving) answer?.invoke(null) }
            .show()
    }

    /** Wire up a dropdown ("choice" widget); returns a function giving the chosen index. */
    private fun setupChoice(root: View, viewId: Int, labelsRes: Int): () -> Int {
        val field = root.findViewById<MaterialAutoCompleteTextView>(viewId)
        val labels = resources.getStringArray(labelsRes)
        field.setText(labels.first(), false)
        // Text that matches no label gives -1, which is coerced to 0, the first entry.
        return { labels.indexOf(field.text.toString()).coerceAtLeast(0) }
    }

    /** Wrap [block] so that it runs at most once. */
    private fun <T> once(block: (T) -> Unit): (T) -> Unit {
        var spent = false
        return { value -> if (!spent) { spent = true; block(value) } }
    }

    // --- Loose photo upload ---------------------------------------------------

    private fun pickLoosePhotos() {
        if (!ServerConfig.isConfigured(requireContext())) {
            Toast.makeText(requireContext(), R.string.poi_not_configured, Toast.LENGTH_LONG).show()
            return
        }

        choosePhotoSource(
            onGallery = { pickImagesFromGallery(loosePhotoPickerLauncher) },
            onFiles = { askForMediaLocation { looseFilePickerLauncher.launch(imageMimeTypes) } },
            onDevice = { askForPhotoAccess { showPhotoGrid("loose") } },
        )
    }

    // --- Batch upload ---------------------------------------------------------

    /**
     * Follow [PhotoUploads] while the map's view is at least started.
     */
    private fun watchPhotoUploads() {
        // PhotoUploads asks here where a photo without a place was taken.
        PhotoUploads.askForPlace = { askWhereThisWasTaken() }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops when the view drops below STARTED and restarts when it returns.
                // A newer state cancels handling of an older one.
                PhotoUploads.state.collectLatest { showUploadStatus(it) }
            }
        }
    }

    /**
     * Show the upload state in an indefinite snackbar anchored above the map buttons.
     */
    internal fun showUploadStatus(state: PhotoUploads.State) {
        // The view may already be gone.
        if (_binding == null) return

        // Drop any pending fade of an earlier summary.
        uploadStatusFade?.let { binding.root.removeCallbacks(it) }
        uploadStatusFade = null

        val text = when (state) {
            is PhotoUploads.State.Idle -> null
            is PhotoUploads.State.Working -> if (state.waitingForPlace) {
                getString(R.string.photo_upload_waiting, state.current, state.total)
            } else {
                getString(R.string.photo_upload_progress, state.current, state.total)
            }
            is PhotoUploads.State.Done -> uploadSummaryText(state.summary)
        }

        if (text == null) {
            uploadStatus?.dismiss()
            uploadStatus = null
            return
        }

        // A bar the user swiped away is replaced with a fresh one. A live bar is updated in place.
        val bar = uploadStatus?.takeIf { it.isShownOrQueued }
            ?: Snackbar.make(binding.root, text, Snackbar.LENGTH_INDEFINITE)
                .setAnchorView(binding.mapFabs)
                .also { uploadStatus = it; it.show() }

        bar.setText(text)
        if (state is PhotoUploads.State.Done) {
            if (state.summary.mayFade) {
                // A summary that may fade is cleared after six seconds.
                uploadStatusFade = Runnable { PhotoUploads.clear() }
                // 6_000 ms is six seconds. Clearing leads to Idle, which dismisses the bar.
                binding.root.postDelayed(uploadStatusFade!!, 6_000)
            } else {
                // Otherwise it stays until dismissed.
                bar.setAction(R.string.photo_upload_dismiss) { PhotoUploads.clear() }
            }
        }
    }

    private fun uploadSummaryText(summary: PhotoUploads.Summary): String? {
        val parts = buildList {
            if (summary.placed > 0) add(resources.getQuantityString(R.plurals.photo_placed, summary.placed, summary.placed))
            if (summary.skipped > 0) add(getString(R.string.photo_skipped, summary.skipped))
            if (summary.failed > 0) {
                val count = resources.getQuantityString(R.plurals.upload_photos_failed, summary.failed, summary.failed)
                val why = summary.distinctReasons.joinToString(" · ") { reasonText(it) }
                // With no reason text only the count is shown, otherwise count and reasons are
                // joined by a dash.
                add(if (why.isBlank()) count else "$count — $why")
            }
        }
        // All counts zero gives null, and the bar is then dismissed as for Idle.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    private fun reasonText(reason: UploadFailure): String = when (reason) {
        is UploadFailure.NoConnection -> getString(R.string.photo_fail_no_connection)
        is UploadFailure.TooLarge -> getString(R.string.photo_fail_too_large)
        is UploadFailure.SignedOut -> getString(R.string.photo_fail_signed_out)
        is UploadFailure.Unreadable -> getString(R.string.photo_fail_unreadable)
        is UploadFailure.Refused ->
            if (reason.detail.isNullOrBlank()) getString(R.string.photo_fail_refused_plain, reason.status)
            else getString(R.string.photo_fail_refused_detail, reason.status, reason.detail)
        is UploadFailure.Unknown ->
            if (reason.label.isNullOrBlank()) getString(R.string.photo_fail_unknown_plain)
            else getString(R.string.photo_fail_unknown_labelled, reason.label)
    }

    // --- Where was this taken? ------------------------------------------------

    /**
     * Ask where a photo was taken: one of the six places nearest the map centre, a spot on the
     * map, or a new place. Resolves exactly once, however the dialog is left.
     */
    private suspend fun askWhereThisWasTaken(): Long? = suspendCancellableCoroutine { cont ->
        val ctx = requireContext()

        // Captured once: the same centre ranks the places, starts the spot picker and is the
        // fallback position.
        val centre = binding.mapView.mapCenter
        // Distances are measured from the current map centre, and at most six places are offered.
        val places = viewModel.pois.value
            .sortedBy { metresFromCentre(it.lat, it.lng) }
            .take(6)

        // The nearest places first, then a spot on the map, then a new place.
        val labels = places
            .map { "${it.title} ·${formatMetres(metresFromCentre(it.lat, it.lng))}" }
            .plus(getString(R.string.photo_place_on_map))
            .plus(getString(R.string.photo_place_new))

        // The first answer resumes the coroutine and later ones are dropped, since a second resume
        // would throw. The isActive check skips a continuation that was already cancelled.
        val answer = once<Long?> { if (cont.isActive) cont.resume(it) }

        // Set when an item was chosen, so the dismissal that follows does not answer null.
        var handingOver = false

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(placeDialogTitle())
            .setItems(labels.toTypedArray()) { _, which ->
                when {
                    // Items are the nearest places, then "on map", then "new". With six places,
                    // 0–5 pick a place, 6 picks a spot and 7 makes a new place. With fewer places
                    // the last two indices shift down.
                    which < places.size -> {
                        // Choosing an item dismisses the dialog, so the flag must be set before
                        // that dismissal reaches the listener.
                        handingOver = true
                        answer(places[which].id)
                    }
                    which == places.size -> {
                        // The answer for a map spot arrives only after the spot picker and the
                        // save finish, long after this dialog has closed.
                        handingOver = true
                        pickWaypointSpot(centre) { coords ->
                            val trek = currentTrek
                            if (coords != null && trek != null) {
                                viewModel.addTrekPoi(
                                    trek.id, "Untitled", "other",
                                    null, null, coords.first, coords.second,
                                ) { result ->
                                    result.onSuccess { refreshCurrentTrek(); answer(null) }
                                        .onFailure {
                                            Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show()
                                            // A failed save still answers null so the waiting
                                            // upload is never left suspended.
                                            answer(null)
                                        }
                                }
                            } else {
                                // Without a trek, or with no spot chosen, a place is saved
                                // quietly. A missing spot falls back to the centre captured when
                                // the dialog opened.
                                viewModel.addPoiQuietly(
                                    "Untitled", "other",
                                    coords?.first ?: centre.latitude,
                                    coords?.second ?: centre.longitude,
                                ) { result -> answer(result.getOrNull()?.id) }
                            }
                        }
                    }
                    else -> {
                        handingOver = true
                        exitPlaceMode()
                        answer(null)
                    }
                }
            }
            .setNegativeButton(R.string.photo_place_skip) { _, _ -> answer(null) }
            .setOnDismissListener {
                if (!handingOver) answer(null)
            }
        dialog.show()
    }
}
