// A stand-in for MPAndroidChart's AxisBase, written for this project, with only the members it calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    public boolean drawLabels = true;
    public ValueFormatter valueFormatter;
    public int labelCount = 5;
    public Float axisMinimum;

    public void setDrawLabels(boolean drawLabels) { this.drawLabels = drawLabels; }
    public void setValueFormatter(ValueFormatter valueFormatter) { this.valueFormatter = valueFormatter; }
    public void setLabelCount(int labelCount) { this.labelCount = labelCount; }
    public void setAxisMinimum(float axisMinimum) { this.axisMinimum = axisMinimum; }
}
