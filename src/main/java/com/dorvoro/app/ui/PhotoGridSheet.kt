/*
 * Shows the device's photos in a three-column grid inside a full-height bottom sheet, lets the
 * user toggle any number of them, and hands the picked URIs back through the parent fragment
 * manager as a fragment result. The selection lives in one ordered set that is restored from the
 * saved-state bundle when the sheet is recreated. toggle and updateConfirm keep the confirm
 * button's state and label in step with that set. The photo list loads in a coroutine tied to the
 * view lifecycle; when no photos come back, the empty reason picks the message and whether the
 * settings button appears.
 */
package com.dorvoro.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.dorvoro.app.R
import com.dorvoro.app.data.DevicePhoto
import com.dorvoro.app.data.DevicePhotos
import com.dorvoro.app.data.EmptyReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A full-height bottom sheet listing the photos on the device in a multi-select grid.
 *
 * It targets one of two things, chosen by [ARG_TARGET]: [TARGET_LOOSE] or [TARGET_SESSION]. Either way
 * the pick comes back as [RESULT_URIS] tagged with [RESULT_TARGET] under [REQUEST_KEY].
 */
class PhotoGridSheet : BottomSheetDialogFragment() {

    /** The photos picked so far, in the order they were picked. */
    private val selected = LinkedHashSet<Uri>()
    /**
     * Set only between onViewCreated and onDestroyView; outside that window updateConfirm returns
     * early, so a toggle then changes only the set.
     */
    private var confirm: MaterialButton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.sheet_photo_grid, container, false)

    override fun onStart() {
        super.onStart()
        // If there is no dialog or no design_bottom_sheet view, the sheet keeps its default height
        // and state.
        val sheet = dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?: return
        BottomSheetBehavior.from(sheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            // With skipCollapsed set, dragging down from expanded dismisses the sheet instead of
            // stopping at the peek height.
            skipCollapsed = true
        }
        // Open the sheet at full height.
        sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copying into an ArrayList keeps the pick order of the LinkedHashSet in the bundle.
        outState.putParcelableArrayList(STATE_SELECTED, ArrayList(selected))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored before updateConfirm and before the adapter's isSelected reads the set, so
        // after a rotation the button count and the checked cells both match.
        savedInstanceState?.getParcelableArrayList<Uri>(STATE_SELECTED)?.let { selected += it }

        val grid = view.findViewById<RecyclerView>(R.id.photoGrid)
        val empty = view.findViewById<TextView>(R.id.emptyMessage)
        val grant = view.findViewById<MaterialButton>(R.id.grantAccess)

        confirm = view.findViewById<MaterialButton>(R.id.confirm).apply {
            setOnClickListener {
                parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle().apply {
                    putParcelableArrayList(RESULT_URIS, ArrayList(selected))
                    // The target is read from the arguments when the button is clicked; it is null
                    // if the sheet was built without of.
                    putString(RESULT_TARGET, arguments?.getString(ARG_TARGET))
                })
                // The result is set before dismiss, so the listener receives it even though the
                // sheet closes right away.
                dismiss()
            }
        }
        updateConfirm()
        grant.setOnClickListener { openAppSettings() }

        grid.layoutManager = GridLayoutManager(requireContext(), COLUMNS)

        // The MediaStore query runs off the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            val appContext = requireContext().applicationContext
            val access = DevicePhotos.accessOf(appContext)
            val photos = withContext(Dispatchers.IO) { DevicePhotos.query(appContext) }
            if (!isAdded) return@launch  // the sheet may be gone by the time the query returns
            // Any reason other than NOT_EMPTY replaces the grid with the empty state, so no
            // adapter is attached.
            val reason = DevicePhotos.emptyReason(photos.size, access)
            if (reason != EmptyReason.NOT_EMPTY) {
                showEmpty(grid, empty, grant, reason)
            } else {
                // isSelected reads the live set, so cells reflect later toggles without the
                // adapter keeping its own copy.
                grid.adapter = PhotoGridAdapter(
                    scope = viewLifecycleOwner.lifecycleScope,
                    cellSize = cellSize(),
                    isSelected = { it.uri in selected },
                    onToggle = ::toggle,
                ).apply { submitList(photos) }
            }
        }
    }

    /**
     * Integer division of the screen width: 1080 px gives 360 px cells, and 1081 px also gives 360
     * px, leaving 1 px unused.
     */
    private fun cellSize(): Int =
        resources.displayMetrics.widthPixels / COLUMNS

    private fun toggle(photo: DevicePhoto) {
        // remove returns false when the URI was absent, so the same call both unselects and
        // selects, and a re-picked photo moves to the end of the order.
        if (!selected.remove(photo.uri)) selected.add(photo.uri)
        updateConfirm()
    }

    private fun updateConfirm() {
        val button = confirm ?: return
        button.isEnabled = selected.isNotEmpty()
        // The count is passed twice: once to choose the plural form and once as the format
        // argument, so two picks show the plural text for 2.
        button.text = if (selected.isEmpty()) {
            getString(R.string.photo_grid_confirm_none)
        } else {
            // A plural — not a hardcoded "s" — so locales that pluralize differently stay right.
            button.resources.getQuantityString(
                R.plurals.photo_grid_confirm, selected.size, selected.size,
            )
        }
    }

    private fun showEmpty(
        grid: RecyclerView,
        empty: TextView,
        grant: MaterialButton,
        reason: EmptyReason,
    ) {
        grid.isVisible = false
        empty.isVisible = true
        empty.setText(
            when (reason) {
                // Every other reason falls through to the no-photos text.
                EmptyReason.ONLY_SELECTED_PHOTOS -> R.string.photo_grid_limited_access
                EmptyReason.NO_ACCESS -> R.string.photo_grid_no_access
                else -> R.string.photo_grid_no_photos
            },
        )
        // Only a missing or partial permission can be fixed from the app's settings.
        grant.isVisible = reason == EmptyReason.ONLY_SELECTED_PHOTOS ||
            reason == EmptyReason.NO_ACCESS
    }

    private fun openAppSettings() {
        // Builds a package: URI from this app's package name, which opens the system details
        // screen for this app.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", requireContext().packageName, null),
        )
        startActivity(intent)
    }

    override fun onDestroyView() {
        // Releases the button so the destroyed view is not held while the fragment itself lives
        // on.
        confirm = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "PhotoGridSheet"

        /**
         * The result is set on parentFragmentManager, so a listener for this key must be
         * registered there.
         */
        const val REQUEST_KEY = "photo_grid_pick"
        const val RESULT_URIS = "uris"
        const val RESULT_TARGET = "target"

        const val TARGET_LOOSE = "loose"
        const val TARGET_SESSION = "session"

        /**
         * Shares the string "target" with RESULT_TARGET, but the two are written into different
         * bundles.
         */
        private const val ARG_TARGET = "target"
        private const val COLUMNS = 3
        private const val STATE_SELECTED = "selected"

        /** A sheet that will deliver its pick back as [target]. */
        fun of(target: String): PhotoGridSheet = PhotoGridSheet().apply {
            arguments = bundleOf(ARG_TARGET to target)
        }
    }
}
