// A stand-in for MPAndroidChart's RadarData, written for this project, with only the members it calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class RadarData {
    public final List<RadarDataSet> dataSets;

    public RadarData(RadarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    /** The stand-in chart never highlights, so there is nothing to turn off. */
    public void setHighlightEnabled(boolean enabled) {
    }
}
