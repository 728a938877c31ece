/*
 * Wraps a view inflated from R.layout.item_friend_row, a LinearLayout root, in a holder with typed
 * fields for five required children: two MaterialButtons and three TextViews. inflate builds the
 * view and passes it to bind. bind looks up each child by id in declaration order, starting with
 * the primary button. It throws at the first absent child, so a returned holder always has all
 * five fields set.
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

public final class ItemFriendRowBinding implements ViewBinding {
  /**
   * Private, exposed only through getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton rowActionPrimary;

  @NonNull
  public final MaterialButton rowActionSecondary;

  @NonNull
  public final TextView rowInitial;

  @NonNull
  public final TextView rowMeta;

  @NonNull
  public final TextView rowTitle;

  /**
   * Private, so instances come only from bind once every lookup has succeeded.
   */
  private ItemFriendRowBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton rowActionPrimary, @NonNull MaterialButton rowActionSecondary,
      @NonNull TextView rowInitial, @NonNull TextView rowMeta, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowActionPrimary = rowActionPrimary;
    this.rowActionSecondary = rowActionSecondary;
    this.rowInitial = rowInitial;
    this.rowMeta = rowMeta;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that only the addView below attaches; a true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_friend_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendRowBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the exception.
    int id;
    // A failed lookup breaks out of this labelled block, skipping every later lookup and the
    // return.
    missingId: {
      id = R.id.row_action_primary;
      MaterialButton rowActionPrimary = ViewBindings.findChildViewById(rootView, id);
      if (rowActionPrimary == null) {
        break missingId;
      }

      id = R.id.row_action_secondary;
      MaterialButton rowActionSecondary = ViewBindings.findChildViewById(rootView, id);
      if (rowActionSecondary == null) {
        break missingId;
      }

      id = R.id.row_initial;
      TextView rowInitial = ViewBindings.findChildViewById(rootView, id);
      if (rowInitial == null) {
        break missingId;
      }

      // R.id.row_meta and R.id.row_title are the same constants used by ItemBrowseRowBinding; the
      // search is confined to this root's tree, so the shared ids do not clash.
      id = R.id.row_meta;
      TextView rowMeta = ViewBindings.findChildViewById(rootView, id);
      if (rowMeta == null) {
        break missingId;
      }

      id = R.id.row_title;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // The cast runs after all five lookups, so a root that is not a LinearLayout fails with
      // ClassCastException, not a missing-view error.
      return new ItemFriendRowBinding((LinearLayout) rootView, rowActionPrimary,
          rowActionSecondary, rowInitial, rowMeta, rowTitle);
    }
    // For example, a layout lacking the secondary button throws "Missing required view with ID:
    // com.dorvoro.app:id/row_action_secondary".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
