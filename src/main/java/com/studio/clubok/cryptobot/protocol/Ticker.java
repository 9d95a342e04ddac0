/*
 * Plain holder whose public fields map by name to the schema's Ticker message, with BigDecimal
 * values travelling as doubles.
 */
package com.studio.clubok.cryptobot.protocol;

import java.math.BigDecimal;

public class Ticker {
    public String symbol;
    public String baseAsset;
    public String quoteAsset;
    public BigDecimal askPrice;
    public BigDecimal askQty;
    public BigDecimal bidPrice;
    public BigDecimal bidQty;
    public BigDecimal quoteVolume;
    public BigDecimal tickSize;
    public BigDecimal stepSize;
    public BigDecimal minNotional;
    public int scaleBase;
    public int scaleQuote;
    public int scaleB;
    public int scaleQ;
    public BigDecimal maxBaseQty;
    public BigDecimal minBaseQty;
    public BigDecimal maxQuoteQty;
    public BigDecimal minQuoteQty;
    public BigDecimal upPrice;
    public BigDecimal downPrice;
    /**
     * Private, and EventProtocol's mapper detects only public fields, so multiplierUp and
     * multiplierDown are never encoded or decoded.
     */
    private BigDecimal multiplierUp;
    private BigDecimal multiplierDown;
}
