/*
 * Plain holder whose public fields map by name to the schema's QuoteTicker message, with
 * BigDecimal values travelling as doubles.
 */
package com.studio.clubok.cryptobot.protocol;

import java.math.BigDecimal;

public class QuoteTicker {
    public String quoteAsset;
    public BigDecimal max_quoteVolume;
    public BigDecimal maxQuoteQty;
    public BigDecimal minNotional;
    public int scaleQuote;
    public int scaleQ;
    public BigDecimal upPrice;
    public BigDecimal downPrice;
}
