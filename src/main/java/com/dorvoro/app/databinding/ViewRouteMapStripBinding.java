/*
 * Turns the route map strip card layout into typed references: the MaterialCardView root, a count
 * TextView, an osmdroid MapView, an open button and a plain View used as a tap target. inflate
 * creates the tree and passes its root to bind. bind resolves the four children by id in a fixed
 * order. It calls the private constructor only when all are present, and otherwise throws with the
 * name of the first missing id.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;

import org.osmdroid.views.MapView;

/**
 * Route map strip card — a small map, a count line, an open button and a
 * tap target.
 */
public final class ViewRouteMapStripBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView stripCount;

  @NonNull
  public final MapView stripMap;

  @NonNull
  public final MaterialButton stripOpen;

  /**
   * Typed only as View, so any view class in the layout with this id satisfies the lookup.
   */
  @NonNull
  public final View stripTap;

  private ViewRouteMapStripBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView stripCount, @NonNull MapView stripMap,
      @NonNull MaterialButton stripOpen, @NonNull View stripTap) {
    this.rootView = rootView;
    this.stripCount = stripCount;
    this.stripMap = stripMap;
    this.stripOpen = stripOpen;
    this.stripTap = stripTap;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteMapStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteMapStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the card root is returned rather than the parent; the parent still
    // gives layout params. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.view_route_map_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteMapStripBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks is count, map, open, tap; after a failure, id holds the id of the lookup
    // that returned null.
    missingId: {
      id = R.id.strip_count;
      TextView stripCount = ViewBindings.findChildViewById(rootView, id);
      if (stripCount == null) {
        break missingId;
      }

      id = R.id.strip_map;
      // The generic lookup takes its type from this declaration; a view with this id that is not a
      // MapView would fail the cast inside the lookup rather than yield null.
      MapView stripMap = ViewBindings.findChildViewById(rootView, id);
      if (stripMap == null) {
        break missingId;
      }

      id = R.id.strip_open;
      MaterialButton stripOpen = ViewBindings.findChildViewById(rootView, id);
      if (stripOpen == null) {
        break missingId;
      }

      id = R.id.strip_tap;
      View stripTap = ViewBindings.findChildViewById(rootView, id);
      if (stripTap == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView makes this cast throw ClassCastException.
      return new ViewRouteMapStripBinding((MaterialCardView) rootView, stripCount, stripMap,
          stripOpen, stripTap);
    }
    // For example, when strip_tap is missing, id is R.id.strip_tap and the exception message names
    // that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
