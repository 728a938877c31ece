/*
 * Shows a list of photos as a full-screen, horizontally snapping pager inside a dialog, with a
 * footer that describes and acts on the photo at the current page. The list comes in as JSON in
 * the arguments, built by the companion `of` factories. It is decoded in onCreate and written back
 * into saved state, so edits survive recreation. `index` is the shared state that links the pager
 * position to the footer: the pager writes it when a swipe settles, and paintFooter reads it to
 * draw the caption, the buttons, the visibility label and the related strip. Edits call the
 * repository in the view's lifecycle scope, patch the in-memory list on success and repaint; map
 * actions hand results to the host through fragment results and PreferenceHelper before
 * dismissing.
 */
package com.dorvoro.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.PhotoDto
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.RouteRepository
import com.dorvoro.app.data.SharedContent
import com.dorvoro.app.data.VisibilityDefaults
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.util.PhotoSet
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.Related
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.util.Locale

/**
 * Full-screen pager over a set of photos, with a footer of per-photo actions.
 */
class PhotoViewer : DialogFragment() {

    /**
     * What the viewer keeps about each photo, for both our own photos and shared ones.
     */
    @Serializable
    data class Photo(
        val id: Long,
        val caption: String?,
        val takenAt: String?,
        val thumbPath: String?,
        val filePath: String?,
        val lat: Double?,
        val lng: Double?,
        /** What the photo belongs to, as readable text. */
        val belongsTo: String? = null,
        /** Our visibility wire value; null for shared photos. */
        val visibility: String? = null,
        val followsParent: Boolean = false,
        /** The activity or place the photo sits on; null when it stands on its own. */
        val activityId: Long? = null,
        val poiId: Long? = null,
        val moderationHidden: Boolean = false,
        /** A friend's photo: the editing actions are hidden and reporting is offered. */
        val readOnly: Boolean = false,
        /** Owner of a shared photo. */
        val ownerUsername: String? = null,
        val ownerName: String? = null,
    )

    /**
     * Position in photos of the page on screen; it is set from the tapped id or saved state, and
     * later by the scroll listener or after a delete.
     */
    private var index: Int = 0

    /**
     * The working copy of the photos: caption, visibility and delete results change it in place,
     * so saved state carries the edits. The adapter reads it directly, so every removal needs a
     * matching adapter notify.
     */
    internal var photos: MutableList<Photo> = mutableListOf()

    /** Parent visibility per photo id, fetched once when the view is created. */
    private val parents: MutableMap<Long, Visibility?> = mutableMapOf()

    /** Each page's image load, cancelled when its view recycles. */
    private val loads: MutableMap<android.widget.ImageView, Job> = mutableMapOf()

    /** The photo id the related strip was built for. */
    private var relatedFor: Long? = null

    /**
     * Coroutine that fills the related strip. It is cancelled before a new strip starts, so a slow
     * response for the previous photo cannot add rows under the new one.
     */
    private var related: Job? = null

    /**
     * Looked up from the application on every access; requireActivity throws when the fragment is
     * detached, so use it only while added.
     */
    val repository: RouteRepository
        get() = (requireActivity().application as DorvoroApplication).routeRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_Dorvoro_PhotoViewer)
        // Saved state is read before the arguments, so edits made before a rotation are kept. A
        // missing or undecodable string gives an empty list, and onViewCreated then dismisses
        // straight away.
        photos = runCatching {
            json.decodeFromString(
                ListSerializer(Photo.serializer()),
                savedInstanceState?.getString(STATE_PHOTOS) ?: requireArguments().getString(ARG_PHOTOS) ?: ""
            )
        }.getOrDefault(emptyList()).toMutableList()
        // A fresh open starts at the photo that was tapped; a rotation keeps the swiped-to page.
        index = if (savedInstanceState == null) {
            // ARG_START holds a photo id, not a position.
            val start = requireArguments().getLong(ARG_START)
            // With ids [7, 9, 12], a start of 9 gives index 1; a start of 5 matches nothing, so -1
            // is raised to page 0.
            photos.indexOfFirst { it.id == start }.coerceAtLeast(0)
        } else {
            savedInstanceState.getInt(STATE_INDEX)
        }
        // The visibility sheet posts its pick on the child manager. The pick applies to whichever
        // photo is current when it arrives, and undo is offered.
        childFragmentManager.setFragmentResultListener(
            VISIBILITY_KEY, this
        ) { _, result ->
            val choice = result.getString("choice") ?: return@setFragmentResultListener
            val photo = current() ?: return@setFragmentResultListener
            changeVisibility(photo.id, choice, undoable = true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INDEX, index)
        // The whole list is stored, not only the ids, because captions, visibility and deletions
        // exist only in memory here.
        outState.putString(STATE_PHOTOS, json.encodeToString(ListSerializer(Photo.serializer()), photos))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_photo_viewer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (photos.isEmpty()) {
            // State loss is allowed because this can run while state is already saved, for example
            // when the view is rebuilt from an empty restored list.
            dismissAllowingStateLoss()
            return
        }
        val pager = view.findViewById<RecyclerView>(R.id.photo_pager)
        pager.layoutManager = LinearLayoutManager(
            requireContext(), RecyclerView.HORIZONTAL, false
        )
        pager.adapter = PageAdapter()
        // The snap helper makes each swipe settle on exactly one page; scrollToPosition then
        // restores the remembered page.
        PagerSnapHelper().attachToRecyclerView(pager)
        pager.scrollToPosition(index)
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
                // Only a settled pager counts, so the footer is not repainted on every frame of a
                // swipe.
                if (state != RecyclerView.SCROLL_STATE_IDLE) return
                // While a page is partly off screen this returns NO_POSITION (-1), which the range
                // check below rejects.
                val current = (rv.layoutManager as LinearLayoutManager)
                    .findFirstCompletelyVisibleItemPosition()
                // Comparing with index skips a repaint when a swipe snaps back to the same page.
                if (current in photos.indices && current != index) {
                    index = current
                    paintFooter()
                }
            }
        })
        view.findViewById<MaterialButton>(R.id.photo_viewer_close)
            .setOnClickListener { dismiss() }
        view.findViewById<MaterialButton>(R.id.photo_viewer_show_on_map)
            .setOnClickListener { showOnMap() }
        view.findViewById<MaterialButton>(R.id.photo_viewer_caption_edit)
            .setOnClickListener { editCaption() }
        view.findViewById<MaterialButton>(R.id.photo_viewer_delete)
            .setOnClickListener { confirmDelete() }
        view.findViewById<MaterialButton>(R.id.photo_viewer_visibility)
            .setOnClickListener { chooseVisibility() }
        paintFooter()
        // Parent visibility is fetched one photo at a time, and only for our own photos that sit
        // on an activity or place. The footer is repainted once, after all have loaded; until
        // then, the visibility label has no parent to compare with.
        viewLifecycleOwner.lifecycleScope.launch {
            for (photo in photos.filter {
                !it.readOnly && (it.activityId != null || it.poiId != null)
            }) {
                parents[photo.id] = repository.parentVisibility(photo.activityId, photo.poiId)
            }
            paintFooter()
        }
    }

    override fun onDestroyView() {
        // Loads are keyed by ImageViews that die with this view, so they are cancelled and the map
        // is emptied to drop references to them.
        for (job in loads.values) job.cancel()
        loads.clear()
        super.onDestroyView()
    }

    /** The photo at the current page index. */
    fun current(): Photo? = photos.getOrNull(index)

    // ── Footer ──────────────────────────────────────────────────────────────────

    private fun paintFooter() {
        // Called after every change of page or data; it does nothing while there is no view or
        // when index is outside the list.
        val view = view ?: return
        val photo = current() ?: return
        ModerationUi.badge(
            view.findViewById(R.id.photo_viewer_moderation), photo.moderationHidden
        )
        val caption = view.findViewById<TextView>(R.id.photo_viewer_caption)
        caption.text = photo.caption.orEmpty()
        caption.visibility = if (photo.caption.isNullOrBlank()) View.GONE else View.VISIBLE
        val belongs = view.findViewById<TextView>(R.id.photo_viewer_belongs)
        belongs.text = photo.belongsTo.orEmpty()
        belongs.visibility =
            if (photo.belongsTo.isNullOrBlank()) View.GONE else View.VISIBLE
        // "yyyy-MM-ddTHH:mm" shown with a space instead of the T.
        val taken = photo.takenAt?.take(16)?.replace('T', ' ')
        view.findViewById<TextView>(R.id.photo_viewer_meta).text =
            taken ?: getString(R.string.photo_taken_unknown)
        val position = view.findViewById<TextView>(R.id.photo_viewer_position)
        // Shows index + 1 of the total, e.g. index 0 among 3 photos gives 1 and 3; hidden when
        // there is only one photo.
        position.text = getString(R.string.photo_position, index + 1, photos.size)
        position.visibility = if (photos.size > 1) View.VISIBLE else View.GONE
        // Only our own photos with a coordinate can be shown on the map.
        view.findViewById<MaterialButton>(R.id.photo_viewer_show_on_map).visibility =
            if (!photo.readOnly && photo.lat != null && photo.lng != null) View.VISIBLE else View.GONE
        val editable = if (photo.readOnly) View.GONE else View.VISIBLE
        view.findViewById<MaterialButton>(R.id.photo_viewer_caption_edit).visibility = editable
        view.findViewById<MaterialButton>(R.id.photo_viewer_delete).visibility = editable
        // Reporting is offered for a friend's photo only.
        val report = view.findViewById<MaterialButton>(R.id.photo_viewer_report)
        report.visibility = if (photo.readOnly) View.VISIBLE else View.GONE
        // The listener is set on every repaint so that it captures the photo shown now, not the
        // one from an earlier page.
        report.setOnClickListener {
            ReportSheet.show(childFragmentManager, "photo", photo.id, photo.caption)
        }

        paintVisibility(view.findViewById(R.id.photo_viewer_visibility), photo)
        paintRelated(view, photo)
    }

    /** Rebuilds the related strip, once per photo shown. */
    private fun paintRelated(view: View, photo: Photo) {
        // paintFooter runs after every edit, but the strip is rebuilt only when the shown id
        // changes, so a caption save does not reload it. After a delete, the next photo has a new
        // id and gets a fresh strip.
        if (relatedFor == photo.id) return
        relatedFor = photo.id
        related?.cancel()
        val scroll = view.findViewById<View>(R.id.photo_viewer_related_scroll)
        val row = view.findViewById<LinearLayout>(R.id.photo_viewer_related)
        // The strip starts empty and hidden for each new photo, so the previous photo's rows never
        // show under it.
        row.removeAllViews()
        scroll.visibility = View.GONE
        val owner = photo.ownerUsername
        // A shared photo with no known owner has nothing to relate to.
        if (photo.readOnly && owner == null) return
        // A friend context carries the username and a display name, falling back to the username
        // when no name is known.
        val whose = when {
            photo.readOnly && owner != null -> Related.Context.Friend(
                owner, photo.ownerName ?: owner
            )
            else -> Related.Context.Own
        }
        related = viewLifecycleOwner.lifecycleScope.launch {
            paintRelatedGroups(whose, photo, scroll, row)
        }
    }

    /** Related photo groups of a friend's content; empty when the request fails. */
    suspend fun friendGroups(username: String, photoId: Long): Map<Related.Group, List<Related.Row>> {
        // The request runs on the IO dispatcher; any thrown error becomes null and then an empty
        // map, so the strip simply has no friend groups.
        val dto = runCatching {
            withContext(Dispatchers.IO) {
                SharedContent(ApiClient.social(requireContext())).related(username, "photos", photoId)
            }
        }.getOrNull() ?: return emptyMap()
        // Of the returned groups, only the two photo groups pass the filter.
        return Related.fromDto(dto) {
            it.group == Related.Group.PHOTOS || it.group == Related.Group.FRIENDS_PHOTOS
        }
    }

    /** A line naming related content; tappable when it resolves to something to open. */
    fun link(r: Related.Row, whose: Related.Context): TextView = TextView(requireContext()).apply {
        val title = r.title.orEmpty()
        // Any group other than activities or routes uses the place wording.
        val base = when (r.group) {
            Related.Group.ACTIVITIES -> getString(R.string.related_viewer_activity, title)
            Related.Group.ROUTES -> getString(R.string.related_viewer_route, title)
            else -> getString(R.string.related_viewer_place, title)
        }
        val how = when (r.link) {
            Related.Link.TAKEN_DURING -> getString(R.string.related_link_during)
            Related.Link.NEAR -> getString(R.string.related_link_near)
            else -> null
        }
        // Joined with a middle dot. The link wording is lowercased with the root locale, so the
        // result does not depend on the device's case rules.
        text = if (how != null) "$base \u00b7 ${how.lowercase(Locale.ROOT)}" else base
        setTextColor(Color.WHITE)
        textSize = 13f
        // 10 dp converted to pixels; at density 2.0 this gives 20 px of side padding, and the 48
        // dp minimum height gives 96 px.
        val pad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        minHeight = (48 * resources.displayMetrics.density).toInt()
        gravity = Gravity.CENTER_VERTICAL
        // A null target means nothing resolves to open; the line then stays plain text, with no
        // ripple and no click.
        val target = Related.target(whose, r)?.let { RelatedCard.intent(requireContext(), it) }
        if (target != null) {
            // The theme's selectable background gives the tap ripple; the TypedArray is recycled
            // once the drawable is read.
            val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            val drawable = attrs.getDrawable(0)
            attrs.recycle()
            background = drawable
            setOnClickListener {
                // The dialog is dismissed before the new screen starts, so it is gone when the
                // user comes back.
                dismiss()
                startActivity(target)
            }
        }
    }

    /** A line that shows the related set on the map. */
    fun fitLink(fit: Related.Fit): TextView = TextView(requireContext()).apply {
        // Unlike link, this line is bold and always clickable.
        text = getString(R.string.related_show_on_map)
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        textSize = 13f
        val pad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        minHeight = (48 * resources.displayMetrics.density).toInt()
        gravity = Gravity.CENTER_VERTICAL
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        val drawable = attrs.getDrawable(0)
        attrs.recycle()
        background = drawable
        setOnClickListener { presentOnMap(fit) }
    }

    /** Stores the fit for the map, closes the viewer and brings up the map if it is elsewhere. */
    private fun presentOnMap(fit: Related.Fit) {
        val host = requireActivity()
        // The fit is stored first, so it is already in place when the map reacts. The fragment
        // result carries an empty bundle and serves only as a signal.
        PreferenceHelper.setPendingFit(host, fit)
        parentFragmentManager.setFragmentResult(REQUEST_FIT_KEY, Bundle())
        dismiss()
        // Inside MainActivity the map is already under the dialog; any other host asks for the map
        // and finishes itself.
        if (host !is MainActivity) {
            PreferenceHelper.requestMap(host)
            host.finish()
        }
    }

    private fun paintVisibility(button: MaterialButton, photo: Photo) {
        val visibility = Visibility.fromWire(photo.visibility)
        // Hidden for a friend's photo and when the wire value does not map to a Visibility, which
        // includes a photo that follows its parent with a null value.
        if (photo.readOnly || visibility == null) {
            button.visibility = View.GONE
            return
        }
        val hasParent = photo.activityId != null || photo.poiId != null
        // Combines the photo's own setting, the follow flag, whether it has a parent, the fetched
        // parent visibility and the user's default for photos; only whether the result is null is
        // used below.
        val exception = Audience.photoException(
            visibility,
            photo.followsParent,
            hasParent,
            parents[photo.id],
            VisibilityDefaults.get(requireContext()).get(ContentKind.PHOTO)
        )
        val label = getString(AudienceUi.label(visibility))
        // The follow note wins. The exception note needs a non-null parent visibility, so it
        // cannot show before the fetch in onViewCreated has finished.
        button.text = when {
            photo.followsParent -> getString(
                R.string.photo_visibility_with_note,
                label,
                getString(R.string.visibility_photo_follows)
            )
            exception != null && hasParent && parents[photo.id] != null -> getString(
                R.string.photo_visibility_with_note,
                label,
                getString(
                    R.string.visibility_photo_exception,
                    getString(AudienceUi.label(parents[photo.id]!!))
                )
            )
            else -> label
        }
        button.setIconResource(AudienceUi.icon(visibility))
        button.visibility = View.VISIBLE
    }

    private fun chooseVisibility() {
        val photo = current() ?: return
        if (photo.readOnly) return
        // Guards against a double tap opening two sheets.
        if (childFragmentManager.findFragmentByTag("VisibilitySheet") != null) return
        // 0 is passed when the photo sits on neither an activity nor a place.
        val followLabel = if (photo.activityId != null) R.string.visibility_follow_activity
            else if (photo.poiId != null) R.string.visibility_follow_place
            else 0
        VisibilitySheet.of(
            VISIBILITY_KEY,
            R.string.visibility_sheet_photo,
            photo.caption,
            when {
                // "follow" is the same string that changeVisibility compares against and that the
                // sheet's pick is matched with.
                photo.followsParent -> "follow"
                else -> photo.visibility
            },
            VisibilityDefaults.get(requireContext()).get(ContentKind.PHOTO),
            followLabel
        ).show(childFragmentManager, "VisibilitySheet")
    }

    private fun changeVisibility(photoId: Long, choice: String, undoable: Boolean) {
        // The photo is looked up by id, not by index, because the user may have swiped since the
        // sheet opened.
        val at = photos.indexOfFirst { it.id == photoId }
        if (at < 0) return
        val before = photos[at]
        val previous = if (before.followsParent) "follow" else before.visibility
        // Picking the current setting again makes no request.
        if (choice == previous) return
        // Null means the photo follows its parent.
        val visibility = Visibility.fromWire(choice)
        viewLifecycleOwner.lifecycleScope.launch {
            // The outcome is one of three cases: Saved, Locked or Failed.
            val outcome = repository.setPhotoVisibility(requireContext(), photoId, visibility)
            // The view may be gone by the time the request returns; in that case nothing is
            // updated or shown.
            val root = view ?: return@launch
            when (outcome) {
                is Audience.Outcome.Saved -> {
                    // The position is looked up again because the list may have changed, for
                    // example through a delete, while the request was running.
                    val now = photos.indexOfFirst { it.id == photoId }
                    if (now >= 0) {
                        // Stores the visibility the repository reports back; a null choice marks
                        // the photo as following its parent.
                        photos[now] = photos[now].copy(
                            visibility = outcome.visibility?.wire,
                            followsParent = visibility == null
                        )
                    }
                    paintFooter()
                    val message = when (visibility) {
                        null -> getString(R.string.visibility_saved_follow)
                        else -> getString(
                            R.string.visibility_saved,
                            getString(AudienceUi.label(visibility))
                        )
                    }
                    val bar = Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                    // Undo reapplies the earlier setting with undoable false, so the undo's own
                    // snackbar offers no further undo. A photo that had neither a visibility nor a
                    // follow flag gets no undo.
                    if (undoable && previous != null) {
                        bar.setAction(R.string.visibility_undo) {
                            changeVisibility(photoId, previous, undoable = false)
                        }
                    }
                    bar.show()
                }
                is Audience.Outcome.Locked -> toast(
                    outcome.reason ?: getString(R.string.visibility_strava_reason)
                )
                is Audience.Outcome.Failed -> toast(
                    AudienceUi.failureText(requireContext(), outcome.failure)
                )
            }
        }
    }

    // ── Actions that change content ─────────────────────────────────────────────

    private fun showOnMap() {
        val photo = current() ?: return
        // Both coordinates are needed; the button is also hidden in paintFooter when either is
        // missing.
        val lat = photo.lat ?: return
        val lng = photo.lng ?: return
        // The coordinates go to the parent manager under REQUEST_KEY; showOnMapInstead is one
        // listener for it.
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(RESULT_SHOW_LAT to lat, RESULT_SHOW_LNG to lng)
        )
        dismiss()
    }

    private fun editCaption() {
        val photo = current() ?: return
        val input = EditText(requireContext()).apply {
            setText(photo.caption.orEmpty())
            setSingleLine(false)
            // Caps typed and pasted text at PhotoSet.CAPTION_MAX characters.
            filters = arrayOf(InputFilter.LengthFilter(PhotoSet.CAPTION_MAX))
            // 20 dp of side padding, with half of that at the top.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.photo_edit_caption)
            .setView(input)
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(R.string.photo_caption_save) { _, _ ->
                saveCaption(photo.id, input.text.toString())
            }
            .show()
    }

    private fun saveCaption(photoId: Long, caption: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { repository.setPhotoCaption(requireContext(), photoId, caption) }
                .onFailure {
                    // Cancellation is rethrown so that leaving the screen ends the job instead of
                    // showing a failure toast.
                    if (it is CancellationException) throw it
                    toast(getString(R.string.photo_caption_failed, reason(it)))
                    return@launch
                }
            val at = photos.indexOfFirst { it.id == photoId }
            // Stores the value PhotoSet.caption derives from the typed text, not the raw input.
            if (at >= 0) photos[at] = photos[at].copy(caption = PhotoSet.caption(caption))
            paintFooter()
        }
    }

    private fun confirmDelete() {
        val photo = current() ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.photo_delete_title)
            .setMessage(R.string.photo_delete_message)
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(R.string.photo_delete) { _, _ -> delete(photo.id) }
            .show()
    }

    private fun delete(photoId: Long) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { repository.deletePhoto(requireContext(), photoId) }
                .onFailure {
                    // Rethrown for the same reason as in saveCaption: a cancelled job must not
                    // report a failure.
                    if (it is CancellationException) throw it
                    toast(getString(R.string.photo_delete_failed, reason(it)))
                    return@launch
                }
            // Drop the cached image of the deleted photo.
            PhotoImages.forget(photoId)
            // Looked up by id again; if the photo is already gone from the list, only the cached
            // image is dropped.
            val at = photos.indexOfFirst { it.id == photoId }
            if (at < 0) return@launch
            // Computed from the size before removal; a negative result means nothing is left to
            // show, so the viewer closes.
            val next = PhotoSet.indexAfterRemoval(photos.size, at)
            photos.removeAt(at)
            if (next < 0) {
                dismiss()
                return@launch
            }
            index = next
            view?.findViewById<RecyclerView>(R.id.photo_pager)?.let { pager ->
                pager.adapter?.notifyItemRemoved(at)
                pager.scrollToPosition(index)
            }
            paintFooter()
        }
    }

    private fun reason(error: Throwable?): String = when (error) {
        is HttpException -> "HTTP ${error.code()}"
        null -> getString(R.string.photo_reason_unknown)
        else -> error.message ?: getString(R.string.photo_reason_unknown)
    }

    private fun toast(text: String) {
        // requireContext throws once the fragment is detached, and a late result can arrive after
        // that.
        if (isAdded) Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
    }

    // ── Pages ───────────────────────────────────────────────────────────────────

    /** One full-size photo per page. */
    internal inner class PageAdapter : RecyclerView.Adapter<PageAdapter.PageHolder>() {

        override fun getItemCount(): Int = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder = PageHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_photo_page, parent, false)
        )

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            // Bound by position straight from the shared list, so the list and the adapter
            // notifications must stay in step.
            holder.bind(photos[position])
        }

        override fun onViewRecycled(holder: PageHolder) {
            // Cancels the page's load so a late image does not paint into a view that has been
            // reused for another photo.
            holder.cancel()
            super.onViewRecycled(holder)
        }

        inner class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val image = view.findViewById<android.widget.ImageView>(R.id.photo_page_image)
            internal val progress = view.findViewById<ProgressBar>(R.id.photo_page_progress)

            /**
             * Forced to fill the pager in both directions, so that the snap helper moves exactly
             * one photo per swipe.
             */
            init {
                // Each page fills the pager.
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT
                )
            }

            fun bind(photo: Photo) {
                // Any load still running for this ImageView is cancelled before a new one starts.
                cancel()
                // Show the cached tile until the full image arrives.
                image.setImageBitmap(PhotoImages.cachedTile(photo.id))
                progress.visibility = View.VISIBLE
                image.contentDescription = photo.caption ?: getString(R.string.photo_one)
                // The job is keyed by the ImageView and runs in the view's lifecycle scope, so it
                // ends with the view as well as on recycle or rebind.
                loads[image] = viewLifecycleOwner.lifecycleScope.launch {
                    loadFullImage(photo, this@PageHolder)
                }
            }

            fun cancel() {
                loads.remove(image)?.cancel()
            }
        }
    }

    companion object {
        const val TAG = "PhotoViewer"

        /** Server path of a photo's full file. */
        fun filePathFor(id: Long) = "/api/photos/$id/file"

        private const val STATE_INDEX = "index"

        private const val STATE_PHOTOS = "photos"

        const val REQUEST_KEY = "photo_viewer"

        const val RESULT_SHOW_LAT = "show_lat"
        const val RESULT_SHOW_LNG = "show_lng"

        /**
         * For a viewer shown over [host]: its "show on map" frames the spot on the map, which is
         * shown in place of [host].
         */
        fun showOnMapInstead(host: FragmentActivity) =
            host.supportFragmentManager.setFragmentResultListener(REQUEST_KEY, host) { _, result ->
                val lat = result.getDouble(RESULT_SHOW_LAT)
                val lng = result.getDouble(RESULT_SHOW_LNG)
                PreferenceHelper.setPendingFit(host, Related.Fit(Related.Box(lat, lat, lng, lng), photos = true, places = false))
                PreferenceHelper.requestMap(host)
                host.finish()
            }

        /** Posted before dismissing; the fit itself is stored through `PreferenceHelper.setPendingFit`. */
        const val REQUEST_FIT_KEY = "photo_viewer_fit"

        private const val VISIBILITY_KEY = "photo_visibility"

        private const val ARG_PHOTOS = "photos"

        private const val ARG_START = "start"

        /**
         * Unknown keys are ignored, so stored JSON with fields this Photo lacks still decodes.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * From a cached row; the file path is always the server path built from the id.
         */
        fun of(photo: CachedPhoto, belongsTo: String? = null) = Photo(
            id = photo.id,
            caption = photo.caption,
            takenAt = photo.takenAt,
            thumbPath = photo.thumbPath,
            filePath = filePathFor(photo.id),
            lat = photo.lat,
            lng = photo.lng,
            belongsTo = belongsTo,
            visibility = photo.visibility?.wire,
            followsParent = photo.followsParent,
            activityId = photo.activityId,
            poiId = photo.poiId,
            moderationHidden = photo.moderation.isHidden
        )

        /**
         * Uses the DTO's url when present and falls back to the server path; the moderation flag
         * comes from the wire state.
         */
        fun of(photo: PhotoDto) = Photo(
            id = photo.id,
            caption = photo.caption,
            takenAt = photo.takenAt,
            thumbPath = photo.thumbUrl,
            filePath = photo.url ?: filePathFor(photo.id),
            lat = photo.lat,
            lng = photo.lng,
            visibility = photo.visibility,
            followsParent = photo.followsParent,
            activityId = photo.activityId,
            poiId = photo.poiId,
            moderationHidden = ModerationState.fromWire(photo.moderationState).isHidden
        )

        /**
         * A friend's photo: readOnly, no visibility and no parent ids, so the visibility button,
         * the parent fetch and the editing actions all skip it.
         */
        fun of(
            photo: SharedPhotoDto,
            belongsTo: String?,
            ownerUsername: String,
            ownerName: String? = null
        ) = Photo(
            id = photo.id,
            caption = photo.caption,
            takenAt = photo.takenAt,
            thumbPath = photo.thumbUrl,
            filePath = photo.url,
            lat = photo.lat,
            lng = photo.lng,
            belongsTo = belongsTo,
            readOnly = true,
            ownerUsername = ownerUsername,
            ownerName = ownerName
        )

        /**
         * Photos travel as JSON in the arguments, and start is the id of the photo to open on, not
         * its position.
         */
        fun of(photos: List<Photo>, start: Long): PhotoViewer = PhotoViewer().apply {
            arguments = Bundle().apply {
                putString(ARG_PHOTOS, json.encodeToString(ListSerializer(Photo.serializer()), photos))
                putLong(ARG_START, start)
            }
        }
    }
}
