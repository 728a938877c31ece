/*
 * Wraps the visibility row layout, whose root is a MaterialCardView, so callers get typed
 * references to that card, its icon, its text views and its inner row. The inflate overloads
 * inflate the layout and pass the root to bind, which resolves the children in a fixed order and
 * either returns a fully populated binding or throws a NullPointerException naming the first
 * absent ID.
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

import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;

public final class ViewVisibilityRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as the root, since bind takes it from rootView rather than from a
   * child lookup.
   */
  @NonNull
  public final MaterialCardView visibilityCard;

  @NonNull
  public final TextView visibilityChevron;

  @NonNull
  public final ImageView visibilityIcon;

  @NonNull
  public final TextView visibilityModeration;

  @NonNull
  public final TextView visibilityModerationHelp;

  @NonNull
  public final TextView visibilityNote;

  @NonNull
  public final LinearLayout visibilityRow;

  @NonNull
  public final TextView visibilityValue;

  private ViewVisibilityRowBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView visibilityCard, @NonNull TextView visibilityChevron,
      @NonNull ImageView visibilityIcon, @NonNull TextView visibilityModeration,
      @NonNull TextView visibilityModerationHelp, @NonNull TextView visibilityNote,
      @NonNull LinearLayout visibilityRow, @NonNull TextView visibilityValue) {
    this.rootView = rootView;
    this.visibilityCard = visibilityCard;
    this.visibilityChevron = visibilityChevron;
    this.visibilityIcon = visibilityIcon;
    this.visibilityModeration = visibilityModeration;
    this.visibilityModerationHelp = visibilityModerationHelp;
    this.visibilityNote = visibilityNote;
    this.visibilityRow = visibilityRow;
    this.visibilityValue = visibilityValue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVisibilityRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVisibilityRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachment off gives the root the parent's layout params;
    // attachment then happens only through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_visibility_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVisibilityRowBinding bind(@NonNull View rootView) {
    // Tracks the ID being resolved so the failure message after the labelled block names the
    // lookup that returned null.
    int id;
    missingId: {
      // The root itself is the card, so this needs no lookup and no null check; a root that is not
      // a MaterialCardView fails here with ClassCastException before any child is searched.
      MaterialCardView visibilityCard = (MaterialCardView) rootView;

      // Seven child lookups follow in field order; the first null breaks out of the block, e.g. a
      // layout lacking visibility_note stops at that step and visibility_row and visibility_value
      // are never searched.
      id = R.id.visibility_chevron;
      TextView visibilityChevron = ViewBindings.findChildViewById(rootView, id);
      if (visibilityChevron == null) {
        break missingId;
      }

      id = R.id.visibility_icon;
      ImageView visibilityIcon = ViewBindings.findChildViewById(rootView, id);
      if (visibilityIcon == null) {
        break missingId;
      }

      id = R.id.visibility_moderation;
      TextView visibilityModeration = ViewBindings.findChildViewById(rootView, id);
      if (visibilityModeration == null) {
        break missingId;
      }

      id = R.id.visibility_moderation_help;
      TextView visibilityModerationHelp = ViewBindings.findChildViewById(rootView, id);
      if (visibilityModerationHelp == null) {
        break missingId;
      }

      id = R.id.visibility_note;
      TextView visibilityNote = ViewBindings.findChildViewById(rootView, id);
      if (visibilityNote == null) {
        break missingId;
      }

      id = R.id.visibility_row;
      LinearLayout visibilityRow = ViewBindings.findChildViewById(rootView, id);
      if (visibilityRow == null) {
        break missingId;
      }

      id = R.id.visibility_value;
      TextView visibilityValue = ViewBindings.findChildViewById(rootView, id);
      if (visibilityValue == null) {
        break missingId;
      }

      return new ViewVisibilityRowBinding((MaterialCardView) rootView, visibilityCard,
          visibilityChevron, visibilityIcon, visibilityModeration, visibilityModerationHelp,
          visibilityNote, visibilityRow, visibilityValue);
    }
    // Only reached by a break; id still holds the failing lookup's ID, which getResourceName
    // renders as its full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
