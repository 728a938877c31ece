/*
 * Exposes the picture and caption text of the item_related_photo layout, rooted at a LinearLayout.
 * inflate creates the tree and bind pulls out both children by ID. Either a binding with every
 * field set comes back or an exception names the first child that could not be found.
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

public final class ItemRelatedPhotoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView relatedPhoto;

  @NonNull
  public final TextView relatedPhotoTag;

  private ItemRelatedPhotoBinding(@NonNull LinearLayout rootView, @NonNull ImageView relatedPhoto,
      @NonNull TextView relatedPhotoTag) {
    this.rootView = rootView;
    this.relatedPhoto = relatedPhoto;
    this.relatedPhotoTag = relatedPhotoTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRelatedPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // The root's layout params go unresolved here because there is no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRelatedPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done with addView rather than by the inflater, so the binding still wraps the
    // row's own root; a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.item_related_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRelatedPhotoBinding bind(@NonNull View rootView) {
    int id;
    // related_photo is looked up first, so if both views are absent the message names
    // related_photo.
    missingId: {
      id = R.id.related_photo;
      ImageView relatedPhoto = ViewBindings.findChildViewById(rootView, id);
      if (relatedPhoto == null) {
        break missingId;
      }

      id = R.id.related_photo_tag;
      TextView relatedPhotoTag = ViewBindings.findChildViewById(rootView, id);
      if (relatedPhotoTag == null) {
        break missingId;
      }

      // A non-LinearLayout root makes this cast throw ClassCastException.
      return new ItemRelatedPhotoBinding((LinearLayout) rootView, relatedPhoto, relatedPhotoTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
