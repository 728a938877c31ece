/*
 * Gives the activity detail layout's views typed, non-null fields so screens can use them without
 * looking up ids. inflate builds the layout and hands its root to bind, and bind also works on a
 * view tree inflated elsewhere. bind looks up each required view in turn and stops at the first
 * one it cannot find. Three included layouts, related, sensors, social and visibility among them,
 * become nested bindings rather than plain views.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;
import com.dorvoro.app.ui.ElevationProfileView;

import org.osmdroid.views.MapView;

/**
 * Holds typed references to the activity detail layout's views, which the own-activity page and a
 * friend's shared item page both use. Built like the other bindings: bind finds every listed view
 * or throws.
 */
public final class ActivityActivityDetailBinding implements ViewBinding {
  /**
   * The view that bind was given, cast to ScrollView; getRoot returns it, so a screen passes it to
   * setContentView or adds it to a parent.
   */
  @NonNull
  private final ScrollView rootView;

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
  public final Button buttonActivityShowOnMap;

  @NonNull
  public final MaterialCardView cardElevation;

  @NonNull
  public final MaterialCardView cardMap;

  @NonNull
  public final MaterialCardView cardRoutes;

  @NonNull
  public final MaterialCardView cardSplits;

  @NonNull
  public final TextView detailBrand;

  @NonNull
  public final LinearLayout detailContent;

  @NonNull
  public final LinearLayout listActivityRoutes;

  @NonNull
  public final MapView mapActivity;

  @NonNull
  public final LinearLayout notFound;

  @NonNull
  public final Button notFoundBack;

  /**
   * Holds a nested binding rather than a view, so the included card's own views are reached
   * through it, as related.something, instead of through this class.
   */
  @NonNull
  public final ViewRelatedCardBinding related;

  @NonNull
  public final ViewSensorsCardBinding sensors;

  @NonNull
  public final ViewSocialBarBinding social;

  @NonNull
  public final TextView textActivityDate;

  @NonNull
  public final TextView textActivityDescription;

  @NonNull
  public final TextView textActivityNote;

  @NonNull
  public final TextView textActivityRoutesNote;

  @NonNull
  public final TextView textActivityTitle;

  @NonNull
  public final TextView textActivityType;

  @NonNull
  public final ViewVisibilityRowBinding visibility;

  /**
   * Private, so the only way to get an instance is through inflate or bind, and every field is
   * filled from a lookup that has already succeeded.
   */
  private ActivityActivityDetailBinding(@NonNull ScrollView rootView,
      @NonNull ElevationProfileView activityElevation, @NonNull LinearLayout activityPhotos,
      @NonNull HorizontalScrollView activityPhotosScroll, @NonNull LinearLayout activitySplits,
      @NonNull LinearLayout activityStats, @NonNull Button buttonActivityShowOnMap,
      @NonNull MaterialCardView cardElevation, @NonNull MaterialCardView cardMap,
      @NonNull MaterialCardView cardRoutes, @NonNull MaterialCardView cardSplits,
      @NonNull TextView detailBrand, @NonNull LinearLayout detailContent,
      @NonNull LinearLayout listActivityRoutes, @NonNull MapView mapActivity,
      @NonNull LinearLayout notFound, @NonNull Button notFoundBack,
      @NonNull ViewRelatedCardBinding related, @NonNull ViewSensorsCardBinding sensors,
      @NonNull ViewSocialBarBinding social, @NonNull TextView textActivityDate,
      @NonNull TextView textActivityDescription, @NonNull TextView textActivityNote,
      @NonNull TextView textActivityRoutesNote, @NonNull TextView textActivityTitle,
      @NonNull TextView textActivityType, @NonNull ViewVisibilityRowBinding visibility) {
    this.rootView = rootView;
    this.activityElevation = activityElevation;
    this.activityPhotos = activityPhotos;
    this.activityPhotosScroll = activityPhotosScroll;
    this.activitySplits = activitySplits;
    this.activityStats = activityStats;
    this.buttonActivityShowOnMap = buttonActivityShowOnMap;
    this.cardElevation = cardElevation;
    this.cardMap = cardMap;
    this.cardRoutes = cardRoutes;
    this.cardSplits = cardSplits;
    this.detailBrand = detailBrand;
    this.detailContent = detailContent;
    this.listActivityRoutes = listActivityRoutes;
    this.mapActivity = mapActivity;
    this.notFound = notFound;
    this.notFoundBack = notFoundBack;
    this.related = related;
    this.sensors = sensors;
    this.social = social;
    this.textActivityDate = textActivityDate;
    this.textActivityDescription = textActivityDescription;
    this.textActivityNote = textActivityNote;
    this.textActivityRoutesNote = textActivityRoutesNote;
    this.textActivityTitle = textActivityTitle;
    this.textActivityType = textActivityType;
    this.visibility = visibility;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the root gets no layout params from a parent;
   * a screen typically calls this and passes getRoot to setContentView.
   */
  @NonNull
  public static ActivityActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated without attaching. With attach set to true, LayoutInflater
    // would return the parent instead of the layout's root, and bind would then search the wrong
    // tree and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_activity_detail, parent, false);
    // Attaching is done here by hand instead, so the returned binding still wraps the layout's own
    // root. Passing true with a null parent fails here, at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivityDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labelled block with id still naming the view it was
    // looking for. The only way out without an error is the return at the end of the block,
    // reached once all lookups have succeeded.
    missingId: {
      id = R.id.activity_elevation;
      // ViewBindings.findChildViewById searches the views below rootView, not rootView itself. The
      // checks run in field order, so if several views are missing, the error names the first one
      // in that order.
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

      id = R.id.button_activity_show_on_map;
      Button buttonActivityShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (buttonActivityShowOnMap == null) {
        break missingId;
      }

      id = R.id.card_elevation;
      MaterialCardView cardElevation = ViewBindings.findChildViewById(rootView, id);
      if (cardElevation == null) {
        break missingId;
      }

      id = R.id.card_map;
      MaterialCardView cardMap = ViewBindings.findChildViewById(rootView, id);
      if (cardMap == null) {
        break missingId;
      }

      id = R.id.card_routes;
      MaterialCardView cardRoutes = ViewBindings.findChildViewById(rootView, id);
      if (cardRoutes == null) {
        break missingId;
      }

      id = R.id.card_splits;
      MaterialCardView cardSplits = ViewBindings.findChildViewById(rootView, id);
      if (cardSplits == null) {
        break missingId;
      }

      id = R.id.detail_brand;
      TextView detailBrand = ViewBindings.findChildViewById(rootView, id);
      if (detailBrand == null) {
        break missingId;
      }

      id = R.id.detail_content;
      LinearLayout detailContent = ViewBindings.findChildViewById(rootView, id);
      if (detailContent == null) {
        break missingId;
      }

      id = R.id.list_activity_routes;
      LinearLayout listActivityRoutes = ViewBindings.findChildViewById(rootView, id);
      if (listActivityRoutes == null) {
        break missingId;
      }

      id = R.id.map_activity;
      MapView mapActivity = ViewBindings.findChildViewById(rootView, id);
      if (mapActivity == null) {
        break missingId;
      }

      id = R.id.not_found;
      LinearLayout notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      id = R.id.not_found_back;
      Button notFoundBack = ViewBindings.findChildViewById(rootView, id);
      if (notFoundBack == null) {
        break missingId;
      }

      id = R.id.related;
      // An included layout is looked up by the id its include tag gives, as a plain View. The
      // nested binding is built from it only after the null check passes.
      View related = ViewBindings.findChildViewById(rootView, id);
      if (related == null) {
        break missingId;
      }
      // The included layout's own bind resolves the card's inner views, so a view missing inside
      // the card is reported by that class, not by this one.
      ViewRelatedCardBinding binding_related = ViewRelatedCardBinding.bind(related);

      id = R.id.sensors;
      View sensors = ViewBindings.findChildViewById(rootView, id);
      if (sensors == null) {
        break missingId;
      }
      ViewSensorsCardBinding binding_sensors = ViewSensorsCardBinding.bind(sensors);

      id = R.id.social;
      View social = ViewBindings.findChildViewById(rootView, id);
      if (social == null) {
        break missingId;
      }
      ViewSocialBarBinding binding_social = ViewSocialBarBinding.bind(social);

      id = R.id.text_activity_date;
      TextView textActivityDate = ViewBindings.findChildViewById(rootView, id);
      if (textActivityDate == null) {
        break missingId;
      }

      id = R.id.text_activity_description;
      TextView textActivityDescription = ViewBindings.findChildViewById(rootView, id);
      if (textActivityDescription == null) {
        break missingId;
      }

      id = R.id.text_activity_note;
      TextView textActivityNote = ViewBindings.findChildViewById(rootView, id);
      if (textActivityNote == null) {
        break missingId;
      }

      id = R.id.text_activity_routes_note;
      TextView textActivityRoutesNote = ViewBindings.findChildViewById(rootView, id);
      if (textActivityRoutesNote == null) {
        break missingId;
      }

      id = R.id.text_activity_title;
      TextView textActivityTitle = ViewBindings.findChildViewById(rootView, id);
      if (textActivityTitle == null) {
        break missingId;
      }

      id = R.id.text_activity_type;
      TextView textActivityType = ViewBindings.findChildViewById(rootView, id);
      if (textActivityType == null) {
        break missingId;
      }

      id = R.id.visibility;
      View visibility = ViewBindings.findChildViewById(rootView, id);
      if (visibility == null) {
        break missingId;
      }
      ViewVisibilityRowBinding binding_visibility = ViewVisibilityRowBinding.bind(visibility);

      // The root is cast to ScrollView here, after all lookups have succeeded, so a layout whose
      // top view is some other type fails with a ClassCastException instead of the missing-view
      // error.
      return new ActivityActivityDetailBinding((ScrollView) rootView, activityElevation,
          activityPhotos, activityPhotosScroll, activitySplits, activityStats,
          buttonActivityShowOnMap, cardElevation, cardMap, cardRoutes, cardSplits, detailBrand,
          detailContent, listActivityRoutes, mapActivity, notFound, notFoundBack, binding_related,
          binding_sensors, binding_social, textActivityDate, textActivityDescription,
          textActivityNote, textActivityRoutesNote, textActivityTitle, textActivityType,
          binding_visibility);
    }
    // id still holds the lookup that failed, and getResourceName turns it into the full resource
    // name, so the message names exactly which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
