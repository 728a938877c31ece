/*
 * Gives typed access to the icon, title and summary of the item_profile_row layout, whose root is
 * a LinearLayout. The inflate overloads build the tree and hand it to bind. bind looks up each
 * required child by ID and either returns a fully populated instance or throws naming the missing
 * view, so no field is ever null.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvoro.app.R;

public final class ItemProfileRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView rowIcon;

  @NonNull
  public final TextView rowSummary;

  @NonNull
  public final TextView rowTitle;

  private ItemProfileRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView rowIcon,
      @NonNull TextView rowSummary, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowIcon = rowIcon;
    this.rowSummary = rowSummary;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Suits only callers that size the row themselves, since no parent is given to resolve the
    // root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is forced false here and addView is done by hand, so the returned binding always
    // wraps the row root rather than the parent.
    View root = inflater.inflate(R.layout.item_profile_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in ID order: row_icon, row_summary, row_title. If row_summary is absent, id
    // still equals R.id.row_summary at the break, so the message names it and row_title is never
    // searched for.
    missingId: {
      id = R.id.row_icon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.row_summary;
      TextView rowSummary = ViewBindings.findChildViewById(rootView, id);
      if (rowSummary == null) {
        break missingId;
      }

      id = R.id.row_title;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // Throws ClassCastException when the view given to bind is not a LinearLayout.
      return new ItemProfileRowBinding((LinearLayout) rootView, rowIcon, rowSummary, rowTitle);
    }
    // getResourceName turns the int ID into its package:type/name form for the message, and throws
    // Resources.NotFoundException if these resources don't know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
