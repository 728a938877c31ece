/*
 * Wraps a view inflated from R.layout.item_feed_bundle_row, a LinearLayout root with two required
 * TextViews, in a holder with one field for each. inflate builds the view and passes it to bind.
 * bind checks bundle_row_meta first and then bundle_row_title, and throws for the first one that
 * is absent.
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

public final class ItemFeedBundleRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bundleRowMeta;

  @NonNull
  public final TextView bundleRowTitle;

  /**
   * Private, so instances are made only by bind once both children are found.
   */
  private ItemFeedBundleRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bundleRowMeta, @NonNull TextView bundleRowTitle) {
    this.rootView = rootView;
    this.bundleRowMeta = bundleRowMeta;
    this.bundleRowTitle = bundleRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedBundleRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeedBundleRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_feed_bundle_row, parent, false);
    // attachToRoot was passed as false, so attaching happens only here; a true attachToParent with
    // a null parent fails at this call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeedBundleRowBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the exception.
    int id;
    // A missing child breaks out of this labelled block, skipping the return.
    missingId: {
      id = R.id.bundle_row_meta;
      TextView bundleRowMeta = ViewBindings.findChildViewById(rootView, id);
      if (bundleRowMeta == null) {
        break missingId;
      }

      id = R.id.bundle_row_title;
      TextView bundleRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (bundleRowTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast after both lookups have passed.
      return new ItemFeedBundleRowBinding((LinearLayout) rootView, bundleRowMeta, bundleRowTitle);
    }
    // For example, a missing title is reported as "com.dorvoro.app:id/bundle_row_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
