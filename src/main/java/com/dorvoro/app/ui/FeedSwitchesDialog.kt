package com.dorvoro.app.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.data.FeedType
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import kotlinx.coroutines.launch

/**
 * The per-type feed switches dialog: a multi-choice dialog with one switch
 * per [FeedType]. Loads the current set, toggles save as they happen (no OK
 * step), closes on the Close button. Display names live here (string
 * resources).
 */
object FeedSwitchesDialog {

    /** String resource for each switch's label. */
    private val LABELS = mapOf(
        FeedType.OWN_ACTIVITIES to R.string.feed_switch_own_activities,
        FeedType.ACTIVITIES to R.string.feed_switch_activities,
        FeedType.ROUTES to R.string.feed_switch_routes,
        FeedType.POIS to R.string.feed_switch_pois,
        FeedType.PHOTOS to R.string.feed_switch_photos,
    )

    /**
     * @param onChanged called after a switch save succeeds, so the caller can
     *   re-fetch the feed.
     */
    fun show(context: Context, scope: LifecycleCoroutineScope, onChanged: () -> Unit = {}) {
        // Both loads must succeed before any dialog appears; a failure at either step shows a
        // toast and nothing else.
        scope.launch {
            val social = when (val result = social { ApiClient.social(context) }) {
                is SocialResult.Ok -> result.value
                is SocialResult.Failed -> {
                    Toast.makeText(context, R.string.friends_error_signed_out, Toast.LENGTH_LONG).show()
                    return@launch
                }
            }
            val current = when (val result = social { social.feedSwitches() }) {
                is SocialResult.Ok -> result.value
                is SocialResult.Failed -> {
                    Toast.makeText(context, R.string.feed_switches_failed, Toast.LENGTH_LONG).show()
                    return@launch
                }
            }
            // The order of entries fixes each switch's index: `which` in the click handler indexes
            // `types`, `checked` and `labels` alike.
            val types = FeedType.entries
            val checked = types.map { it.isOn(current) }.toBooleanArray()
            // getValue throws for a type missing from LABELS, so each new FeedType needs a label
            // entry.
            val labels = types.map { context.getString(LABELS.getValue(it)) }.toTypedArray()

            // The Close button has no listener and only dismisses the dialog, because each toggle
            // has already been saved.
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.feed_switches_title)
                .setMultiChoiceItems(labels, checked) { dialog, which, on ->
                    scope.launch {
                        // Each toggle starts its own save, so toggling several switches runs
                        // several saves.
                        val result = social { social.setFeedSwitches(types[which].change(on)) }
                        if (result is SocialResult.Ok) {
                            // This runs once per successful toggle, so the caller may re-fetch
                            // several times while the dialog is open.
                            onChanged()
                        } else {
                            // Revert both the data and the UI for this item.
                            checked[which] = !on
                            (dialog as? AlertDialog)?.listView?.setItemChecked(which, !on)
                            Toast.makeText(
                                context,
                                R.string.feed_switch_save_failed,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
                .setPositiveButton(R.string.friends_close, null)
                .show()
        }
    }
}
