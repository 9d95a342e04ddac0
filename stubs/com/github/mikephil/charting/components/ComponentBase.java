// A stand-in for MPAndroidChart's ComponentBase, written for this project, with only the members it
// calls. Text sizes are in dp, as in the library.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    public boolean enabled = true;
    public int textColor = Color.BLACK;
    public float textSize = 10f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public void setTextSize(float textSize) { this.textSize = textSize; }
}
