/*
 * Binds the item_range_fields layout: a LinearLayout with a minimum and a maximum text field, each
 * paired with its own TextInputLayout. Callers get the edit texts for reading input and the
 * layouts as separate fields. Creating an instance goes through inflate or bind only. bind
 * requires all four views, so a layout edited to drop any one of them fails at bind time instead
 * of later when a field is used.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

public final class ItemRangeFieldsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText rangeMax;

  @NonNull
  public final TextInputLayout rangeMaxLayout;

  @NonNull
  public final TextInputEditText rangeMin;

  @NonNull
  public final TextInputLayout rangeMinLayout;

  private ItemRangeFieldsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText rangeMax, @NonNull TextInputLayout rangeMaxLayout,
      @NonNull TextInputEditText rangeMin, @NonNull TextInputLayout rangeMinLayout) {
    this.rootView = rootView;
    this.rangeMax = rangeMax;
    this.rangeMaxLayout = rangeMaxLayout;
    this.rangeMin = rangeMin;
    this.rangeMinLayout = rangeMinLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRangeFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRangeFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true the root is added explicitly,
    // which needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.item_range_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRangeFieldsBinding bind(@NonNull View rootView) {
    int id;
    // The four lookups run in ID order, max then max_layout then min then min_layout, not grouped
    // by field. Example: with only range_min_layout absent, three lookups succeed and the fourth
    // breaks with id = R.id.range_min_layout, which the exception then reports.
    missingId: {
      id = R.id.range_max;
      // The result is cast to TextInputEditText on assignment, so a view of another type under
      // this ID throws ClassCastException rather than breaking out.
      TextInputEditText rangeMax = ViewBindings.findChildViewById(rootView, id);
      if (rangeMax == null) {
        break missingId;
      }

      id = R.id.range_max_layout;
      TextInputLayout rangeMaxLayout = ViewBindings.findChildViewById(rootView, id);
      if (rangeMaxLayout == null) {
        break missingId;
      }

      id = R.id.range_min;
      TextInputEditText rangeMin = ViewBindings.findChildViewById(rootView, id);
      if (rangeMin == null) {
        break missingId;
      }

      id = R.id.range_min_layout;
      TextInputLayout rangeMinLayout = ViewBindings.findChildViewById(rootView, id);
      if (rangeMinLayout == null) {
        break missingId;
      }

      // Casting the root to LinearLayout fails if bind is handed a view of another type.
      return new ItemRangeFieldsBinding((LinearLayout) rootView, rangeMax, rangeMaxLayout, rangeMin,
          rangeMinLayout);
    }
    // Reached only through a break; the exception is a NullPointerException carrying the resource
    // name of the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
