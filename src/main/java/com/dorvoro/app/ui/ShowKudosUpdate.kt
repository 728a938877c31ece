/*
 * Runs one kudos toggle for a shared item: it connects to the social API, flips the viewer's kudos
 * via SocialBar.toggle and records the confirmed state in KudosSync. On success it refetches the
 * kudos list and re-renders; any failure restores the prior state and shows a toast.
 */
package com.dorvoro.app.ui

import android.widget.Toast
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.KudosListDto
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.data.KudosSync
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.ViewSocialBarBinding

/** Toggles the viewer's kudos and re-renders the kudos bar with the confirmed state. */
internal class ShowKudosUpdate(
    private val bar: ViewSocialBarBinding,
    private val username: String,
    private val segment: String,
    private val id: Long,
    private val state: KudosStateDto,
    private val activity: SharedItemActivity,
    private val people: List<PersonDto>,
) {

    suspend operator fun invoke() {
        val connected = social { ApiClient.social(activity) }
        // A failed connection yields null, which the next when handles exactly like a failed
        // toggle.
        val toggled = when (connected) {
            is SocialResult.Ok ->
                SocialBar.toggle(connected.value, bar.buttonKudos, username, segment, id, state)
            is SocialResult.Failed -> null
        }
        when (toggled) {
            is SocialResult.Ok -> {
                // Any segment other than "routes" is recorded as an activity.
                val kind = if (segment == "routes") "route" else "activity"
                KudosSync.record(kind, id, toggled.value)
                val list = social { ApiClient.social(activity).kudos(username, segment, id) }
                val listed: KudosListDto? = if (list is SocialResult.Ok) list.value else null
                // If the list fetch failed, the people passed in are shown with the new state.
                activity.showKudos(username, segment, id, toggled.value, listed?.people ?: people)
            }
            is SocialResult.Failed, null -> {
                // Put the old state back; the toggle didn't go through.
                activity.showKudos(username, segment, id, state, people)
                Toast.makeText(activity, R.string.kudos_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
