/*
 * Plain holder for one Settings record, used by EventProtocol for quote and algorithm settings,
 * singly and in lists. Its public fields map by name to the schema's Settings message, where each
 * BigDecimal is a double and dealsTimeOut is an int64.
 */
package com.studio.clubok.cryptobot.protocol;

import java.math.BigDecimal;

public class Settings {
    public boolean isAutoMod;
    public boolean isChecked;
    public int botId;
    public int quoteId;
    public int algorithmId;
    public int tradeMode;
    public int dealsCount;
    public long dealsTimeOut;
    public String symbol;
    public String pair;
    public String baseAsset;
    public String quoteAsset;
    public int startSizeUnit;
    public BigDecimal startOrderSize;
    public boolean trailingStart;
    public BigDecimal startPriceDeviation;
    public BigDecimal profitPercent;
    public int profitCurrency;
    public int profitType;
    public boolean trailingProfit;
    public BigDecimal profitPriceDeviation;
    public int safetySizeUnit;
    public BigDecimal safetyOrderSize;
    public BigDecimal safetyOrderStepPercent;
    public BigDecimal safetyOrderStepMultiplier;
    public BigDecimal safetyOrderSizeMultiplier;
    public int maxSafetyOrderCount;
    public int activeSafetyOrdersCount;
    public boolean trailingSafety;
    public BigDecimal safetyPriceDeviation;
    public BigDecimal globalStopLossPrice;
    public BigDecimal stopLossPercent;
    public int stopAction;
    public boolean trailingStopLoss;
    public BigDecimal minVolume;
    public BigDecimal maxPrice;
    public BigDecimal minPrice;
    public boolean enabledCQS;
    /**
     * Sent as an ordinary protobuf string; its content is not parsed or checked here.
     */
    public String filtersJSON;
}
