/*
 * Binds the Browse layout to a holder of typed references: the LinearLayout root, the chip group,
 * the count and empty text views, the result RecyclerView, the search field and its
 * TextInputLayout. The two inflate overloads create the tree and defer to bind. bind checks all
 * six children by id in one fixed order. It calls the private constructor only when every lookup
 * found a view, and otherwise throws an exception naming the first id that failed. Code that
 * receives a binding can therefore use each field without a null check.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

/**
 * The Browse view: a search field, filter chips, a count line, an empty
 * message and the result list.
 */
public final class ViewBrowseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup browseChips;

  @NonNull
  public final TextView browseCount;

  @NonNull
  public final TextView browseEmpty;

  @NonNull
  public final RecyclerView browseList;

  @NonNull
  public final TextInputEditText browseSearch;

  @NonNull
  public final TextInputLayout browseSearchLayout;

  private ViewBrowseBinding(@NonNull LinearLayout rootView, @NonNull ChipGroup browseChips,
      @NonNull TextView browseCount, @NonNull TextView browseEmpty,
      @NonNull RecyclerView browseList, @NonNull TextInputEditText browseSearch,
      @NonNull TextInputLayout browseSearchLayout) {
    this.rootView = rootView;
    this.browseChips = browseChips;
    this.browseCount = browseCount;
    this.browseEmpty = browseEmpty;
    this.browseList = browseList;
    this.browseSearch = browseSearch;
    this.browseSearchLayout = browseSearchLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the result is the browse root and not the parent. The
    // parent only lends its layout params, and it must be non-null whenever attachToParent is
    // true, because addView is called on it.
    View root = inflater.inflate(R.layout.view_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBrowseBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go chips, count, empty, list, search, search layout; if several views are absent,
    // only the first in this order is reported.
    missingId: {
      id = R.id.browse_chips;
      ChipGroup browseChips = ViewBindings.findChildViewById(rootView, id);
      if (browseChips == null) {
        break missingId;
      }

      id = R.id.browse_count;
      TextView browseCount = ViewBindings.findChildViewById(rootView, id);
      if (browseCount == null) {
        break missingId;
      }

      id = R.id.browse_empty;
      TextView browseEmpty = ViewBindings.findChildViewById(rootView, id);
      if (browseEmpty == null) {
        break missingId;
      }

      id = R.id.browse_list;
      RecyclerView browseList = ViewBindings.findChildViewById(rootView, id);
      if (browseList == null) {
        break missingId;
      }

      id = R.id.browse_search;
      TextInputEditText browseSearch = ViewBindings.findChildViewById(rootView, id);
      if (browseSearch == null) {
        break missingId;
      }

      // browse_search_layout and browse_search are looked up separately. Both must be present even
      // though the layout may nest one inside the other.
      id = R.id.browse_search_layout;
      TextInputLayout browseSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (browseSearchLayout == null) {
        break missingId;
      }

      // The root has to be a LinearLayout; any other type fails this cast with ClassCastException.
      return new ViewBrowseBinding((LinearLayout) rootView, browseChips, browseCount, browseEmpty,
          browseList, browseSearch, browseSearchLayout);
    }
    // Only a break reaches this line. For example, if browse_list is missing while chips, count
    // and empty exist, id is R.id.browse_list and the message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
