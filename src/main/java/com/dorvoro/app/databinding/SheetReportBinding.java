/*
 * Binds the report sheet's layout to typed fields for its LinearLayout root, the note field, the
 * reason RadioGroup, the send button and the subtitle. The inflate overloads create the view tree
 * and pass the root to bind. bind resolves all four children by id and builds the binding through
 * the private constructor, or throws naming the first child it could not find. No field of a
 * returned binding is null.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.dorvoro.app.R;

/**
 * Report sheet: radio-button reason choices plus a note and a send button.
 */
public final class SheetReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText reportNote;

  @NonNull
  public final RadioGroup reportReasons;

  @NonNull
  public final MaterialButton reportSend;

  @NonNull
  public final TextView reportSubtitle;

  private SheetReportBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText reportNote, @NonNull RadioGroup reportReasons,
      @NonNull MaterialButton reportSend, @NonNull TextView reportSubtitle) {
    this.rootView = rootView;
    this.reportNote = reportNote;
    this.reportReasons = reportReasons;
    this.reportSend = reportSend;
    this.reportSubtitle = reportSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout's own root. The parent
    // still supplies layout params, and a non-null parent is needed only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.sheet_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetReportBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in a fixed order: note, reasons, send, subtitle. When several views are absent,
    // only the first of these is named in the error.
    missingId: {
      id = R.id.report_note;
      TextInputEditText reportNote = ViewBindings.findChildViewById(rootView, id);
      if (reportNote == null) {
        break missingId;
      }

      id = R.id.report_reasons;
      RadioGroup reportReasons = ViewBindings.findChildViewById(rootView, id);
      if (reportReasons == null) {
        break missingId;
      }

      id = R.id.report_send;
      MaterialButton reportSend = ViewBindings.findChildViewById(rootView, id);
      if (reportSend == null) {
        break missingId;
      }

      id = R.id.report_subtitle;
      TextView reportSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (reportSubtitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new SheetReportBinding((LinearLayout) rootView, reportNote, reportReasons,
          reportSend, reportSubtitle);
    }
    // id still holds the value assigned just before the failed lookup. If report_send is missing,
    // for example, the message carries the resource name for R.id.report_send.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
