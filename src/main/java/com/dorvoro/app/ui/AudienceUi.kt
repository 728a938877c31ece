package com.dorvoro.app.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.dorvoro.app.R
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.FailureKind
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.databinding.ViewVisibilityRowBinding

/**
 * Presentation helpers for an item's audience. The label/description/icon mappings
 * return resource ids, and the exhaustive `when` covers every visibility.
 *
 * Requires ALL enum values to have string labels, descriptions, and icon drawables.
 */
object AudienceUi {
    /**
     * There is no else branch, so a new Visibility value fails to compile until it has a mapping
     * here.
     */
    @StringRes fun label(v: Visibility): Int = when (v) {
        Visibility.PUBLIC -> R.string.visibility_public
        Visibility.FRIENDS -> R.string.visibility_friends
        Visibility.PRIVATE -> R.string.visibility_private
    }

    @StringRes fun description(v: Visibility): Int = when (v) {
        Visibility.PUBLIC -> R.string.visibility_public_desc
        Visibility.FRIENDS -> R.string.visibility_friends_desc
        Visibility.PRIVATE -> R.string.visibility_private_desc
    }

    @DrawableRes fun icon(v: Visibility): Int = when (v) {
        Visibility.PUBLIC -> R.drawable.ic_visibility_public
        Visibility.FRIENDS -> R.drawable.ic_visibility_friends
        Visibility.PRIVATE -> R.drawable.ic_visibility_private
    }

    /**
     * Apply an item's audience to [view] as a chip: the label text with a small
     * leading icon. Icon/text color is `brand_navy`.
     *
     * The content description names the label. Hidden when [exception] is null.
     */
    fun badge(view: TextView, exception: Visibility?) {
        // Only visibility changes here, so the text, icon and description from an earlier bind
        // stay on the hidden view.
        if (exception == null) {
            view.visibility = View.GONE
            return
        }
        val ctx = view.context
        val labelText = ctx.getString(label(exception))
        view.background = ContextCompat.getDrawable(ctx, com.dorvoro.app.R.drawable.bg_type_chip)
        view.text = labelText
        view.setTextColor(ContextCompat.getColor(ctx, com.dorvoro.app.R.color.brand_navy))
        // mutate() gives this icon its own state, so the bounds and tint set below do not change
        // other drawables loaded from the same resource.
        val icon = ContextCompat.getDrawable(ctx, icon(exception))?.mutate()
        if (icon != null) {
            // 12dp in pixels, truncated. At density 2.75 this is 33px.
            val size = (12 * ctx.resources.displayMetrics.density).toInt()
            icon.setBounds(0, 0, size, size)
            icon.setTint(ContextCompat.getColor(ctx, com.dorvoro.app.R.color.brand_navy))
        }
        // Relative placement puts the icon on the start side, which is the right side in RTL
        // layouts. The icon is drawn at the bounds set above, and a null icon clears any earlier
        // leading drawable.
        view.setCompoundDrawablesRelative(icon, null, null, null)
        view.contentDescription = ctx.getString(com.dorvoro.app.R.string.visibility_badge_description, labelText)
        view.visibility = View.VISIBLE
    }

    /**
     * The state an item's audience row renders.
     */
    data class Row(
        /**
         * The audience shown as the plain value. Null when unknown.
         */
        val visibility: Visibility?,
        /**
         * The contextual note under the value. On an editable row a null or blank
         * note is hidden; on a locked row null falls back to the Strava reason.
         */
        val note: String?,
        /** Strava run — value shown as locked private, row not tappable. */
        val locked: Boolean,
        /** Hidden by moderation; shows the moderation badge and help text. */
        val hidden: Boolean = false,
    )

    /**
     * Wire one item's audience row (`view_visibility_row`): icon + value, the
     * [Row.note] under the value, and the moderation badge + help for a hidden item.
     * Editable rows open the picker via [onOpen]; locked rows (Strava) show a
     * padlock and are not tappable.
     */
    fun bind(
        row: com.dorvoro.app.databinding.ViewVisibilityRowBinding,
        state: Row,
        onOpen: () -> Unit,
    ) {
        val ctx = row.root.context
        row.visibilityCard.visibility = View.VISIBLE
        ModerationUi.badge(row.visibilityModeration, state.hidden)
        row.visibilityModerationHelp.visibility = if (state.hidden) View.VISIBLE else View.GONE

        if (state.locked) {
            // A locked row is non-interactive: no chevron and no click listener.
            row.visibilityIcon.setImageResource(com.dorvoro.app.R.drawable.ic_visibility_private)
            row.visibilityValue.setText(com.dorvoro.app.R.string.visibility_strava_locked)
            row.visibilityNote.text = state.note ?: ctx.getString(com.dorvoro.app.R.string.visibility_strava_reason)
            row.visibilityNote.visibility = View.VISIBLE
            row.visibilityChevron.visibility = View.GONE
            row.visibilityRow.isClickable = false
            // Rows can be rebound, so this drops a listener left from an earlier editable bind.
            row.visibilityRow.setOnClickListener(null)
        } else {
            val v = state.visibility
            // With an unknown audience the row shows the private icon and the unknown label.
            row.visibilityIcon.setImageResource(icon(v ?: Visibility.PRIVATE))
            row.visibilityValue.text = ctx.getString(if (v != null) label(v) else com.dorvoro.app.R.string.visibility_unknown)
            row.visibilityNote.text = state.note.orEmpty()
            // The text is always set, so a hidden note never keeps stale text from an earlier
            // bind.
            row.visibilityNote.visibility = if (state.note.isNullOrBlank()) View.GONE else View.VISIBLE
            row.visibilityChevron.visibility = View.VISIBLE
            // Setting a listener makes the row clickable again after a locked bind turned that off
            // on the same view.
            row.visibilityRow.setOnClickListener { onOpen() }
        }
    }

    /**
     * The state line under the segments: the unknown note when [item] is null, null
     * when the default [visibility] is unknown, [isDefaultText] when the item matches
     * the default, otherwise an exception note naming the default.
     */
    fun note(ctx: Context, item: Visibility?, visibility: Visibility?, @StringRes isDefaultText: Int): String? =
        when {
            // Order matters: an unknown item gives the unknown note even when the default is also
            // unknown. A default that is unknown with a known item gives null.
            item == null -> ctx.getString(R.string.visibility_unknown_note)
            visibility == null -> null
            item == visibility -> ctx.getString(isDefaultText)
            else -> ctx.getString(R.string.visibility_exception, ctx.getString(label(visibility)))
        }

    /**
     * The inline note shown when `public` needs a confirmed email.
     */
    fun needsConfirmedEmailNote(ctx: Context): TextView = TextView(ctx).apply {
        setText(R.string.visibility_public_needs_email)
        setTextColor(ContextCompat.getColor(ctx, R.color.text_muted))
        textSize = 13f
        // At density 2 this is 32px horizontally and 16px vertically.
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
    }

    /**
     * Why a write came back failed. OFFLINE and READ_ONLY have their own text;
     * other failures use the failure's message, or the text from [FailureText]
     * when there is none.
     */
    fun failureText(ctx: Context, failure: SocialFailure): String = when (failure.kind) {
        FailureKind.OFFLINE -> ctx.getString(R.string.visibility_needs_connection)
        FailureKind.READ_ONLY -> ctx.getString(R.string.sharing_read_only)
        else -> ctx.getString(
            R.string.visibility_failed,
            failure.message ?: ctx.getString(FailureText.resFor(failure)),
        )
    }
}
