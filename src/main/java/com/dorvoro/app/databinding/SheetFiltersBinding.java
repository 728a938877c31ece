/*
 * Binds the filters sheet, whose root is a LinearLayout, to thirty-six child references: buttons,
 * chip groups, text inputs with their layouts, labels, row containers and three nested range-field
 * bindings. Both inflate overloads lead to bind, which resolves every id in field order. The three
 * range sections are first found as plain Views and then wrapped by ItemRangeFieldsBinding.bind
 * before the next lookup runs. Success yields a fixed instance through the private constructor.
 * The first missing id stops the walk and is reported by name in a NullPointerException, and
 * anything thrown by a nested bind call escapes unchanged.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorvoro.app.R;

public final class SheetFiltersBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; bind casts the root to LinearLayout, so a root of any other
   * type fails with ClassCastException, and only after all thirty-six lookups have succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton filterApply;

  @NonNull
  public final MaterialButton filterClear;

  @NonNull
  public final ChipGroup filterDatePresets;

  @NonNull
  public final MaterialButton filterDates;

  @NonNull
  public final MaterialButton filterDatesClear;

  @NonNull
  public final LinearLayout filterDatesRow;

  /**
   * Held as a nested binding rather than a View, so code reaches the range inputs through this
   * object's own fields; the same holds for filterDuration and filterElevation.
   */
  @NonNull
  public final ItemRangeFieldsBinding filterDistance;

  @NonNull
  public final ChipGroup filterDistancePresets;

  @NonNull
  public final ItemRangeFieldsBinding filterDuration;

  @NonNull
  public final ItemRangeFieldsBinding filterElevation;

  @NonNull
  public final ChipGroup filterFolder;

  /**
   * filterName and filterNameLayout, like filterPlace and filterPlaceLayout, are separate
   * references to an editor and its wrapping layout, and each needs its own id.
   */
  @NonNull
  public final TextInputEditText filterName;

  @NonNull
  public final TextInputLayout filterNameLayout;

  @NonNull
  public final TextInputEditText filterPlace;

  @NonNull
  public final TextInputLayout filterPlaceLayout;

  @NonNull
  public final LinearLayout filterPlaceRow;

  @NonNull
  public final MaterialButton filterPlaceSearch;

  @NonNull
  public final LinearLayout filterSections;

  @NonNull
  public final ChipGroup filterShow;

  @NonNull
  public final ChipGroup filterSource;

  @NonNull
  public final TextView filterTitle;

  @NonNull
  public final ChipGroup filterType;

  @NonNull
  public final ChipGroup filterVisibility;

  @NonNull
  public final ChipGroup filterWalk;

  /**
   * The eleven label fields are plain TextViews resolved like every other child, so a layout
   * missing any one of them fails bind just as a missing input would.
   */
  @NonNull
  public final TextView labelDates;

  @NonNull
  public final TextView labelDistance;

  @NonNull
  public final TextView labelDuration;

  @NonNull
  public final TextView labelElevation;

  @NonNull
  public final TextView labelFolder;

  @NonNull
  public final TextView labelPlace;

  @NonNull
  public final TextView labelShow;

  @NonNull
  public final TextView labelSource;

  @NonNull
  public final TextView labelType;

  @NonNull
  public final TextView labelVisibility;

  @NonNull
  public final TextView labelWalk;

  @NonNull
  public final LinearLayout sectionDates;

  /**
   * Thirty-seven positional parameters with long runs of the same type, such as the eleven label
   * TextViews and the eight ChipGroups. The call in bind must match this order exactly, because a
   * swap within a run still compiles and binds the wrong view.
   */
  private SheetFiltersBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton filterApply,
      @NonNull MaterialButton filterClear, @NonNull ChipGroup filterDatePresets,
      @NonNull MaterialButton filterDates, @NonNull MaterialButton filterDatesClear,
      @NonNull LinearLayout filterDatesRow, @NonNull ItemRangeFieldsBinding filterDistance,
      @NonNull ChipGroup filterDistancePresets, @NonNull ItemRangeFieldsBinding filterDuration,
      @NonNull ItemRangeFieldsBinding filterElevation, @NonNull ChipGroup filterFolder,
      @NonNull TextInputEditText filterName, @NonNull TextInputLayout filterNameLayout,
      @NonNull TextInputEditText filterPlace, @NonNull TextInputLayout filterPlaceLayout,
      @NonNull LinearLayout filterPlaceRow, @NonNull MaterialButton filterPlaceSearch,
      @NonNull LinearLayout filterSections, @NonNull ChipGroup filterShow,
      @NonNull ChipGroup filterSource, @NonNull TextView filterTitle,
      @NonNull ChipGroup filterType, @NonNull ChipGroup filterVisibility,
      @NonNull ChipGroup filterWalk, @NonNull TextView labelDates,
      @NonNull TextView labelDistance, @NonNull TextView labelDuration,
      @NonNull TextView labelElevation, @NonNull TextView labelFolder,
      @NonNull TextView labelPlace, @NonNull TextView labelShow, @NonNull TextView labelSource,
      @NonNull TextView labelType, @NonNull TextView labelVisibility, @NonNull TextView labelWalk,
      @NonNull LinearLayout sectionDates) {
    this.rootView = rootView;
    this.filterApply = filterApply;
    this.filterClear = filterClear;
    this.filterDatePresets = filterDatePresets;
    this.filterDates = filterDates;
    this.filterDatesClear = filterDatesClear;
    this.filterDatesRow = filterDatesRow;
    this.filterDistance = filterDistance;
    this.filterDistancePresets = filterDistancePresets;
    this.filterDuration = filterDuration;
    this.filterElevation = filterElevation;
    this.filterFolder = filterFolder;
    this.filterName = filterName;
    this.filterNameLayout = filterNameLayout;
    this.filterPlace = filterPlace;
    this.filterPlaceLayout = filterPlaceLayout;
    this.filterPlaceRow = filterPlaceRow;
    this.filterPlaceSearch = filterPlaceSearch;
    this.filterSections = filterSections;
    this.filterShow = filterShow;
    this.filterSource = filterSource;
    this.filterTitle = filterTitle;
    this.filterType = filterType;
    this.filterVisibility = filterVisibility;
    this.filterWalk = filterWalk;
    this.labelDates = labelDates;
    this.labelDistance = labelDistance;
    this.labelDuration = labelDuration;
    this.labelElevation = labelElevation;
    this.labelFolder = labelFolder;
    this.labelPlace = labelPlace;
    this.labelShow = labelShow;
    this.labelSource = labelSource;
    this.labelType = labelType;
    this.labelVisibility = labelVisibility;
    this.labelWalk = labelWalk;
    this.sectionDates = sectionDates;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFiltersBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container applies layout parameters to the root, and the result is
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here keeps the returned value as the inflated sheet root rather than the parent,
    // so bind always searches and casts the sheet itself; attachment follows separately through
    // addView.
    View root = inflater.inflate(R.layout.sheet_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFiltersBinding bind(@NonNull View rootView) {
    // The id of the last looked-up view is kept so a missing one can be reported.
    int id;
    // The walk follows field order, so the reported id is the first one missing in that order, not
    // necessarily the first in the layout. For example, a layout lacking both filter_place and
    // label_walk reports filter_place, and only after that is added does a later run report
    // label_walk.
    missingId: {
      id = R.id.filter_apply;
      MaterialButton filterApply = ViewBindings.findChildViewById(rootView, id);
      if (filterApply == null) {
        break missingId;
      }

      id = R.id.filter_clear;
      MaterialButton filterClear = ViewBindings.findChildViewById(rootView, id);
      if (filterClear == null) {
        break missingId;
      }

      id = R.id.filter_date_presets;
      ChipGroup filterDatePresets = ViewBindings.findChildViewById(rootView, id);
      if (filterDatePresets == null) {
        break missingId;
      }

      id = R.id.filter_dates;
      MaterialButton filterDates = ViewBindings.findChildViewById(rootView, id);
      if (filterDates == null) {
        break missingId;
      }

      id = R.id.filter_dates_clear;
      MaterialButton filterDatesClear = ViewBindings.findChildViewById(rootView, id);
      if (filterDatesClear == null) {
        break missingId;
      }

      id = R.id.filter_dates_row;
      LinearLayout filterDatesRow = ViewBindings.findChildViewById(rootView, id);
      if (filterDatesRow == null) {
        break missingId;
      }

      id = R.id.filter_distance;
      View filterDistance = ViewBindings.findChildViewById(rootView, id);
      if (filterDistance == null) {
        break missingId;
      }
      // Built right after the null check, so an exception from the nested bind is raised before
      // filter_distance_presets or any later id is checked. It is not caught here, so it leaves
      // this method as thrown, not as the missing-id message.
      ItemRangeFieldsBinding binding_filterDistance = ItemRangeFieldsBinding.bind(filterDistance);

      id = R.id.filter_distance_presets;
      ChipGroup filterDistancePresets = ViewBindings.findChildViewById(rootView, id);
      if (filterDistancePresets == null) {
        break missingId;
      }

      id = R.id.filter_duration;
      // Follows the same pattern as filter_distance: the section itself must exist under rootView,
      // and the nested bind runs on it right away.
      View filterDuration = ViewBindings.findChildViewById(rootView, id);
      if (filterDuration == null) {
        break missingId;
      }
      ItemRangeFieldsBinding binding_filterDuration = ItemRangeFieldsBinding.bind(filterDuration);

      id = R.id.filter_elevation;
      // The third and last nested section; only plain typed lookups remain after it.
      View filterElevation = ViewBindings.findChildViewById(rootView, id);
      if (filterElevation == null) {
        break missingId;
      }
      ItemRangeFieldsBinding binding_filterElevation = ItemRangeFieldsBinding.bind(filterElevation);

      id = R.id.filter_folder;
      ChipGroup filterFolder = ViewBindings.findChildViewById(rootView, id);
      if (filterFolder == null) {
        break missingId;
      }

      // The declared type is not checked inside the lookup; findChildViewById returns a generic
      // type, so a view of another class under this id surfaces as a ClassCastException at this
      // assignment, not as the missing-id message.
      id = R.id.filter_name;
      TextInputEditText filterName = ViewBindings.findChildViewById(rootView, id);
      if (filterName == null) {
        break missingId;
      }

      id = R.id.filter_name_layout;
      TextInputLayout filterNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (filterNameLayout == null) {
        break missingId;
      }

      id = R.id.filter_place;
      TextInputEditText filterPlace = ViewBindings.findChildViewById(rootView, id);
      if (filterPlace == null) {
        break missingId;
      }

      id = R.id.filter_place_layout;
      TextInputLayout filterPlaceLayout = ViewBindings.findChildViewById(rootView, id);
      if (filterPlaceLayout == null) {
        break missingId;
      }

      id = R.id.filter_place_row;
      LinearLayout filterPlaceRow = ViewBindings.findChildViewById(rootView, id);
      if (filterPlaceRow == null) {
        break missingId;
      }

      id = R.id.filter_place_search;
      MaterialButton filterPlaceSearch = ViewBindings.findChildViewById(rootView, id);
      if (filterPlaceSearch == null) {
        break missingId;
      }

      // Containers such as filter_sections, filter_place_row and filter_dates_row are required
      // too; a layout that drops a wrapper but keeps its contents still fails at that wrapper's
      // lookup.
      id = R.id.filter_sections;
      LinearLayout filterSections = ViewBindings.findChildViewById(rootView, id);
      if (filterSections == null) {
        break missingId;
      }

      id = R.id.filter_show;
      ChipGroup filterShow = ViewBindings.findChildViewById(rootView, id);
      if (filterShow == null) {
        break missingId;
      }

      id = R.id.filter_source;
      ChipGroup filterSource = ViewBindings.findChildViewById(rootView, id);
      if (filterSource == null) {
        break missingId;
      }

      id = R.id.filter_title;
      TextView filterTitle = ViewBindings.findChildViewById(rootView, id);
      if (filterTitle == null) {
        break missingId;
      }

      id = R.id.filter_type;
      ChipGroup filterType = ViewBindings.findChildViewById(rootView, id);
      if (filterType == null) {
        break missingId;
      }

      id = R.id.filter_visibility;
      ChipGroup filterVisibility = ViewBindings.findChildViewById(rootView, id);
      if (filterVisibility == null) {
        break missingId;
      }

      id = R.id.filter_walk;
      ChipGroup filterWalk = ViewBindings.findChildViewById(rootView, id);
      if (filterWalk == null) {
        break missingId;
      }

      // Labels come after all filter_ ids, so a layout missing only a label still performs every
      // filter lookup and builds all three nested bindings before failing.
      id = R.id.label_dates;
      TextView labelDates = ViewBindings.findChildViewById(rootView, id);
      if (labelDates == null) {
        break missingId;
      }

      id = R.id.label_distance;
      TextView labelDistance = ViewBindings.findChildViewById(rootView, id);
      if (labelDistance == null) {
        break missingId;
      }

      id = R.id.label_duration;
      TextView labelDuration = ViewBindings.findChildViewById(rootView, id);
      if (labelDuration == null) {
        break missingId;
      }

      id = R.id.label_elevation;
      TextView labelElevation = ViewBindings.findChildViewById(rootView, id);
      if (labelElevation == null) {
        break missingId;
      }

      id = R.id.label_folder;
      TextView labelFolder = ViewBindings.findChildViewById(rootView, id);
      if (labelFolder == null) {
        break missingId;
      }

      id = R.id.label_place;
      TextView labelPlace = ViewBindings.findChildViewById(rootView, id);
      if (labelPlace == null) {
        break missingId;
      }

      id = R.id.label_show;
      TextView labelShow = ViewBindings.findChildViewById(rootView, id);
      if (labelShow == null) {
        break missingId;
      }

      id = R.id.label_source;
      TextView labelSource = ViewBindings.findChildViewById(rootView, id);
      if (labelSource == null) {
        break missingId;
      }

      id = R.id.label_type;
      TextView labelType = ViewBindings.findChildViewById(rootView, id);
      if (labelType == null) {
        break missingId;
      }

      id = R.id.label_visibility;
      TextView labelVisibility = ViewBindings.findChildViewById(rootView, id);
      if (labelVisibility == null) {
        break missingId;
      }

      id = R.id.label_walk;
      TextView labelWalk = ViewBindings.findChildViewById(rootView, id);
      if (labelWalk == null) {
        break missingId;
      }

      // The last lookup; reaching the return below means all thirty-six references, including the
      // three nested bindings, were obtained.
      id = R.id.section_dates;
      LinearLayout sectionDates = ViewBindings.findChildViewById(rootView, id);
      if (sectionDates == null) {
        break missingId;
      }

      // The nested sections are passed as their ItemRangeFieldsBinding wrappers, not as the raw
      // Views found above, to match the field types.
      return new SheetFiltersBinding((LinearLayout) rootView, filterApply, filterClear,
          filterDatePresets, filterDates, filterDatesClear, filterDatesRow, binding_filterDistance,
          filterDistancePresets, binding_filterDuration, binding_filterElevation, filterFolder,
          filterName, filterNameLayout, filterPlace, filterPlaceLayout, filterPlaceRow,
          filterPlaceSearch, filterSections, filterShow, filterSource, filterTitle, filterType,
          filterVisibility, filterWalk, labelDates, labelDistance, labelDuration, labelElevation,
          labelFolder, labelPlace, labelShow, labelSource, labelType, labelVisibility, labelWalk,
          sectionDates);
    }
    // id still holds the failed lookup; getResourceName turns it into the full resource name
    // placed after the fixed message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
