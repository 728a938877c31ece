/*
 * Wraps the social bar layout so callers get typed references to its eight buttons, the action row
 * and the kudos text instead of looking each one up by ID. Both inflate overloads inflate the
 * layout and hand its root to bind, which resolves every child once; the resulting object then
 * holds those fixed references. bind fails with a NullPointerException naming the first required
 * ID it cannot find, so a layout missing any of these views never yields a partial binding.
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
import com.dorvoro.app.R;

/**
 * Instances come only from bind, so every field is non-null and refers to a view found under the
 * root passed there.
 */
public final class ViewSocialBarBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, typed as LinearLayout because bind casts the given
   * root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonComments;

  @NonNull
  public final MaterialButton buttonCopyRoute;

  @NonNull
  public final MaterialButton buttonItemFit;

  @NonNull
  public final MaterialButton buttonItemFollow;

  @NonNull
  public final MaterialButton buttonItemGpx;

  @NonNull
  public final MaterialButton buttonItemNavigate;

  @NonNull
  public final MaterialButton buttonItemReport;

  @NonNull
  public final MaterialButton buttonKudos;

  @NonNull
  public final LinearLayout rowItemActions;

  @NonNull
  public final TextView textKudosPeople;

  private ViewSocialBarBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonComments,
      @NonNull MaterialButton buttonCopyRoute, @NonNull MaterialButton buttonItemFit,
      @NonNull MaterialButton buttonItemFollow, @NonNull MaterialButton buttonItemGpx,
      @NonNull MaterialButton buttonItemNavigate, @NonNull MaterialButton buttonItemReport,
      @NonNull MaterialButton buttonKudos, @NonNull LinearLayout rowItemActions,
      @NonNull TextView textKudosPeople) {
    this.rootView = rootView;
    this.buttonComments = buttonComments;
    this.buttonCopyRoute = buttonCopyRoute;
    this.buttonItemFit = buttonItemFit;
    this.buttonItemFollow = buttonItemFollow;
    this.buttonItemGpx = buttonItemGpx;
    this.buttonItemNavigate = buttonItemNavigate;
    this.buttonItemReport = buttonItemReport;
    this.buttonKudos = buttonKudos;
    this.rowItemActions = rowItemActions;
    this.textKudosPeople = textKudosPeople;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSocialBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSocialBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent supply layout params for the root while leaving
    // attachment to the explicit addView below; parent must be non-null when attachToParent is
    // true, otherwise that call throws NullPointerException.
    View root = inflater.inflate(R.layout.view_social_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSocialBarBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    // Each lookup below breaks out of this labelled block on null, skipping the constructor and
    // falling through to the error path; lookups run in field order, so only the first missing ID
    // is reported, e.g. if button_comments exists but button_copy_route does not, the message
    // names button_copy_route.
    missingId: {
      id = R.id.button_comments;
      MaterialButton buttonComments = ViewBindings.findChildViewById(rootView, id);
      if (buttonComments == null) {
        break missingId;
      }

      id = R.id.button_copy_route;
      MaterialButton buttonCopyRoute = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyRoute == null) {
        break missingId;
      }

      id = R.id.button_item_fit;
      MaterialButton buttonItemFit = ViewBindings.findChildViewById(rootView, id);
      if (buttonItemFit == null) {
        break missingId;
      }

      id = R.id.button_item_follow;
      MaterialButton buttonItemFollow = ViewBindings.findChildViewById(rootView, id);
      if (buttonItemFollow == null) {
        break missingId;
      }

      id = R.id.button_item_gpx;
      MaterialButton buttonItemGpx = ViewBindings.findChildViewById(rootView, id);
      if (buttonItemGpx == null) {
        break missingId;
      }

      id = R.id.button_item_navigate;
      MaterialButton buttonItemNavigate = ViewBindings.findChildViewById(rootView, id);
      if (buttonItemNavigate == null) {
        break missingId;
      }

      id = R.id.button_item_report;
      MaterialButton buttonItemReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonItemReport == null) {
        break missingId;
      }

      id = R.id.button_kudos;
      MaterialButton buttonKudos = ViewBindings.findChildViewById(rootView, id);
      if (buttonKudos == null) {
        break missingId;
      }

      id = R.id.row_item_actions;
      LinearLayout rowItemActions = ViewBindings.findChildViewById(rootView, id);
      if (rowItemActions == null) {
        break missingId;
      }

      id = R.id.text_kudos_people;
      TextView textKudosPeople = ViewBindings.findChildViewById(rootView, id);
      if (textKudosPeople == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast assumes the layout's root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new ViewSocialBarBinding((LinearLayout) rootView, buttonComments, buttonCopyRoute,
          buttonItemFit, buttonItemFollow, buttonItemGpx, buttonItemNavigate, buttonItemReport,
          buttonKudos, rowItemActions, textKudosPeople);
    }
    // getResourceName turns the numeric ID into its full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
