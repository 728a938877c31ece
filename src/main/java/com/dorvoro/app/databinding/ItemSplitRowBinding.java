/*
 * Gives typed access to the label, time and pace text views of the item_split_row layout, rooted
 * at a LinearLayout. inflate builds the row and passes it to bind. bind resolves the three views
 * by ID and builds the binding only once every lookup has succeeded. A missing view produces a
 * NullPointerException naming its resource.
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

public final class ItemSplitRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView splitLabel;

  @NonNull
  public final TextView splitPace;

  @NonNull
  public final TextView splitTime;

  private ItemSplitRowBinding(@NonNull LinearLayout rootView, @NonNull TextView splitLabel,
      @NonNull TextView splitPace, @NonNull TextView splitTime) {
    this.rootView = rootView;
    this.splitLabel = splitLabel;
    this.splitPace = splitPace;
    this.splitTime = splitTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSplitRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Suitable when no container is needed to resolve the root's layout_* attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSplitRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false for the inflater; addView attaches instead, so parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_split_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSplitRowBinding bind(@NonNull View rootView) {
    int id;
    // Checks run split_label, split_pace, split_time. If split_pace is absent, id holds
    // R.id.split_pace at the break, so the exception names it and split_time is not searched.
    missingId: {
      id = R.id.split_label;
      TextView splitLabel = ViewBindings.findChildViewById(rootView, id);
      if (splitLabel == null) {
        break missingId;
      }

      id = R.id.split_pace;
      TextView splitPace = ViewBindings.findChildViewById(rootView, id);
      if (splitPace == null) {
        break missingId;
      }

      id = R.id.split_time;
      TextView splitTime = ViewBindings.findChildViewById(rootView, id);
      if (splitTime == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the row's root is not a LinearLayout.
      return new ItemSplitRowBinding((LinearLayout) rootView, splitLabel, splitPace, splitTime);
    }
    // Builds the message from the resource's full name; an ID these resources don't know throws
    // Resources.NotFoundException here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
