/*
 * Binds the item_stats_record layout: a LinearLayout with label, value and detail text views plus
 * a record_dot view. inflate creates the tree and passes it to bind. bind resolves all four
 * children by ID before the private constructor runs. The result is a binding with every field
 * set, or a NullPointerException naming the first view missing.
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

import com.dorvoro.app.R;

public final class ItemStatsRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView recordDetail;

  /**
   * Held as a plain View, so any view class under record_dot satisfies the lookup and callers can
   * only use View methods without casting.
   */
  @NonNull
  public final View recordDot;

  @NonNull
  public final TextView recordLabel;

  @NonNull
  public final TextView recordValue;

  private ItemStatsRecordBinding(@NonNull LinearLayout rootView, @NonNull TextView recordDetail,
      @NonNull View recordDot, @NonNull TextView recordLabel, @NonNull TextView recordValue) {
    this.rootView = rootView;
    this.recordDetail = recordDetail;
    this.recordDot = recordDot;
    this.recordLabel = recordLabel;
    this.recordValue = recordValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatsRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_* attributes have no container to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatsRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView does when asked, and throws if parent is null.
    View root = inflater.inflate(R.layout.item_stats_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatsRecordBinding bind(@NonNull View rootView) {
    int id;
    // Order is record_detail, record_dot, record_label, record_value. Example: if record_label is
    // absent, the first two lookups succeed, id becomes R.id.record_label, that lookup returns
    // null, and the exception names record_label while record_value is never checked.
    missingId: {
      id = R.id.record_detail;
      TextView recordDetail = ViewBindings.findChildViewById(rootView, id);
      if (recordDetail == null) {
        break missingId;
      }

      id = R.id.record_dot;
      View recordDot = ViewBindings.findChildViewById(rootView, id);
      if (recordDot == null) {
        break missingId;
      }

      id = R.id.record_label;
      TextView recordLabel = ViewBindings.findChildViewById(rootView, id);
      if (recordLabel == null) {
        break missingId;
      }

      id = R.id.record_value;
      TextView recordValue = ViewBindings.findChildViewById(rootView, id);
      if (recordValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ItemStatsRecordBinding((LinearLayout) rootView, recordDetail, recordDot,
          recordLabel, recordValue);
    }
    // Only the break path reaches here; getResourceName throws Resources.NotFoundException instead
    // if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
