/*
 * Binds the related card layout, whose root is a MaterialCardView, to typed fields for the
 * show-on-map button, the related list container and the note text. The card itself is exposed
 * twice: as the root and as cardRelated. inflate creates the tree and passes the root to bind.
 * bind finds the three children by id and calls the private constructor, or throws naming the
 * first missing one.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;

/**
 * "Related" card — a note line, the related list, and a "Show on map" button.
 */
public final class ViewRelatedCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton buttonRelatedShowOnMap;

  /**
   * Refers to the same object as rootView; bind fills both from the root view.
   */
  @NonNull
  public final MaterialCardView cardRelated;

  @NonNull
  public final LinearLayout listRelated;

  @NonNull
  public final TextView textRelatedNote;

  private ViewRelatedCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton buttonRelatedShowOnMap, @NonNull MaterialCardView cardRelated,
      @NonNull LinearLayout listRelated, @NonNull TextView textRelatedNote) {
    this.rootView = rootView;
    this.buttonRelatedShowOnMap = buttonRelatedShowOnMap;
    this.cardRelated = cardRelated;
    this.listRelated = listRelated;
    this.textRelatedNote = textRelatedNote;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRelatedCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRelatedCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the card rather than the parent. Attaching
    // happens by hand and needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_related_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRelatedCardBinding bind(@NonNull View rootView) {
    int id;
    // The button is checked first, then the list, then the note; the first absent view in that
    // order is the one reported.
    missingId: {
      id = R.id.button_related_show_on_map;
      MaterialButton buttonRelatedShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (buttonRelatedShowOnMap == null) {
        break missingId;
      }

      // The card needs no lookup, because it is the root itself. id is not changed here, and a
      // root that is not a MaterialCardView throws ClassCastException at this point, after the
      // button was already found.
      MaterialCardView cardRelated = (MaterialCardView) rootView;

      id = R.id.list_related;
      LinearLayout listRelated = ViewBindings.findChildViewById(rootView, id);
      if (listRelated == null) {
        break missingId;
      }

      id = R.id.text_related_note;
      TextView textRelatedNote = ViewBindings.findChildViewById(rootView, id);
      if (textRelatedNote == null) {
        break missingId;
      }

      return new ViewRelatedCardBinding((MaterialCardView) rootView, buttonRelatedShowOnMap,
          cardRelated, listRelated, textRelatedNote);
    }
    // For example, if list_related is absent, id is still R.id.list_related from the assignment
    // before the failed lookup, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
