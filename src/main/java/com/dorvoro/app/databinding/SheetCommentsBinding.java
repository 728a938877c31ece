/*
 * Binds the comments sheet layout, whose root is a LinearLayout, to eleven typed child views: a
 * scroll view, list and composer containers, a progress bar, a text input with its surrounding
 * layout, text views and two buttons. inflate builds the view tree and hands it to bind. bind
 * resolves every child id in a fixed order and either constructs the binding or throws a
 * NullPointerException carrying the resource name of the first id it could not find. Fields are
 * fixed at construction and point at the views that existed when bind ran, so a view replaced
 * later in the tree leaves a stale reference here.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

public final class SheetCommentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton commentsCancelEdit;

  @NonNull
  public final LinearLayout commentsComposer;

  @NonNull
  public final TextView commentsHeading;

  /**
   * commentsInput and commentsInputLayout are separate lookups, so the editor and its wrapping
   * layout must each carry their own id in the layout.
   */
  @NonNull
  public final TextInputEditText commentsInput;

  @NonNull
  public final TextInputLayout commentsInputLayout;

  @NonNull
  public final LinearLayout commentsList;

  @NonNull
  public final TextView commentsNote;

  @NonNull
  public final ProgressBar commentsProgress;

  @NonNull
  public final NestedScrollView commentsScroll;

  @NonNull
  public final MaterialButton commentsSend;

  @NonNull
  public final TextView commentsSubtitle;

  /**
   * Every argument is positional and several share a type, so bind must pass them in exactly this
   * order; swapping two TextViews or two MaterialButtons would compile and silently bind the wrong
   * view.
   */
  private SheetCommentsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton commentsCancelEdit, @NonNull LinearLayout commentsComposer,
      @NonNull TextView commentsHeading, @NonNull TextInputEditText commentsInput,
      @NonNull TextInputLayout commentsInputLayout, @NonNull LinearLayout commentsList,
      @NonNull TextView commentsNote, @NonNull ProgressBar commentsProgress,
      @NonNull NestedScrollView commentsScroll, @NonNull MaterialButton commentsSend,
      @NonNull TextView commentsSubtitle) {
    this.rootView = rootView;
    this.commentsCancelEdit = commentsCancelEdit;
    this.commentsComposer = commentsComposer;
    this.commentsHeading = commentsHeading;
    this.commentsInput = commentsInput;
    this.commentsInputLayout = commentsInputLayout;
    this.commentsList = commentsList;
    this.commentsNote = commentsNote;
    this.commentsProgress = commentsProgress;
    this.commentsScroll = commentsScroll;
    this.commentsSend = commentsSend;
    this.commentsSubtitle = commentsSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCommentsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no container applies layout parameters to the root, and the root is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCommentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so that bind always receives the inflated root itself, rather
    // than the parent that LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.sheet_comments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCommentsBinding bind(@NonNull View rootView) {
    // The id of the last looked-up view is kept so a missing one can be reported.
    int id;
    // Each failed lookup breaks out of this block with id holding that view's id. For instance, if
    // comments_note is absent, the six views found before it are dropped and the message names
    // comments_note.
    missingId: {
      id = R.id.comments_cancel_edit;
      MaterialButton commentsCancelEdit = ViewBindings.findChildViewById(rootView, id);
      if (commentsCancelEdit == null) {
        break missingId;
      }

      id = R.id.comments_composer;
      LinearLayout commentsComposer = ViewBindings.findChildViewById(rootView, id);
      if (commentsComposer == null) {
        break missingId;
      }

      id = R.id.comments_heading;
      TextView commentsHeading = ViewBindings.findChildViewById(rootView, id);
      if (commentsHeading == null) {
        break missingId;
      }

      id = R.id.comments_input;
      TextInputEditText commentsInput = ViewBindings.findChildViewById(rootView, id);
      if (commentsInput == null) {
        break missingId;
      }

      id = R.id.comments_input_layout;
      TextInputLayout commentsInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (commentsInputLayout == null) {
        break missingId;
      }

      id = R.id.comments_list;
      LinearLayout commentsList = ViewBindings.findChildViewById(rootView, id);
      if (commentsList == null) {
        break missingId;
      }

      id = R.id.comments_note;
      TextView commentsNote = ViewBindings.findChildViewById(rootView, id);
      if (commentsNote == null) {
        break missingId;
      }

      id = R.id.comments_progress;
      ProgressBar commentsProgress = ViewBindings.findChildViewById(rootView, id);
      if (commentsProgress == null) {
        break missingId;
      }

      id = R.id.comments_scroll;
      NestedScrollView commentsScroll = ViewBindings.findChildViewById(rootView, id);
      if (commentsScroll == null) {
        break missingId;
      }

      id = R.id.comments_send;
      MaterialButton commentsSend = ViewBindings.findChildViewById(rootView, id);
      if (commentsSend == null) {
        break missingId;
      }

      id = R.id.comments_subtitle;
      TextView commentsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (commentsSubtitle == null) {
        break missingId;
      }

      return new SheetCommentsBinding((LinearLayout) rootView, commentsCancelEdit,
          commentsComposer, commentsHeading, commentsInput, commentsInputLayout, commentsList,
          commentsNote, commentsProgress, commentsScroll, commentsSend, commentsSubtitle);
    }
    // getResourceName turns the numeric id into its full resource name for the message; the
    // exception is a NullPointerException, so callers that catch other exception types will not
    // intercept it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
