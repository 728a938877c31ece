/*
 * Wraps a view inflated from R.layout.item_friend_header, a lone TextView root, in a holder with
 * no child fields; both inflate overloads end in bind.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorvoro.app.R;

public final class ItemFriendHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemFriendHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so only the addView below attaches, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_friend_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendHeaderBinding bind(@NonNull View rootView) {
    // The check is needed because casting null would pass silently and store a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another view type throws ClassCastException here.
    return new ItemFriendHeaderBinding((TextView) rootView);
  }
}
