/*
 * Wraps a view inflated from R.layout.item_filter_chip, whose whole layout is one Chip, in a
 * holder with no child fields, so getRoot is its only way into the view.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;
import com.dorvoro.app.R;

public final class ItemFilterChipBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private ItemFilterChipBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFilterChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFilterChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only takes layout params from parent; attaching happens in the addView here and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_filter_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFilterChipBinding bind(@NonNull View rootView) {
    // The explicit check is needed because casting null succeeds, which would otherwise leave a
    // null root in the holder.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Chip fails here with ClassCastException.
    return new ItemFilterChipBinding((Chip) rootView);
  }
}
