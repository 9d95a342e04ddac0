/*
 * Converts an amount in minor units to major units. It moves the point left by decimals, floors
 * the result to at most three places and strips trailing zeros; for example, 123456 with 5
 * decimals gives 1.234.
 */
package com.studio.clubok.cryptobot.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Denomination {
    public String code, label;
    private int decimals, scale;

    public Denomination(String code, String label, int decimals) {
        this.code = code;
        this.label = label;
        this.decimals = decimals;

        scale = Math.min(decimals, 3);
    }

    public BigDecimal toMajorUnits(final BigDecimal minorUnits) {
        return minorUnits.movePointLeft(decimals).setScale(scale, RoundingMode.FLOOR).stripTrailingZeros();
    }
}
