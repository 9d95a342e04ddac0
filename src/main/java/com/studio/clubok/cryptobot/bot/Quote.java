/*
 * Holds one quote asset's trading configuration for one trade mode, together with its run state,
 * its martingale result and the algorithms attached to it. setSettings and getSettings copy the
 * same set of settings fields in and out one by one, so a round trip reproduces them. Run state
 * comes through setData and the martingale result through setMartingale; none of these touches the
 * others or algorithmList.
 */
package com.studio.clubok.cryptobot.bot;

import com.studio.clubok.cryptobot.protocol.Data;
import com.studio.clubok.cryptobot.protocol.Settings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Quote {

    /**
     * MultiBot puts every mode other than TRADE_MODE_LONG into its short quote map.
     */
    public static final int TRADE_MODE_LONG  = 0;
    public static final int TRADE_MODE_SHORT = 1;

    /*
     * Profit type
     */

    public static final int PROFIT_TYPE_TOTAL_VOLUME = 0;
    public static final int PROFIT_TYPE_START_ORDER = 1;

    /*
     * Profit currency
     */

    public static final int PROFIT_CURRENCY_QUOTE = 0;
    public static final int PROFIT_CURRENCY_BASE  = 1;

    /* Settings */
    public int quoteId;
    /**
     * setSettings overwrites these settings fields as a set; the boxed Integer fields can be null
     * and are copied as they are.
     */
    public int botId;
    public String quoteAsset;
    public int tradeMode;

    public int dealsCount;
    public Integer startSizeUnit;
    public BigDecimal startOrderSize;
    public boolean trailingStart;
    public BigDecimal startPriceDeviation;
    public BigDecimal profitPercent;
    public int profitCurrency;
    public int profitType;
    public boolean trailingProfit;
    public BigDecimal profitPriceDeviation;
    public Integer safetySizeUnit;
    public BigDecimal safetyOrderSize;
    public BigDecimal safetyOrderStepPercent;
    public BigDecimal safetyOrderStepMultiplier;
    public BigDecimal safetyOrderSizeMultiplier;
    public int maxSafetyOrderCount;
    public int activeSafetyOrdersCount;
    public boolean trailingSafety;
    public BigDecimal safetyPriceDeviation;
    public BigDecimal stopLossPercent;
    public int stopAction;
    public boolean trailingStopLoss;
    public BigDecimal minVolume;
    public long dealsTimeOut;
    public BigDecimal maxPrice;
    public BigDecimal minPrice;
    public boolean enabledCQS;
    public String filtersJSON;

    /* Data */
    public boolean isStart;
    /**
     * Can exceed the size of algorithmList, in which case getCheckedAlgorithmCount reports this
     * value instead of counting.
     */
    public int selectedPairsCount;

    /**
     * Null until setMartingale stores a result.
     */
    public MartingaleUtil.Result martingaleResult;

    public boolean isAlgorithmListLoaded;
    /**
     * Filled by MultiBot as algorithms are registered; created empty in the constructor so
     * addAlgorithm never meets null.
     */
    public List<Algorithm> algorithmList;

    public Quote() {
        algorithmList = new ArrayList<>();
    }

    public void addAlgorithm(Algorithm algorithm) {
        algorithmList.add(algorithm);
    }

    /**
     * If selectedPairsCount is 5 and three algorithms are loaded, this returns 5. If 3 are
     * selected and four are loaded with two checked, it returns 2, so once the list covers the
     * selection the isChecked flags decide.
     */
    public int getCheckedAlgorithmCount() {
        int count = 0;
        if (selectedPairsCount > algorithmList.size()) {
            return selectedPairsCount;
        }
        for (Algorithm algorithm : algorithmList) {
            if (algorithm.isChecked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Zero until a martingale result is stored, then that result's total locked quantity.
     */
    public BigDecimal getFutureLockedQuantity() {
        if (martingaleResult != null) {
            return martingaleResult.totalLockedQty;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Builds a new Settings on each call, sharing the same immutable BigDecimal and Integer
     * objects.
     */
    public Settings getSettings() {
        Settings settings = new Settings();
        settings.quoteId = quoteId;
        settings.botId = botId;
        settings.tradeMode = tradeMode;
        settings.quoteAsset = quoteAsset;
        settings.dealsCount = dealsCount;
        settings.startSizeUnit = startSizeUnit;
        settings.startOrderSize = startOrderSize;
        settings.trailingStart = trailingStart;
        settings.startPriceDeviation = startPriceDeviation;
        settings.profitPercent = profitPercent;
        settings.profitCurrency = profitCurrency;
        settings.profitType = profitType;
        settings.trailingProfit = trailingProfit;
        settings.profitPriceDeviation = profitPriceDeviation;
        settings.safetySizeUnit = safetySizeUnit;
        settings.safetyOrderSize = safetyOrderSize;
        settings.safetyOrderStepPercent = safetyOrderStepPercent;
        settings.safetyOrderStepMultiplier = safetyOrderStepMultiplier;
        settings.safetyOrderSizeMultiplier = safetyOrderSizeMultiplier;
        settings.maxSafetyOrderCount = maxSafetyOrderCount;
        settings.activeSafetyOrdersCount = activeSafetyOrdersCount;
        settings.trailingSafety = trailingSafety;
        settings.safetyPriceDeviation = safetyPriceDeviation;
        settings.stopLossPercent = stopLossPercent;
        settings.trailingStopLoss = trailingStopLoss;
        settings.stopAction = stopAction;
        settings.minVolume = minVolume;
        settings.dealsTimeOut = dealsTimeOut;
        settings.maxPrice = maxPrice;
        settings.minPrice = minPrice;
        settings.enabledCQS = enabledCQS;
        settings.filtersJSON = filtersJSON;
        return settings;
    }

    /**
     * Updates only the run state; settings, martingale result and algorithms are left as they
     * were.
     */
    public void setData(Data data) {
        isStart = data.isStart;
        selectedPairsCount = data.selectedPairsCount;
    }

    public void setMartingale(Data data) {
        martingaleResult = data.martingaleResult;
    }

    /**
     * Also overwrites quoteId, quoteAsset and tradeMode, while MultiBot's maps keep the keys the
     * quote was stored under.
     */
    public void setSettings(Settings settings) {
        quoteId = settings.quoteId;
        botId = settings.botId;
        quoteAsset = settings.quoteAsset;
        tradeMode = settings.tradeMode;

        dealsCount = settings.dealsCount;
        startSizeUnit = settings.startSizeUnit;
        startOrderSize = settings.startOrderSize;
        trailingStart = settings.trailingStart;
        startPriceDeviation = settings.startPriceDeviation;

        profitPercent = settings.profitPercent;
        profitCurrency = settings.profitCurrency;
        profitType = settings.profitType;
        trailingProfit = settings.trailingProfit;
        profitPriceDeviation = settings.profitPriceDeviation;

        safetySizeUnit = settings.safetySizeUnit;
        safetyOrderSize = settings.safetyOrderSize;
        safetyOrderStepPercent = settings.safetyOrderStepPercent;
        safetyOrderStepMultiplier = settings.safetyOrderStepMultiplier;
        safetyOrderSizeMultiplier = settings.safetyOrderSizeMultiplier;
        maxSafetyOrderCount = settings.maxSafetyOrderCount;
        activeSafetyOrdersCount = settings.activeSafetyOrdersCount;
        trailingSafety = settings.trailingSafety;
        safetyPriceDeviation = settings.safetyPriceDeviation;

        stopLossPercent = settings.stopLossPercent;
        stopAction = settings.stopAction;
        trailingStopLoss = settings.trailingStopLoss;

        minVolume = settings.minVolume;
        dealsTimeOut = settings.dealsTimeOut;

        maxPrice = settings.maxPrice;
        minPrice = settings.minPrice;

        enabledCQS = settings.enabledCQS;
        filtersJSON = settings.filtersJSON;
    }
}
