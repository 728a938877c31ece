/*
 * Binds activity_poi_page, a ScrollView page for one point of interest. It covers the title,
 * category, description, owner name and initial, a position row, a horizontal photo strip, action
 * buttons, and two included sub-layouts. bind looks up fifteen plain views by id, then finds each
 * include as a bare View and passes it to ViewRelatedCardBinding.bind or
 * ViewVisibilityRowBinding.bind, so those contents come back as nested binding objects. The
 * constructor runs only after all seventeen parts are obtained. inflate simply inflates the layout
 * and hands the tree to bind.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dorvoro.app.R;

public final class ActivityPoiPageBinding implements ViewBinding {
  /**
   * Root ScrollView that wraps the whole page; getRoot returns it with this type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton poiAddPhoto;

  @NonNull
  public final TextView poiCategory;

  @NonNull
  public final MaterialButton poiDelete;

  @NonNull
  public final TextView poiDescription;

  @NonNull
  public final MaterialButton poiEdit;

  @NonNull
  public final MaterialButton poiOpenMaps;

  @NonNull
  public final LinearLayout poiOwnActions;

  @NonNull
  public final TextView poiOwner;

  @NonNull
  public final TextView poiOwnerInitial;

  @NonNull
  public final LinearLayout poiPhotos;

  @NonNull
  public final HorizontalScrollView poiPhotosScroll;

  @NonNull
  public final TextView poiPosition;

  @NonNull
  public final LinearLayout poiPositionRow;

  @NonNull
  public final MaterialButton poiReport;

  @NonNull
  public final TextView poiTitle;

  /**
   * A nested binding rather than a View; the included card's views are reached through this
   * object.
   */
  @NonNull
  public final ViewRelatedCardBinding related;

  @NonNull
  public final ViewVisibilityRowBinding visibility;

  private ActivityPoiPageBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton poiAddPhoto, @NonNull TextView poiCategory,
      @NonNull MaterialButton poiDelete, @NonNull TextView poiDescription,
      @NonNull MaterialButton poiEdit, @NonNull MaterialButton poiOpenMaps,
      @NonNull LinearLayout poiOwnActions, @NonNull TextView poiOwner,
      @NonNull TextView poiOwnerInitial, @NonNull LinearLayout poiPhotos,
      @NonNull HorizontalScrollView poiPhotosScroll, @NonNull TextView poiPosition,
      @NonNull LinearLayout poiPositionRow, @NonNull MaterialButton poiReport,
      @NonNull TextView poiTitle, @NonNull ViewRelatedCardBinding related,
      @NonNull ViewVisibilityRowBinding visibility) {
    this.rootView = rootView;
    this.poiAddPhoto = poiAddPhoto;
    this.poiCategory = poiCategory;
    this.poiDelete = poiDelete;
    this.poiDescription = poiDescription;
    this.poiEdit = poiEdit;
    this.poiOpenMaps = poiOpenMaps;
    this.poiOwnActions = poiOwnActions;
    this.poiOwner = poiOwner;
    this.poiOwnerInitial = poiOwnerInitial;
    this.poiPhotos = poiPhotos;
    this.poiPhotosScroll = poiPhotosScroll;
    this.poiPosition = poiPosition;
    this.poiPositionRow = poiPositionRow;
    this.poiReport = poiReport;
    this.poiTitle = poiTitle;
    this.related = related;
    this.visibility = visibility;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPoiPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPoiPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the optional addView below does that, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_poi_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPoiPageBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id is set to the view being sought. For example, if poi_photos_scroll is
    // missing, id still equals R.id.poi_photos_scroll at the break, and none of the later views or
    // includes are examined.
    missingId: {
      id = R.id.poi_add_photo;
      MaterialButton poiAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (poiAddPhoto == null) {
        break missingId;
      }

      id = R.id.poi_category;
      TextView poiCategory = ViewBindings.findChildViewById(rootView, id);
      if (poiCategory == null) {
        break missingId;
      }

      id = R.id.poi_delete;
      MaterialButton poiDelete = ViewBindings.findChildViewById(rootView, id);
      if (poiDelete == null) {
        break missingId;
      }

      id = R.id.poi_description;
      TextView poiDescription = ViewBindings.findChildViewById(rootView, id);
      if (poiDescription == null) {
        break missingId;
      }

      id = R.id.poi_edit;
      MaterialButton poiEdit = ViewBindings.findChildViewById(rootView, id);
      if (poiEdit == null) {
        break missingId;
      }

      id = R.id.poi_open_maps;
      MaterialButton poiOpenMaps = ViewBindings.findChildViewById(rootView, id);
      if (poiOpenMaps == null) {
        break missingId;
      }

      id = R.id.poi_own_actions;
      LinearLayout poiOwnActions = ViewBindings.findChildViewById(rootView, id);
      if (poiOwnActions == null) {
        break missingId;
      }

      id = R.id.poi_owner;
      TextView poiOwner = ViewBindings.findChildViewById(rootView, id);
      if (poiOwner == null) {
        break missingId;
      }

      id = R.id.poi_owner_initial;
      TextView poiOwnerInitial = ViewBindings.findChildViewById(rootView, id);
      if (poiOwnerInitial == null) {
        break missingId;
      }

      id = R.id.poi_photos;
      LinearLayout poiPhotos = ViewBindings.findChildViewById(rootView, id);
      if (poiPhotos == null) {
        break missingId;
      }

      id = R.id.poi_photos_scroll;
      HorizontalScrollView poiPhotosScroll = ViewBindings.findChildViewById(rootView, id);
      if (poiPhotosScroll == null) {
        break missingId;
      }

      id = R.id.poi_position;
      TextView poiPosition = ViewBindings.findChildViewById(rootView, id);
      if (poiPosition == null) {
        break missingId;
      }

      id = R.id.poi_position_row;
      LinearLayout poiPositionRow = ViewBindings.findChildViewById(rootView, id);
      if (poiPositionRow == null) {
        break missingId;
      }

      id = R.id.poi_report;
      MaterialButton poiReport = ViewBindings.findChildViewById(rootView, id);
      if (poiReport == null) {
        break missingId;
      }

      id = R.id.poi_title;
      TextView poiTitle = ViewBindings.findChildViewById(rootView, id);
      if (poiTitle == null) {
        break missingId;
      }

      id = R.id.related;
      // Fetched as a plain View because the included layout's children are resolved by its own
      // binding class, not by this one.
      View related = ViewBindings.findChildViewById(rootView, id);
      if (related == null) {
        break missingId;
      }
      // The include is bound immediately, before visibility is searched for. If this call throws,
      // the exception leaves bind without reaching the later lookups or the missingId path.
      ViewRelatedCardBinding binding_related = ViewRelatedCardBinding.bind(related);

      id = R.id.visibility;
      View visibility = ViewBindings.findChildViewById(rootView, id);
      if (visibility == null) {
        break missingId;
      }
      // Same step for the visibility row; the constructor runs only once both nested bind calls
      // have returned.
      ViewVisibilityRowBinding binding_visibility = ViewVisibilityRowBinding.bind(visibility);

      // The root has to be a ScrollView for this cast to pass.
      return new ActivityPoiPageBinding((ScrollView) rootView, poiAddPhoto, poiCategory, poiDelete,
          poiDescription, poiEdit, poiOpenMaps, poiOwnActions, poiOwner, poiOwnerInitial,
          poiPhotos, poiPhotosScroll, poiPosition, poiPositionRow, poiReport, poiTitle,
          binding_related, binding_visibility);
    }
    // Only lookups done directly in this method reach this message. Failures inside the two nested
    // bind calls leave through those calls instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
