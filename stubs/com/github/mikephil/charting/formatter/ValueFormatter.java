// A stand-in for MPAndroidChart's ValueFormatter, written for this project, with only the members it calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.RadarEntry;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getRadarLabel(RadarEntry entry) {
        return getFormattedValue(entry.getY());
    }
}
