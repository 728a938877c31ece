/*
 * Wraps a view inflated from R.layout.item_photo_grid, a FrameLayout root, in a holder for three
 * required children: two ImageViews and a plain View. inflate builds the view and hands it to
 * bind. bind checks selectedMark, then selectionScrim, then thumbnail, and throws at the first one
 * absent. It returns a holder only when all three are present.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvoro.app.R;

public final class ItemPhotoGridBinding implements ViewBinding {
  /**
   * Private and typed as FrameLayout, and returned through getRoot with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView selectedMark;

  /**
   * Typed as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View selectionScrim;

  @NonNull
  public final ImageView thumbnail;

  /**
   * Private, so every instance comes from bind after all three lookups succeed.
   */
  private ItemPhotoGridBinding(@NonNull FrameLayout rootView, @NonNull ImageView selectedMark,
      @NonNull View selectionScrim, @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.selectedMark = selectedMark;
    this.selectionScrim = selectionScrim;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so only the addView below attaches; with attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.item_photo_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoGridBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the exception.
    int id;
    // Any failed lookup breaks out of this labelled block to the error path below.
    missingId: {
      id = R.id.selectedMark;
      ImageView selectedMark = ViewBindings.findChildViewById(rootView, id);
      if (selectedMark == null) {
        break missingId;
      }

      id = R.id.selectionScrim;
      View selectionScrim = ViewBindings.findChildViewById(rootView, id);
      if (selectionScrim == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast only after all three children are found.
      return new ItemPhotoGridBinding((FrameLayout) rootView, selectedMark, selectionScrim,
          thumbnail);
    }
    // For example, a layout without the scrim is reported as "com.dorvoro.app:id/selectionScrim".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
