// A stand-in for MPAndroidChart's RadarDataSet, written for this project, with only the members it
// calls. The fields are public so the stand-in RadarChart can draw them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class RadarDataSet {
    public final List<RadarEntry> entries;
    public final String label;
    public int color, fillColor, fillAlpha = 85, valueTextColor;
    public float valueTextSize = 17f, lineWidth = 1f;
    public boolean drawFilled, visible = true;
    public ValueFormatter valueFormatter;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }
    public void setFillColor(int fillColor) { this.fillColor = fillColor; }
    public void setFillAlpha(int fillAlpha) { this.fillAlpha = fillAlpha; }
    public void setValueTextColor(int valueTextColor) { this.valueTextColor = valueTextColor; }
    public void setValueTextSize(float valueTextSize) { this.valueTextSize = valueTextSize; }
    /**
     * Keeps the width as given, unlike MPAndroidChart's RadarDataSet, which clamps it to 0–10,
     * converts dp to pixels and defaults to 2.5, not 1.
     */
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public void setDrawFilled(boolean drawFilled) { this.drawFilled = drawFilled; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setValueFormatter(ValueFormatter valueFormatter) { this.valueFormatter = valueFormatter; }
}
