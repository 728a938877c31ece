/*
 * Holds typed references to the views of the map fragment layout, so callers reach them without
 * repeated ID lookups. An instance comes either from inflate, which inflates R.layout.fragment_map
 * and passes the result to bind, or from bind called directly on an already inflated root. bind
 * looks up each required view by ID below the root in a fixed order and stops at the first ID it
 * cannot find, throwing a NullPointerException that names it. The browse area is wrapped in its
 * own ViewBrowseBinding rather than stored as a plain view. The constructor only copies the found
 * views into public final fields, so an instance never changes and stays tied to the one view tree
 * it was built from.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorvoro.app.R;
import com.dorvoro.app.ui.ElevationProfileView;

import org.osmdroid.views.MapView;

/**
 * Every public field is a non-null view or nested binding, because bind returns an instance only
 * after all of its lookups succeed; code holding an instance can use any field without a null
 * check.
 */
public final class FragmentMapBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind casts its argument to CoordinatorLayout, so a
   * root of any other type fails with a ClassCastException, and only after all of the ID lookups
   * have passed.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * One of three ElevationProfileView fields, each found under its own ID, so these are separate
   * widget instances and drawing into one does not affect the other two.
   */
  @NonNull
  public final ElevationProfileView activityElevation;

  @NonNull
  public final LinearLayout activityPhotos;

  @NonNull
  public final HorizontalScrollView activityPhotosScroll;

  @NonNull
  public final LinearLayout activitySplits;

  @NonNull
  public final LinearLayout activityStats;

  @NonNull
  public final LinearLayout bottomSheet;

  /**
   * A nested binding rather than a view: its root is the view found under R.id.browse_root, and
   * the views inside it are reached through its own fields, not through this class.
   */
  @NonNull
  public final ViewBrowseBinding browseRoot;

  @NonNull
  public final MaterialButton buttonActivityDetails;

  @NonNull
  public final Button buttonNavAction;

  @NonNull
  public final Button buttonNavExport;

  @NonNull
  public final Button buttonNavNavigate;

  @NonNull
  public final Button buttonNavShare;

  @NonNull
  public final MaterialCardView cardActivity;

  @NonNull
  public final MaterialCardView cardNavigation;

  @NonNull
  public final MaterialCardView cardSessionDetail;

  @NonNull
  public final MaterialCardView cardTrackingBar;

  @NonNull
  public final FloatingActionButton fabBase;

  @NonNull
  public final FloatingActionButton fabFilter;

  @NonNull
  public final FloatingActionButton fabFollow;

  @NonNull
  public final FloatingActionButton fabLines;

  @NonNull
  public final FloatingActionButton fabPause;

  @NonNull
  public final FloatingActionButton fabPhoto;

  @NonNull
  public final FloatingActionButton fabRoutes;

  @NonNull
  public final FloatingActionButton fabTracking;

  @NonNull
  public final LinearLayout inviewPhotos;

  @NonNull
  public final LinearLayout inviewStrip;

  @NonNull
  public final LinearLayout mapFabs;

  /**
   * Found by ID below the root, so it is a different object from rootView, the CoordinatorLayout
   * that bind receives; code that needs the outer container should use getRoot instead.
   */
  @NonNull
  public final ConstraintLayout mapRoot;

  @NonNull
  public final LinearLayout mapSearchBar;

  @NonNull
  public final ChipGroup mapSearchChips;

  @NonNull
  public final TextView mapSearchNote;

  /**
   * The osmdroid map widget; this class only stores the reference and does not configure it, set
   * tiles or forward lifecycle calls to it.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final ElevationProfileView navElevation;

  @NonNull
  public final LinearLayout navPhotos;

  @NonNull
  public final HorizontalScrollView navPhotosScroll;

  @NonNull
  public final LinearLayout navStats;

  @NonNull
  public final ElevationProfileView sessionElevation;

  @NonNull
  public final LinearLayout sessionSplits;

  @NonNull
  public final NestedScrollView sheetScroll;

  @NonNull
  public final LinearLayout sheetStats;

  @NonNull
  public final TextView textActivityElevationTitle;

  @NonNull
  public final TextView textActivitySplitsTitle;

  @NonNull
  public final TextView textActivitySubtitle;

  @NonNull
  public final TextView textActivityTitle;

  @NonNull
  public final TextView textInviewTitle;

  @NonNull
  public final TextView textNavStatus;

  @NonNull
  public final TextView textNavTitle;

  @NonNull
  public final TextView textSessionElevationGain;

  @NonNull
  public final TextView textSessionElevationTitle;

  @NonNull
  public final TextView textSessionSplitsEmpty;

  @NonNull
  public final TextView textSheetLabel;

  @NonNull
  public final LinearLayout trackingBarStats;

  /**
   * Private, so bind is the only way to create an instance. Many parameters share a type (four
   * Buttons, sixteen TextViews, eight FloatingActionButtons), so the argument order in bind must
   * match this list exactly; a swap would still compile but would wire the wrong view to a field.
   */
  private FragmentMapBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ElevationProfileView activityElevation, @NonNull LinearLayout activityPhotos,
      @NonNull HorizontalScrollView activityPhotosScroll, @NonNull LinearLayout activitySplits,
      @NonNull LinearLayout activityStats, @NonNull LinearLayout bottomSheet,
      @NonNull ViewBrowseBinding browseRoot, @NonNull MaterialButton buttonActivityDetails,
      @NonNull Button buttonNavAction, @NonNull Button buttonNavExport,
      @NonNull Button buttonNavNavigate, @NonNull Button buttonNavShare,
      @NonNull MaterialCardView cardActivity, @NonNull MaterialCardView cardNavigation,
      @NonNull MaterialCardView cardSessionDetail, @NonNull MaterialCardView cardTrackingBar,
      @NonNull FloatingActionButton fabBase, @NonNull FloatingActionButton fabFilter,
      @NonNull FloatingActionButton fabFollow, @NonNull FloatingActionButton fabLines,
      @NonNull FloatingActionButton fabPause, @NonNull FloatingActionButton fabPhoto,
      @NonNull FloatingActionButton fabRoutes, @NonNull FloatingActionButton fabTracking,
      @NonNull LinearLayout inviewPhotos, @NonNull LinearLayout inviewStrip,
      @NonNull LinearLayout mapFabs, @NonNull ConstraintLayout mapRoot,
      @NonNull LinearLayout mapSearchBar, @NonNull ChipGroup mapSearchChips,
      @NonNull TextView mapSearchNote, @NonNull MapView mapView,
      @NonNull ElevationProfileView navElevation, @NonNull LinearLayout navPhotos,
      @NonNull HorizontalScrollView navPhotosScroll, @NonNull LinearLayout navStats,
      @NonNull ElevationProfileView sessionElevation, @NonNull LinearLayout sessionSplits,
      @NonNull NestedScrollView sheetScroll, @NonNull LinearLayout sheetStats,
      @NonNull TextView textActivityElevationTitle, @NonNull TextView textActivitySplitsTitle,
      @NonNull TextView textActivitySubtitle, @NonNull TextView textActivityTitle,
      @NonNull TextView textInviewTitle, @NonNull TextView textNavStatus,
      @NonNull TextView textNavTitle, @NonNull TextView textSessionElevationGain,
      @NonNull TextView textSessionElevationTitle, @NonNull TextView textSessionSplitsEmpty,
      @NonNull TextView textSheetLabel, @NonNull LinearLayout trackingBarStats) {
    // Plain field assignment with no copying, checks or listeners; the fields refer to the same
    // view objects that live in the inflated tree.
    this.rootView = rootView;
    this.activityElevation = activityElevation;
    this.activityPhotos = activityPhotos;
    this.activityPhotosScroll = activityPhotosScroll;
    this.activitySplits = activitySplits;
    this.activityStats = activityStats;
    this.bottomSheet = bottomSheet;
    this.browseRoot = browseRoot;
    this.buttonActivityDetails = buttonActivityDetails;
    this.buttonNavAction = buttonNavAction;
    this.buttonNavExport = buttonNavExport;
    this.buttonNavNavigate = buttonNavNavigate;
    this.buttonNavShare = buttonNavShare;
    this.cardActivity = cardActivity;
    this.cardNavigation = cardNavigation;
    this.cardSessionDetail = cardSessionDetail;
    this.cardTrackingBar = cardTrackingBar;
    this.fabBase = fabBase;
    this.fabFilter = fabFilter;
    this.fabFollow = fabFollow;
    this.fabLines = fabLines;
    this.fabPause = fabPause;
    this.fabPhoto = fabPhoto;
    this.fabRoutes = fabRoutes;
    this.fabTracking = fabTracking;
    this.inviewPhotos = inviewPhotos;
    this.inviewStrip = inviewStrip;
    this.mapFabs = mapFabs;
    this.mapRoot = mapRoot;
    this.mapSearchBar = mapSearchBar;
    this.mapSearchChips = mapSearchChips;
    this.mapSearchNote = mapSearchNote;
    this.mapView = mapView;
    this.navElevation = navElevation;
    this.navPhotos = navPhotos;
    this.navPhotosScroll = navPhotosScroll;
    this.navStats = navStats;
    this.sessionElevation = sessionElevation;
    this.sessionSplits = sessionSplits;
    this.sheetScroll = sheetScroll;
    this.sheetStats = sheetStats;
    this.textActivityElevationTitle = textActivityElevationTitle;
    this.textActivitySplitsTitle = textActivitySplitsTitle;
    this.textActivitySubtitle = textActivitySubtitle;
    this.textActivityTitle = textActivityTitle;
    this.textInviewTitle = textInviewTitle;
    this.textNavStatus = textNavStatus;
    this.textNavTitle = textNavTitle;
    this.textSessionElevationGain = textSessionElevationGain;
    this.textSessionElevationTitle = textSessionElevationTitle;
    this.textSessionSplitsEmpty = textSessionSplitsEmpty;
    this.textSheetLabel = textSheetLabel;
    this.trackingBarStats = trackingBarStats;
  }

  /**
   * Meets the ViewBinding contract with a narrower return type, so callers get the
   * CoordinatorLayout without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with a null parent, LayoutInflater does not create
   * layout params for the root from its XML attributes, so the caller or the eventual container
   * supplies them.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced directly at
   * the addView call.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that the parent, if any, is only used to build layout params;
    // attaching separately keeps the returned view as the layout's own root, whereas inflating
    // with attach true would return the parent instead.
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    // A true flag with a null parent throws a NullPointerException here, before any lookup takes
    // place.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after the optional attach, so if a required ID is missing the exception is thrown with
    // the view already added to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress; after a break it still holds the ID that failed, and
    // the code after the block uses it to build the error message.
    int id;
    // A labeled block used as an early exit: each null result breaks out to the throw below, and
    // the return at the end of the block is the only way out without a break.
    missingId: {
      id = R.id.activity_elevation;
      // findChildViewById searches below the root, not the root itself, and the result is cast
      // implicitly to the declared type, so a view that has this ID but is of another class fails
      // with a ClassCastException rather than the missing-ID error.
      ElevationProfileView activityElevation = ViewBindings.findChildViewById(rootView, id);
      if (activityElevation == null) {
        break missingId;
      }

      id = R.id.activity_photos;
      LinearLayout activityPhotos = ViewBindings.findChildViewById(rootView, id);
      if (activityPhotos == null) {
        break missingId;
      }

      id = R.id.activity_photos_scroll;
      HorizontalScrollView activityPhotosScroll = ViewBindings.findChildViewById(rootView, id);
      if (activityPhotosScroll == null) {
        break missingId;
      }

      id = R.id.activity_splits;
      LinearLayout activitySplits = ViewBindings.findChildViewById(rootView, id);
      if (activitySplits == null) {
        break missingId;
      }

      id = R.id.activity_stats;
      LinearLayout activityStats = ViewBindings.findChildViewById(rootView, id);
      if (activityStats == null) {
        break missingId;
      }

      id = R.id.bottom_sheet;
      LinearLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.browse_root;
      // Looked up as a plain View because it is only used to build the nested binding on the next
      // line, not stored directly.
      View browseRoot = ViewBindings.findChildViewById(rootView, id);
      if (browseRoot == null) {
        break missingId;
      }
      // The nested binding is built immediately, so any failure raised inside
      // ViewBrowseBinding.bind surfaces here, before the remaining lookups run.
      ViewBrowseBinding browseRootBinding = ViewBrowseBinding.bind(browseRoot);

      id = R.id.button_activity_details;
      MaterialButton buttonActivityDetails = ViewBindings.findChildViewById(rootView, id);
      if (buttonActivityDetails == null) {
        break missingId;
      }

      id = R.id.button_nav_action;
      Button buttonNavAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonNavAction == null) {
        break missingId;
      }

      id = R.id.button_nav_export;
      Button buttonNavExport = ViewBindings.findChildViewById(rootView, id);
      if (buttonNavExport == null) {
        break missingId;
      }

      id = R.id.button_nav_navigate;
      Button buttonNavNavigate = ViewBindings.findChildViewById(rootView, id);
      if (buttonNavNavigate == null) {
        break missingId;
      }

      id = R.id.button_nav_share;
      Button buttonNavShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonNavShare == null) {
        break missingId;
      }

      id = R.id.card_activity;
      MaterialCardView cardActivity = ViewBindings.findChildViewById(rootView, id);
      if (cardActivity == null) {
        break missingId;
      }

      id = R.id.card_navigation;
      MaterialCardView cardNavigation = ViewBindings.findChildViewById(rootView, id);
      if (cardNavigation == null) {
        break missingId;
      }

      id = R.id.card_session_detail;
      MaterialCardView cardSessionDetail = ViewBindings.findChildViewById(rootView, id);
      if (cardSessionDetail == null) {
        break missingId;
      }

      id = R.id.card_tracking_bar;
      MaterialCardView cardTrackingBar = ViewBindings.findChildViewById(rootView, id);
      if (cardTrackingBar == null) {
        break missingId;
      }

      // The eight floating action buttons are each looked up separately; if one is missing, the
      // ones after it are never searched, and only the first missing ID is reported.
      id = R.id.fab_base;
      FloatingActionButton fabBase = ViewBindings.findChildViewById(rootView, id);
      if (fabBase == null) {
        break missingId;
      }

      id = R.id.fab_filter;
      FloatingActionButton fabFilter = ViewBindings.findChildViewById(rootView, id);
      if (fabFilter == null) {
        break missingId;
      }

      id = R.id.fab_follow;
      FloatingActionButton fabFollow = ViewBindings.findChildViewById(rootView, id);
      if (fabFollow == null) {
        break missingId;
      }

      id = R.id.fab_lines;
      FloatingActionButton fabLines = ViewBindings.findChildViewById(rootView, id);
      if (fabLines == null) {
        break missingId;
      }

      id = R.id.fab_pause;
      FloatingActionButton fabPause = ViewBindings.findChildViewById(rootView, id);
      if (fabPause == null) {
        break missingId;
      }

      id = R.id.fab_photo;
      FloatingActionButton fabPhoto = ViewBindings.findChildViewById(rootView, id);
      if (fabPhoto == null) {
        break missingId;
      }

      id = R.id.fab_routes;
      FloatingActionButton fabRoutes = ViewBindings.findChildViewById(rootView, id);
      if (fabRoutes == null) {
        break missingId;
      }

      id = R.id.fab_tracking;
      FloatingActionButton fabTracking = ViewBindings.findChildViewById(rootView, id);
      if (fabTracking == null) {
        break missingId;
      }

      id = R.id.inview_photos;
      LinearLayout inviewPhotos = ViewBindings.findChildViewById(rootView, id);
      if (inviewPhotos == null) {
        break missingId;
      }

      id = R.id.inview_strip;
      LinearLayout inviewStrip = ViewBindings.findChildViewById(rootView, id);
      if (inviewStrip == null) {
        break missingId;
      }

      id = R.id.map_fabs;
      LinearLayout mapFabs = ViewBindings.findChildViewById(rootView, id);
      if (mapFabs == null) {
        break missingId;
      }

      id = R.id.map_root;
      ConstraintLayout mapRoot = ViewBindings.findChildViewById(rootView, id);
      if (mapRoot == null) {
        break missingId;
      }

      id = R.id.map_search_bar;
      LinearLayout mapSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (mapSearchBar == null) {
        break missingId;
      }

      id = R.id.map_search_chips;
      ChipGroup mapSearchChips = ViewBindings.findChildViewById(rootView, id);
      if (mapSearchChips == null) {
        break missingId;
      }

      id = R.id.map_search_note;
      TextView mapSearchNote = ViewBindings.findChildViewById(rootView, id);
      if (mapSearchNote == null) {
        break missingId;
      }

      // Found like any other child; this lookup does not create the map, it only returns the
      // MapView already built during inflation.
      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.nav_elevation;
      ElevationProfileView navElevation = ViewBindings.findChildViewById(rootView, id);
      if (navElevation == null) {
        break missingId;
      }

      id = R.id.nav_photos;
      LinearLayout navPhotos = ViewBindings.findChildViewById(rootView, id);
      if (navPhotos == null) {
        break missingId;
      }

      id = R.id.nav_photos_scroll;
      HorizontalScrollView navPhotosScroll = ViewBindings.findChildViewById(rootView, id);
      if (navPhotosScroll == null) {
        break missingId;
      }

      id = R.id.nav_stats;
      LinearLayout navStats = ViewBindings.findChildViewById(rootView, id);
      if (navStats == null) {
        break missingId;
      }

      id = R.id.session_elevation;
      ElevationProfileView sessionElevation = ViewBindings.findChildViewById(rootView, id);
      if (sessionElevation == null) {
        break missingId;
      }

      id = R.id.session_splits;
      LinearLayout sessionSplits = ViewBindings.findChildViewById(rootView, id);
      if (sessionSplits == null) {
        break missingId;
      }

      id = R.id.sheet_scroll;
      NestedScrollView sheetScroll = ViewBindings.findChildViewById(rootView, id);
      if (sheetScroll == null) {
        break missingId;
      }

      id = R.id.sheet_stats;
      LinearLayout sheetStats = ViewBindings.findChildViewById(rootView, id);
      if (sheetStats == null) {
        break missingId;
      }

      id = R.id.text_activity_elevation_title;
      TextView textActivityElevationTitle = ViewBindings.findChildViewById(rootView, id);
      if (textActivityElevationTitle == null) {
        break missingId;
      }

      id = R.id.text_activity_splits_title;
      TextView textActivitySplitsTitle = ViewBindings.findChildViewById(rootView, id);
      if (textActivitySplitsTitle == null) {
        break missingId;
      }

      id = R.id.text_activity_subtitle;
      TextView textActivitySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textActivitySubtitle == null) {
        break missingId;
      }

      id = R.id.text_activity_title;
      TextView textActivityTitle = ViewBindings.findChildViewById(rootView, id);
      if (textActivityTitle == null) {
        break missingId;
      }

      id = R.id.text_inview_title;
      TextView textInviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textInviewTitle == null) {
        break missingId;
      }

      id = R.id.text_nav_status;
      TextView textNavStatus = ViewBindings.findChildViewById(rootView, id);
      if (textNavStatus == null) {
        break missingId;
      }

      id = R.id.text_nav_title;
      TextView textNavTitle = ViewBindings.findChildViewById(rootView, id);
      if (textNavTitle == null) {
        break missingId;
      }

      id = R.id.text_session_elevation_gain;
      TextView textSessionElevationGain = ViewBindings.findChildViewById(rootView, id);
      if (textSessionElevationGain == null) {
        break missingId;
      }

      id = R.id.text_session_elevation_title;
      TextView textSessionElevationTitle = ViewBindings.findChildViewById(rootView, id);
      if (textSessionElevationTitle == null) {
        break missingId;
      }

      id = R.id.text_session_splits_empty;
      TextView textSessionSplitsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textSessionSplitsEmpty == null) {
        break missingId;
      }

      id = R.id.text_sheet_label;
      TextView textSheetLabel = ViewBindings.findChildViewById(rootView, id);
      if (textSheetLabel == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means all of the required IDs resolved
      // under this root.
      id = R.id.tracking_bar_stats;
      LinearLayout trackingBarStats = ViewBindings.findChildViewById(rootView, id);
      if (trackingBarStats == null) {
        break missingId;
      }

      // The cast of rootView happens only here, after every lookup, so a wrong root type with all
      // IDs present throws ClassCastException, while a wrong root missing an ID reports the
      // missing ID first.
      return new FragmentMapBinding((CoordinatorLayout) rootView, activityElevation,
          activityPhotos, activityPhotosScroll, activitySplits, activityStats, bottomSheet,
          browseRootBinding, buttonActivityDetails, buttonNavAction, buttonNavExport,
          buttonNavNavigate, buttonNavShare, cardActivity, cardNavigation, cardSessionDetail,
          cardTrackingBar, fabBase, fabFilter, fabFollow, fabLines, fabPause, fabPhoto, fabRoutes,
          fabTracking, inviewPhotos, inviewStrip, mapFabs, mapRoot, mapSearchBar, mapSearchChips,
          mapSearchNote, mapView, navElevation, navPhotos, navPhotosScroll, navStats, sessionElevation,
          sessionSplits, sheetScroll, sheetStats, textActivityElevationTitle, textActivitySplitsTitle,
          textActivitySubtitle, textActivityTitle, textInviewTitle, textNavStatus, textNavTitle,
          textSessionElevationGain, textSessionElevationTitle, textSessionSplitsEmpty, textSheetLabel,
          trackingBarStats);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // "package:type/entry" name; for example, if fab_pause is absent, the lookups through
    // fab_lines pass, id still holds R.id.fab_pause, and the message ends with that ID's name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the only pointer to the layout problem, since the stack trace ends in this
    // method rather than in the layout file.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
