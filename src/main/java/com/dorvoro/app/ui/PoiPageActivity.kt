/*
 * Shows one place in one of two modes, chosen from the intent extras. A shared place is built from
 * the fields carried in the intent, then adds remotely loaded photos, a related card and a report
 * button. An own place is looked up by its local id and kept current from the route repository,
 * and it offers photo upload, visibility, edit and delete. The companion's builders put the same
 * extras that onCreate reads back. The edit dialog's save path ends in saveEdit, and the edit and
 * delete buttons do nothing while ownPoi is null.
 */
package com.dorvoro.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.data.FailureKind
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi
import com.dorvoro.app.databinding.ActivityPoiPageBinding
import com.dorvoro.app.util.GoogleMapsLink
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.PhotoTile
import com.dorvoro.app.util.Related
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Page of a single place: either a place shared by another user, or one of the user's own places.
 */
class PoiPageActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any other method touches a view, so every later use relies on
     * onCreate having run first.
     */
    private lateinit var binding: ActivityPoiPageBinding

    /**
     * Set only by showOwn, so it stays null for a shared place and the picker callback then
     * ignores any result.
     */
    private var ownPoiId: Long? = null

    /** Kept so the edit dialog can prefill without re-reading the database. */
    internal var ownPoi: CachedPoi? = null

    /** Picks up to ten gallery photos to add to an own place. */
    private val photoPicker = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        val id = ownPoiId ?: return@registerForActivityResult
        // The picker returns an empty list when the user backs out, and then nothing is uploaded.
        if (uris.isNotEmpty()) {
            val app = applicationContext as DorvoroApplication
            // Runs on the application's appScope rather than the activity's lifecycleScope, so the
            // upload is not tied to this page's lifecycle.
            app.appScope.launch { PhotoPickerUpload(app, uris, id)() }
        }
    }

    /**
     * The order matters: the binding is set first, then the own-mode branch runs before the
     * username check, because own intents from ownIntent carry no username.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPoiPageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing id reads as 0, and 0 is treated as no place, so the page closes at once.
        val id = intent.getLongExtra(EXTRA_ID, 0L)
        // finish returns Unit, so returning its result simply ends onCreate.
        if (id == 0L) return finish()

        // The photo viewer's "show on map" (own photos): the spot is framed on the map, which is
        // shown in place of this page.
        PhotoViewer.showOnMapInstead(this)

        // Own mode takes over the whole page from here, and the shared-place setup below never
        // runs for it.
        if (intent.getBooleanExtra(EXTRA_OWN, false)) return showOwn(id)

        // A shared place cannot be shown without its owner's username, and the name falls back to
        // that username when absent.
        val username = intent.getStringExtra(EXTRA_USERNAME) ?: return finish()
        val name = intent.getStringExtra(EXTRA_NAME) ?: username

        // The avatar extra may be null, in which case AvatarBadge gets a null URL alongside the
        // initial.
        show(fromExtras(id), name, intent.getStringExtra(EXTRA_AVATAR), own = false)
        // Reporting is offered only for shared places, and the title is read when the button is
        // clicked, not when the page is built.
        binding.poiReport.visibility = View.VISIBLE
        binding.poiReport.setOnClickListener {
            ReportSheet.show(supportFragmentManager, "poi", id, binding.poiTitle.text?.toString())
        }

        // The two loads run as separate coroutines, so either can fail alone and simply leave its
        // section hidden.
        loadPhotos(username, id, name)
        loadFriendRelated(username, id, name)
    }

    /** Builds the page from the place fields carried in the intent. */
    private fun fromExtras(id: Long): PoiPage = PoiPage.of(
        SharedPoiDto(
            id,
            intent.getStringExtra(EXTRA_TITLE) ?: "",
            intent.getStringExtra(EXTRA_CATEGORY) ?: "",
            intent.getStringExtra(EXTRA_DESCRIPTION),
            if (intent.hasExtra(EXTRA_LAT)) intent.getDoubleExtra(EXTRA_LAT, 0.0) else null,
            if (intent.hasExtra(EXTRA_LNG)) intent.getDoubleExtra(EXTRA_LNG, 0.0) else null,
        ),
    )

    /**
     * Fills the header from a PoiPage; a null category or description hides its view, so a page
     * with neither shows only the title and owner.
     */
    fun show(page: PoiPage, shownName: String, avatarUrl: String?, own: Boolean) {
        binding.poiTitle.text = page.title
        binding.poiCategory.text = page.category
        binding.poiCategory.isVisible = page.category != null
        binding.poiDescription.text = page.description
        binding.poiDescription.isVisible = page.description != null
        // The initial is the first character of the shown name upper-cased with Locale.ROOT, so
        // "maria" gives "M" and an empty name gives an empty string.
        AvatarBadge.bind(
            binding.poiOwnerInitial,
            shownName.take(1).uppercase(Locale.ROOT),
            avatarUrl,
            lifecycleScope,
        )
        // Own places show the plain name, while shared places wrap it in the shared_owner string.
        binding.poiOwner.text = if (own) shownName else getString(R.string.shared_owner, shownName)

        // Without a position, the whole row is hidden and no maps listener is set.
        val position = page.position
        binding.poiPositionRow.isVisible = position != null
        if (position != null) {
            binding.poiPosition.text = GoogleMapsLink.coordinates(position.lat, position.lng)
            binding.poiOpenMaps.setOnClickListener {
                // ACTION_VIEW with the maps URL throws ActivityNotFoundException when no installed
                // app handles it, which becomes a long toast instead of a crash.
                try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(GoogleMapsLink.url(position.lat, position.lng))),
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.map_open_in_google_maps_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Any result other than SocialResult.Ok is treated as no photos, so a failure and an empty
     * list both leave the strip hidden.
     */
    private fun loadPhotos(username: String, poiId: Long, name: String) {
        lifecycleScope.launch {
            val photos = (social { PoiPhotosLoader(this@PoiPageActivity, username, poiId)() } as? SocialResult.Ok)
                ?.value ?: emptyList()
            if (photos.isEmpty()) return@launch

            // The viewer list is built once for all photos, so each tile opens the same list
            // positioned at its own photo id.
            val viewerList = photos.map {
                PhotoViewer.of(it, getString(R.string.shared_owner, name), username, name)
            }
            photos.forEach { photo ->
                addPhotoTile(photo.caption, photo.id, photo.thumbUrl) {
                    PhotoViewer.of(viewerList, photo.id)
                        .show(supportFragmentManager, "PhotoViewer")
                }
            }
            // The strip is shown only after at least one tile was added.
            binding.poiPhotosScroll.visibility = View.VISIBLE
        }
    }

    /**
     * A failed or offline load returns without drawing the related card at all.
     */
    private fun loadFriendRelated(username: String, poiId: Long, name: String) {
        lifecycleScope.launch {
            val dto = (social { FriendRelatedDtoLoader(this@PoiPageActivity, username, poiId)() } as? SocialResult.Ok)
                ?.value ?: return@launch
            // The card gets a Friend context with both the username and the shown name, and
            // hungPhoto tells Related.fromDto which rows belong to the photos group.
            RelatedCard(this@PoiPageActivity, binding.related,
                Related.Context.Friend(username, name))
                .show(Related.fromDto(dto, ::hungPhoto))
        }
    }

    /** One of the user's own places, opened by its local id. */
    private fun showOwn(poiId: Long) {
        // Set before anything else, so the photo picker callback can already upload to this place.
        ownPoiId = poiId
        val repository = (application as DorvoroApplication).routeRepository

        // Own places show the user's "you" label instead of an owner name.
        val name = getString(R.string.feed_you)
        // Show what the intent carried right away, if it carried a title.
        val fallback = fromExtras(poiId)
        // An empty title means the intent carried only the id, as ownIntent builds it, so the
        // header waits for the observer instead of showing blanks.
        if (fallback.title.isNotEmpty()) show(fallback, name, intent.getStringExtra(EXTRA_AVATAR), own = true)
        // Adding photos is offered only on own places, and the picker is limited to images.
        binding.poiAddPhoto.visibility = View.VISIBLE
        binding.poiAddPhoto.setOnClickListener {
            photoPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        }
        // Choosing a visibility in the picker is forwarded to setOwnVisibility with this
        // repository and id.
        val picker = VisibilityPicker(
            this,
            binding.visibility,
            ContentKind.POI,
            R.string.visibility_sheet_poi,
            R.string.visibility_is_default_poi,
            { to -> setOwnVisibility(repository, poiId, to) },
        )
        // The edit and delete buttons read ownPoi when clicked, so they act on whatever place was
        // last stored there.
        binding.poiOwnActions.visibility = View.VISIBLE
        binding.poiEdit.setOnClickListener { ownPoi?.let(::showEditDialog) }
        binding.poiDelete.setOnClickListener { ownPoi?.let(::confirmDelete) }
        // Follows the local library, so an edit, a new photo or a visibility change redraws this
        // page.
        lifecycleScope.launch { observeOwnPoi(repository, poiId, fallback, picker, name) }
    }

    /**
     * Clears the strip first, so repeated calls replace the tiles rather than appending
     * duplicates.
     */
    fun showOwnPhotos(placeTitle: String, photos: List<CachedPhoto>) {
        binding.poiPhotos.removeAllViews()
        val viewerList = photos.map { PhotoViewer.of(it, getString(R.string.photo_at_place, placeTitle)) }
        photos.forEach { photo ->
            addPhotoTile(photo.caption, photo.id, photo.thumbPath) {
                PhotoViewer.of(viewerList, photo.id).show(supportFragmentManager, "PhotoViewer")
            }
        }
        // An empty list hides the strip again, for example after the last photo is gone.
        binding.poiPhotosScroll.visibility = if (photos.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Fills the related card from the server when possible, and otherwise from a one-time snapshot
     * of the local library.
     */
    suspend fun loadOwnRelated(poiId: Long) {
        val card = RelatedCard(this, binding.related)
        // Online first; without a connection, fall back to what the local library can derive.
        val online = runCatching {
            withContext(Dispatchers.IO) { OwnRelatedOnlineLoader(this@PoiPageActivity, poiId)() }
        }.getOrNull()
        online?.let {
            card.show(Related.fromDto(it, ::hungPhoto))
            return
        }
        val repository = (application as DorvoroApplication).routeRepository
        // first() takes the current value of each flow instead of observing it, and a place no
        // longer in the library leaves the card unshown.
        val poi = repository.observePois().first().firstOrNull { it.id == poiId } ?: return
        val photos = repository.observePhotos().first()
        val journeys = repository.observeAll().first()
        // The place's own photos are already shown above, so the photos group is left out.
        val offline = Related.offlineForPoi(poi, photos, journeys)
            .filterKeys { it != Related.Group.PHOTOS }
        // The offline subtitle is passed only when some group remains, so an empty card gets no
        // caption.
        card.show(offline, if (offline.isNotEmpty()) getString(R.string.related_offline_place) else null)
    }

    /**
     * Prefills the dialog from the cached place, with the description shown as empty text when it
     * is null.
     */
    private fun showEditDialog(poi: CachedPoi) {
        val view = layoutInflater.inflate(R.layout.dialog_edit_poi, null)
        view.findViewById<EditText>(R.id.edit_poi_title).setText(poi.title)
        view.findViewById<EditText>(R.id.edit_poi_description).setText(poi.description.orEmpty())

        val categoryView = view.findViewById<MaterialAutoCompleteTextView>(R.id.spinner_poi_category)
        val labels = resources.getStringArray(R.array.poi_category_labels)
        val values = resources.getStringArray(R.array.poi_category_values)
        // A category missing from the values array gives index -1, which is coerced to 0, so the
        // first label is shown; this assumes both arrays list categories in the same order.
        categoryView.setText(labels[values.indexOf(poi.category).coerceAtLeast(0)], false)

        // Cancel passes a null listener and only dismisses, while save goes through
        // PoiEditClickListener with the inputs and arrays.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.poi_edit_dialog_title)
            .setView(view)
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(
                R.string.poi_save,
                PoiEditClickListener(
                    view.findViewById(R.id.edit_poi_title), labels, values, categoryView, this, poi,
                    view.findViewById(R.id.edit_poi_description),
                ),
            )
            .show()
    }

    /**
     * Receives already-trimmed values from handleDialogClick and hands the write to PoiEditSaver
     * on the activity's lifecycleScope.
     */
    private fun saveEdit(poiId: Long, title: String, category: String, description: String) {
        val repository = (application as DorvoroApplication).routeRepository
        lifecycleScope.launch {
            PoiEditSaver(repository, this@PoiPageActivity, poiId, title, category, description)()
        }
    }

    /**
     * Deletion happens only after the user confirms in this dialog.
     */
    private fun confirmDelete(poi: CachedPoi) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.poi_delete_title)
            .setMessage(R.string.poi_delete_message)
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(R.string.poi_delete) { _, _ -> delete(poi.id) }
            .show()
    }

    /**
     * Runs PoiDeleteAction on lifecycleScope, so it is tied to this activity's lifecycle.
     */
    private fun delete(poiId: Long) {
        val repository = (application as DorvoroApplication).routeRepository
        lifecycleScope.launch { PoiDeleteAction(repository, this@PoiPageActivity, poiId)() }
    }

    /**
     * Picks the user-facing text for a failure: OFFLINE uses the offline resource alone, and every
     * other kind formats the failed resource with either the server's message, empty if null, or a
     * mapped string.
     */
    fun failureText(failure: SocialFailure, offline: Int, failed: Int): String =
        if (failure.kind == FailureKind.OFFLINE) {
            getString(offline)
        } else {
            val message = if (FailureText.usesServerMessage(failure)) {
                failure.message ?: ""
            } else {
                getString(FailureText.resFor(failure))
            }
            getString(failed, message)
        }

    /**
     * Marks rows of the PHOTOS group, and it is passed to Related.fromDto as a predicate.
     */
    fun hungPhoto(row: Related.Row): Boolean = row.group == Related.Group.PHOTOS

    /** Adds one clickable photo thumbnail to the photo strip. */
    private fun addPhotoTile(caption: String?, photoId: Long, thumbPath: String?, onClick: () -> Unit) {
        // Tile sizes are in dp and converted with the screen density; at density 2.0 the 8 dp
        // margin becomes 16 px.
        val density = resources.displayMetrics.density
        val tile = android.widget.ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                (PhotoTile.STRIP_WIDTH_DP * density).toInt(),
                (PhotoTile.STRIP_HEIGHT_DP * density).toInt(),
            ).apply { marginEnd = (8 * density).toInt() }
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            // Without a caption, a generic "photo" label is used for accessibility.
            contentDescription = caption ?: getString(R.string.photo_one)
            setOnClickListener { onClick() }
        }
        binding.poiPhotos.addView(tile)
        // Loading the image is left to PhotoImages on lifecycleScope, with the local thumb path or
        // remote URL passed through.
        PhotoImages.tileInto(tile, photoId, thumbPath, lifecycleScope)
    }

    companion object {
        /** The edit dialog's save button: a blank title closes the dialog without saving anything. */
        fun handleDialogClick(
            titleInput: EditText,
            categories: Array<String>,
            categoryKeys: Array<String>,
            categoryView: MaterialAutoCompleteTextView,
            activity: PoiPageActivity,
            poi: CachedPoi,
            descriptionInput: EditText,
            dialog: DialogInterface,
            which: Int,
        ) {
            // Any button other than the positive one is ignored.
            if (which != DialogInterface.BUTTON_POSITIVE) return
            val title = titleInput.text.toString().trim()
            // A blank title returns without saving, while the dialog still closes as the positive
            // button's normal behaviour.
            if (title.isEmpty()) return
            // Maps the chosen label back to its stored key by position; a typed label that is not
            // in the list gives -1 and falls back to the first key.
            val category = categoryKeys[categories.indexOf(categoryView.text.toString()).coerceAtLeast(0)]
            val description = descriptionInput.text.toString().trim()
            activity.saveEdit(poi.id, title, category, description)
        }

        /**
         * These keys are shared by the intent builders and onCreate, so renaming one on only one
         * side would break how the page reads its intent.
         */
        private const val EXTRA_OWN = "own"
        private const val EXTRA_ID = "id"
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_AVATAR = "avatar"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_DESCRIPTION = "description"
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LNG = "lng"

        /**
         * Returns null for a feed entry without a place, so callers get no intent to start.
         */
        fun intent(context: Context, entry: FeedEntryDto): Intent? = entry.poi?.let {
            intent(context, ItemRouting.PoiTarget(entry.owner, entry.own, it))
        }

        /** Opens one of the user's own places by its local id. */
        fun ownIntent(context: Context, poiId: Long): Intent =
            Intent(context, PoiPageActivity::class.java).putExtra(EXTRA_OWN, true).putExtra(EXTRA_ID, poiId)

        /**
         * The own flag is copied from the target, and when it is true onCreate treats the id as a
         * local id and ignores the other place fields.
         */
        fun intent(context: Context, place: ItemRouting.PoiTarget): Intent = Intent(
            context,
            PoiPageActivity::class.java,
        ).putExtra(EXTRA_USERNAME, place.owner.username)
            .putExtra(EXTRA_NAME, place.owner.shownName)
            .putExtra(EXTRA_AVATAR, place.owner.avatarUrl)
            .putExtra(EXTRA_OWN, place.own)
            .putExtra(EXTRA_ID, place.poi.id)
            .putExtra(EXTRA_TITLE, place.poi.title)
            .putExtra(EXTRA_CATEGORY, place.poi.category)
            .putExtra(EXTRA_DESCRIPTION, place.poi.description)
            .apply {
                // Coordinates are optional; only present values are put.
                place.poi.lat?.let { putExtra(EXTRA_LAT, it) }
                // An absent coordinate leaves its extra unset, which fromExtras reads as null
                // through hasExtra.
                place.poi.lng?.let { putExtra(EXTRA_LNG, it) }
            }
    }

}
