/*
 * Wraps a view inflated from R.layout.item_browse_row, a LinearLayout root with five required
 * children, in a holder with one public typed field per child. Both inflate overloads end in bind,
 * and bind can also be called on a row that was inflated elsewhere. bind looks the children up in
 * a fixed order and stops at the first one that is absent, throwing an exception that names it. As
 * a result, a holder exists only when all five children were found.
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

import com.dorvoro.app.R;

public final class ItemBrowseRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowAudience;

  @NonNull
  public final View rowDot;

  @NonNull
  public final TextView rowMeta;

  @NonNull
  public final TextView rowTitle;

  @NonNull
  public final TextView rowWalk;

  private ItemBrowseRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowAudience,
      @NonNull View rowDot, @NonNull TextView rowMeta, @NonNull TextView rowTitle,
      @NonNull TextView rowWalk) {
    this.rootView = rootView;
    this.rowAudience = rowAudience;
    this.rowDot = rowDot;
    this.rowMeta = rowMeta;
    this.rowTitle = rowTitle;
    this.rowWalk = rowWalk;
  }

  /**
   * Returns the root with the narrower LinearLayout type, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrowseRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrowseRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_browse_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrowseRowBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labelled block to the error path below, and only a
    // full run of all five lookups reaches the return.
    missingId: {
      id = R.id.row_audience;
      TextView rowAudience = ViewBindings.findChildViewById(rootView, id);
      if (rowAudience == null) {
        break missingId;
      }

      id = R.id.row_dot;
      View rowDot = ViewBindings.findChildViewById(rootView, id);
      if (rowDot == null) {
        break missingId;
      }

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

      id = R.id.row_walk;
      TextView rowWalk = ViewBindings.findChildViewById(rootView, id);
      if (rowWalk == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a LinearLayout
      // fails as a ClassCastException rather than as a missing-view error.
      return new ItemBrowseRowBinding((LinearLayout) rootView, rowAudience, rowDot, rowMeta,
          rowTitle, rowWalk);
    }
    // getResourceName gives the full "package:type/entry" name. For example, a missing dot is
    // reported as "com.dorvoro.app:id/row_dot".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
