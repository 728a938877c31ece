/*
 * Binds the activity_gpx_import layout: a map preview, a route info text, a title field, two
 * dropdowns for route type and visibility with their enclosing TextInputLayout wrappers, and save
 * and cancel buttons. bind resolves all nine views in the order they are declared and builds the
 * object only when every lookup succeeds. inflate is just inflation followed by bind. Each wrapper
 * and the dropdown inside it are looked up separately, each by its own id.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

import org.osmdroid.views.MapView;

public final class ActivityGpxImportBinding implements ViewBinding {
  /**
   * Root LinearLayout of the layout; returned by getRoot and never reassigned.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final EditText editRouteTitle;

  @NonNull
  public final TextInputLayout layoutRouteType;

  @NonNull
  public final TextInputLayout layoutRouteVisibility;

  @NonNull
  public final MapView mapPreview;

  @NonNull
  public final MaterialAutoCompleteTextView spinnerRouteType;

  @NonNull
  public final MaterialAutoCompleteTextView spinnerRouteVisibility;

  @NonNull
  public final TextView textRouteInfo;

  private ActivityGpxImportBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonSave, @NonNull EditText editRouteTitle,
      @NonNull TextInputLayout layoutRouteType, @NonNull TextInputLayout layoutRouteVisibility,
      @NonNull MapView mapPreview, @NonNull MaterialAutoCompleteTextView spinnerRouteType,
      @NonNull MaterialAutoCompleteTextView spinnerRouteVisibility,
      @NonNull TextView textRouteInfo) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonSave = buttonSave;
    this.editRouteTitle = editRouteTitle;
    this.layoutRouteType = layoutRouteType;
    this.layoutRouteVisibility = layoutRouteVisibility;
    this.mapPreview = mapPreview;
    this.spinnerRouteType = spinnerRouteType;
    this.spinnerRouteVisibility = spinnerRouteVisibility;
    this.textRouteInfo = textRouteInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGpxImportBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root is inflated without parent-derived layout
    // parameters and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGpxImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and then adds the root manually when attachToParent
    // is true. A null parent combined with true throws at addView.
    View root = inflater.inflate(R.layout.activity_gpx_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGpxImportBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out with id set to that view's id. For example, if
    // spinner_route_visibility is absent, id is R.id.spinner_route_visibility at the break, and
    // text_route_info is never looked up.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.edit_route_title;
      EditText editRouteTitle = ViewBindings.findChildViewById(rootView, id);
      if (editRouteTitle == null) {
        break missingId;
      }

      id = R.id.layout_route_type;
      TextInputLayout layoutRouteType = ViewBindings.findChildViewById(rootView, id);
      if (layoutRouteType == null) {
        break missingId;
      }

      id = R.id.layout_route_visibility;
      TextInputLayout layoutRouteVisibility = ViewBindings.findChildViewById(rootView, id);
      if (layoutRouteVisibility == null) {
        break missingId;
      }

      id = R.id.map_preview;
      MapView mapPreview = ViewBindings.findChildViewById(rootView, id);
      if (mapPreview == null) {
        break missingId;
      }

      id = R.id.spinner_route_type;
      // The dropdown's id must belong to a MaterialAutoCompleteTextView; another view class with
      // this id makes the cast in this assignment throw.
      MaterialAutoCompleteTextView spinnerRouteType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRouteType == null) {
        break missingId;
      }

      id = R.id.spinner_route_visibility;
      MaterialAutoCompleteTextView spinnerRouteVisibility = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRouteVisibility == null) {
        break missingId;
      }

      id = R.id.text_route_info;
      TextView textRouteInfo = ViewBindings.findChildViewById(rootView, id);
      if (textRouteInfo == null) {
        break missingId;
      }

      // Requires the inflated root to be a LinearLayout; any other root type throws a
      // ClassCastException here.
      return new ActivityGpxImportBinding((LinearLayout) rootView, buttonCancel, buttonSave,
          editRouteTitle, layoutRouteType, layoutRouteVisibility, mapPreview, spinnerRouteType,
          spinnerRouteVisibility, textRouteInfo);
    }
    // The resource name of the last id tried becomes part of the exception text, pointing at the
    // first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
