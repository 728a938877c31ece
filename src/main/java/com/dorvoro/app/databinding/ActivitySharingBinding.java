/*
 * Binds the sharing screen layout to typed fields: a toolbar, a message text, a progress bar, a
 * retry button, a LinearLayout of rows and a zones text. The inflate overloads inflate
 * R.layout.activity_sharing and hand the root to bind, which checks the six ids in order. Binding
 * either returns an instance with all fields set or throws a NullPointerException naming the first
 * missing id.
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
import com.dorvoro.app.R;

public final class ActivitySharingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sharingMessage;

  @NonNull
  public final ProgressBar sharingProgress;

  @NonNull
  public final MaterialButton sharingRetry;

  @NonNull
  public final LinearLayout sharingRows;

  @NonNull
  public final TextView sharingZones;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so the only instances are the ones bind builds after all six lookups succeed.
   */
  private ActivitySharingBinding(@NonNull LinearLayout rootView, @NonNull TextView sharingMessage,
      @NonNull ProgressBar sharingProgress, @NonNull MaterialButton sharingRetry,
      @NonNull LinearLayout sharingRows, @NonNull TextView sharingZones,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.sharingMessage = sharingMessage;
    this.sharingProgress = sharingProgress;
    this.sharingRetry = sharingRetry;
    this.sharingRows = sharingRows;
    this.sharingZones = sharingZones;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySharingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySharingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the new root as the return value; it is added to
    // the parent afterwards, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_sharing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySharingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block with id still set to the absent view, so the throw
    // after the block can name it.
    missingId: {
      id = R.id.sharing_message;
      TextView sharingMessage = ViewBindings.findChildViewById(rootView, id);
      if (sharingMessage == null) {
        break missingId;
      }

      id = R.id.sharing_progress;
      ProgressBar sharingProgress = ViewBindings.findChildViewById(rootView, id);
      if (sharingProgress == null) {
        break missingId;
      }

      id = R.id.sharing_retry;
      MaterialButton sharingRetry = ViewBindings.findChildViewById(rootView, id);
      if (sharingRetry == null) {
        break missingId;
      }

      // sharingRows is looked up as a LinearLayout, so the view with this id must be a
      // LinearLayout or a subclass.
      id = R.id.sharing_rows;
      LinearLayout sharingRows = ViewBindings.findChildViewById(rootView, id);
      if (sharingRows == null) {
        break missingId;
      }

      id = R.id.sharing_zones;
      TextView sharingZones = ViewBindings.findChildViewById(rootView, id);
      if (sharingZones == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every child is found; a different root type
      // throws ClassCastException here.
      return new ActivitySharingBinding((LinearLayout) rootView, sharingMessage, sharingProgress,
          sharingRetry, sharingRows, sharingZones, toolbar);
    }
    // For a missing retry button the resource name would be com.dorvoro.app:id/sharing_retry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
