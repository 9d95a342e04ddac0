package com.studio.clubok.cryptobot;

/**
 * Attribute id arrays for Context.obtainStyledAttributes, in ascending id order like a generated
 * styleable array. The attributes are declared in res/values/attrs.xml.
 */
public final class StyleableAttrIds {

    /**
     * view/Shadow reads it by position: 0 shadowDirection (top or bottom gravity), 2 shadowSize,
     * 16 shadowColor. The positions between are not read and repeat the id before them.
     */
    public static final int[] shadowAttrIds = {
            R.attr.shadowDirection, R.attr.shadowDirection,
            R.attr.shadowSize, R.attr.shadowSize, R.attr.shadowSize, R.attr.shadowSize,
            R.attr.shadowSize, R.attr.shadowSize, R.attr.shadowSize, R.attr.shadowSize,
            R.attr.shadowSize, R.attr.shadowSize, R.attr.shadowSize, R.attr.shadowSize,
            R.attr.shadowSize, R.attr.shadowSize,
            R.attr.shadowColor};
}
