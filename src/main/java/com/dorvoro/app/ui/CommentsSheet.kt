/*
 * A bottom sheet lists one activity's comments from the social API and lets the user post, edit,
 * delete or report them. show() puts the username, activity id, title and a caller key into the
 * arguments, and onViewCreated wires the buttons and calls load(). load() fetches the comments and
 * passes them to render(), which rebuilds the rows, sets the note and the composer from
 * canComment, and posts a fragment result. The editing field makes send() choose between adding
 * and editing. A successful send, and any delete whether it succeeds or not, ends by calling
 * load() again.
 */
package com.dorvoro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.CommentBody
import com.dorvoro.app.api.CommentDto
import com.dorvoro.app.api.CommentsDto
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.ItemCommentBinding
import com.dorvoro.app.databinding.SheetCommentsBinding
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.OwnerBadge
import kotlinx.coroutines.launch

/** Comments for one activity.
 *
 *  The server's canComment decides whether the composer shows. */
class CommentsSheet : BottomSheetDialogFragment() {

  private var _binding: SheetCommentsBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; any access outside that span throws,
   * because _binding is null then.
   */
  private val binding get() = _binding!!

  /**
   * Read from the arguments on each access, so it depends on show() having put a username there.
   */
  private val username get() = requireArguments().getString(ARG_USERNAME)!!
  private val activityId get() = requireArguments().getLong(ARG_ID)

  /** Set while editing a comment rather than posting a new one. */
  private var editing: CommentDto? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
    _binding = SheetCommentsBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, state: Bundle?) {
    binding.commentsHeading.setText(R.string.comments_title)
    binding.commentsSubtitle.text = requireArguments().getString(ARG_TITLE).orEmpty()
    // The subtitle is hidden when the title is missing or blank, even though its text is set to an
    // empty string either way.
    binding.commentsSubtitle.isVisible = requireArguments().getString(ARG_TITLE)?.isNotBlank() == true
    binding.commentsSend.setOnClickListener { send() }
    binding.commentsCancelEdit.setOnClickListener { stopEditing() }
    load()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Clears the binding so the destroyed view is not held. Coroutines launched in
    // viewLifecycleOwner's scope are cancelled with the view, so they cannot reach this null
    // binding.
    _binding = null
  }

  private fun load() {
    binding.commentsProgress.isVisible = true
    viewLifecycleOwner.lifecycleScope.launch {
      val result = social { ApiClient.social(requireContext()).comments(username, activityId) }
      binding.commentsProgress.isVisible = false
      when (result) {
        is SocialResult.Ok -> render(result.value)
        is SocialResult.Failed -> {
          binding.commentsNote.isVisible = true
          binding.commentsNote.setText(R.string.comments_failed)
          // With no data there is no canComment to go by, so the composer stays hidden after a
          // failed load.
          binding.commentsComposer.isVisible = false
        }
      }
    }
  }

  private fun render(data: CommentsDto) {
    // Removes the old rows first, so a reload after a change does not duplicate them.
    binding.commentsList.removeAllViews()
    data.comments.forEach { binding.commentsList.addView(row(it)) }

    val empty = data.comments.isEmpty()
    binding.commentsNote.isVisible = empty || !data.canComment
    binding.commentsNote.text = when {
      empty && data.canComment -> getString(R.string.comments_empty)
      empty -> getString(R.string.comments_empty) + " " + getString(R.string.comments_only_friends)
      else -> getString(R.string.comments_only_friends)
    }
    binding.commentsComposer.isVisible = data.canComment

    // Sent after every successful load, including the first one. The caller's key is echoed back
    // so the listener can tell which item the new count belongs to.
    setFragmentResult(
      RESULT,
      bundleOf(RESULT_KEY to requireArguments().getString(ARG_KEY), RESULT_COUNT to data.comments.size)
    )
  }

  private fun row(comment: CommentDto): View {
    val row = ItemCommentBinding.inflate(layoutInflater, binding.commentsList, false)
    // A comment with no author shows the deleted-account label here and "?" as its avatar initial.
    row.commentAuthor.text = comment.author?.shownName ?: getString(R.string.comments_deleted_account)
    AvatarBadge.bind(
      row.commentInitial,
      comment.author?.let { OwnerBadge.initial(it.shownName) } ?: "?",
      comment.author?.avatarUrl,
      viewLifecycleOwner.lifecycleScope
    )

    // The timestamp and the edited flag in one caption line.
    row.commentMeta.text = listOfNotNull(
      comment.createdAt?.let(DateLabels::localDate),
      comment.editedAt?.let { getString(R.string.comments_edited) },
    ).joinToString(" · ")
    // When both createdAt and editedAt are null, the joined text is empty and the caption is
    // hidden.
    row.commentMeta.isVisible = row.commentMeta.text.isNotEmpty()

    ModerationUi.badge(row.commentModeration, ModerationState.fromWire(comment.moderationState).isHidden)
    row.commentText.text = comment.text

    // Another person's comment offers a report, which their own cannot.
    row.commentReport.isVisible = !comment.canEdit
    row.commentReport.setOnClickListener {
      // The report passes the type "comment", the comment id and its text.
      ReportSheet.show(childFragmentManager, "comment", comment.id, comment.text)
    }

    // The container is always shown, and each button inside it follows its own flag.
    row.commentActions.isVisible = true
    row.commentEdit.isVisible = comment.canEdit
    row.commentDelete.isVisible = comment.canDelete
    row.commentEdit.setOnClickListener { startEditing(comment) }
    row.commentDelete.setOnClickListener { confirmDelete(comment) }
    return row.root
  }

  private fun startEditing(comment: CommentDto) {
    editing = comment
    binding.commentsInput.setText(comment.text)
    // Places the cursor after the prefilled text.
    binding.commentsInput.setSelection(comment.text.length)
    binding.commentsSend.setText(R.string.comments_save)
    binding.commentsCancelEdit.isVisible = true
    binding.commentsInput.requestFocus()
  }

  private fun stopEditing() {
    editing = null
    binding.commentsInput.setText(null)
    binding.commentsSend.setText(R.string.comments_send)
    binding.commentsCancelEdit.isVisible = false
  }

  private fun send() {
    // Blank or whitespace-only input sends nothing.
    val text = binding.commentsInput.text?.toString().orEmpty().trim()
    if (text.isEmpty()) return
    // Snapshots the edit target so that cancelling during the request cannot switch a save into a
    // new post.
    val current = editing
    // Blocks a double submit while the request runs; it is re-enabled on both outcomes.
    binding.commentsSend.isEnabled = false
    viewLifecycleOwner.lifecycleScope.launch {
      val context = requireContext()
      val result = social {
        val api = ApiClient.social(context)
        if (current == null) api.addComment(username, activityId, CommentBody(text))
        else api.editComment(username, activityId, current.id, CommentBody(text))
      }
      binding.commentsSend.isEnabled = true
      when (result) {
        is SocialResult.Ok -> {
          // Runs only on success, so a failed send keeps the typed text and the edit mode for a
          // retry.
          stopEditing()
          load()
        }
        is SocialResult.Failed -> failed(result.failure)
      }
    }
  }

  private fun confirmDelete(comment: CommentDto) {
    MaterialAlertDialogBuilder(requireContext())
      .setMessage(R.string.comments_delete_confirm)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(R.string.comments_delete) { _, _ ->
        viewLifecycleOwner.lifecycleScope.launch {
          val result = social {
            ApiClient.social(requireContext()).deleteComment(username, activityId, comment.id)
          }
          if (result is SocialResult.Failed) failed(result.failure)
          // Leaves edit mode if the comment being edited was the one deleted, so a later save
          // cannot target the removed id. This check runs even when the delete failed.
          if (editing?.id == comment.id) stopEditing()
          // Reloads on both outcomes.
          load()
        }
      }
      .show()
  }

  private fun failed(failure: SocialFailure) {
    val message = when {
      // A null server message turns into an empty toast text.
      FailureText.usesServerMessage(failure) -> failure.message.orEmpty()
      else -> getString(FailureText.resFor(failure))
    }
    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
  }

  companion object {
    const val TAG = "CommentsSheet"
    const val RESULT = "comments_changed"
    /**
     * RESULT_KEY and ARG_KEY share the value "key" but live in different bundles.
     */
    const val RESULT_KEY = "key"
    const val RESULT_COUNT = "count"

    private const val ARG_USERNAME = "username"
    private const val ARG_ID = "id"
    private const val ARG_KEY = "key"
    private const val ARG_TITLE = "title"

    fun show(manager: FragmentManager, username: String, activityId: Long, title: String?, key: String) {
      // When a sheet is already registered under TAG, the call is ignored, so at most one sheet is
      // open at a time.
      if (manager.findFragmentByTag(TAG) != null) return
      CommentsSheet().apply {
        arguments = bundleOf(ARG_USERNAME to username, ARG_ID to activityId, ARG_TITLE to title, ARG_KEY to key)
      }.show(manager, TAG)
    }
  }
}
