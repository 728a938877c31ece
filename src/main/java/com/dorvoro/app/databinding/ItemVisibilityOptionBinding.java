/*
 * Wraps an option-row layout whose root is a LinearLayout and exposes its five required child
 * views as typed final fields. Both inflate overloads lead to bind, which looks up each child by
 * id and either builds the binding through the private constructor or throws, naming the first id
 * it could not find. Once an instance exists, callers can rely on every field being non-null.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvoro.app.R;

public final class ItemVisibilityOptionBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is typed as LinearLayout because bind casts the root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView optionDefault;

  @NonNull
  public final TextView optionDesc;

  @NonNull
  public final ImageView optionIcon;

  @NonNull
  public final TextView optionLabel;

  @NonNull
  public final RadioButton optionRadio;

  private ItemVisibilityOptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView optionDefault, @NonNull TextView optionDesc, @NonNull ImageView optionIcon,
      @NonNull TextView optionLabel, @NonNull RadioButton optionRadio) {
    this.rootView = rootView;
    this.optionDefault = optionDefault;
    this.optionDesc = optionDesc;
    this.optionIcon = optionIcon;
    this.optionLabel = optionLabel;
    this.optionRadio = optionRadio;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVisibilityOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVisibilityOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, so the parent only supplies layout parameters;
    // attachment, when requested, happens in the next step through addView.
    View root = inflater.inflate(R.layout.item_visibility_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVisibilityOptionBinding bind(@NonNull View rootView) {
    // The id of the last looked-up view is kept so a missing one can be reported.
    int id;
    // Lookups run in field order, and a break skips the remaining lookups and the return. For
    // example, a row lacking option_label lands at the throw with id set to option_label, even
    // though the three views before it were found.
    missingId: {
      id = R.id.option_default;
      TextView optionDefault = ViewBindings.findChildViewById(rootView, id);
      if (optionDefault == null) {
        break missingId;
      }

      id = R.id.option_desc;
      TextView optionDesc = ViewBindings.findChildViewById(rootView, id);
      if (optionDesc == null) {
        break missingId;
      }

      id = R.id.option_icon;
      ImageView optionIcon = ViewBindings.findChildViewById(rootView, id);
      if (optionIcon == null) {
        break missingId;
      }

      id = R.id.option_label;
      TextView optionLabel = ViewBindings.findChildViewById(rootView, id);
      if (optionLabel == null) {
        break missingId;
      }

      id = R.id.option_radio;
      RadioButton optionRadio = ViewBindings.findChildViewById(rootView, id);
      if (optionRadio == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout, even when every child was
      // found.
      return new ItemVisibilityOptionBinding((LinearLayout) rootView, optionDefault, optionDesc,
          optionIcon, optionLabel, optionRadio);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
