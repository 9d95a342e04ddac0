// A stand-in for MPAndroidChart's XAxis, written for this project, with only the members it calls
// (all from AxisBase).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
