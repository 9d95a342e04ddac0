/*
 * Holds one trading algorithm's configuration and its live deal state as public fields.
 * getSettings and setSettings copy the configuration part to and from a Settings object. setData
 * copies the live part from a Data update, and onStopLossChanged copies only the stop-loss subset
 * of it. setMartingale stores a precomputed martingale result, which getFutureLockedQuantity
 * reads. getStopLossPrice derives a stop price from the last safety price, a percent and the trade
 * mode.
 */
package com.studio.clubok.cryptobot.bot;

import com.studio.clubok.cryptobot.protocol.Data;
import com.studio.clubok.cryptobot.protocol.Settings;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Algorithm {
    /**
     * Action, finish, state and unit codes are plain ints that are distinct within a group but
     * overlap across groups. For example, 1 is ACTION_STOP_DEAL, FINISH_STATUS_PROFIT, STATE_START
     * and UNIT_BASE, so the field holding a value decides what it means.
     */
    public static final int ACTION_ACTIVATE_LONG = 22;
    public static final int ACTION_ACTIVATE_SHORT = 21;
    public static final int ACTION_CANCEL_DEAL = 2;
    public static final int ACTION_STOP_DEAL = 1;
    public static final int ACTION_STOP_LOSS = 0;
    public static final int ACTION_SWITCH_TO_LONG = 12;
    public static final int ACTION_SWITCH_TO_SHORT = 11;
    public static final int FINISH_PANIC_BUY = 5;
    public static final int FINISH_PANIC_SELL = 4;
    public static final int FINISH_STATUS_ACTIVATE_STRATEGY = 8;
    public static final int FINISH_STATUS_CANCELED = 9;
    public static final int FINISH_STATUS_ERROR = 6;
    public static final int FINISH_STATUS_PROFIT = 1;
    public static final int FINISH_STATUS_STOPPED = 3;
    public static final int FINISH_STATUS_STOP_LOSS = 2;
    public static final int FINISH_STATUS_SWITCH_STRATEGY = 7;
    /**
     * STATE_ERROR and most other states are package-private; only neutral and trailing-start
     * states are public.
     */
    static final int STATE_ERROR = -1;
    public static final int STATE_NEUTRAL = 0;
    static final int STATE_PANIC_STOP = 7;
    static final int STATE_PROFIT = 4;
    static final int STATE_START = 1;
    static final int STATE_START_FILLED = 3;
    static final int STATE_STOP_LOSS = 6;
    static final int STATE_TAKE_PROFIT = 5;
    public static final int STATE_TRAILING_START = 2;
    public static final int UNIT_BASE = 1;
    public static final int UNIT_PERCENT = 2;
    public static final int UNIT_QUOTE = 0;
    public int activeSafetyOrdersCount;
    public int algorithmId;
    public String baseAsset;
    public int botId;
    /**
     * The locked quantities are filled only by setData.
     */
    public BigDecimal currentBaseLockedQuantity;
    public BigDecimal currentQuoteLockedQuantity;
    public long dealsTimeOut;
    public boolean enabledCQS;
    public long eventTime;
    public int filledSafetyOrdersCount;
    public String filtersJSON;
    public BigDecimal globalStopLossPrice;
    public boolean isAutoMod;
    public boolean isChecked;
    public boolean isGlobalStopLoss;
    public boolean isStart;
    public BigDecimal lastSafetyOrderStepPercent;
    public BigDecimal lastSafetyPrice;
    /**
     * This stays null until setMartingale runs; getFutureLockedQuantity treats null as zero.
     */
    public MartingaleUtil.Result martingaleResult;
    public BigDecimal maxPrice;
    public int maxSafetyOrderCount;
    public BigDecimal minPrice;
    public BigDecimal minVolume;
    public String pair;
    public int profitCurrency;
    public BigDecimal profitPercent;
    public BigDecimal profitPrice;
    public BigDecimal profitPriceDeviation;
    public int profitType;
    public String quoteAsset;
    public BigDecimal safetyOrderSize;
    public BigDecimal safetyOrderSizeMultiplier;
    public BigDecimal safetyOrderStepMultiplier;
    public BigDecimal safetyOrderStepPercent;
    public BigDecimal safetyPrice;
    public BigDecimal safetyPriceDeviation;
    public int safetySizeUnit;
    public BigDecimal startOrderSize;
    public BigDecimal startPrice;
    public BigDecimal startPriceDeviation;
    public int startSizeUnit;
    /**
     * The state field is set only by setData and holds one of the STATE_* codes sent in Data.
     */
    public int state;
    public int stopAction;
    public BigDecimal stopLossPercent;
    public BigDecimal stopLossPrice;
    public String symbol;
    /**
     * These temporary stop-loss fields are written by both setData and onStopLossChanged.
     */
    public int temporaryStopAction;
    public BigDecimal temporaryStopLossPercent;
    public boolean temporaryTrailingProfit;
    public boolean temporaryTrailingStopLoss;
    public BigDecimal totalSafetyStep;
    public int tradeMode;
    public boolean trailingProfit;
    public BigDecimal trailingProfitLevel;
    public boolean trailingSafety;
    public BigDecimal trailingSafetyLevel;
    public boolean trailingStart;
    public BigDecimal trailingStartLevel;
    public boolean trailingStopLoss;
    public BigDecimal trailingStopLossLevel;
    /**
     * priceChange and volume start at ZERO and no method here writes them. The other BigDecimal
     * fields stay null until setSettings or setData fills them.
     */
    public BigDecimal priceChange = BigDecimal.ZERO;
    public BigDecimal volume = BigDecimal.ZERO;

    /**
     * Builds a new Settings holding only configuration fields. Live fields such as state, prices
     * and filled counts are not copied, except activeSafetyOrdersCount. The BigDecimal references
     * are shared, which is harmless because BigDecimal is immutable. Calling
     * setSettings(getSettings()) leaves the configuration unchanged.
     */
    public Settings getSettings() {
        Settings settings = new Settings();
        settings.algorithmId = this.algorithmId;
        settings.botId = this.botId;
        settings.symbol = this.symbol;
        settings.baseAsset = this.baseAsset;
        settings.quoteAsset = this.quoteAsset;
        settings.pair = this.pair;
        settings.tradeMode = this.tradeMode;
        settings.isAutoMod = this.isAutoMod;
        settings.isChecked = this.isChecked;
        settings.startSizeUnit = this.startSizeUnit;
        settings.startOrderSize = this.startOrderSize;
        settings.trailingStart = this.trailingStart;
        settings.startPriceDeviation = this.startPriceDeviation;
        settings.profitPercent = this.profitPercent;
        settings.profitCurrency = this.profitCurrency;
        settings.profitType = this.profitType;
        settings.trailingProfit = this.trailingProfit;
        settings.profitPriceDeviation = this.profitPriceDeviation;
        settings.safetySizeUnit = this.safetySizeUnit;
        settings.safetyOrderSize = this.safetyOrderSize;
        settings.safetyOrderStepPercent = this.safetyOrderStepPercent;
        settings.safetyOrderStepMultiplier = this.safetyOrderStepMultiplier;
        settings.safetyOrderSizeMultiplier = this.safetyOrderSizeMultiplier;
        settings.maxSafetyOrderCount = this.maxSafetyOrderCount;
        settings.activeSafetyOrdersCount = this.activeSafetyOrdersCount;
        settings.trailingSafety = this.trailingSafety;
        settings.safetyPriceDeviation = this.safetyPriceDeviation;
        settings.globalStopLossPrice = this.globalStopLossPrice;
        settings.stopLossPercent = this.stopLossPercent;
        settings.stopAction = this.stopAction;
        settings.trailingStopLoss = this.trailingStopLoss;
        settings.minVolume = this.minVolume;
        settings.dealsTimeOut = this.dealsTimeOut;
        settings.maxPrice = this.maxPrice;
        settings.minPrice = this.minPrice;
        settings.enabledCQS = this.enabledCQS;
        settings.filtersJSON = this.filtersJSON;
        return settings;
    }

    /**
     * Reads the same field set that getSettings writes and touches no live state. A null settings
     * argument throws a NullPointerException.
     */
    public void setSettings(Settings settings) {
        this.algorithmId = settings.algorithmId;
        this.botId = settings.botId;
        this.symbol = settings.symbol;
        this.baseAsset = settings.baseAsset;
        this.quoteAsset = settings.quoteAsset;
        this.pair = settings.pair;
        this.tradeMode = settings.tradeMode;
        this.isAutoMod = settings.isAutoMod;
        this.isChecked = settings.isChecked;
        this.startSizeUnit = settings.startSizeUnit;
        this.startOrderSize = settings.startOrderSize;
        this.trailingStart = settings.trailingStart;
        this.startPriceDeviation = settings.startPriceDeviation;
        this.profitPercent = settings.profitPercent;
        this.profitCurrency = settings.profitCurrency;
        this.profitType = settings.profitType;
        this.trailingProfit = settings.trailingProfit;
        this.profitPriceDeviation = settings.profitPriceDeviation;
        this.safetySizeUnit = settings.safetySizeUnit;
        this.safetyOrderSize = settings.safetyOrderSize;
        this.safetyOrderStepPercent = settings.safetyOrderStepPercent;
        this.safetyOrderStepMultiplier = settings.safetyOrderStepMultiplier;
        this.safetyOrderSizeMultiplier = settings.safetyOrderSizeMultiplier;
        this.maxSafetyOrderCount = settings.maxSafetyOrderCount;
        this.activeSafetyOrdersCount = settings.activeSafetyOrdersCount;
        this.trailingSafety = settings.trailingSafety;
        this.safetyPriceDeviation = settings.safetyPriceDeviation;
        this.globalStopLossPrice = settings.globalStopLossPrice;
        this.stopLossPercent = settings.stopLossPercent;
        this.stopAction = settings.stopAction;
        this.trailingStopLoss = settings.trailingStopLoss;
        this.minVolume = settings.minVolume;
        this.dealsTimeOut = settings.dealsTimeOut;
        this.maxPrice = settings.maxPrice;
        this.minPrice = settings.minPrice;
        this.enabledCQS = settings.enabledCQS;
        this.filtersJSON = settings.filtersJSON;
    }

    /**
     * In long mode the stop is lastSafetyPrice * (1 - percent/100); in short mode it is
     * lastSafetyPrice * (1 + percent/100). Any other mode returns null. The ratio is computed to 8
     * places. For example, long mode with percent 5, lastSafetyPrice 200 and scale 2 gives ratio
     * -0.05 and 190.00000000, rounded to 190.00. stripTrailingZeros then yields 1.9E+2, so display
     * code needs toPlainString. A null lastSafetyPrice throws in either mode.
     */
    public BigDecimal getStopLossPrice(BigDecimal percent, int scale) {
        BigDecimal stopPrice;
        if (this.tradeMode == Quote.TRADE_MODE_LONG) {
            // The ratio is rounded with CEILING before it is negated, so an inexact percent makes
            // the long stop slightly lower. For example, a percent of 1/3 gives 0.00333334, which
            // becomes -0.00333334.
            BigDecimal ratio = percent.divide(new BigDecimal(100), 8, RoundingMode.CEILING).negate();
            BigDecimal lastPrice = this.lastSafetyPrice;
            stopPrice = lastPrice.add(lastPrice.multiply(ratio));
        } else {
            stopPrice = null;
        }
        if (this.tradeMode == Quote.TRADE_MODE_SHORT) {
            BigDecimal ratio = percent.divide(new BigDecimal(100), 8, RoundingMode.CEILING);
            BigDecimal lastPrice = this.lastSafetyPrice;
            stopPrice = lastPrice.add(lastPrice.multiply(ratio));
        }
        if (stopPrice != null) {
            // HALF_DOWN sends an exact midpoint toward zero. For example, 1.005 at scale 2 becomes
            // 1.00.
            return stopPrice.setScale(scale, RoundingMode.HALF_DOWN).stripTrailingZeros();
        }
        return null;
    }

    public void setMartingale(Data data) {
        this.martingaleResult = data.martingaleResult;
    }

    /**
     * Only eventTime and the stop-loss fields change. The deal state, prices and safety counters
     * set by setData are left as they were.
     */
    public void onStopLossChanged(Data data) {
        this.eventTime = data.eventTime;
        this.isGlobalStopLoss = data.isGlobalStopLoss;
        this.stopLossPrice = data.stopLossPrice;
        this.temporaryStopAction = data.temporaryStopAction;
        this.temporaryTrailingStopLoss = data.temporaryTrailingStopLoss;
        this.trailingStopLossLevel = data.trailingStopLossLevel;
        this.temporaryStopLossPercent = data.temporaryStopLossPercent;
    }

    /**
     * Copies every live field from a Data update, overwriting earlier values even with null. It
     * does not touch the configuration fields or martingaleResult.
     */
    public void setData(Data data) {
        this.state = data.state;
        this.isStart = data.isStart;
        this.eventTime = data.eventTime;
        this.startPrice = data.startPrice;
        this.trailingStartLevel = data.trailingStartLevel;
        this.profitPrice = data.profitPrice;
        this.trailingProfitLevel = data.trailingProfitLevel;
        this.temporaryTrailingProfit = data.temporaryTrailingProfit;
        this.safetyPrice = data.safetyPrice;
        this.trailingSafetyLevel = data.trailingSafetyLevel;
        this.lastSafetyPrice = data.lastSafetyPrice;
        this.lastSafetyOrderStepPercent = data.lastSafetyOrderStepPercent;
        this.totalSafetyStep = data.totalSafetyStep;
        this.filledSafetyOrdersCount = data.filledSafetyOrdersCount;
        this.isGlobalStopLoss = data.isGlobalStopLoss;
        this.stopLossPrice = data.stopLossPrice;
        this.temporaryStopLossPercent = data.temporaryStopLossPercent;
        this.temporaryStopAction = data.temporaryStopAction;
        this.temporaryTrailingStopLoss = data.temporaryTrailingStopLoss;
        this.trailingStopLossLevel = data.trailingStopLossLevel;
        this.currentBaseLockedQuantity = data.currentBaseLockedQuantity;
        this.currentQuoteLockedQuantity = data.currentQuoteLockedQuantity;
    }

    /**
     * Returns ZERO when no martingale result has been stored yet; otherwise it returns that
     * result's total locked quantity.
     */
    public BigDecimal getFutureLockedQuantity() {
        MartingaleUtil.Result result = this.martingaleResult;
        return result != null ? result.totalLockedQty : BigDecimal.ZERO;
    }
}
