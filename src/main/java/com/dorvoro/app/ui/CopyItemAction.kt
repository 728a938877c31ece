package com.dorvoro.app.ui

import android.widget.Toast
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.data.FriendCopy
import com.dorvoro.app.data.SharedContent
import com.dorvoro.app.util.FriendItemActions

/**
 * Copy the friend's item into the member's own list, then present
 * the member's copy.
 */
internal class CopyItemAction(
    private val username: String,
    private val id: Long,
    private val actions: FriendItemActions,
    private val activity: SharedItemActivity,
) {
    /** Copy the item, then present the member's own copy. */
    suspend fun follow() {
        // If the social client cannot be built, the copy ends here: a failure toast is shown and
        // the copy button is enabled again.
        val api = try {
            ApiClient.social(activity)
        } catch (e: Throwable) {
            null
        } ?: run {
            activity.binding.social.buttonCopyRoute.isEnabled = true
            Toast.makeText(
                activity,
                R.string.route_copy_failed,
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        when (val outcome = FriendCopy.copy(api, username, id, actions.isRoute)) {
            is FriendCopy.Outcome.Saved -> {
                Toast.makeText(
                    activity,
                    activity.getString(
                        R.string.route_copy_done,
                        outcome.route.title,
                    ),
                    Toast.LENGTH_LONG,
                ).show()
                // A failed refresh does not stop showing the copy.
                try {
                    // The cast sits inside the try, so a wrong application type is swallowed like
                    // a refresh failure.
                    val app = activity.application as DorvoroApplication
                    app.routeRepository.refresh(activity)
                } catch (e: Throwable) {
                }
                // Now see the member's own copy, where they can act
                // on it.
                activity.showActions(
                    username,
                    id,
                    actions.withCopy(outcome.route.id),
                )
            }

            // Duplicate carries no data and is matched by equality, not by type.
            FriendCopy.Outcome.Duplicate -> {
                Toast.makeText(
                    activity,
                    R.string.shared_already_copied,
                    Toast.LENGTH_LONG,
                ).show()
                // Open the copy the member already has.
                val myId = activity.myCopyId(
                    SharedContent(api),
                    username,
                    id,
                    actions.isRoute,
                )
                // No existing copy was found, so the button is re-enabled to let the member try
                // again.
                if (myId != null) {
                    activity.showActions(
                        username,
                        id,
                        actions.withCopy(myId),
                    )
                } else {
                    activity.binding.social.buttonCopyRoute.isEnabled = true
                }
            }

            is FriendCopy.Outcome.Failed -> {
                // Re-enabled on every failure so the copy can be retried.
                activity.binding.social.buttonCopyRoute.isEnabled = true
                val failure = outcome.failure
                // Server text is shown only when FailureText allows it; a null message becomes an
                // empty toast.
                val message = if (FailureText.usesServerMessage(failure)) {
                    failure.message.orEmpty()
                } else {
                    activity.getString(R.string.route_copy_failed)
                }
                Toast.makeText(
                    activity,
                    message,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
