/*
 * Wraps the item_stat_tile layout, a LinearLayout with a label and a value text view. The inflate
 * overloads create the tile and call bind. bind looks up both children by ID and throws naming the
 * first one it cannot find. A returned binding therefore has both fields set.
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

public final class ItemStatTileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView statLabel;

  @NonNull
  public final TextView statValue;

  private ItemStatTileBinding(@NonNull LinearLayout rootView, @NonNull TextView statLabel,
      @NonNull TextView statValue) {
    this.rootView = rootView;
    this.statLabel = statLabel;
    this.statValue = statValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatTileBinding inflate(@NonNull LayoutInflater inflater) {
    // The root's layout params are left unresolved, as no parent is passed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through addView after inflation keeps the returned binding on the tile root;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_stat_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatTileBinding bind(@NonNull View rootView) {
    int id;
    // stat_label is checked before stat_value, so when both are missing the exception reports
    // stat_label.
    missingId: {
      id = R.id.stat_label;
      TextView statLabel = ViewBindings.findChildViewById(rootView, id);
      if (statLabel == null) {
        break missingId;
      }

      id = R.id.stat_value;
      TextView statValue = ViewBindings.findChildViewById(rootView, id);
      if (statValue == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemStatTileBinding((LinearLayout) rootView, statLabel, statValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
