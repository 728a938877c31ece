/*
 * Binds heart-rate and cadence series to the sensors card and builds stat tiles for the sheet.
 * show checks each series with ActivityDetail.hasSeries and hides the whole card when neither
 * passes. For each shown series, it sets a min–max label and passes the list to that row's
 * SensorChartView. The activity type picks rpm or spm as the cadence unit.
 */
package com.dorvoro.app.ui

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.dorvoro.app.R
import com.dorvoro.app.databinding.ViewSensorsCardBinding
import com.dorvoro.app.util.ActivityDetail
import java.util.Locale

/** Fill a `view_sensors_card` binding: heart rate and cadence mini-charts, visible only where
 * the activity recorded the series. */
object SensorsCard {

    fun show(
        binding: ViewSensorsCardBinding,
        type: String?,
        heartRate: List<Double?>,
        cadence: List<Double?>
    ) {
        val ctx = binding.root.context
        val hasHr = ActivityDetail.hasSeries(heartRate)
        val hasCadence = ActivityDetail.hasSeries(cadence)
        binding.root.isVisible = hasHr || hasCadence

        binding.sensorHr.isVisible = hasHr
        if (hasHr) {
            binding.sensorHrLabel.text = label(
                ctx, R.string.detail_sensor_hr, heartRate, R.string.unit_bpm
            )
            // Heart rate draws solid in the danger colour, while cadence below draws dashed in
            // brand navy, so the two charts read apart.
            binding.sensorHrChart.setSeries(
                heartRate, ContextCompat.getColor(ctx, R.color.danger), dashed = false
            )
        }
        binding.sensorCadence.isVisible = hasCadence
        if (hasCadence) {
            val unit = if (ActivityDetail.cadenceUnitIsRpm(type)) R.string.unit_rpm
            else R.string.unit_spm
            binding.sensorCadenceLabel.text = label(
                ctx, R.string.detail_sensor_cadence, cadence, unit
            )
            binding.sensorCadenceChart.setSeries(
                cadence, ContextCompat.getColor(ctx, R.color.brand_navy), dashed = true
            )
        }
    }

    /** Stat tiles for the sheet — only metrics that exist. */
    fun tiles(
        context: Context, type: String?, avgHr: Int?, maxHr: Int?, avgCadence: Int?
    ): List<Pair<String, String>> = buildList {
        val bpm = context.getString(R.string.unit_bpm)
        // Each null metric is skipped, so the list holds average HR, max HR and average cadence in
        // that order, or is empty when all are null.
        avgHr?.let { add(context.getString(R.string.sheet_avg_hr) to "$it $bpm") }
        maxHr?.let { add(context.getString(R.string.sheet_max_hr) to "$it $bpm") }
        avgCadence?.let {
            val unit = if (ActivityDetail.cadenceUnitIsRpm(type)) R.string.unit_rpm
            else R.string.unit_spm
            add(context.getString(R.string.sheet_avg_cadence) to "$it ${context.getString(unit)}")
        }
    }

    /**
     * The series needs at least one non-null value, since min() and max() throw on an empty list;
     * values round to whole numbers in the default locale, so 142.6 shows as 143.
     */
    private fun label(ctx: Context, name: Int, series: List<Double?>, unit: Int): String {
        val known = series.filterNotNull()
        return ctx.getString(
            R.string.detail_sensor_range,
            ctx.getString(name),
            "%.0f".format(Locale.getDefault(), known.min()),
            "%.0f".format(Locale.getDefault(), known.max()),
            ctx.getString(unit)
        )
    }
}
