/*
 * Binds the shared content screen layout to typed fields: a toolbar, tabs, a RecyclerView list, a
 * progress bar, and a message block with its text and a retry button. Either inflate overload
 * inflates R.layout.activity_shared_content and passes the root to bind, which checks all seven
 * ids in a fixed order. A missing view stops binding with a NullPointerException naming its
 * resource id, so a returned binding has every field set.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.dorvoro.app.R;

public final class ActivitySharedContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonRetry;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout messageBlock;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind calls it only once all seven views are found, so no field is ever null.
   */
  private ActivitySharedContentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonRetry, @NonNull RecyclerView list,
      @NonNull LinearLayout messageBlock, @NonNull TextView messageText,
      @NonNull ProgressBar progress, @NonNull TabLayout tabs, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonRetry = buttonRetry;
    this.list = list;
    this.messageBlock = messageBlock;
    this.messageText = messageText;
    this.progress = progress;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySharedContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySharedContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with attach set to false and attached separately, so the binding wraps
    // the new root rather than the parent; a true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_shared_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySharedContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out of this labeled block, skipping the return and falling through to
    // the throw; lookup order decides which missing view is named when more than one is absent.
    missingId: {
      id = R.id.button_retry;
      MaterialButton buttonRetry = ViewBindings.findChildViewById(rootView, id);
      if (buttonRetry == null) {
        break missingId;
      }

      // The list is typed as RecyclerView, so a view with this id that is not a RecyclerView or a
      // subclass fails at runtime when assigned.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.message_block;
      LinearLayout messageBlock = ViewBindings.findChildViewById(rootView, id);
      if (messageBlock == null) {
        break missingId;
      }

      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // R.id.toolbar is resolved only inside this layout's root, so the same id name in other
      // layouts never clashes with it.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to LinearLayout comes after all lookups, so a root of the wrong type throws
      // ClassCastException, not the missing view error.
      return new ActivitySharedContentBinding((LinearLayout) rootView, buttonRetry, list,
          messageBlock, messageText, progress, tabs, toolbar);
    }
    // For an absent progress bar the message would end with com.dorvoro.app:id/progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
