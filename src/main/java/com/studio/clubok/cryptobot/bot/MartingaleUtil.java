package com.studio.clubok.cryptobot.bot;

import java.math.BigDecimal;
import java.util.List;

public class MartingaleUtil {

    /**
     * One level of a martingale plan; type holds LEVEL_START, LEVEL_SAFETY or LEVEL_STOP.
     */
    public static class Level {
        public static final int LEVEL_START = 0;
        public static final int LEVEL_SAFETY = 1;
        public static final int LEVEL_STOP = 2;

        public int type;                    // level type
        public String title;                // level title
        public String stepStr;              // step string
        public String profitStepStr;        // profit step string
        public String lockQtyStr;           // lock qty string
        public String profitSizeStr;        // profit size string
        public String lockAsset;            // lock asset
        public BigDecimal step;             // level step
        public BigDecimal profitStep;       // profit step
        public BigDecimal lockedQty;        // locked qty
        public BigDecimal profitSize;       // profit size
        public int tradeMode;
    }

    /**
     * Totals over levelList. Quote.getFutureLockedQuantity reports totalLockedQty, or zero when a
     * quote holds no result.
     */
    public static class Result {
        public List<Level> levelList;       // levels
        public BigDecimal maxStep;          // max step total
        public BigDecimal maxProfitSize;    // max profit size total
        public BigDecimal totalLockedQty;   // total locked
        public BigDecimal maxLockedQty;     // max locked
        public String lockAsset;            // locked asset
        public int tradeMode;                // algo trade mode
    }

}
