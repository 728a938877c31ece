/*
 * Binds dialog_upload_activity to eight views under a LinearLayout root: a button, a text field,
 * two dropdowns, a TextInputLayout, a RadioButton, a LinearLayout group and a TextView. inflate
 * produces the tree and passes it to bind. bind resolves the views in a fixed order and stops at
 * the first absent one, so holding an instance means all eight were present.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

public final class DialogUploadActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonAddPhotos;

  @NonNull
  public final TextInputEditText editActivityTitle;

  @NonNull
  public final LinearLayout groupStationaryTail;

  /**
   * The visibility TextInputLayout and its dropdown are bound as separate fields. Each is searched
   * from the root, so neither reference is derived from the other.
   */
  @NonNull
  public final TextInputLayout layoutActivityVisibility;

  @NonNull
  public final RadioButton radioTrimTail;

  @NonNull
  public final MaterialAutoCompleteTextView spinnerActivityType;

  @NonNull
  public final MaterialAutoCompleteTextView spinnerActivityVisibility;

  @NonNull
  public final TextView textStationaryTail;

  /**
   * The constructor is private, so instances come only from bind with every argument already
   * checked for null.
   */
  private DialogUploadActivityBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonAddPhotos, @NonNull TextInputEditText editActivityTitle,
      @NonNull LinearLayout groupStationaryTail, @NonNull TextInputLayout layoutActivityVisibility,
      @NonNull RadioButton radioTrimTail, @NonNull MaterialAutoCompleteTextView spinnerActivityType,
      @NonNull MaterialAutoCompleteTextView spinnerActivityVisibility,
      @NonNull TextView textStationaryTail) {
    this.rootView = rootView;
    this.buttonAddPhotos = buttonAddPhotos;
    this.editActivityTitle = editActivityTitle;
    this.groupStationaryTail = groupStationaryTail;
    this.layoutActivityVisibility = layoutActivityVisibility;
    this.radioTrimTail = radioTrimTail;
    this.spinnerActivityType = spinnerActivityType;
    this.spinnerActivityVisibility = spinnerActivityVisibility;
    this.textStationaryTail = textStationaryTail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUploadActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated detached and without a parent's layout params, so the caller decides
    // where and how it is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUploadActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent only supplies layout params. The manual addView means a true
    // attachToParent with a null parent throws before bind runs.
    View root = inflater.inflate(R.layout.dialog_upload_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUploadActivityBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.button_add_photos;
      MaterialButton buttonAddPhotos = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddPhotos == null) {
        break missingId;
      }

      id = R.id.edit_activity_title;
      TextInputEditText editActivityTitle = ViewBindings.findChildViewById(rootView, id);
      if (editActivityTitle == null) {
        break missingId;
      }

      id = R.id.group_stationary_tail;
      LinearLayout groupStationaryTail = ViewBindings.findChildViewById(rootView, id);
      if (groupStationaryTail == null) {
        break missingId;
      }

      id = R.id.layout_activity_visibility;
      TextInputLayout layoutActivityVisibility = ViewBindings.findChildViewById(rootView, id);
      if (layoutActivityVisibility == null) {
        break missingId;
      }

      id = R.id.radio_trim_tail;
      // If the view under radio_trim_tail is not a RadioButton or a subclass, this assignment
      // throws ClassCastException instead of reaching the missing-view path.
      RadioButton radioTrimTail = ViewBindings.findChildViewById(rootView, id);
      if (radioTrimTail == null) {
        break missingId;
      }

      id = R.id.spinner_activity_type;
      MaterialAutoCompleteTextView spinnerActivityType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerActivityType == null) {
        break missingId;
      }

      id = R.id.spinner_activity_visibility;
      MaterialAutoCompleteTextView spinnerActivityVisibility = ViewBindings.findChildViewById(rootView, id);
      if (spinnerActivityVisibility == null) {
        break missingId;
      }

      id = R.id.text_stationary_tail;
      TextView textStationaryTail = ViewBindings.findChildViewById(rootView, id);
      if (textStationaryTail == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout.
      return new DialogUploadActivityBinding((LinearLayout) rootView, buttonAddPhotos,
          editActivityTitle, groupStationaryTail, layoutActivityVisibility, radioTrimTail,
          spinnerActivityType, spinnerActivityVisibility, textStationaryTail);
    }
    // The message names the first failed lookup only. For example, text_stationary_tail appears
    // only when the seven earlier views were all found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
