/*
 * Inflates the dialog_edit_poi layout and keeps typed references to its LinearLayout root and
 * three input views. Both inflate overloads end in bind, which finds each required child once and
 * either builds an instance or throws, so a constructed binding never holds a null view.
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

public final class DialogEditPoiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editPoiDescription;

  @NonNull
  public final TextInputEditText editPoiTitle;

  @NonNull
  public final MaterialAutoCompleteTextView spinnerPoiCategory;

  private DialogEditPoiBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editPoiDescription, @NonNull TextInputEditText editPoiTitle,
      @NonNull MaterialAutoCompleteTextView spinnerPoiCategory) {
    this.rootView = rootView;
    this.editPoiDescription = editPoiDescription;
    this.editPoiTitle = editPoiTitle;
    this.spinnerPoiCategory = spinnerPoiCategory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditPoiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditPoiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it. Attaching is done by hand
    // below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_edit_poi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditPoiBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.edit_poi_description;
      // The result type is inferred from the variable. A view of another class under this ID
      // throws ClassCastException here instead of taking the missing-view path.
      TextInputEditText editPoiDescription = ViewBindings.findChildViewById(rootView, id);
      if (editPoiDescription == null) {
        break missingId;
      }

      id = R.id.edit_poi_title;
      TextInputEditText editPoiTitle = ViewBindings.findChildViewById(rootView, id);
      if (editPoiTitle == null) {
        break missingId;
      }

      id = R.id.spinner_poi_category;
      MaterialAutoCompleteTextView spinnerPoiCategory = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPoiCategory == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root fails with
      // ClassCastException.
      return new DialogEditPoiBinding((LinearLayout) rootView, editPoiDescription, editPoiTitle,
          spinnerPoiCategory);
    }
    // Reached only through a break, with id still holding the lookup that failed. A missing title,
    // for example, gives a message ending in com.dorvoro.app:id/edit_poi_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
