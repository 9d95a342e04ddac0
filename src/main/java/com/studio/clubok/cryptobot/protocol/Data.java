package com.studio.clubok.cryptobot.protocol;

import com.studio.clubok.cryptobot.bot.MartingaleUtil;

import java.math.BigDecimal;

/**
 * Mirrors the Data message in the EventProtocol schema: the live state of a quote or an algorithm.
 * Every public field is matched to a schema field by name. BigDecimal values travel as double.
 */
public class Data {
    public boolean isStart;
    public boolean isGlobalStopLoss;
    public boolean temporaryTrailingProfit;
    public boolean temporaryTrailingStopLoss;
    public int botId;
    public int quoteId;
    public int algorithmId;
    public int state;
    public int selectedPairsCount;
    public int filledSafetyOrdersCount;
    public int temporaryStopAction;
    public long eventTime;
    public BigDecimal startPrice;
    public BigDecimal profitPrice;
    public BigDecimal safetyPrice;
    public BigDecimal lastSafetyPrice;
    public BigDecimal stopLossPrice;
    public BigDecimal temporaryStopLossPercent;
    public BigDecimal lastSafetyOrderStepPercent;
    public BigDecimal totalSafetyStep;
    public BigDecimal trailingStartLevel;
    public BigDecimal trailingProfitLevel;
    public BigDecimal trailingSafetyLevel;
    public BigDecimal trailingStopLossLevel;
    public BigDecimal currentBaseLockedQuantity;
    public BigDecimal currentQuoteLockedQuantity;
    public MartingaleUtil.Result martingaleResult;
}
