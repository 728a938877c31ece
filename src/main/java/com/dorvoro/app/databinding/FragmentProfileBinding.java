/*
 * Holds typed references to the views of the fragment_profile layout so calling code avoids
 * repeated id lookups. Either inflate overload inflates the layout and hands its root to bind.
 * bind finds each required child by id, wraps the four included rows in ItemProfileRowBinding
 * objects, and passes everything to the private constructor. All fields are final and set once, so
 * an instance reflects one inflated view tree, and inflating again yields a separate instance. A
 * required view that cannot be found makes bind throw instead of returning a partly filled
 * binding.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing this
 * concrete layout type.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the view it receives to ScrollView,
   * so a layout whose top element has any other class fails with ClassCastException at that cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton profileEditPicture;

  /**
   * The friends, settings, sharing and stats-row fields hold nested ItemProfileRowBinding objects
   * rather than raw views, so callers reach a row's inner views through that binding.
   */
  @NonNull
  public final ItemProfileRowBinding profileFriends;

  @NonNull
  public final MaterialCardView profileHeader;

  @NonNull
  public final TextView profileInitial;

  @NonNull
  public final TextView profileMeta;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final ItemProfileRowBinding profileSettings;

  @NonNull
  public final ItemProfileRowBinding profileSharing;

  @NonNull
  public final MaterialCardView profileSignIn;

  @NonNull
  public final TextView profileSignInSummary;

  @NonNull
  public final TextView profileSignInTitle;

  @NonNull
  public final LinearLayout profileStats;

  @NonNull
  public final TextView profileStatsHeader;

  @NonNull
  public final ItemProfileRowBinding profileStatsRow;

  /**
   * Private, so instances come only from bind, which calls it after every lookup has returned a
   * view.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton profileEditPicture, @NonNull ItemProfileRowBinding profileFriends,
      @NonNull MaterialCardView profileHeader, @NonNull TextView profileInitial,
      @NonNull TextView profileMeta, @NonNull TextView profileName,
      @NonNull ItemProfileRowBinding profileSettings, @NonNull ItemProfileRowBinding profileSharing,
      @NonNull MaterialCardView profileSignIn, @NonNull TextView profileSignInSummary,
      @NonNull TextView profileSignInTitle, @NonNull LinearLayout profileStats,
      @NonNull TextView profileStatsHeader, @NonNull ItemProfileRowBinding profileStatsRow) {
    this.rootView = rootView;
    this.profileEditPicture = profileEditPicture;
    this.profileFriends = profileFriends;
    this.profileHeader = profileHeader;
    this.profileInitial = profileInitial;
    this.profileMeta = profileMeta;
    this.profileName = profileName;
    this.profileSettings = profileSettings;
    this.profileSharing = profileSharing;
    this.profileSignIn = profileSignIn;
    this.profileSignInSummary = profileSignInSummary;
    this.profileSignInTitle = profileSignInTitle;
    this.profileStats = profileStats;
    this.profileStatsHeader = profileStatsHeader;
    this.profileStatsRow = profileStatsRow;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no container supplies layout params for the root. Use the
    // three-argument form when the target parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; passing parent still lets it build matching layout
    // params, and addView attaches the root only when requested. If attachToParent is true, parent
    // must not be null, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups in bind search below root only, so the result is the same whether or not the
    // root was just attached.
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Lookups run in field order and stop at the first miss, so only that one id is reported.
    // Example: if profile_header is absent, the edit-picture and friends lookups succeed, id holds
    // R.id.profile_header when the block is left, and the message names that id.
    missingId: {
      id = R.id.profile_edit_picture;
      MaterialButton profileEditPicture = ViewBindings.findChildViewById(rootView, id);
      if (profileEditPicture == null) {
        break missingId;
      }

      id = R.id.profile_friends;
      View profileFriends = ViewBindings.findChildViewById(rootView, id);
      if (profileFriends == null) {
        break missingId;
      }
      // The row is wrapped only after its view was found. If ItemProfileRowBinding.bind throws,
      // that exception leaves this method directly and does not reach the shared error at the end.
      ItemProfileRowBinding binding_profileFriends = ItemProfileRowBinding.bind(profileFriends);

      id = R.id.profile_header;
      MaterialCardView profileHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileHeader == null) {
        break missingId;
      }

      id = R.id.profile_initial;
      TextView profileInitial = ViewBindings.findChildViewById(rootView, id);
      if (profileInitial == null) {
        break missingId;
      }

      id = R.id.profile_meta;
      TextView profileMeta = ViewBindings.findChildViewById(rootView, id);
      if (profileMeta == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_settings;
      View profileSettings = ViewBindings.findChildViewById(rootView, id);
      if (profileSettings == null) {
        break missingId;
      }
      ItemProfileRowBinding binding_profileSettings = ItemProfileRowBinding.bind(profileSettings);

      id = R.id.profile_sharing;
      View profileSharing = ViewBindings.findChildViewById(rootView, id);
      if (profileSharing == null) {
        break missingId;
      }
      ItemProfileRowBinding binding_profileSharing = ItemProfileRowBinding.bind(profileSharing);

      id = R.id.profile_sign_in;
      MaterialCardView profileSignIn = ViewBindings.findChildViewById(rootView, id);
      if (profileSignIn == null) {
        break missingId;
      }

      id = R.id.profile_sign_in_summary;
      TextView profileSignInSummary = ViewBindings.findChildViewById(rootView, id);
      if (profileSignInSummary == null) {
        break missingId;
      }

      id = R.id.profile_sign_in_title;
      TextView profileSignInTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileSignInTitle == null) {
        break missingId;
      }

      id = R.id.profile_stats;
      LinearLayout profileStats = ViewBindings.findChildViewById(rootView, id);
      if (profileStats == null) {
        break missingId;
      }

      id = R.id.profile_stats_header;
      TextView profileStatsHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileStatsHeader == null) {
        break missingId;
      }

      id = R.id.profile_stats_row;
      View profileStatsRow = ViewBindings.findChildViewById(rootView, id);
      if (profileStatsRow == null) {
        break missingId;
      }
      ItemProfileRowBinding binding_profileStatsRow = ItemProfileRowBinding.bind(profileStatsRow);

      // Reached only when no break happened, so every argument is non-null. The cast throws
      // ClassCastException if rootView is not a ScrollView.
      return new FragmentProfileBinding((ScrollView) rootView, profileEditPicture,
          binding_profileFriends, profileHeader, profileInitial, profileMeta, profileName,
          binding_profileSettings, binding_profileSharing, profileSignIn, profileSignInSummary,
          profileSignInTitle, profileStats, profileStatsHeader, binding_profileStatsRow);
    }
    // Runs only after a break, with id still set to the view that was not found. getResourceName
    // turns it into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
