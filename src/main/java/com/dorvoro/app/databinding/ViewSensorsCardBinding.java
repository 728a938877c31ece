/*
 * Binds the sensors card layout to typed fields: the MaterialCardView root, also held as
 * cardSensors, and two panels of the same shape. Each panel is a LinearLayout with a
 * SensorChartView and a TextView label, one for cadence and one for heart rate. inflate builds the
 * tree and gives its root to bind. bind casts the root first and then resolves the six children by
 * id, cadence before heart rate, container before chart before label. The private constructor runs
 * only when every lookup succeeds; otherwise bind throws naming the first absent id, so no field
 * of a returned binding is null.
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

import com.google.android.material.card.MaterialCardView;
import com.dorvoro.app.R;
import com.dorvoro.app.ui.SensorChartView;

/**
 * The sensors card: a cadence panel and a heart-rate panel, each with a
 * label and a chart.
 */
public final class ViewSensorsCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as rootView; bind takes it from the root rather than from an id lookup.
   */
  @NonNull
  public final MaterialCardView cardSensors;

  @NonNull
  public final LinearLayout sensorCadence;

  @NonNull
  public final SensorChartView sensorCadenceChart;

  @NonNull
  public final TextView sensorCadenceLabel;

  @NonNull
  public final LinearLayout sensorHr;

  @NonNull
  public final SensorChartView sensorHrChart;

  @NonNull
  public final TextView sensorHrLabel;

  private ViewSensorsCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardSensors, @NonNull LinearLayout sensorCadence,
      @NonNull SensorChartView sensorCadenceChart, @NonNull TextView sensorCadenceLabel,
      @NonNull LinearLayout sensorHr, @NonNull SensorChartView sensorHrChart,
      @NonNull TextView sensorHrLabel) {
    this.rootView = rootView;
    this.cardSensors = cardSensors;
    this.sensorCadence = sensorCadence;
    this.sensorCadenceChart = sensorCadenceChart;
    this.sensorCadenceLabel = sensorCadenceLabel;
    this.sensorHr = sensorHr;
    this.sensorHrChart = sensorHrChart;
    this.sensorHrLabel = sensorHrLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSensorsCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSensorsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the card root is returned instead of the parent. The
    // manual addView below requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_sensors_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSensorsCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast happens before any lookup, so a root that is not a MaterialCardView throws
      // ClassCastException before any child is checked, and id is never read for it.
      MaterialCardView cardSensors = (MaterialCardView) rootView;

      id = R.id.sensor_cadence;
      LinearLayout sensorCadence = ViewBindings.findChildViewById(rootView, id);
      if (sensorCadence == null) {
        break missingId;
      }

      id = R.id.sensor_cadence_chart;
      // SensorChartView is an app view class. The generic lookup infers this type from the
      // declaration, so the view found under this id must be one.
      SensorChartView sensorCadenceChart = ViewBindings.findChildViewById(rootView, id);
      if (sensorCadenceChart == null) {
        break missingId;
      }

      id = R.id.sensor_cadence_label;
      TextView sensorCadenceLabel = ViewBindings.findChildViewById(rootView, id);
      if (sensorCadenceLabel == null) {
        break missingId;
      }

      // The heart-rate panel is checked only after all three cadence views are found, so a layout
      // missing views from both panels reports a cadence id.
      id = R.id.sensor_hr;
      LinearLayout sensorHr = ViewBindings.findChildViewById(rootView, id);
      if (sensorHr == null) {
        break missingId;
      }

      id = R.id.sensor_hr_chart;
      SensorChartView sensorHrChart = ViewBindings.findChildViewById(rootView, id);
      if (sensorHrChart == null) {
        break missingId;
      }

      id = R.id.sensor_hr_label;
      TextView sensorHrLabel = ViewBindings.findChildViewById(rootView, id);
      if (sensorHrLabel == null) {
        break missingId;
      }

      // The root is passed twice, once as the card root and once as cardSensors.
      return new ViewSensorsCardBinding((MaterialCardView) rootView, cardSensors, sensorCadence,
          sensorCadenceChart, sensorCadenceLabel, sensorHr, sensorHrChart, sensorHrLabel);
    }
    // For example, with every cadence view present but no sensor_hr_chart, id is
    // R.id.sensor_hr_chart here and its resource name is put in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
