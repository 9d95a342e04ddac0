/*
 * Plain record of one deal: its ids, pair and assets, start and total quantities, commissions,
 * profit figures, and how and when it finished, with no behavior of its own.
 */
package com.studio.clubok.cryptobot.bot;

import java.math.BigDecimal;

public class Deal {
    public String baseAsset;
    public int botId;
    public BigDecimal commissionBase;
    public BigDecimal commissionBnb;
    public BigDecimal commissionQuote;
    public String dealId;
    public String finishLocation;
    public int finishStatus;
    public long finishTime;
    public String pair;
    public BigDecimal profitBasePercent;
    public BigDecimal profitBaseQuantity;
    public int profitCurrency;
    public BigDecimal profitPercent;
    public BigDecimal profitQuotePercent;
    public BigDecimal profitQuoteQuantity;
    public int profitType;
    public String quoteAsset;
    public BigDecimal startBaseQuantity;
    public BigDecimal startQuoteQuantity;
    public long startTime;
    public BigDecimal stopLossPercent;
    public String symbol;
    public BigDecimal totalBaseQuantity;
    public BigDecimal totalQuoteQuantity;
    public String tradeId;
    public int tradeMode;
    public boolean trailingProfit;
    public boolean trailingStopLoss;

    /**
     * The only constructor takes no arguments, so every field starts as null, 0 or false until it
     * is assigned.
     */
    public Deal() {
    }
}
