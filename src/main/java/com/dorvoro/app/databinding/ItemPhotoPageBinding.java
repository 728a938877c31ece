/*
 * Wraps the item_photo_page layout, a FrameLayout holding an image and a progress bar, so callers
 * reach both through typed fields instead of repeated ID lookups. Either inflate overload builds
 * the view tree and passes it to bind. bind resolves every child once and throws if one is absent.
 * bind can also be called on a tree inflated elsewhere.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvoro.app.R;

public final class ItemPhotoPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView photoPageImage;

  @NonNull
  public final ProgressBar photoPageProgress;

  private ItemPhotoPageBinding(@NonNull FrameLayout rootView, @NonNull ImageView photoPageImage,
      @NonNull ProgressBar photoPageProgress) {
    this.rootView = rootView;
    this.photoPageImage = photoPageImage;
    this.photoPageProgress = photoPageProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoPageBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_* attributes get no container to resolve against, so
    // use the three-argument form when the page goes into a pager or list.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding afterwards keeps parent-derived layout params and
    // still returns the root itself; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_photo_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoPageBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID last looked up, so a break leaves it naming the first absent view;
    // photo_page_image is checked before photo_page_progress.
    missingId: {
      id = R.id.photo_page_image;
      ImageView photoPageImage = ViewBindings.findChildViewById(rootView, id);
      if (photoPageImage == null) {
        break missingId;
      }

      id = R.id.photo_page_progress;
      ProgressBar photoPageProgress = ViewBindings.findChildViewById(rootView, id);
      if (photoPageProgress == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new ItemPhotoPageBinding((FrameLayout) rootView, photoPageImage, photoPageProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
