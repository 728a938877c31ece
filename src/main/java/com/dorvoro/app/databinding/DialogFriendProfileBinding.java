/*
 * Wraps the dialog_friend_profile layout. inflate builds the view tree and hands it to bind, which
 * finds five required children under a LinearLayout root and stores them in public final fields
 * that callers use directly.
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

public final class DialogFriendProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout profileActions;

  @NonNull
  public final TextView profileBio;

  @NonNull
  public final TextView profileHandle;

  @NonNull
  public final TextView profileMeta;

  @NonNull
  public final TextView profileShared;

  /**
   * The constructor is private, so bind is the only way to get an instance, and each field is set
   * once with a view already checked for null.
   */
  private DialogFriendProfileBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout profileActions, @NonNull TextView profileBio,
      @NonNull TextView profileHandle, @NonNull TextView profileMeta,
      @NonNull TextView profileShared) {
    this.rootView = rootView;
    this.profileActions = profileActions;
    this.profileBio = profileBio;
    this.profileHandle = profileHandle;
    this.profileMeta = profileMeta;
    this.profileShared = profileShared;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFriendProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container, so its layout sizes only
    // take effect once a caller adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFriendProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false, and attaching happens afterwards with addView, so the
    // returned binding is the same either way.
    View root = inflater.inflate(R.layout.dialog_friend_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFriendProfileBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.profile_actions;
      // Lookups run in field order, so when several views are absent only the earliest is named.
      // If profile_bio and profile_meta are both missing, the message names profile_bio.
      LinearLayout profileActions = ViewBindings.findChildViewById(rootView, id);
      if (profileActions == null) {
        break missingId;
      }

      id = R.id.profile_bio;
      TextView profileBio = ViewBindings.findChildViewById(rootView, id);
      if (profileBio == null) {
        break missingId;
      }

      id = R.id.profile_handle;
      TextView profileHandle = ViewBindings.findChildViewById(rootView, id);
      if (profileHandle == null) {
        break missingId;
      }

      id = R.id.profile_meta;
      TextView profileMeta = ViewBindings.findChildViewById(rootView, id);
      if (profileMeta == null) {
        break missingId;
      }

      id = R.id.profile_shared;
      TextView profileShared = ViewBindings.findChildViewById(rootView, id);
      if (profileShared == null) {
        break missingId;
      }

      // The cast fixes the root type to LinearLayout; a layout whose top element is another
      // ViewGroup throws ClassCastException here.
      return new DialogFriendProfileBinding((LinearLayout) rootView, profileActions, profileBio,
          profileHandle, profileMeta, profileShared);
    }
    // getResourceName gives the package-qualified form, such as com.dorvoro.app:id/profile_shared
    // when only the last lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
