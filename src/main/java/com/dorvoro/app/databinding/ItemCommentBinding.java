/*
 * Wraps a view inflated from R.layout.item_comment, whose root is a LinearLayout, in a holder with
 * typed fields for nine required children: five TextViews, three MaterialButtons and a nested
 * LinearLayout. The inflate overloads inflate the layout and hand its root to bind. bind finds
 * each child by id in the order the fields are declared and throws at the first one absent.
 * Because of that, a holder with a null field is never returned.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dorvoro.app.R;

public final class ItemCommentBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout found inside the root, held as its own field; the three buttons are looked up
   * from the root, not from this group, so bind does not depend on where they sit.
   */
  @NonNull
  public final LinearLayout commentActions;

  @NonNull
  public final TextView commentAuthor;

  @NonNull
  public final MaterialButton commentDelete;

  @NonNull
  public final MaterialButton commentEdit;

  @NonNull
  public final TextView commentInitial;

  @NonNull
  public final TextView commentMeta;

  @NonNull
  public final TextView commentModeration;

  @NonNull
  public final MaterialButton commentReport;

  @NonNull
  public final TextView commentText;

  /**
   * Private, so every instance comes from bind after all nine lookups have succeeded.
   */
  private ItemCommentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout commentActions, @NonNull TextView commentAuthor,
      @NonNull MaterialButton commentDelete, @NonNull MaterialButton commentEdit,
      @NonNull TextView commentInitial, @NonNull TextView commentMeta,
      @NonNull TextView commentModeration, @NonNull MaterialButton commentReport,
      @NonNull TextView commentText) {
    this.rootView = rootView;
    this.commentActions = commentActions;
    this.commentAuthor = commentAuthor;
    this.commentDelete = commentDelete;
    this.commentEdit = commentEdit;
    this.commentInitial = commentInitial;
    this.commentMeta = commentMeta;
    this.commentModeration = commentModeration;
    this.commentReport = commentReport;
    this.commentText = commentText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that only the explicit addView attaches; when attachToParent is
    // true, parent must not be null.
    View root = inflater.inflate(R.layout.item_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommentBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the exception.
    int id;
    // A failed lookup breaks out of this labelled block straight to the error path, skipping the
    // later lookups and the return.
    missingId: {
      id = R.id.comment_actions;
      LinearLayout commentActions = ViewBindings.findChildViewById(rootView, id);
      if (commentActions == null) {
        break missingId;
      }

      id = R.id.comment_author;
      TextView commentAuthor = ViewBindings.findChildViewById(rootView, id);
      if (commentAuthor == null) {
        break missingId;
      }

      id = R.id.comment_delete;
      MaterialButton commentDelete = ViewBindings.findChildViewById(rootView, id);
      if (commentDelete == null) {
        break missingId;
      }

      id = R.id.comment_edit;
      MaterialButton commentEdit = ViewBindings.findChildViewById(rootView, id);
      if (commentEdit == null) {
        break missingId;
      }

      id = R.id.comment_initial;
      TextView commentInitial = ViewBindings.findChildViewById(rootView, id);
      if (commentInitial == null) {
        break missingId;
      }

      id = R.id.comment_meta;
      TextView commentMeta = ViewBindings.findChildViewById(rootView, id);
      if (commentMeta == null) {
        break missingId;
      }

      id = R.id.comment_moderation;
      TextView commentModeration = ViewBindings.findChildViewById(rootView, id);
      if (commentModeration == null) {
        break missingId;
      }

      id = R.id.comment_report;
      MaterialButton commentReport = ViewBindings.findChildViewById(rootView, id);
      if (commentReport == null) {
        break missingId;
      }

      id = R.id.comment_text;
      TextView commentText = ViewBindings.findChildViewById(rootView, id);
      if (commentText == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after all nine children are found, so a root of another
      // type throws ClassCastException instead of a missing-view error.
      return new ItemCommentBinding((LinearLayout) rootView, commentActions, commentAuthor,
          commentDelete, commentEdit, commentInitial, commentMeta, commentModeration, commentReport,
          commentText);
    }
    // id holds the failed lookup. For example, a layout without the moderation label throws
    // "Missing required view with ID: com.dorvoro.app:id/comment_moderation".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
