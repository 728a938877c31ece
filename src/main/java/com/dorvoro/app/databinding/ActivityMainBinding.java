/*
 * Binds activity_main, whose root holds a fragment container, a bottom navigation bar and a
 * verification banner with its text and resend button. bind finds all five views by id and throws
 * if any is absent. inflate also goes through bind, so every field of an instance is non-null.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.dorvoro.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, the layout's root type, which is also the return type of getRoot
   * here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout verifyBanner;

  @NonNull
  public final MaterialButton verifyBannerResend;

  @NonNull
  public final TextView verifyBannerText;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull FrameLayout fragmentContainer,
      @NonNull LinearLayout verifyBanner, @NonNull MaterialButton verifyBannerResend,
      @NonNull TextView verifyBannerText) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.verifyBanner = verifyBanner;
    this.verifyBannerResend = verifyBannerResend;
    this.verifyBannerText = verifyBannerText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only influences the root's layout parameters; attaching happens afterwards
    // through addView, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id always names the view currently being sought. For example, if verify_banner_resend is
    // absent, verify_banner has already been found, yet the exception names verify_banner_resend.
    missingId: {
      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.verify_banner;
      LinearLayout verifyBanner = ViewBindings.findChildViewById(rootView, id);
      if (verifyBanner == null) {
        break missingId;
      }

      id = R.id.verify_banner_resend;
      MaterialButton verifyBannerResend = ViewBindings.findChildViewById(rootView, id);
      if (verifyBannerResend == null) {
        break missingId;
      }

      id = R.id.verify_banner_text;
      TextView verifyBannerText = ViewBindings.findChildViewById(rootView, id);
      if (verifyBannerText == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; a tree with a different root class fails here.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, fragmentContainer,
          verifyBanner, verifyBannerResend, verifyBannerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
