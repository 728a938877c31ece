/*
 * Gathers typed references to every view of the fragment_stats layout, so calling code can fill
 * cards, charts, tiles and buttons without id lookups. The two inflate overloads inflate the
 * layout and pass its root to bind. bind looks up each required view by id in a fixed order, wraps
 * the four tile views in ItemStatsTileBinding, and hands all results to the private constructor.
 * Fields are public and final and are set exactly once per instance, and the root is reached
 * through getRoot. If any one view is missing, bind throws and no binding is produced.
 */
package com.dorvoro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.dorvoro.app.R;
import com.dorvoro.app.ui.CalendarStripView;
import com.dorvoro.app.ui.MeterBarView;
import com.dorvoro.app.ui.VolumeChartView;

/**
 * Implements ViewBinding, which requires only getRoot, so shared code can hold this object as a
 * ViewBinding and still get the correct root.
 */
public final class FragmentStatsBinding implements ViewBinding {
  /**
   * Private and typed as ScrollView. bind casts the given root to that type, so a layout with any
   * other top element fails at the cast, after every lookup has already succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView calendarCard;

  @NonNull
  public final TextView calendarStreaks;

  /**
   * CalendarStripView, MeterBarView and VolumeChartView are the app's own view classes. This
   * binding only finds them and gives them a type; it sets no data on them.
   */
  @NonNull
  public final CalendarStripView calendarStrip;

  @NonNull
  public final TextView calendarSub;

  @NonNull
  public final MeterBarView goalBar;

  @NonNull
  public final MaterialCardView goalCard;

  @NonNull
  public final TextView goalNote;

  @NonNull
  public final TextView goalProgress;

  @NonNull
  public final TextView goalSub;

  @NonNull
  public final TextView goalTitle;

  @NonNull
  public final MaterialCardView heroCard;

  @NonNull
  public final TextView heroDelta;

  @NonNull
  public final TextView heroLabel;

  @NonNull
  public final TextView heroValue;

  /**
   * The four period buttons and the statsPeriod toggle group are each found separately by id under
   * the root. This class sets up no selection behaviour between them.
   */
  @NonNull
  public final Button periodAll;

  @NonNull
  public final Button periodMonth;

  @NonNull
  public final Button periodWeek;

  @NonNull
  public final Button periodYear;

  @NonNull
  public final MaterialCardView recordsCard;

  @NonNull
  public final LinearLayout recordsList;

  @NonNull
  public final TextView recordsTitle;

  @NonNull
  public final MeterBarView routesBar;

  @NonNull
  public final MaterialCardView routesCard;

  @NonNull
  public final ChipGroup routesLegend;

  @NonNull
  public final TextView routesSub;

  @NonNull
  public final LinearLayout statsContent;

  @NonNull
  public final Button statsNext;

  @NonNull
  public final MaterialButtonToggleGroup statsPeriod;

  @NonNull
  public final Button statsPrevious;

  @NonNull
  public final TextView statsRange;

  @NonNull
  public final LinearLayout statsStepper;

  @NonNull
  public final TextView textStatsNote;

  /**
   * The tile fields hold ItemStatsTileBinding objects rather than raw views. Each is created from
   * the view found under its id, so a tile's inner views are reached through that object.
   */
  @NonNull
  public final ItemStatsTileBinding tileClimb;

  @NonNull
  public final ItemStatsTileBinding tileCount;

  @NonNull
  public final ItemStatsTileBinding tileDays;

  @NonNull
  public final ItemStatsTileBinding tileTime;

  @NonNull
  public final MaterialCardView volumeCard;

  @NonNull
  public final VolumeChartView volumeChart;

  @NonNull
  public final ChipGroup volumeLegend;

  @NonNull
  public final TextView volumeSub;

  /**
   * volumeTable and volumeTableToggle are independent references with no listener or visibility
   * set here, so both start in whatever state the layout defines.
   */
  @NonNull
  public final TableLayout volumeTable;

  @NonNull
  public final Button volumeTableToggle;

  @NonNull
  public final TextView volumeTitle;

  /**
   * Private, so instances come only from bind, after every lookup has returned a view. Arguments
   * must stay in the same order as the fields they fill. Several neighbours share a type, such as
   * the four goal TextViews, so a swap would still compile but would bind the wrong views.
   */
  private FragmentStatsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView calendarCard, @NonNull TextView calendarStreaks,
      @NonNull CalendarStripView calendarStrip, @NonNull TextView calendarSub,
      @NonNull MeterBarView goalBar, @NonNull MaterialCardView goalCard,
      @NonNull TextView goalNote, @NonNull TextView goalProgress, @NonNull TextView goalSub,
      @NonNull TextView goalTitle, @NonNull MaterialCardView heroCard, @NonNull TextView heroDelta,
      @NonNull TextView heroLabel, @NonNull TextView heroValue, @NonNull Button periodAll,
      @NonNull Button periodMonth, @NonNull Button periodWeek, @NonNull Button periodYear,
      @NonNull MaterialCardView recordsCard, @NonNull LinearLayout recordsList,
      @NonNull TextView recordsTitle, @NonNull MeterBarView routesBar,
      @NonNull MaterialCardView routesCard, @NonNull ChipGroup routesLegend,
      @NonNull TextView routesSub, @NonNull LinearLayout statsContent, @NonNull Button statsNext,
      @NonNull MaterialButtonToggleGroup statsPeriod, @NonNull Button statsPrevious,
      @NonNull TextView statsRange, @NonNull LinearLayout statsStepper,
      @NonNull TextView textStatsNote, @NonNull ItemStatsTileBinding tileClimb,
      @NonNull ItemStatsTileBinding tileCount, @NonNull ItemStatsTileBinding tileDays,
      @NonNull ItemStatsTileBinding tileTime, @NonNull MaterialCardView volumeCard,
      @NonNull VolumeChartView volumeChart, @NonNull ChipGroup volumeLegend,
      @NonNull TextView volumeSub, @NonNull TableLayout volumeTable,
      @NonNull Button volumeTableToggle, @NonNull TextView volumeTitle) {
    // Plain assignments with no validation. The fields point at the actual views in the inflated
    // tree, so changes made through a field appear on screen.
    this.rootView = rootView;
    this.calendarCard = calendarCard;
    this.calendarStreaks = calendarStreaks;
    this.calendarStrip = calendarStrip;
    this.calendarSub = calendarSub;
    this.goalBar = goalBar;
    this.goalCard = goalCard;
    this.goalNote = goalNote;
    this.goalProgress = goalProgress;
    this.goalSub = goalSub;
    this.goalTitle = goalTitle;
    this.heroCard = heroCard;
    this.heroDelta = heroDelta;
    this.heroLabel = heroLabel;
    this.heroValue = heroValue;
    this.periodAll = periodAll;
    this.periodMonth = periodMonth;
    this.periodWeek = periodWeek;
    this.periodYear = periodYear;
    this.recordsCard = recordsCard;
    this.recordsList = recordsList;
    this.recordsTitle = recordsTitle;
    this.routesBar = routesBar;
    this.routesCard = routesCard;
    this.routesLegend = routesLegend;
    this.routesSub = routesSub;
    this.statsContent = statsContent;
    this.statsNext = statsNext;
    this.statsPeriod = statsPeriod;
    this.statsPrevious = statsPrevious;
    this.statsRange = statsRange;
    this.statsStepper = statsStepper;
    this.textStatsNote = textStatsNote;
    this.tileClimb = tileClimb;
    this.tileCount = tileCount;
    this.tileDays = tileDays;
    this.tileTime = tileTime;
    this.volumeCard = volumeCard;
    this.volumeChart = volumeChart;
    this.volumeLegend = volumeLegend;
    this.volumeSub = volumeSub;
    this.volumeTable = volumeTable;
    this.volumeTableToggle = volumeTableToggle;
    this.volumeTitle = volumeTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView on every call, because the field is final.
    return rootView;
  }

  @NonNull
  public static FragmentStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container supplies layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Passing parent still lets it build matching layout
    // params, and addView attaches the root only when attachToParent is true. A true flag with a
    // null parent fails at addView, so parent is required in that case.
    View root = inflater.inflate(R.layout.fragment_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups in bind search under root, so attaching first does not change what they find.
    return bind(root);
  }

  @NonNull
  public static FragmentStatsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    // Forty-three views are looked up one after another, and at most one miss is reported because
    // the first break skips the rest. Example: if calendar_card exists but calendar_streaks does
    // not, id holds R.id.calendar_streaks when the block is left. The message then names
    // calendar_streaks even if later views are also absent.
    missingId: {
      id = R.id.calendar_card;
      MaterialCardView calendarCard = ViewBindings.findChildViewById(rootView, id);
      if (calendarCard == null) {
        break missingId;
      }

      id = R.id.calendar_streaks;
      TextView calendarStreaks = ViewBindings.findChildViewById(rootView, id);
      if (calendarStreaks == null) {
        break missingId;
      }

      id = R.id.calendar_strip;
      // findChildViewById is generic, so the local variable's declared type becomes a cast at this
      // assignment. A view with this id but a different class fails here with ClassCastException
      // rather than later at use.
      CalendarStripView calendarStrip = ViewBindings.findChildViewById(rootView, id);
      if (calendarStrip == null) {
        break missingId;
      }

      id = R.id.calendar_sub;
      TextView calendarSub = ViewBindings.findChildViewById(rootView, id);
      if (calendarSub == null) {
        break missingId;
      }

      id = R.id.goal_bar;
      MeterBarView goalBar = ViewBindings.findChildViewById(rootView, id);
      if (goalBar == null) {
        break missingId;
      }

      id = R.id.goal_card;
      MaterialCardView goalCard = ViewBindings.findChildViewById(rootView, id);
      if (goalCard == null) {
        break missingId;
      }

      id = R.id.goal_note;
      TextView goalNote = ViewBindings.findChildViewById(rootView, id);
      if (goalNote == null) {
        break missingId;
      }

      id = R.id.goal_progress;
      TextView goalProgress = ViewBindings.findChildViewById(rootView, id);
      if (goalProgress == null) {
        break missingId;
      }

      id = R.id.goal_sub;
      TextView goalSub = ViewBindings.findChildViewById(rootView, id);
      if (goalSub == null) {
        break missingId;
      }

      id = R.id.goal_title;
      TextView goalTitle = ViewBindings.findChildViewById(rootView, id);
      if (goalTitle == null) {
        break missingId;
      }

      id = R.id.hero_card;
      MaterialCardView heroCard = ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      id = R.id.hero_delta;
      TextView heroDelta = ViewBindings.findChildViewById(rootView, id);
      if (heroDelta == null) {
        break missingId;
      }

      id = R.id.hero_label;
      TextView heroLabel = ViewBindings.findChildViewById(rootView, id);
      if (heroLabel == null) {
        break missingId;
      }

      id = R.id.hero_value;
      TextView heroValue = ViewBindings.findChildViewById(rootView, id);
      if (heroValue == null) {
        break missingId;
      }

      id = R.id.period_all;
      // Declared as a plain Button, so any Button subclass carrying period_all satisfies the
      // lookup.
      Button periodAll = ViewBindings.findChildViewById(rootView, id);
      if (periodAll == null) {
        break missingId;
      }

      id = R.id.period_month;
      Button periodMonth = ViewBindings.findChildViewById(rootView, id);
      if (periodMonth == null) {
        break missingId;
      }

      id = R.id.period_week;
      Button periodWeek = ViewBindings.findChildViewById(rootView, id);
      if (periodWeek == null) {
        break missingId;
      }

      id = R.id.period_year;
      Button periodYear = ViewBindings.findChildViewById(rootView, id);
      if (periodYear == null) {
        break missingId;
      }

      id = R.id.records_card;
      MaterialCardView recordsCard = ViewBindings.findChildViewById(rootView, id);
      if (recordsCard == null) {
        break missingId;
      }

      id = R.id.records_list;
      LinearLayout recordsList = ViewBindings.findChildViewById(rootView, id);
      if (recordsList == null) {
        break missingId;
      }

      id = R.id.records_title;
      TextView recordsTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordsTitle == null) {
        break missingId;
      }

      id = R.id.routes_bar;
      MeterBarView routesBar = ViewBindings.findChildViewById(rootView, id);
      if (routesBar == null) {
        break missingId;
      }

      id = R.id.routes_card;
      MaterialCardView routesCard = ViewBindings.findChildViewById(rootView, id);
      if (routesCard == null) {
        break missingId;
      }

      id = R.id.routes_legend;
      ChipGroup routesLegend = ViewBindings.findChildViewById(rootView, id);
      if (routesLegend == null) {
        break missingId;
      }

      id = R.id.routes_sub;
      TextView routesSub = ViewBindings.findChildViewById(rootView, id);
      if (routesSub == null) {
        break missingId;
      }

      id = R.id.stats_content;
      LinearLayout statsContent = ViewBindings.findChildViewById(rootView, id);
      if (statsContent == null) {
        break missingId;
      }

      id = R.id.stats_next;
      Button statsNext = ViewBindings.findChildViewById(rootView, id);
      if (statsNext == null) {
        break missingId;
      }

      id = R.id.stats_period;
      // Looked up in the same alphabetical order as the fields, not in its position in the view
      // tree, and independently of the period buttons.
      MaterialButtonToggleGroup statsPeriod = ViewBindings.findChildViewById(rootView, id);
      if (statsPeriod == null) {
        break missingId;
      }

      id = R.id.stats_previous;
      Button statsPrevious = ViewBindings.findChildViewById(rootView, id);
      if (statsPrevious == null) {
        break missingId;
      }

      id = R.id.stats_range;
      TextView statsRange = ViewBindings.findChildViewById(rootView, id);
      if (statsRange == null) {
        break missingId;
      }

      id = R.id.stats_stepper;
      LinearLayout statsStepper = ViewBindings.findChildViewById(rootView, id);
      if (statsStepper == null) {
        break missingId;
      }

      id = R.id.text_stats_note;
      TextView textStatsNote = ViewBindings.findChildViewById(rootView, id);
      if (textStatsNote == null) {
        break missingId;
      }

      id = R.id.tile_climb;
      View tileClimb = ViewBindings.findChildViewById(rootView, id);
      if (tileClimb == null) {
        break missingId;
      }
      // The tile view is found first and only then wrapped. If ItemStatsTileBinding.bind throws,
      // that exception leaves this method directly and the missing-id error below is not used.
      ItemStatsTileBinding binding_tileClimb = ItemStatsTileBinding.bind(tileClimb);

      id = R.id.tile_count;
      View tileCount = ViewBindings.findChildViewById(rootView, id);
      if (tileCount == null) {
        break missingId;
      }
      ItemStatsTileBinding binding_tileCount = ItemStatsTileBinding.bind(tileCount);

      id = R.id.tile_days;
      View tileDays = ViewBindings.findChildViewById(rootView, id);
      if (tileDays == null) {
        break missingId;
      }
      ItemStatsTileBinding binding_tileDays = ItemStatsTileBinding.bind(tileDays);

      id = R.id.tile_time;
      View tileTime = ViewBindings.findChildViewById(rootView, id);
      if (tileTime == null) {
        break missingId;
      }
      ItemStatsTileBinding binding_tileTime = ItemStatsTileBinding.bind(tileTime);

      id = R.id.volume_card;
      MaterialCardView volumeCard = ViewBindings.findChildViewById(rootView, id);
      if (volumeCard == null) {
        break missingId;
      }

      id = R.id.volume_chart;
      VolumeChartView volumeChart = ViewBindings.findChildViewById(rootView, id);
      if (volumeChart == null) {
        break missingId;
      }

      id = R.id.volume_legend;
      ChipGroup volumeLegend = ViewBindings.findChildViewById(rootView, id);
      if (volumeLegend == null) {
        break missingId;
      }

      id = R.id.volume_sub;
      TextView volumeSub = ViewBindings.findChildViewById(rootView, id);
      if (volumeSub == null) {
        break missingId;
      }

      id = R.id.volume_table;
      TableLayout volumeTable = ViewBindings.findChildViewById(rootView, id);
      if (volumeTable == null) {
        break missingId;
      }

      id = R.id.volume_table_toggle;
      Button volumeTableToggle = ViewBindings.findChildViewById(rootView, id);
      if (volumeTableToggle == null) {
        break missingId;
      }

      id = R.id.volume_title;
      TextView volumeTitle = ViewBindings.findChildViewById(rootView, id);
      if (volumeTitle == null) {
        break missingId;
      }

      // Reached only when no break happened, so every argument is non-null. The argument order
      // must match the constructor's parameters exactly.
      return new FragmentStatsBinding((ScrollView) rootView, calendarCard, calendarStreaks,
          calendarStrip, calendarSub, goalBar, goalCard, goalNote, goalProgress, goalSub, goalTitle,
          heroCard, heroDelta, heroLabel, heroValue, periodAll, periodMonth, periodWeek, periodYear,
          recordsCard, recordsList, recordsTitle, routesBar, routesCard, routesLegend, routesSub,
          statsContent, statsNext, statsPeriod, statsPrevious, statsRange, statsStepper,
          textStatsNote, binding_tileClimb, binding_tileCount, binding_tileDays, binding_tileTime,
          volumeCard, volumeChart, volumeLegend, volumeSub, volumeTable, volumeTableToggle,
          volumeTitle);
    }
    // Reached only through a break, with id still naming the view that was not found.
    // getResourceName turns it into a readable name so the NullPointerException message identifies
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
