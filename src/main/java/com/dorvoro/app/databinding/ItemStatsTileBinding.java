/*
 * Wraps the item_stats_tile layout, whose root is a MaterialCardView containing a LinearLayout
 * body and label, value and delta text views. The inflate overloads build the card and call bind.
 * bind finds the body and each text view by ID below the card. It throws, naming the first view it
 * cannot find, so every field of a binding it returns is set.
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

import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;

public final class ItemStatsTileBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The body container is found by its own ID like the text views, so it is available to callers
   * separately from the card root.
   */
  @NonNull
  public final LinearLayout tileBody;

  @NonNull
  public final TextView tileDelta;

  @NonNull
  public final TextView tileLabel;

  @NonNull
  public final TextView tileValue;

  private ItemStatsTileBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout tileBody,
      @NonNull TextView tileDelta, @NonNull TextView tileLabel, @NonNull TextView tileValue) {
    this.rootView = rootView;
    this.tileBody = tileBody;
    this.tileDelta = tileDelta;
    this.tileLabel = tileLabel;
    this.tileValue = tileValue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatsTileBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the card's layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatsTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false for the inflater; attaching happens through addView, so the binding's root
    // stays the card and a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.item_stats_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatsTileBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go tile_body, tile_delta, tile_label, tile_value. If tile_body is absent nothing
    // else is searched and the message names tile_body; a missing tile_value is reported only when
    // the first three exist.
    missingId: {
      id = R.id.tile_body;
      LinearLayout tileBody = ViewBindings.findChildViewById(rootView, id);
      if (tileBody == null) {
        break missingId;
      }

      id = R.id.tile_delta;
      TextView tileDelta = ViewBindings.findChildViewById(rootView, id);
      if (tileDelta == null) {
        break missingId;
      }

      id = R.id.tile_label;
      TextView tileLabel = ViewBindings.findChildViewById(rootView, id);
      if (tileLabel == null) {
        break missingId;
      }

      id = R.id.tile_value;
      TextView tileValue = ViewBindings.findChildViewById(rootView, id);
      if (tileValue == null) {
        break missingId;
      }

      // The cast requires the root to be a MaterialCardView; any other root class throws
      // ClassCastException.
      return new ItemStatsTileBinding((MaterialCardView) rootView, tileBody, tileDelta, tileLabel,
          tileValue);
    }
    // Converts the ID left by the failing step into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
