/*
 * Binds fragment_catalog: fourteen typed views under a LinearLayout root, one of them a ViewStub.
 * inflate creates the tree and passes it to bind, which looks up each view once. After that the
 * fields are plain references, and nothing here searches the hierarchy again.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

public final class FragmentCatalogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup catalogChips;

  @NonNull
  public final TextView catalogCount;

  @NonNull
  public final TextView catalogEmpty;

  @NonNull
  public final MaterialButton catalogFilters;

  @NonNull
  public final RecyclerView catalogList;

  @NonNull
  public final AppBarLayout catalogMapBar;

  /**
   * Always points at the ViewStub itself. ViewStub.inflate replaces the stub in its parent with
   * the inflated content, so afterwards this reference is detached and the new content must come
   * from inflate's return value.
   */
  @NonNull
  public final ViewStub catalogMapStub;

  @NonNull
  public final MaterialButton catalogMapToggle;

  @NonNull
  public final TextView catalogNote;

  @NonNull
  public final TextInputEditText catalogSearch;

  @NonNull
  public final TextInputLayout catalogSearchLayout;

  @NonNull
  public final MaterialButton catalogShowOnMap;

  @NonNull
  public final MaterialButton catalogSort;

  @NonNull
  public final TextView catalogTitle;

  private FragmentCatalogBinding(@NonNull LinearLayout rootView, @NonNull ChipGroup catalogChips,
      @NonNull TextView catalogCount, @NonNull TextView catalogEmpty,
      @NonNull MaterialButton catalogFilters, @NonNull RecyclerView catalogList,
      @NonNull AppBarLayout catalogMapBar, @NonNull ViewStub catalogMapStub,
      @NonNull MaterialButton catalogMapToggle, @NonNull TextView catalogNote,
      @NonNull TextInputEditText catalogSearch, @NonNull TextInputLayout catalogSearchLayout,
      @NonNull MaterialButton catalogShowOnMap, @NonNull MaterialButton catalogSort,
      @NonNull TextView catalogTitle) {
    this.rootView = rootView;
    this.catalogChips = catalogChips;
    this.catalogCount = catalogCount;
    this.catalogEmpty = catalogEmpty;
    this.catalogFilters = catalogFilters;
    this.catalogList = catalogList;
    this.catalogMapBar = catalogMapBar;
    this.catalogMapStub = catalogMapStub;
    this.catalogMapToggle = catalogMapToggle;
    this.catalogNote = catalogNote;
    this.catalogSearch = catalogSearch;
    this.catalogSearchLayout = catalogSearchLayout;
    this.catalogShowOnMap = catalogShowOnMap;
    this.catalogSort = catalogSort;
    this.catalogTitle = catalogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used here, so the root gets no container layout params and stays unattached
    // until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. The flag is applied through addView below, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCatalogBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.catalog_chips;
      // The variable's declared type drives the cast. A non-ChipGroup view under catalog_chips
      // throws ClassCastException rather than being reported as missing.
      ChipGroup catalogChips = ViewBindings.findChildViewById(rootView, id);
      if (catalogChips == null) {
        break missingId;
      }

      id = R.id.catalog_count;
      TextView catalogCount = ViewBindings.findChildViewById(rootView, id);
      if (catalogCount == null) {
        break missingId;
      }

      id = R.id.catalog_empty;
      TextView catalogEmpty = ViewBindings.findChildViewById(rootView, id);
      if (catalogEmpty == null) {
        break missingId;
      }

      id = R.id.catalog_filters;
      MaterialButton catalogFilters = ViewBindings.findChildViewById(rootView, id);
      if (catalogFilters == null) {
        break missingId;
      }

      id = R.id.catalog_list;
      RecyclerView catalogList = ViewBindings.findChildViewById(rootView, id);
      if (catalogList == null) {
        break missingId;
      }

      id = R.id.catalog_map_bar;
      AppBarLayout catalogMapBar = ViewBindings.findChildViewById(rootView, id);
      if (catalogMapBar == null) {
        break missingId;
      }

      id = R.id.catalog_map_stub;
      // bind must run while the stub is still in the tree. Once it is inflated the stub is
      // removed, so binding the same root again would no longer find the stub under
      // catalog_map_stub.
      ViewStub catalogMapStub = ViewBindings.findChildViewById(rootView, id);
      if (catalogMapStub == null) {
        break missingId;
      }

      id = R.id.catalog_map_toggle;
      MaterialButton catalogMapToggle = ViewBindings.findChildViewById(rootView, id);
      if (catalogMapToggle == null) {
        break missingId;
      }

      id = R.id.catalog_note;
      TextView catalogNote = ViewBindings.findChildViewById(rootView, id);
      if (catalogNote == null) {
        break missingId;
      }

      id = R.id.catalog_search;
      TextInputEditText catalogSearch = ViewBindings.findChildViewById(rootView, id);
      if (catalogSearch == null) {
        break missingId;
      }

      id = R.id.catalog_search_layout;
      // The search field and its TextInputLayout are each searched from the root, so their nesting
      // in the layout does not affect the lookup order.
      TextInputLayout catalogSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (catalogSearchLayout == null) {
        break missingId;
      }

      id = R.id.catalog_show_on_map;
      MaterialButton catalogShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (catalogShowOnMap == null) {
        break missingId;
      }

      id = R.id.catalog_sort;
      MaterialButton catalogSort = ViewBindings.findChildViewById(rootView, id);
      if (catalogSort == null) {
        break missingId;
      }

      id = R.id.catalog_title;
      TextView catalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogTitle == null) {
        break missingId;
      }

      // Arguments are positional, and four MaterialButtons and four TextViews share types.
      // Swapping two of the same type still compiles but binds the wrong view to a field.
      return new FragmentCatalogBinding((LinearLayout) rootView, catalogChips, catalogCount,
          catalogEmpty, catalogFilters, catalogList, catalogMapBar, catalogMapStub, catalogMapToggle,
          catalogNote, catalogSearch, catalogSearchLayout, catalogShowOnMap, catalogSort,
          catalogTitle);
    }
    // For example, if only catalog_title is absent, the message reads "Missing required view with
    // ID: com.dorvoro.app:id/catalog_title", since every earlier lookup succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
