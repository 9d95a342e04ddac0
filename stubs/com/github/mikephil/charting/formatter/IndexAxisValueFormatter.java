// A stand-in for MPAndroidChart's IndexAxisValueFormatter, written for this project, with only the
// members it calls (the app overrides getFormattedValue).
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter extends ValueFormatter {
}
