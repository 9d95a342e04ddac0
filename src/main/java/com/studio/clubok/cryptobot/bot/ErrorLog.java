/*
 * Plain record of one bot error: the bot, trade mode, symbol, trade, order and pair involved, plus
 * its code, cause, location and time.
 */
package com.studio.clubok.cryptobot.bot;

public class ErrorLog {
    public int errorId;
    public int botId;
    public int tradeMode;
    public String symbol;
    public String tradeId;
    public String orderId;
    public String errorCode;
    public String pair;
    public String errorCause;
    public String location;
    public long errorTime;
}
