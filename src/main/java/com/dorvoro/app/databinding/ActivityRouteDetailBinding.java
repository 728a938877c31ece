/*
 * Holds typed references to every view in the route detail screen layout that the Java code needs:
 * buttons, cards, text fields, a stats row, an ElevationProfileView, an osmdroid MapView and three
 * nested bindings for included sub-layouts. The two inflate overloads build the view tree from
 * R.layout.activity_route_detail and pass its root to bind, which looks up each id in a fixed
 * order. If any lookup fails, bind throws before an instance exists, so callers either get a
 * binding with every field set or an exception naming the first missing id.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * Immutable once built: all fields are final and assigned once in the private constructor, and a
 * caller keeps one instance for as long as it uses the inflated view tree.
 */
public final class ActivityRouteDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to ScrollView, so the
   * top of this layout must be a ScrollView or bind fails at its cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonDetailExport;

  @NonNull
  public final Button buttonDetailExportFit;

  @NonNull
  public final Button buttonDetailFollow;

  @NonNull
  public final Button buttonDetailNavigate;

  @NonNull
  public final Button buttonDetailNavigateEnd;

  @NonNull
  public final Button buttonDetailShare;

  @NonNull
  public final Button buttonDetailShowOnMap;

  @NonNull
  public final MaterialCardView cardElevation;

  @NonNull
  public final MaterialCardView cardWalks;

  @NonNull
  public final LinearLayout detailStats;

  @NonNull
  public final ElevationProfileView elevationProfile;

  @NonNull
  public final LinearLayout listDetailWalks;

  @NonNull
  public final MapView mapDetail;

  /**
   * The three nested binding fields (related, social, visibility) wrap included sub-layouts rather
   * than single views; their own fields are reached through them, for example social followed by
   * the field of ViewSocialBarBinding.
   */
  @NonNull
  public final ViewRelatedCardBinding related;

  @NonNull
  public final ViewSocialBarBinding social;

  @NonNull
  public final TextView textDetailDescription;

  @NonNull
  public final TextView textDetailMeta;

  @NonNull
  public final TextView textDetailOffline;

  @NonNull
  public final TextView textDetailTitle;

  @NonNull
  public final TextView textDetailType;

  @NonNull
  public final TextView textDetailWalkBadge;

  @NonNull
  public final TextView textDetailWalksNote;

  @NonNull
  public final ViewVisibilityRowBinding visibility;

  /**
   * Private, so bind is the only way to create a binding, and bind calls it only after every
   * lookup has returned a non-null view.
   */
  private ActivityRouteDetailBinding(@NonNull ScrollView rootView, @NonNull Button buttonDetailExport,
      @NonNull Button buttonDetailExportFit, @NonNull Button buttonDetailFollow,
      @NonNull Button buttonDetailNavigate, @NonNull Button buttonDetailNavigateEnd,
      @NonNull Button buttonDetailShare, @NonNull Button buttonDetailShowOnMap,
      @NonNull MaterialCardView cardElevation, @NonNull MaterialCardView cardWalks,
      @NonNull LinearLayout detailStats, @NonNull ElevationProfileView elevationProfile,
      @NonNull LinearLayout listDetailWalks, @NonNull MapView mapDetail,
      @NonNull ViewRelatedCardBinding related, @NonNull ViewSocialBarBinding social,
      @NonNull TextView textDetailDescription, @NonNull TextView textDetailMeta,
      @NonNull TextView textDetailOffline, @NonNull TextView textDetailTitle,
      @NonNull TextView textDetailType, @NonNull TextView textDetailWalkBadge,
      @NonNull TextView textDetailWalksNote, @NonNull ViewVisibilityRowBinding visibility) {
    this.rootView = rootView;
    this.buttonDetailExport = buttonDetailExport;
    this.buttonDetailExportFit = buttonDetailExportFit;
    this.buttonDetailFollow = buttonDetailFollow;
    this.buttonDetailNavigate = buttonDetailNavigate;
    this.buttonDetailNavigateEnd = buttonDetailNavigateEnd;
    this.buttonDetailShare = buttonDetailShare;
    this.buttonDetailShowOnMap = buttonDetailShowOnMap;
    this.cardElevation = cardElevation;
    this.cardWalks = cardWalks;
    this.detailStats = detailStats;
    this.elevationProfile = elevationProfile;
    this.listDetailWalks = listDetailWalks;
    this.mapDetail = mapDetail;
    this.related = related;
    this.social = social;
    this.textDetailDescription = textDetailDescription;
    this.textDetailMeta = textDetailMeta;
    this.textDetailOffline = textDetailOffline;
    this.textDetailTitle = textDetailTitle;
    this.textDetailType = textDetailType;
    this.textDetailWalkBadge = textDetailWalkBadge;
    this.textDetailWalksNote = textDetailWalksNote;
    this.visibility = visibility;
  }

  /**
   * Returns the same ScrollView that bind received, which is what a caller hands to setContentView
   * or adds to a container.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays detached
   * until the caller attaches it.
   */
  @NonNull
  public static ActivityRouteDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRouteDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater use the parent's layout params
    // without attaching, because with attach set to true LayoutInflater returns the parent instead
    // of the new root.
    View root = inflater.inflate(R.layout.activity_route_detail, parent, false);
    // A true attachToParent requires a non-null parent; with a null parent and true, addView is
    // called on null and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated root is bound at once, so a layout that lacks any required id fails
    // here instead of on later use of a field.
    return bind(root);
  }

  @NonNull
  public static ActivityRouteDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the throw below; the first missing view in lookup order is the one reported.
    missingId: {
      // id is reassigned before each lookup so that, when the block is left early, it still holds
      // the id that was not found.
      id = R.id.button_detail_export;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when
      // none carries the id; the result is assigned to the declared field type without an explicit
      // cast.
      Button buttonDetailExport = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailExport == null) {
        break missingId;
      }

      id = R.id.button_detail_export_fit;
      Button buttonDetailExportFit = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailExportFit == null) {
        break missingId;
      }

      id = R.id.button_detail_follow;
      Button buttonDetailFollow = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailFollow == null) {
        break missingId;
      }

      id = R.id.button_detail_navigate;
      Button buttonDetailNavigate = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailNavigate == null) {
        break missingId;
      }

      id = R.id.button_detail_navigate_end;
      Button buttonDetailNavigateEnd = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailNavigateEnd == null) {
        break missingId;
      }

      id = R.id.button_detail_share;
      Button buttonDetailShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailShare == null) {
        break missingId;
      }

      id = R.id.button_detail_show_on_map;
      Button buttonDetailShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetailShowOnMap == null) {
        break missingId;
      }

      id = R.id.card_elevation;
      MaterialCardView cardElevation = ViewBindings.findChildViewById(rootView, id);
      if (cardElevation == null) {
        break missingId;
      }

      id = R.id.card_walks;
      MaterialCardView cardWalks = ViewBindings.findChildViewById(rootView, id);
      if (cardWalks == null) {
        break missingId;
      }

      id = R.id.detail_stats;
      LinearLayout detailStats = ViewBindings.findChildViewById(rootView, id);
      if (detailStats == null) {
        break missingId;
      }

      id = R.id.elevation_profile;
      ElevationProfileView elevationProfile = ViewBindings.findChildViewById(rootView, id);
      if (elevationProfile == null) {
        break missingId;
      }

      id = R.id.list_detail_walks;
      LinearLayout listDetailWalks = ViewBindings.findChildViewById(rootView, id);
      if (listDetailWalks == null) {
        break missingId;
      }

      id = R.id.map_detail;
      MapView mapDetail = ViewBindings.findChildViewById(rootView, id);
      if (mapDetail == null) {
        break missingId;
      }

      id = R.id.related;
      // An included layout is looked up as a plain View because only its root is needed here; its
      // inner views are resolved by binding that root next.
      View related = ViewBindings.findChildViewById(rootView, id);
      if (related == null) {
        break missingId;
      }
      // The nested bind works on the included subtree only and can fail on its own ids, so a
      // missing view inside the related card surfaces from that call rather than through this
      // method's missingId path.
      ViewRelatedCardBinding binding_related = ViewRelatedCardBinding.bind(related);

      id = R.id.social;
      View social = ViewBindings.findChildViewById(rootView, id);
      if (social == null) {
        break missingId;
      }
      // The social bar is bound the same way as the related card, from the root of its included
      // layout.
      ViewSocialBarBinding binding_social = ViewSocialBarBinding.bind(social);

      id = R.id.text_detail_description;
      TextView textDetailDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDetailDescription == null) {
        break missingId;
      }

      id = R.id.text_detail_meta;
      TextView textDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (textDetailMeta == null) {
        break missingId;
      }

      id = R.id.text_detail_offline;
      TextView textDetailOffline = ViewBindings.findChildViewById(rootView, id);
      if (textDetailOffline == null) {
        break missingId;
      }

      id = R.id.text_detail_title;
      TextView textDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDetailTitle == null) {
        break missingId;
      }

      id = R.id.text_detail_type;
      TextView textDetailType = ViewBindings.findChildViewById(rootView, id);
      if (textDetailType == null) {
        break missingId;
      }

      id = R.id.text_detail_walk_badge;
      TextView textDetailWalkBadge = ViewBindings.findChildViewById(rootView, id);
      if (textDetailWalkBadge == null) {
        break missingId;
      }

      id = R.id.text_detail_walks_note;
      TextView textDetailWalksNote = ViewBindings.findChildViewById(rootView, id);
      if (textDetailWalksNote == null) {
        break missingId;
      }

      id = R.id.visibility;
      View visibility = ViewBindings.findChildViewById(rootView, id);
      if (visibility == null) {
        break missingId;
      }
      // The visibility row is the last lookup; once it binds, every field needed by the
      // constructor is set.
      ViewVisibilityRowBinding binding_visibility = ViewVisibilityRowBinding.bind(visibility);

      // The cast to ScrollView runs only after all lookups succeed; a root of another type throws
      // ClassCastException here and not the missing view error.
      return new ActivityRouteDetailBinding((ScrollView) rootView, buttonDetailExport,
          buttonDetailExportFit, buttonDetailFollow, buttonDetailNavigate,
          buttonDetailNavigateEnd, buttonDetailShare, buttonDetailShowOnMap, cardElevation,
          cardWalks, detailStats, elevationProfile, listDetailWalks, mapDetail, binding_related,
          binding_social, textDetailDescription, textDetailMeta, textDetailOffline,
          textDetailTitle, textDetailType, textDetailWalkBadge, textDetailWalksNote,
          binding_visibility);
    }
    // Turns the numeric id into its full resource name, for example
    // com.dorvoro.app:id/button_detail_export, so the message names the view instead of an
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The local String reuses the label's name without clashing, since Java keeps labels and
    // variables in separate namespaces.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
