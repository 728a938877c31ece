/*
 * Wraps the visibility picker sheet's layout in an object with typed fields for its LinearLayout
 * root and three required children: an options container, a subtitle and a title. inflate builds
 * the tree and hands the root to bind. bind either finds every child by id and calls the private
 * constructor, or stops at the first absent one and throws with its resource name.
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

/**
 * Visibility picker sheet.
 */
public final class SheetVisibilityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sheetVisibilityOptions;

  @NonNull
  public final TextView sheetVisibilitySubtitle;

  @NonNull
  public final TextView sheetVisibilityTitle;

  private SheetVisibilityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sheetVisibilityOptions,
      @NonNull TextView sheetVisibilitySubtitle, @NonNull TextView sheetVisibilityTitle) {
    this.rootView = rootView;
    this.sheetVisibilityOptions = sheetVisibilityOptions;
    this.sheetVisibilitySubtitle = sheetVisibilitySubtitle;
    this.sheetVisibilityTitle = sheetVisibilityTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetVisibilityBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetVisibilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the sheet root, not the parent; attaching, when
    // requested, happens by hand on the next line and then needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_visibility, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetVisibilityBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves this block by break, with id still set to the view that was looked
    // up.
    missingId: {
      id = R.id.sheet_visibility_options;
      LinearLayout sheetVisibilityOptions = ViewBindings.findChildViewById(rootView, id);
      if (sheetVisibilityOptions == null) {
        break missingId;
      }

      id = R.id.sheet_visibility_subtitle;
      TextView sheetVisibilitySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetVisibilitySubtitle == null) {
        break missingId;
      }

      id = R.id.sheet_visibility_title;
      TextView sheetVisibilityTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetVisibilityTitle == null) {
        break missingId;
      }

      // Succeeds only for a LinearLayout root; another root type makes this cast throw
      // ClassCastException.
      return new SheetVisibilityBinding((LinearLayout) rootView, sheetVisibilityOptions,
          sheetVisibilitySubtitle, sheetVisibilityTitle);
    }
    // For example, with no subtitle view the options lookup passes, id becomes
    // R.id.sheet_visibility_subtitle, and that name goes into the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
