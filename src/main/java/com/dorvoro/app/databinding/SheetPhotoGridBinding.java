/*
 * Turns the photo grid sheet layout into one object that holds typed references to its
 * LinearLayout root and five required children. Either inflate overload builds the view tree and
 * passes its root to bind. bind looks up each child by id in a fixed order and calls the private
 * constructor only once all five are found. A null lookup sends bind to its exit, which throws
 * with that id's resource name, so a binding that is returned never holds a null field.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dorvoro.app.R;

/**
 * Photo grid sheet — a title, a confirm button, an empty message,
 * the photo grid, and a grant-access button.
 */
public final class SheetPhotoGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton confirm;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final MaterialButton grantAccess;

  @NonNull
  public final RecyclerView photoGrid;

  @NonNull
  public final TextView title;

  private SheetPhotoGridBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton confirm,
      @NonNull TextView emptyMessage, @NonNull MaterialButton grantAccess,
      @NonNull RecyclerView photoGrid, @NonNull TextView title) {
    this.rootView = rootView;
    this.confirm = confirm;
    this.emptyMessage = emptyMessage;
    this.grantAccess = grantAccess;
    this.photoGrid = photoGrid;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPhotoGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPhotoGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than the
    // parent, and bind receives the sheet itself. When attachToParent is true, parent must not be
    // null, because addView is called on it.
    View root = inflater.inflate(R.layout.sheet_photo_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPhotoGridBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last id tried, so after any break it still names the view that was not found.
    missingId: {
      id = R.id.confirm;
      MaterialButton confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.emptyMessage;
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.grantAccess;
      MaterialButton grantAccess = ViewBindings.findChildViewById(rootView, id);
      if (grantAccess == null) {
        break missingId;
      }

      id = R.id.photoGrid;
      RecyclerView photoGrid = ViewBindings.findChildViewById(rootView, id);
      if (photoGrid == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout; any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new SheetPhotoGridBinding((LinearLayout) rootView, confirm, emptyMessage, grantAccess,
          photoGrid, title);
    }
    // Reached only through a break. If the grant-access button is absent, for example, the earlier
    // lookups succeed, id stays R.id.grantAccess, and that resource name is put in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
