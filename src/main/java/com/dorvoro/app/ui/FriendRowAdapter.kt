/*
 * Shows a flat list of FriendRow values in a RecyclerView using two view types. Headers bind
 * straight into their TextView, while person, note and invite rows share one RowHolder layout.
 * submit swaps in a whole new list and redraws everything. Each bind resets the typeface, meta
 * line, buttons and click listener, since a recycled holder may still hold another row kind's
 * state. Each RowHolder keeps one avatar Job in the adapter's scope and cancels it before every
 * rebind and on recycling.
 */
package com.dorvoro.app.ui

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.dorvoro.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * One adapter for the whole list — section headers and
 * person/note/invite rows in a single scroll.
 *
 * Rows stay dumb: every decision (which button shows, what it calls)
 * was made upstream. A header's item view is the TextView itself.
 */
internal class FriendRowAdapter(
    private val scope: CoroutineScope,
    private val onOpen: (FriendRow.Person) -> Unit,
    private val onAction: (FriendRow.Person, RowAction) -> Unit,
    private val onRevoke: (FriendRow.Invite) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var rows: List<FriendRow> = emptyList()

    /**
     * Keeps the caller's list reference and notifies a full change, so nothing is diffed or
     * animated; changing that list afterwards would make the adapter inconsistent.
     */
    fun submit(newRows: List<FriendRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Header maps to 0, and Person, Note and Invite all map to 1, which is why onBindViewHolder
     * can cast every non-header holder to RowHolder.
     */
    override fun getItemViewType(position: Int): Int =
        if (rows[position] is FriendRow.Header) TYPE_HEADER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            // The header layout's root must be a TextView, since onBindViewHolder casts itemView
            // to one; no child views are looked up.
            object : RecyclerView.ViewHolder(
                inflater.inflate(R.layout.item_friend_header, parent, false),
            ) {}
        } else {
            RowHolder(inflater.inflate(R.layout.item_friend_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is FriendRow.Header -> (holder.itemView as TextView).text = row.text
            is FriendRow.Person -> (holder as RowHolder).bind(row)
            is FriendRow.Note -> (holder as RowHolder).bind(row)
            is FriendRow.Invite -> (holder as RowHolder).bind(row)
        }
    }

    /**
     * The safe cast skips header holders, which have no avatar job to cancel.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? RowHolder)?.recycle()
    }

    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val initial: TextView = view.findViewById(R.id.row_initial)
        private val title: TextView = view.findViewById(R.id.row_title)
        private val meta: TextView = view.findViewById(R.id.row_meta)
        private val primary: MaterialButton = view.findViewById(R.id.row_action_primary)
        private val secondary: MaterialButton = view.findViewById(R.id.row_action_secondary)
        /**
         * The avatar load started for this holder, or null once cancelled.
         */
        private var avatarJob: Job? = null

        fun recycle() {
            avatarJob?.cancel()
            avatarJob = null
        }

        /**
         * The row's leading circle: the letter, with the photo from
         * [avatarUrl] bound over it by [AvatarBadge].
         */
        private fun avatar(letter: String, avatarUrl: String?) {
            // Cancels the earlier load first, so only one job per holder targets the initial view.
            recycle()
            avatarJob = AvatarBadge.bind(initial, letter, avatarUrl, scope)
        }

        fun bind(row: FriendRow.Person) {
            // Uses the title's first character, so "ana" gives "A" and an empty title gives an
            // empty letter.
            avatar(row.title.take(1).uppercase(), row.avatarUrl)
            title.text = row.title
            // Reset bold in case recycled from a Note row.
            title.setTypeface(null, Typeface.NORMAL)
            setMeta(row.meta)
            bindButton(primary, row.primary) { onAction(row, it) }
            bindButton(secondary, row.secondary) { onAction(row, it) }
            // A null listener when opensProfile is false drops any tap handler left from an
            // earlier binding.
            itemView.isClickable = row.opensProfile
            itemView.setOnClickListener(
                if (row.opensProfile) {
                    View.OnClickListener { onOpen(row) }
                } else {
                    null
                },
            )
        }

        fun bind(row: FriendRow.Note) {
            avatar(row.initial, row.avatarUrl)
            title.text = row.title
            title.setTypeface(null, if (row.unread) Typeface.BOLD else Typeface.NORMAL)
            setMeta(row.meta)
            // Passing null takes bindButton's hide path, so these empty lambdas never run.
            bindButton(primary, null) { }    // hide primary
            bindButton(secondary, null) { }  // hide secondary
            itemView.isClickable = row.onOpen != null
            // A null onOpen clears the listener instead of leaving a previous row's handler
            // attached.
            itemView.setOnClickListener(row.onOpen?.let { View.OnClickListener { _ -> it() } })
        }

        fun bind(row: FriendRow.Invite) {
            avatar("#", null)
            title.text = row.title
            // Reset bold in case recycled from a Note row.
            title.setTypeface(null, Typeface.NORMAL)
            setMeta(row.meta)
            // No secondary for invites.
            secondary.visibility = View.GONE
            // Primary = "Revoke"
            primary.visibility = View.VISIBLE
            // Invites set up primary by hand with a fixed Revoke label and onRevoke, because they
            // carry no RowAction to pass to bindButton.
            primary.setText(R.string.friends_action_revoke)
            primary.setOnClickListener { onRevoke(row) }
            itemView.isClickable = false
            itemView.setOnClickListener(null)
        }

        private fun setMeta(text: String?) {
            meta.text = text
            // Null and "" both hide the meta line, and the text is still assigned first so no
            // stale value stays in the view.
            meta.isGone = text.isNullOrEmpty()
        }

        private fun bindButton(
            button: MaterialButton,
            action: RowAction?,
            click: (RowAction) -> Unit,
        ) {
            // A missing action uses GONE, so the button takes no space and receives no taps while
            // its old listener stays attached.
            if (action == null) {
                button.isGone = true
                return
            }
            button.isVisible = true
            button.setText(action.label)
            button.setOnClickListener { click(action) }
        }
    }

    private companion object {
        /**
         * Only the fact that the two values differ matters to RecyclerView.
         */
        const val TYPE_HEADER = 0
        const val TYPE_ROW = 1
    }
}
