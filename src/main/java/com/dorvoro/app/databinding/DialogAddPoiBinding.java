/*
 * Binds the add POI dialog layout, a LinearLayout holding a title input field and a category
 * MaterialAutoCompleteTextView, to typed fields. inflate builds the tree and bind checks both ids,
 * throwing a NullPointerException with the resource name of the first missing one.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.dorvoro.app.R;

public final class DialogAddPoiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editPoiTitle;

  @NonNull
  public final MaterialAutoCompleteTextView spinnerPoiCategory;

  private DialogAddPoiBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editPoiTitle,
      @NonNull MaterialAutoCompleteTextView spinnerPoiCategory) {
    this.rootView = rootView;
    this.editPoiTitle = editPoiTitle;
    this.spinnerPoiCategory = spinnerPoiCategory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddPoiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddPoiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the new root is returned and can be added to the parent
    // separately; attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_add_poi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddPoiBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out of this block, skipping the return; id keeps the absent view's id
    // for the message.
    missingId: {
      id = R.id.edit_poi_title;
      TextInputEditText editPoiTitle = ViewBindings.findChildViewById(rootView, id);
      if (editPoiTitle == null) {
        break missingId;
      }

      id = R.id.spinner_poi_category;
      // The category view must be a MaterialAutoCompleteTextView or a subclass, since the lookup
      // result is assigned to that type.
      MaterialAutoCompleteTextView spinnerPoiCategory = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPoiCategory == null) {
        break missingId;
      }

      // The cast to LinearLayout comes after both lookups, so a root of another type throws
      // ClassCastException here.
      return new DialogAddPoiBinding((LinearLayout) rootView, editPoiTitle, spinnerPoiCategory);
    }
    // For a missing title field the name would be com.dorvoro.app:id/edit_poi_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
