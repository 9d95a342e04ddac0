// A stand-in for MPAndroidChart's Description, written for this project, with only the members it
// calls (setEnabled, from ComponentBase). The stand-in chart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
