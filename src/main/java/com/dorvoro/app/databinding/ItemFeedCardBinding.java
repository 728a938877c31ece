/*
 * Wraps a view inflated from R.layout.item_feed_card, whose root is a MaterialCardView, in a
 * holder for fourteen required children. These include a TrackSketchView, a HorizontalScrollView
 * and a nested block bound through ViewSocialBarBinding. The inflate overloads inflate the layout
 * and pass its root to bind. bind finds each child by id in declaration order and wraps the nested
 * block as soon as it is found. It throws at the first absent child, so no holder is built with a
 * missing part.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;
import com.dorvoro.app.ui.TrackSketchView;

public final class ItemFeedCardBinding implements ViewBinding {
  /**
   * Private and typed as MaterialCardView, and returned through getRoot with that type.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout feedBundleItems;

  @NonNull
  public final MaterialButton feedBundleToggle;

  @NonNull
  public final TextView feedFigures;

  @NonNull
  public final TextView feedInitial;

  @NonNull
  public final ImageView feedMap;

  @NonNull
  public final LinearLayout feedPhotos;

  /**
   * Required alongside feedPhotos; each is looked up from the card root on its own, so the holder
   * gives both without walking the hierarchy.
   */
  @NonNull
  public final HorizontalScrollView feedPhotosScroll;

  @NonNull
  public final ImageView feedPicture;

  @NonNull
  public final TrackSketchView feedSketch;

  /**
   * Unlike the other fields, this is a binding, not a View: its getRoot gives the included view,
   * and its own fields reach the views inside it.
   */
  @NonNull
  public final ViewSocialBarBinding feedSocial;

  @NonNull
  public final TextView feedText;

  @NonNull
  public final TextView feedTitle;

  @NonNull
  public final TextView feedWhen;

  @NonNull
  public final TextView feedWho;

  /**
   * Private, so every instance comes from bind after all fourteen lookups and the nested bind have
   * run.
   */
  private ItemFeedCardBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout feedBundleItems, @NonNull MaterialButton feedBundleToggle,
      @NonNull TextView feedFigures, @NonNull TextView feedInitial, @NonNull ImageView feedMap,
      @NonNull LinearLayout feedPhotos, @NonNull HorizontalScrollView feedPhotosScroll,
      @NonNull ImageView feedPicture, @NonNull TrackSketchView feedSketch,
      @NonNull ViewSocialBarBinding feedSocial, @NonNull TextView feedText,
      @NonNull TextView feedTitle, @NonNull TextView feedWhen, @NonNull TextView feedWho) {
    this.rootView = rootView;
    this.feedBundleItems = feedBundleItems;
    this.feedBundleToggle = feedBundleToggle;
    this.feedFigures = feedFigures;
    this.feedInitial = feedInitial;
    this.feedMap = feedMap;
    this.feedPhotos = feedPhotos;
    this.feedPhotosScroll = feedPhotosScroll;
    this.feedPicture = feedPicture;
    this.feedSketch = feedSketch;
    this.feedSocial = feedSocial;
    this.feedText = feedText;
    this.feedTitle = feedTitle;
    this.feedWhen = feedWhen;
    this.feedWho = feedWho;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the card gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeedCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that only the addView below attaches; when attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.item_feed_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeedCardBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the exception.
    int id;
    // Every failed lookup breaks out of this labelled block to the error path, and only a full
    // pass reaches the constructor.
    missingId: {
      id = R.id.feed_bundle_items;
      LinearLayout feedBundleItems = ViewBindings.findChildViewById(rootView, id);
      if (feedBundleItems == null) {
        break missingId;
      }

      id = R.id.feed_bundle_toggle;
      MaterialButton feedBundleToggle = ViewBindings.findChildViewById(rootView, id);
      if (feedBundleToggle == null) {
        break missingId;
      }

      id = R.id.feed_figures;
      TextView feedFigures = ViewBindings.findChildViewById(rootView, id);
      if (feedFigures == null) {
        break missingId;
      }

      id = R.id.feed_initial;
      TextView feedInitial = ViewBindings.findChildViewById(rootView, id);
      if (feedInitial == null) {
        break missingId;
      }

      id = R.id.feed_map;
      ImageView feedMap = ViewBindings.findChildViewById(rootView, id);
      if (feedMap == null) {
        break missingId;
      }

      id = R.id.feed_photos;
      LinearLayout feedPhotos = ViewBindings.findChildViewById(rootView, id);
      if (feedPhotos == null) {
        break missingId;
      }

      id = R.id.feed_photos_scroll;
      HorizontalScrollView feedPhotosScroll = ViewBindings.findChildViewById(rootView, id);
      if (feedPhotosScroll == null) {
        break missingId;
      }

      id = R.id.feed_picture;
      ImageView feedPicture = ViewBindings.findChildViewById(rootView, id);
      if (feedPicture == null) {
        break missingId;
      }

      id = R.id.feed_sketch;
      TrackSketchView feedSketch = ViewBindings.findChildViewById(rootView, id);
      if (feedSketch == null) {
        break missingId;
      }

      id = R.id.feed_social;
      // The included view is found by its include id and held as a plain View until it is wrapped
      // below.
      View feedSocial = ViewBindings.findChildViewById(rootView, id);
      if (feedSocial == null) {
        break missingId;
      }
      // The nested binding is built at once, before feed_text and the later ids are checked; if
      // one of those is missing, the exception discards this binding.
      ViewSocialBarBinding binding_feedSocial = ViewSocialBarBinding.bind(feedSocial);

      id = R.id.feed_text;
      TextView feedText = ViewBindings.findChildViewById(rootView, id);
      if (feedText == null) {
        break missingId;
      }

      id = R.id.feed_title;
      TextView feedTitle = ViewBindings.findChildViewById(rootView, id);
      if (feedTitle == null) {
        break missingId;
      }

      id = R.id.feed_when;
      TextView feedWhen = ViewBindings.findChildViewById(rootView, id);
      if (feedWhen == null) {
        break missingId;
      }

      id = R.id.feed_who;
      TextView feedWho = ViewBindings.findChildViewById(rootView, id);
      if (feedWho == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a MaterialCardView
      // throws ClassCastException instead of a missing-view error.
      return new ItemFeedCardBinding((MaterialCardView) rootView, feedBundleItems, feedBundleToggle,
          feedFigures, feedInitial, feedMap, feedPhotos, feedPhotosScroll, feedPicture, feedSketch,
          binding_feedSocial, feedText, feedTitle, feedWhen, feedWho);
    }
    // id holds the failed lookup. For example, a layout without the photo strip's scroller reports
    // "com.dorvoro.app:id/feed_photos_scroll".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
