/*
 * Draws a Martingale result as a radar chart with one spoke per level and four overlaid series:
 * order size, order step, profit step and profit size. populateChart turns each level into scaled
 * values with string labels, styles the chart and its axes, and builds the four RadarDataSets. The
 * data sets are kept in fields so the four toggle handlers can hide or show a series and redraw.
 * refresh is the only caller of populateChart shown here, so the toggle handlers rely on refresh
 * having run, because the data set fields are null until then.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.ColorInt;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.MartingaleUtil;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class MartingaleChartLayout extends BaseFrameView {
    RadarChart chart;
    CheckBox orderSizeBox;
    CheckBox orderStepBox;
    CheckBox profitStepBox;
    CheckBox profitSizeBox;
    /**
     * Holds the computed levels and their maxima; each level value is divided by the matching
     * maximum to place it on the chart.
     */
    private MartingaleUtil.Result result;

    /**
     * Assigned in populateChart and replaced on every refresh; the toggle handlers act on
     * whichever sets are current.
     */
    private RadarDataSet orderSizeSet;
    private RadarDataSet orderStepSet;
    private RadarDataSet profitStepSet;
    private RadarDataSet profitSizeSet;

    public MartingaleChartLayout(Context context, BaseFrameView root_layout, MartingaleUtil.Result result) {
        super(context, root_layout);
        this.result = result;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttached() {

    }

    @Override
    public void setup() {

    }

    @Override
    public void onRelease() {

    }

    public void refresh() {
        populateChart();
    }

    /**
     * Hides or shows one series; invalidate is needed because changing visibility alone does not
     * redraw the chart.
     */
    void onOrderSizeToggled(CompoundButton buttonView, boolean isChecked) {
        orderSizeSet.setVisible(isChecked);
        this.chart.invalidate();
    }

    void onOrderStepToggled(CompoundButton buttonView, boolean isChecked) {
        orderStepSet.setVisible(isChecked);
        this.chart.invalidate();
    }

    void onProfitSizeToggled(CompoundButton buttonView, boolean isChecked) {
        profitSizeSet.setVisible(isChecked);
        this.chart.invalidate();
    }

    void onProfitStepToggled(CompoundButton buttonView, boolean isChecked) {
        profitStepSet.setVisible(isChecked);
        this.chart.invalidate();
    }

    private void populateChart() {
        // The chart always has at least six spokes, and a longer level list gets one spoke per
        // level. For example, 3 levels give 6 spokes with the last three padded, while 8 levels
        // give 8 spokes.
        int show_level = 6;
        {
            List<MartingaleUtil.Level> level_list = result.levelList;
            if (level_list.size() >= show_level) {
                show_level = level_list.size();
            }
        }

        List<String> labels = new ArrayList<>();
        List<RadarEntry> orderSizeEntries = new ArrayList<>();
        List<RadarEntry> orderStepEntries = new ArrayList<>();
        List<RadarEntry> profitStepEntries = new ArrayList<>();
        List<RadarEntry> profitSizeEntries = new ArrayList<>();

        for (int i = 0; i < show_level; i++) {
            String label = "";
            // -2 marks a missing value, and each missing value comes with an empty label so no
            // text is drawn for it.
            float valueOrder = -2;
            String labelOrder = "";
            float valueOrderStep = -2;
            String labelOrderStep = "";
            float valueProfitStep = -2;
            String labelProfitStep = "";
            float valueProfit = -2;
            String labelProfit = "";
            {
                List<MartingaleUtil.Level> level_list = result.levelList;
                // Spokes past the end of levelList keep the -2 values and an empty title. A level
                // of any type other than 0, 1 or 2 also keeps -2 in all four series but still
                // shows its title.
                if (result.levelList.size() > i) {
                    MartingaleUtil.Level level = level_list.get(i);
                    label = level.title;
                    // types 0 and 1 fill all four series, type 2 only order step and profit size
                    if (level.type == 0
                            || level.type == 1) {
                        // Values are fractions of the maximum: a lockedQty of 50 against a
                        // maxLockedQty of 200 plots as 0.25. Profit step is also divided by
                        // maxStep, so it shares its scale with order step.
                        valueOrder = (float) ((level.lockedQty.doubleValue() / result.maxLockedQty.doubleValue()));
                        labelOrder = level.lockQtyStr;
                        valueOrderStep = (float) ((level.step.doubleValue() / result.maxStep.doubleValue()));
                        labelOrderStep = level.stepStr;
                        valueProfitStep = (float) ((level.profitStep.doubleValue() / result.maxStep.doubleValue()));
                        labelProfitStep = level.profitStepStr;
                        valueProfit = (float) ((level.profitSize.doubleValue() / result.maxProfitSize.doubleValue()));
                        labelProfit = level.profitSizeStr;
                    } else if (level.type == 2) {
                        valueOrderStep = (float) ((level.step.doubleValue() / result.maxStep.doubleValue()));
                        labelOrderStep = level.stepStr;
                        valueProfit = (float) ((level.profitSize.doubleValue() / result.maxProfitSize.doubleValue()));
                        labelProfit = level.profitSizeStr;
                    }
                }
            }
            // Each entry's label string is stored as the entry's data, and the value formatters
            // below print that string.
            labels.add(label);
            orderSizeEntries.add(new RadarEntry(valueOrder, labelOrder));
            orderStepEntries.add(new RadarEntry(valueOrderStep, labelOrderStep));
            profitStepEntries.add(new RadarEntry(valueProfitStep, labelProfitStep));
            profitSizeEntries.add(new RadarEntry(valueProfit, labelProfit));
        }

        {
            chart.getDescription().setEnabled(false);
            chart.setWebColor(Color.WHITE);
            chart.setWebColorInner(Color.WHITE);
            chart.setWebLineWidth(0.1f);
            chart.setWebLineWidthInner(0.1f);
            chart.setMinOffset(20f);

            chart.animateXY(1400, 1400, Easing.EaseInOutQuad, Easing.EaseInOutQuad);
        }
        {
            Legend legend = chart.getLegend();
            // The legend is disabled, so the placement settings that follow have no visible effect
            // unless it is enabled again.
            legend.setEnabled(false);
            legend.setDrawInside(true);
            legend.setTextColor(Color.WHITE);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setXOffset(10f);
            legend.setYOffset(0f);
        }
        {
            XAxis xAxis = chart.getXAxis();
            xAxis.setTextSize(3f);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawLabels(true);
            xAxis.setValueFormatter(new IndexAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Maps a spoke index to its level title; the modulo keeps the index within
                    // labels, which always holds at least six entries. For example, with 6 labels
                    // a value of 7 reads labels[1].
                    int index = ((int) value) % labels.size();
                    return labels.get(index);
                }
            });
        }
        {
            YAxis yAxis = chart.getYAxis();
            yAxis.setTextSize(2f);
            yAxis.setTextColor(Color.WHITE);
            yAxis.setLabelCount(2);
            // Y labels are hidden because every plotted value is either a scaled fraction or the
            // -2 placeholder.
            yAxis.setDrawLabels(false);
            // Must equal the -2 placeholder used above so that padded or unused points land
            // exactly at the center of the chart.
            yAxis.setAxisMinimum(-2f);
        }

        {
            @ColorInt int red = AppUtils.getColorRes(context, R.color.red);
            @ColorInt int blue = AppUtils.getColorRes(context, R.color.blue);
            @ColorInt int green = AppUtils.getColorRes(context, R.color.green);
            @ColorInt int colorAccent = AppUtils.getColorRes(context, R.color.colorAccent);
            float lineSize = 0.5f;

            // The four sets differ only in color, name and value text size (5 here, 6 for the
            // others). Each set prints its stored label string instead of the numeric value.
            orderSizeSet = new RadarDataSet(orderSizeEntries, "order size");
            orderSizeSet.setColor(red);
            orderSizeSet.setFillColor(red);
            orderSizeSet.setValueTextColor(Color.WHITE);
            orderSizeSet.setValueTextSize(5f);
            orderSizeSet.setDrawFilled(true);
            orderSizeSet.setFillAlpha(60);
            orderSizeSet.setLineWidth(lineSize);
            orderSizeSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getRadarLabel(RadarEntry entry) {
                    // getData returns the String given to the RadarEntry, which is empty for
                    // padded or unused points.
                    return entry.getData().toString();
                }
            });

            orderStepSet = new RadarDataSet(orderStepEntries, "order step");
            orderStepSet.setColor(blue);
            orderStepSet.setFillColor(blue);
            orderStepSet.setValueTextColor(Color.WHITE);
            orderStepSet.setValueTextSize(6f);
            orderStepSet.setDrawFilled(true);
            orderStepSet.setFillAlpha(60);
            orderStepSet.setLineWidth(lineSize);
            orderStepSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getRadarLabel(RadarEntry entry) {
                    return entry.getData().toString();
                }
            });

            profitStepSet = new RadarDataSet(profitStepEntries, "profit step");
            profitStepSet.setColor(green);
            profitStepSet.setFillColor(green);
            profitStepSet.setValueTextColor(Color.WHITE);
            profitStepSet.setValueTextSize(6f);
            profitStepSet.setDrawFilled(true);
            profitStepSet.setFillAlpha(60);
            profitStepSet.setLineWidth(lineSize);
            profitStepSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getRadarLabel(RadarEntry entry) {
                    return entry.getData().toString();
                }
            });

            profitSizeSet = new RadarDataSet(profitSizeEntries, "profit size");
            profitSizeSet.setColor(colorAccent);
            profitSizeSet.setFillColor(colorAccent);
            profitSizeSet.setValueTextColor(Color.WHITE);
            profitSizeSet.setValueTextSize(6f);
            profitSizeSet.setDrawFilled(true);
            profitSizeSet.setFillAlpha(60);
            profitSizeSet.setLineWidth(lineSize);
            profitSizeSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getRadarLabel(RadarEntry entry) {
                    return entry.getData().toString();
                }
            });

        }

        {
            RadarData radar_data = new RadarData(orderSizeSet, orderStepSet, profitStepSet, profitSizeSet);
            // With highlighting turned off, tapping the chart does not highlight any point.
            radar_data.setHighlightEnabled(false);
            chart.setData(radar_data);
        }
    }

}
