/*
 * Styles one TextView as the moderation badge, setting its background, text colour, label and
 * spoken description together.
 */
package com.dorvoro.app.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorvoro.app.R

/** Shows the moderation badge for hidden items and hides it otherwise. */
object ModerationUi {

    fun badge(view: TextView, hidden: Boolean) {
        // The view is set to GONE rather than INVISIBLE, so a hidden badge takes no space. Its
        // styling is left untouched on this path.
        if (!hidden) {
            view.visibility = View.GONE
            return
        }
        val ctx = view.context
        view.background = ContextCompat.getDrawable(ctx, R.drawable.bg_moderation_badge)
        view.setTextColor(ContextCompat.getColor(ctx, R.color.moderation_badge_text))
        // Clears every compound drawable so only the label shows.
        view.setCompoundDrawablesRelative(null, null, null, null)
        view.text = ctx.getString(R.string.moderation_hidden)
        view.contentDescription = ctx.getString(R.string.moderation_hidden_description)
        view.visibility = View.VISIBLE
    }
}
