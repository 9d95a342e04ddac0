package com.studio.clubok.cryptobot.protocol;

import java.math.BigDecimal;

/**
 * Mirrors the DealParams message in the EventProtocol schema: an extra safety order or a stop-loss
 * change for one algorithm. Every public field is matched to a schema field by name, including the
 * upper-case ones. BigDecimal values travel as double.
 */
public class DealParams {
    public int algorithmId;
    public BigDecimal step;
    public BigDecimal sizeScale;
    public BigDecimal ORDER_BASE_QTY;
    public BigDecimal ORDER_QUOTE_QTY;
    public BigDecimal PREVIOUS_QUOTE_QTY;
    public BigDecimal ORDER_PRICE;
    public BigDecimal PROFIT_PRICE;
    public BigDecimal PREVIOUS_PRICE;
    public BigDecimal ORDER_STEP;
    public BigDecimal PREVIOUS_STEP;
    public int stopAction;
    public boolean trailingStopLoss;
    public BigDecimal stopLossPercent;
}
