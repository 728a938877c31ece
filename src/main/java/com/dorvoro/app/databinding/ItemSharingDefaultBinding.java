/*
 * Binds the item_sharing_default layout: a LinearLayout holding a title, a hint and a
 * MaterialButtonToggleGroup for picking a choice. Instances come only from inflate or bind. bind
 * finds each child by ID, in a fixed order, before any field is set, and throws with the missing
 * view's name. Every field of a returned binding is therefore non-null.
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

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dorvoro.app.R;

public final class ItemSharingDefaultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButtonToggleGroup defaultChoice;

  @NonNull
  public final TextView defaultHint;

  @NonNull
  public final TextView defaultTitle;

  private ItemSharingDefaultBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButtonToggleGroup defaultChoice, @NonNull TextView defaultHint,
      @NonNull TextView defaultTitle) {
    this.rootView = rootView;
    this.defaultChoice = defaultChoice;
    this.defaultHint = defaultHint;
    this.defaultTitle = defaultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSharingDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root's layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSharingDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching after inflation, instead of through the inflater, keeps the returned root the row
    // itself; attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_sharing_default, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSharingDefaultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is overwritten before each lookup so the error path knows which view was absent;
      // default_choice is checked first, then default_hint, then default_title.
      id = R.id.default_choice;
      // The lookup's result is cast to MaterialButtonToggleGroup on assignment, so a view of
      // another class under this ID throws ClassCastException instead of reaching the missing-view
      // path.
      MaterialButtonToggleGroup defaultChoice = ViewBindings.findChildViewById(rootView, id);
      if (defaultChoice == null) {
        break missingId;
      }

      id = R.id.default_hint;
      TextView defaultHint = ViewBindings.findChildViewById(rootView, id);
      if (defaultHint == null) {
        break missingId;
      }

      id = R.id.default_title;
      TextView defaultTitle = ViewBindings.findChildViewById(rootView, id);
      if (defaultTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a LinearLayout.
      return new ItemSharingDefaultBinding((LinearLayout) rootView, defaultChoice, defaultHint,
          defaultTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
