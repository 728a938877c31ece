/*
 * Wraps the item_route_walk layout: a LinearLayout with three text views for a walk's title, date
 * and coverage. The inflate overloads create the tree and delegate to bind. bind checks all three
 * children by ID before constructing the binding. A caller therefore either receives all fields
 * set or gets an exception naming the first child missing.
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

public final class ItemRouteWalkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView walkCoverage;

  @NonNull
  public final TextView walkDate;

  @NonNull
  public final TextView walkTitle;

  private ItemRouteWalkBinding(@NonNull LinearLayout rootView, @NonNull TextView walkCoverage,
      @NonNull TextView walkDate, @NonNull TextView walkTitle) {
    this.rootView = rootView;
    this.walkCoverage = walkCoverage;
    this.walkDate = walkDate;
    this.walkTitle = walkTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRouteWalkBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without a container to resolve its layout_* attributes against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRouteWalkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attachment happens below through addView, which requires parent
    // to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_route_walk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRouteWalkBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks is walk_coverage, walk_date, walk_title. For example, a layout missing
    // walk_date and walk_title reports walk_date, because id is set to it just before the failing
    // lookup and the block is left at once.
    missingId: {
      id = R.id.walk_coverage;
      TextView walkCoverage = ViewBindings.findChildViewById(rootView, id);
      if (walkCoverage == null) {
        break missingId;
      }

      id = R.id.walk_date;
      TextView walkDate = ViewBindings.findChildViewById(rootView, id);
      if (walkDate == null) {
        break missingId;
      }

      id = R.id.walk_title;
      TextView walkTitle = ViewBindings.findChildViewById(rootView, id);
      if (walkTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws.
      return new ItemRouteWalkBinding((LinearLayout) rootView, walkCoverage, walkDate, walkTitle);
    }
    // The resource name is looked up only after a break, for the error text; an ID unknown to
    // these resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
