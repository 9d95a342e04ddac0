// A stand-in for MPAndroidChart's Legend, written for this project, with only the members it calls.
// The stand-in chart draws no legend, so the layout settings are accepted and ignored.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP }
    public enum LegendHorizontalAlignment { LEFT }
    public enum LegendOrientation { VERTICAL }

    public void setDrawInside(boolean drawInside) { }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { }
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { }
    public void setOrientation(LegendOrientation orientation) { }
    public void setXOffset(float offset) { }
    public void setYOffset(float offset) { }
}
