// A stand-in for MPAndroidChart's RadarEntry, written for this project, with only the members it calls.
package com.github.mikephil.charting.data;

public class RadarEntry {
    private final float value;
    private final Object data;

    public RadarEntry(float value, Object data) {
        this.value = value;
        this.data = data;
    }

    public float getY() {
        return value;
    }

    public Object getData() {
        return data;
    }
}
