/*
 * Binds the sign in screen layout, a LinearLayout root with a back button, a message text and a
 * progress bar, to typed fields. inflate builds the tree and bind looks up the three ids in order,
 * throwing a NullPointerException that names the first one it cannot find.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorvoro.app.R;

public final class ActivitySignInBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button signInBack;

  @NonNull
  public final TextView signInMessage;

  @NonNull
  public final ProgressBar signInProgress;

  private ActivitySignInBinding(@NonNull LinearLayout rootView, @NonNull Button signInBack,
      @NonNull TextView signInMessage, @NonNull ProgressBar signInProgress) {
    this.rootView = rootView;
    this.signInBack = signInBack;
    this.signInMessage = signInMessage;
    this.signInProgress = signInProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added to the parent only when asked, so the binding always
    // wraps the new root; a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sign_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignInBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each null lookup breaks out of this labeled block; id then holds the missing view's id for
    // the error message after the block.
    missingId: {
      id = R.id.sign_in_back;
      Button signInBack = ViewBindings.findChildViewById(rootView, id);
      if (signInBack == null) {
        break missingId;
      }

      id = R.id.sign_in_message;
      TextView signInMessage = ViewBindings.findChildViewById(rootView, id);
      if (signInMessage == null) {
        break missingId;
      }

      id = R.id.sign_in_progress;
      ProgressBar signInProgress = ViewBindings.findChildViewById(rootView, id);
      if (signInProgress == null) {
        break missingId;
      }

      // The cast to LinearLayout runs after all three lookups, so a root of the wrong type throws
      // ClassCastException, not the missing view error.
      return new ActivitySignInBinding((LinearLayout) rootView, signInBack, signInMessage,
          signInProgress);
    }
    // getResourceName gives, for example, com.dorvoro.app:id/sign_in_message, instead of a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
