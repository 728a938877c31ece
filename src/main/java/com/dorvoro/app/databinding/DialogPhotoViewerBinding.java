/*
 * Binds the dialog_photo_viewer layout, whose root is a FrameLayout, to fourteen typed child
 * views: one RecyclerView, five TextViews, six MaterialButtons, a LinearLayout and a
 * HorizontalScrollView. inflate reads the layout and bind checks that all fourteen exist with the
 * declared classes. The resulting object exposes them as public final fields next to getRoot. No
 * view is configured here: text, listeners and adapters are left to the caller.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dorvoro.app.R;

public final class DialogPhotoViewerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * FrameLayout so callers need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Handed over exactly as found; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView photoPager;

  @NonNull
  public final TextView photoViewerBelongs;

  @NonNull
  public final TextView photoViewerCaption;

  @NonNull
  public final MaterialButton photoViewerCaptionEdit;

  @NonNull
  public final MaterialButton photoViewerClose;

  @NonNull
  public final MaterialButton photoViewerDelete;

  @NonNull
  public final TextView photoViewerMeta;

  @NonNull
  public final TextView photoViewerModeration;

  @NonNull
  public final TextView photoViewerPosition;

  @NonNull
  public final LinearLayout photoViewerRelated;

  @NonNull
  public final HorizontalScrollView photoViewerRelatedScroll;

  @NonNull
  public final MaterialButton photoViewerReport;

  @NonNull
  public final MaterialButton photoViewerShowOnMap;

  @NonNull
  public final MaterialButton photoViewerVisibility;

  /**
   * The parameters come in the same order in which bind finds the views. Adding a view needs a
   * field, a parameter here, a lookup in bind and a matching argument in the return.
   */
  private DialogPhotoViewerBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView photoPager, @NonNull TextView photoViewerBelongs,
      @NonNull TextView photoViewerCaption, @NonNull MaterialButton photoViewerCaptionEdit,
      @NonNull MaterialButton photoViewerClose, @NonNull MaterialButton photoViewerDelete,
      @NonNull TextView photoViewerMeta, @NonNull TextView photoViewerModeration,
      @NonNull TextView photoViewerPosition, @NonNull LinearLayout photoViewerRelated,
      @NonNull HorizontalScrollView photoViewerRelatedScroll,
      @NonNull MaterialButton photoViewerReport, @NonNull MaterialButton photoViewerShowOnMap,
      @NonNull MaterialButton photoViewerVisibility) {
    this.rootView = rootView;
    this.photoPager = photoPager;
    this.photoViewerBelongs = photoViewerBelongs;
    this.photoViewerCaption = photoViewerCaption;
    this.photoViewerCaptionEdit = photoViewerCaptionEdit;
    this.photoViewerClose = photoViewerClose;
    this.photoViewerDelete = photoViewerDelete;
    this.photoViewerMeta = photoViewerMeta;
    this.photoViewerModeration = photoViewerModeration;
    this.photoViewerPosition = photoViewerPosition;
    this.photoViewerRelated = photoViewerRelated;
    this.photoViewerRelatedScroll = photoViewerRelatedScroll;
    this.photoViewerReport = photoViewerReport;
    this.photoViewerShowOnMap = photoViewerShowOnMap;
    this.photoViewerVisibility = photoViewerVisibility;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout on every call, the one bind received.
    return rootView;
  }

  @NonNull
  public static DialogPhotoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root stays detached and has no container-derived
    // layout params until a caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The real attachToParent is never passed to the inflater. Attaching happens only through
    // addView below, and that requires a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.dialog_photo_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotoViewerBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.photo_pager;
      // Each step sets id before searching. A null result breaks out with id naming exactly that
      // view, which the error message below relies on.
      RecyclerView photoPager = ViewBindings.findChildViewById(rootView, id);
      if (photoPager == null) {
        break missingId;
      }

      id = R.id.photo_viewer_belongs;
      TextView photoViewerBelongs = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerBelongs == null) {
        break missingId;
      }

      id = R.id.photo_viewer_caption;
      TextView photoViewerCaption = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerCaption == null) {
        break missingId;
      }

      id = R.id.photo_viewer_caption_edit;
      MaterialButton photoViewerCaptionEdit = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerCaptionEdit == null) {
        break missingId;
      }

      id = R.id.photo_viewer_close;
      MaterialButton photoViewerClose = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerClose == null) {
        break missingId;
      }

      id = R.id.photo_viewer_delete;
      MaterialButton photoViewerDelete = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerDelete == null) {
        break missingId;
      }

      id = R.id.photo_viewer_meta;
      TextView photoViewerMeta = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerMeta == null) {
        break missingId;
      }

      id = R.id.photo_viewer_moderation;
      TextView photoViewerModeration = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerModeration == null) {
        break missingId;
      }

      id = R.id.photo_viewer_position;
      TextView photoViewerPosition = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerPosition == null) {
        break missingId;
      }

      id = R.id.photo_viewer_related;
      LinearLayout photoViewerRelated = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerRelated == null) {
        break missingId;
      }

      id = R.id.photo_viewer_related_scroll;
      // Each lookup starts from rootView, not from a view found earlier, so how the related row
      // and its scroll view nest in the layout does not affect bind.
      HorizontalScrollView photoViewerRelatedScroll = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerRelatedScroll == null) {
        break missingId;
      }

      id = R.id.photo_viewer_report;
      MaterialButton photoViewerReport = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerReport == null) {
        break missingId;
      }

      id = R.id.photo_viewer_show_on_map;
      MaterialButton photoViewerShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerShowOnMap == null) {
        break missingId;
      }

      id = R.id.photo_viewer_visibility;
      MaterialButton photoViewerVisibility = ViewBindings.findChildViewById(rootView, id);
      if (photoViewerVisibility == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded. The cast requires the layout's top
      // element to be a FrameLayout, or it throws ClassCastException.
      return new DialogPhotoViewerBinding((FrameLayout) rootView, photoPager, photoViewerBelongs,
          photoViewerCaption, photoViewerCaptionEdit, photoViewerClose, photoViewerDelete,
          photoViewerMeta, photoViewerModeration, photoViewerPosition, photoViewerRelated,
          photoViewerRelatedScroll, photoViewerReport, photoViewerShowOnMap, photoViewerVisibility);
    }
    // For example, if every view is present except photo_viewer_visibility, the message reads
    // "Missing required view with ID: com.dorvoro.app:id/photo_viewer_visibility".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
