/*
 * Gives typed access to the activity_friends layout: a toolbar and tabs, a search field in a find
 * panel with share and paste invite buttons, a list, a progress bar, and a message block with its
 * text and a retry button. inflate builds the tree from the layout resource and delegates to bind.
 * bind looks up all eleven views by id in declaration order before it constructs the binding. The
 * first absent view stops the lookups and raises an exception that names its id, so code holding
 * an instance can use every field without null checks.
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.dorvoro.app.R;

public final class ActivityFriendsBinding implements ViewBinding {
  /**
   * The outer LinearLayout of the layout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonPasteInvite;

  @NonNull
  public final MaterialButton buttonRetry;

  @NonNull
  public final MaterialButton buttonShareInvite;

  @NonNull
  public final LinearLayout findPanel;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout messageBlock;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextInputEditText searchInput;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  private ActivityFriendsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonPasteInvite, @NonNull MaterialButton buttonRetry,
      @NonNull MaterialButton buttonShareInvite, @NonNull LinearLayout findPanel,
      @NonNull RecyclerView list, @NonNull LinearLayout messageBlock, @NonNull TextView messageText,
      @NonNull ProgressBar progress, @NonNull TextInputEditText searchInput,
      @NonNull TabLayout tabs, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonPasteInvite = buttonPasteInvite;
    this.buttonRetry = buttonRetry;
    this.buttonShareInvite = buttonShareInvite;
    this.findPanel = findPanel;
    this.list = list;
    this.messageBlock = messageBlock;
    this.messageText = messageText;
    this.progress = progress;
    this.searchInput = searchInput;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces an unattached tree, because there is no parent to add it to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout parameters during inflation; the real
    // attach is the explicit addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id naming the view that was not found. For
    // example, if tabs is missing, the nine earlier lookups succeed, id equals R.id.tabs at the
    // break, and toolbar is never searched for.
    missingId: {
      id = R.id.button_paste_invite;
      MaterialButton buttonPasteInvite = ViewBindings.findChildViewById(rootView, id);
      if (buttonPasteInvite == null) {
        break missingId;
      }

      id = R.id.button_retry;
      MaterialButton buttonRetry = ViewBindings.findChildViewById(rootView, id);
      if (buttonRetry == null) {
        break missingId;
      }

      id = R.id.button_share_invite;
      MaterialButton buttonShareInvite = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareInvite == null) {
        break missingId;
      }

      id = R.id.find_panel;
      LinearLayout findPanel = ViewBindings.findChildViewById(rootView, id);
      if (findPanel == null) {
        break missingId;
      }

      id = R.id.list;
      // findChildViewById is generic, so the result is cast to the variable's type at this
      // assignment. If the view with this id is of a different class, this line throws a
      // ClassCastException instead of yielding null.
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.message_block;
      LinearLayout messageBlock = ViewBindings.findChildViewById(rootView, id);
      if (messageBlock == null) {
        break missingId;
      }

      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.search_input;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityFriendsBinding((LinearLayout) rootView, buttonPasteInvite, buttonRetry,
          buttonShareInvite, findPanel, list, messageBlock, messageText, progress, searchInput,
          tabs, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows a
    // readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
