package com.dorvoro.app.ui

import android.content.Context
import android.view.View
import com.google.android.material.button.MaterialButton
import com.dorvoro.app.R
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.SocialApi
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social

/**
 * The shared social controls on a detail screen: kudos and comments.
 */
object SocialBar {

    /** Names listed before the rest are given as a count. */
    private const val SHOWN_NAMES = 3

    /**
     * Render a kudos button and wire its toggle.
     *
     * The owner cannot give themselves kudos, so their own item shows the count but
     * leaves the button disabled.
     */
    fun bindKudos(
        button: MaterialButton,
        state: KudosStateDto,
        own: Boolean,
        onToggle: () -> Unit,
    ) {
        val context = button.context
        button.visibility = View.VISIBLE
        button.text = state.count.toString()
        // Not `given` but `given && !own`: the owner's own item never renders as given.
        button.isChecked = state.given && !own
        button.isEnabled = !own
        // Spoken text is the plural count, plus the give or take-back action only when the viewer
        // can press it.
        button.contentDescription = context.resources.getQuantityString(
            R.plurals.kudos_count, state.count, state.count,
        ) + if (own) "" else ", " + context.getString(
            if (state.given) R.string.kudos_take_back else R.string.kudos_give,
        )
        // Passing null on the owner's item clears any listener left from an earlier bind of the
        // same button.
        button.setOnClickListener(if (own) null else View.OnClickListener { onToggle() })
    }

    /**
     * Render a comment button with its count.
     */
    fun bindComments(button: MaterialButton, count: Int, onOpen: () -> Unit) {
        button.visibility = View.VISIBLE
        button.text = count.toString()
        button.contentDescription = button.context.resources.getQuantityString(
            R.plurals.comments_count, count, count,
        )
        button.setOnClickListener { onOpen() }
    }

    /**
     * Who gave these kudos: up to [SHOWN_NAMES] names, then a count of the rest.
     * Empty when nobody is listed.
     */
    fun people(context: Context, people: List<PersonDto>): String {
        if (people.isEmpty()) return ""
        val names = people.take(SHOWN_NAMES).joinToString(", ") { it.shownName }
        // With five people, three names show and rest is 2. With exactly three, rest is 0 and the
        // plain form is used.
        val rest = people.size - SHOWN_NAMES
        return if (rest > 0) {
            context.getString(R.string.kudos_from_more, names, rest)
        } else {
            context.getString(R.string.kudos_from, names)
        }
    }

    /**
     * Toggle the viewer's kudos, keeping [button] disabled while the request runs.
     * Returns the new state, or a failure.
     */
    suspend fun toggle(
        api: SocialApi,
        button: MaterialButton,
        username: String,
        segment: String,
        id: Long,
        current: KudosStateDto,
    ): SocialResult<KudosStateDto> {
        button.isEnabled = false
        val result = social {
            // The request follows current.given, not the button's checked state, so the caller
            // must pass the state currently shown.
            if (current.given) api.takeKudos(username, segment, id)
            else api.giveKudos(username, segment, id)
        }
        // Re-enabled whether the result is Ok or Failed. Owners never reach here, because their
        // button has no listener.
        button.isEnabled = true
        return result
    }
}
