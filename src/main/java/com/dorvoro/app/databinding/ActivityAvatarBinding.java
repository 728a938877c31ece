/*
 * Gives typed access to the views of the activity_avatar layout: a toolbar, the crop view, a zoom
 * slider with its label, a progress bar, and save and cancel buttons. Both inflate overloads end
 * in bind. bind finds all seven views before it calls the private constructor, so an instance
 * never holds a missing view.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.dorvoro.app.R;
import com.dorvoro.app.ui.AvatarCropView;

public final class ActivityAvatarBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, so the ViewBinding contract hands back the layout's
   * outer LinearLayout rather than any child.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton avatarCancel;

  @NonNull
  public final AvatarCropView avatarCrop;

  @NonNull
  public final ProgressBar avatarProgress;

  @NonNull
  public final MaterialButton avatarSave;

  @NonNull
  public final Slider avatarZoom;

  @NonNull
  public final TextView avatarZoomLabel;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAvatarBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton avatarCancel,
      @NonNull AvatarCropView avatarCrop, @NonNull ProgressBar avatarProgress,
      @NonNull MaterialButton avatarSave, @NonNull Slider avatarZoom,
      @NonNull TextView avatarZoomLabel, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.avatarCancel = avatarCancel;
    this.avatarCrop = avatarCrop;
    this.avatarProgress = avatarProgress;
    this.avatarSave = avatarSave;
    this.avatarZoom = avatarZoom;
    this.avatarZoomLabel = avatarZoomLabel;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is a detached tree that the caller has to
    // place somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent only supplies layout parameters, and attaching
    // happens below with addView when asked. With attachToParent true, parent must not be null,
    // since addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAvatarBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path while id still
    // holds the id being searched for. For example, if avatar_crop is absent, avatar_cancel has
    // already been found but is dropped, and the exception names avatar_crop.
    missingId: {
      id = R.id.avatar_cancel;
      MaterialButton avatarCancel = ViewBindings.findChildViewById(rootView, id);
      if (avatarCancel == null) {
        break missingId;
      }

      id = R.id.avatar_crop;
      AvatarCropView avatarCrop = ViewBindings.findChildViewById(rootView, id);
      if (avatarCrop == null) {
        break missingId;
      }

      id = R.id.avatar_progress;
      ProgressBar avatarProgress = ViewBindings.findChildViewById(rootView, id);
      if (avatarProgress == null) {
        break missingId;
      }

      id = R.id.avatar_save;
      MaterialButton avatarSave = ViewBindings.findChildViewById(rootView, id);
      if (avatarSave == null) {
        break missingId;
      }

      id = R.id.avatar_zoom;
      Slider avatarZoom = ViewBindings.findChildViewById(rootView, id);
      if (avatarZoom == null) {
        break missingId;
      }

      id = R.id.avatar_zoom_label;
      TextView avatarZoomLabel = ViewBindings.findChildViewById(rootView, id);
      if (avatarZoomLabel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; a tree with another root type fails here with
      // a ClassCastException.
      return new ActivityAvatarBinding((LinearLayout) rootView, avatarCancel, avatarCrop,
          avatarProgress, avatarSave, avatarZoom, avatarZoomLabel, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
