package com.dorvoro.app.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.R
import com.dorvoro.app.api.AccountStatus
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Defaults
import com.dorvoro.app.data.FailureKind
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.VisibilityDefaults
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.ActivitySharingBinding
import kotlinx.coroutines.launch

/**
 * Default sharing: one row per post type with a visibility picker, plus the
 * privacy-zone rule reported by the server.
 *
 * Changes save immediately and a snackbar confirms each one. Undo replays the
 * previous value through the same path. A failed save repaints the pickers
 * from the last known defaults.
 */
class SharingActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySharingBinding

    /** Last known defaults: the cached value first, then the server's answer. */
    private var defaults = Defaults.UNKNOWN

    /** True while pickers are being set from data rather than by the user. */
    private var painting = false

    private val kinds = listOf(
        Kind(ContentKind.ACTIVITY, R.string.sharing_activities, R.string.sharing_applies_new),
        Kind(ContentKind.ROUTE, R.string.sharing_routes, R.string.sharing_applies_new),
        Kind(ContentKind.PHOTO, R.string.sharing_photos, R.string.sharing_photos_hint),
        Kind(ContentKind.POI, R.string.sharing_places, R.string.sharing_applies_new),
    )

    private val groups = mutableMapOf<ContentKind, MaterialButtonToggleGroup>()

    private var status = AccountStatus.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySharingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.sharing_title)
        // The status must be read before the rows are built, because it decides which choices each
        // picker offers.
        status = ServerConfig.accountStatus(this)

        for (kind in kinds) addRow(kind)
        addStravaRow()
        if (status.isPrivateOnly) binding.sharingRows.addView(AudienceUi.needsConfirmedEmailNote(this))
        binding.sharingRetry.setOnClickListener { load() }

        // What we already know paints first; the refresh corrects it.
        defaults = VisibilityDefaults.get(this)
        paint()
        load()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun addRow(kind: Kind) {
        val row = layoutInflater.inflate(R.layout.item_sharing_default, binding.sharingRows, false)
        row.findViewById<TextView>(R.id.default_title).setText(kind.title)
        row.findViewById<TextView>(R.id.default_hint).setText(kind.hint)

        val group = row.findViewById<MaterialButtonToggleGroup>(R.id.default_choice)
        // The choices come from the account status, so a row may lack some buttons. Checking an
        // absent id leaves the group unchecked.
        for (v in Visibility.choicesFor(status)) group.addView(choiceButton(v))
        group.addOnButtonCheckedListener { _, id, checked ->
            if (painting || !checked) return@addOnButtonCheckedListener
            // Ids that match no visibility are ignored rather than saved.
            val to = Visibility.entries.firstOrNull { buttonId(it) == id }
                ?: return@addOnButtonCheckedListener
            // Re-selecting the current value is a no-op, not a snackbar.
            if (to != defaults.get(kind.kind)) save(kind, to, undoable = true)
        }
        groups[kind.kind] = group

        binding.sharingRows.addView(row)
    }

    /** Shown for completeness: fixed at private and never editable. */
    private fun addStravaRow() {
        val row = layoutInflater.inflate(R.layout.item_sharing_default, binding.sharingRows, false)
        row.findViewById<TextView>(R.id.default_title).setText(R.string.sharing_strava)
        row.findViewById<TextView>(R.id.default_hint).setText(R.string.sharing_strava_hint)

        val group = row.findViewById<MaterialButtonToggleGroup>(R.id.default_choice)
        // This row lists every choice whatever the status, since it only displays a fixed value.
        for (v in Visibility.choices) group.addView(choiceButton(v))
        group.check(buttonId(Visibility.PRIVATE))
        group.isEnabled = false
        binding.sharingRows.addView(row)
    }

    private fun choiceButton(v: Visibility): MaterialButton =
        MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            id = buttonId(v)
            setText(AudienceUi.label(v))
            isAllCaps = false
            // Every row gives its buttons the same three ids, so saved view state would collide
            // across rows. The pickers are restored by paint() instead.
            isSaveEnabled = false
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

    private fun buttonId(v: Visibility): Int = when (v) {
        Visibility.PUBLIC -> R.id.choice_public
        Visibility.FRIENDS -> R.id.choice_friends
        Visibility.PRIVATE -> R.id.choice_private
    }

    /** Set every picker from [defaults] without saving anything. */
    private fun paint() {
        // Checking buttons from data fires the checked listener. This flag stops those calls from
        // being taken as user edits and saved.
        painting = true
        for (k in kinds) {
            // This throws unless addRow has already run for every kind, which onCreate ensures
            // before the first paint.
            val group = groups.getValue(k.kind)
            val v = defaults.get(k.kind)
            // A disabled MaterialButton ignores setChecked, so the group is enabled while it is
            // checked; a group disabled while unknown would otherwise never show the loaded value.
            group.isEnabled = true
            if (v == null) group.clearChecked() else group.check(buttonId(v))
            group.isEnabled = v != null // nothing to edit while the value is unknown
        }
        painting = false

        val zones = defaults.privacyZones
        binding.sharingZones.isVisible = zones != null
        if (zones != null) {
            // An unknown trim distance is shown as 0.
            binding.sharingZones.text = getString(R.string.sharing_zones, zones, defaults.trimM ?: 0)
        }
    }

    private fun load() {
        binding.sharingProgress.isVisible = true
        binding.sharingMessage.isVisible = false
        binding.sharingRetry.isVisible = false
        lifecycleScope.launch {
            when (val result = social { VisibilityDefaults.refresh(this@SharingActivity) }) {
                is SocialResult.Ok -> defaults = result.value
                is SocialResult.Failed -> {
                    // A failed refresh keeps the last known defaults.
                    binding.sharingMessage.setText(R.string.sharing_load_failed)
                    binding.sharingMessage.isVisible = true
                    binding.sharingRetry.isVisible = true
                }
            }
            binding.sharingProgress.isVisible = false
            // Runs on both outcomes. After a failure it repaints the defaults that were already
            // held, and re-enables the pickers if those are known.
            paint()
        }
    }

    private fun save(kind: Kind, to: Visibility, undoable: Boolean) {
        // Read before launching, because a successful save replaces defaults before the undo
        // action is built.
        val before = defaults.get(kind.kind)
        lifecycleScope.launch {
            when (val result = social { VisibilityDefaults.set(this@SharingActivity, kind.kind, to) }) {
                is SocialResult.Ok -> {
                    defaults = result.value
                    paint()
                    val message = getString(
                        R.string.sharing_saved,
                        getString(kind.title).lowercase(),
                        getString(AudienceUi.label(to)),
                    )
                    val bar = Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG)
                    // Undo replays with undoable = false, so undoing does not offer another undo.
                    // With no earlier value there is nothing to go back to.
                    if (undoable && before != null) {
                        bar.setAction(R.string.visibility_undo) { save(kind, before, undoable = false) }
                    }
                    bar.show()
                }
                is SocialResult.Failed -> {
                    // Repaint from the unchanged defaults to undo the picker change.
                    paint()
                    Snackbar.make(binding.root, failureText(result.failure), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun failureText(failure: SocialFailure): String = when (failure.kind) {
        FailureKind.READ_ONLY -> getString(R.string.sharing_read_only)
        FailureKind.OFFLINE -> getString(R.string.sharing_load_failed)
        else -> getString(R.string.sharing_failed, failure.message ?: getString(FailureText.resFor(failure)))
    }

    private data class Kind(val kind: ContentKind, val title: Int, val hint: Int)
}
