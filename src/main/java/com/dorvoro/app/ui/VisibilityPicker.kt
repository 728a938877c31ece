package com.dorvoro.app.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.R
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.data.VisibilityDefaults
import com.dorvoro.app.databinding.ViewVisibilityRowBinding
import kotlinx.coroutines.launch

/**
 * The standard "who can see this" row: icon, label and note, opening a
 * [VisibilitySheet] on tap. A pick is saved through the host's [save]
 * closure; a saved change shows a snackbar with one-tap undo, a locked
 * outcome flips the row to read-only in place, and a failure surfaces
 * its failure text.
 *
 * [show] loads and renders; the app default is read from
 * [VisibilityDefaults] and passed to [AudienceUi.note].
 */
internal class VisibilityPicker(
    private val host: AppCompatActivity,
    private val row: ViewVisibilityRowBinding,
    private val kind: ContentKind,
    private val sheetTitle: Int,
    // Text resource handed to AudienceUi.note for the row's note.
    private val isDefaultText: Int,
    private val save: suspend (Visibility) -> Audience.Outcome,
) {
    /**
     * One key per content kind, so pickers for different kinds on one host don't receive each
     * other's results.
     */
    private val requestKey = "visibility_${kind.wire}"
    private var current: Visibility? = null
    private var locked = false
    private var lockReason: String? = null
    private var hidden = false

    /** Optional sheet line. */
    var subtitle: String? = null

    /**
     * The host is the lifecycle owner, so the listener is cleared when the host is destroyed. A
     * second listener on the same key replaces this one.
     */
    init {
        // Registered once for the host's lifetime.
        host.supportFragmentManager.setFragmentResultListener(requestKey, host) { _, bundle ->
            Visibility.fromWire(bundle.getString(VisibilitySheet.RESULT_CHOICE))?.let {
                // Only a wire that `Visibility.fromWire` maps to a value leads to a save.
                change(it, undoable = true)
            }
        }
    }

    /**
     * Renders from freshly loaded fields. [shareLock] is the row's
     * share lock value; [moderation] is its safety state; the app
     * default is read here, never threaded through callers.
     */
    fun show(
        visibility: Visibility?,
        shareLock: String?,
        moderation: ModerationState = ModerationState.OK,
    ) {
        current = visibility
        this.locked = Audience.isLocked(shareLock)
        this.hidden = moderation.isHidden
        render()
    }

    private fun render() {
        val default = VisibilityDefaults.get(host)[kind]
        AudienceUi.bind(
            row,
            AudienceUi.Row(
                visibility = current,
                note = if (locked) lockReason else AudienceUi.note(host, current, default, isDefaultText),
                locked = locked,
                hidden = hidden,
            ),
        ) { open() }
    }

    private fun open() {
        // Locked rows ignore taps, and a sheet already showing (a double tap) is not opened again.
        if (locked) return
        if (host.supportFragmentManager.findFragmentByTag(VisibilitySheet.TAG) != null) return
        VisibilitySheet
            .of(
                requestKey = requestKey,
                title = sheetTitle,
                subtitle = subtitle,
                current = current?.wire,
                visibility = VisibilityDefaults.get(host)[kind],
            ).show(host.supportFragmentManager, VisibilitySheet.TAG)
    }

    private fun change(
        to: Visibility,
        undoable: Boolean,
    ) {
        val previous = current
        // Re-picking the current tier saves nothing and shows no snackbar.
        if (to == previous) return
        // Runs in the host's lifecycle scope, so a save still pending when the host is destroyed
        // is cancelled. `previous` is captured before launch, so undo restores the value from pick
        // time.
        host.lifecycleScope.launch {
            when (val outcome = save(to)) {
                is Audience.Outcome.Saved -> {
                    // A visibility returned by the save wins over the requested one.
                    current = outcome.visibility ?: to
                    render()
                    val label = host.getString(AudienceUi.label(current ?: to))
                    val snackbar =
                        Snackbar.make(row.root, host.getString(R.string.visibility_saved, label), Snackbar.LENGTH_LONG)
                    // One-tap undo exactly once: the undo itself passes
                    // undoable=false, so an undo cannot chain another undo.
                    if (undoable && previous != null) {
                        // Undo is offered only when there was an earlier value to restore.
                        snackbar.setAction(R.string.visibility_undo) { change(previous, undoable = false) }
                    }
                    snackbar.show()
                }
                is Audience.Outcome.Locked -> {
                    // Locks the row without a new `show`: `render` shows the reason as the note
                    // and `open` ignores further taps.
                    locked = true
                    lockReason = outcome.reason
                    render()
                }
                is Audience.Outcome.Failed ->
                    Snackbar
                        .make(row.root, AudienceUi.failureText(host, outcome.failure), Snackbar.LENGTH_LONG)
                        .show()
            }
        }
    }
}
