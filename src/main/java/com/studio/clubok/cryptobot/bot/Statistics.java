/*
 * Accumulates profit for one asset over a time window against a start quantity. It records each
 * contributing deal and refreshes a two-decimal percent after every addition.
 */
package com.studio.clubok.cryptobot.bot;

import com.studio.clubok.cryptobot.util.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Statistics {

    public String asset;
    public BigDecimal startQuantity;
    public BigDecimal profitQuantity;
    public BigDecimal percent;

    public long timeFrameStart;
    public long timeFrameEnd;

    public List<Deal> deals;

    public Statistics(String asset, long timeFrameStart, long timeFrameEnd, BigDecimal startQuantity) {
        this.asset = asset;
        this.timeFrameStart = timeFrameStart;
        this.timeFrameEnd = timeFrameEnd;
        this.startQuantity = startQuantity;

        deals = new ArrayList<>();
        profitQuantity = BigDecimal.ZERO;
    }

    private void calculatePercent() {
        // Goes through double and rounds up to two places, so 1.234 becomes 1.24 and -1.235
        // becomes -1.23. Stays null until the first deal.
        percent = BigDecimal.valueOf(AppUtils.percentChange(startQuantity.doubleValue(), profitQuantity.doubleValue()))
                .setScale(2, RoundingMode.CEILING);
    }

    public void addQuantity(BigDecimal quantity, Deal deal) {
        deals.add(deal);
        // stripTrailingZeros turns 1.50 plus 0.50 into 2.
        profitQuantity = profitQuantity.add(quantity).stripTrailingZeros();
        calculatePercent();
    }
}
