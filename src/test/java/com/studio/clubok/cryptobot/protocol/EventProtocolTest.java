/*
 * Sends one EventProtocol, with every nested message type set, through getProtoData and
 * fromProtoData, then reads each field back. The nested types are the user, guide, settings and
 * data; the martingale result with its level list; the deal parameters and deal; the two ticker
 * lists; a balance; and the error logs. One field is set in each nested object, enough to show
 * that the object and its contents are carried.
 */
package com.studio.clubok.cryptobot.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.studio.clubok.cryptobot.bot.Balance;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.bot.ErrorLog;
import com.studio.clubok.cryptobot.bot.MartingaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EventProtocolTest {

    @Test
    public void everyMessageTypeSurvivesTheWireFormat() throws Exception {
        EventProtocol sent = new EventProtocol();
        sent.key = 100;
        // Zero is set on purpose, so the round trip must keep a zero value and not drop it.
        sent.subscriptionTimestamp = 0L;
        sent.user = new User();
        sent.user.mail = "user@example.org";
        sent.guide = new Guide();
        sent.guide.guideCode = "1.1";
        sent.quoteSettings = new Settings();
        sent.quoteSettings.profitPercent = new BigDecimal("1.5");
        sent.quoteData = new Data();
        sent.quoteData.isStart = true;
        sent.quoteData.martingaleResult = new MartingaleUtil.Result();
        sent.quoteData.martingaleResult.maxStep = new BigDecimal("12.5");
        MartingaleUtil.Level level = new MartingaleUtil.Level();
        level.title = "SAFETY 1";
        level.type = MartingaleUtil.Level.LEVEL_SAFETY;
        sent.quoteData.martingaleResult.levelList = Collections.singletonList(level);
        sent.dealParams = new DealParams();
        sent.dealParams.ORDER_PRICE = new BigDecimal("101.25");
        sent.deal = new Deal();
        sent.deal.pair = "BTC/USDT";
        Ticker ticker = new Ticker();
        ticker.symbol = "BTCUSDT";
        sent.tickerList = Collections.singletonList(ticker);
        QuoteTicker quoteTicker = new QuoteTicker();
        quoteTicker.quoteAsset = "USDT";
        sent.quoteTickerList = Collections.singletonList(quoteTicker);
        sent.balance1 = new Balance("USDT");
        sent.balance1.free = new BigDecimal("250");
        ErrorLog errorLog = new ErrorLog();
        errorLog.errorCause = "refused";
        // The second entry has no fields set; the size check at the end shows that such an entry
        // still comes back in the list.
        sent.errorLogList = Arrays.asList(errorLog, new ErrorLog());

        EventProtocol got = EventProtocol.fromProtoData(EventProtocol.getProtoData(sent));

        assertEquals(100, got.key);
        // The cast unboxes the Long, so a missing value fails with a NullPointerException rather
        // than an inequality.
        assertEquals(0L, (long) got.subscriptionTimestamp);
        assertEquals("user@example.org", got.user.mail);
        assertEquals("1.1", got.guide.guideCode);
        // compareTo ignores scale, so 1.5 returning as 1.50 still passes, which BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal("1.5").compareTo(got.quoteSettings.profitPercent));
        assertTrue(got.quoteData.isStart);
        assertEquals(0, new BigDecimal("12.5").compareTo(got.quoteData.martingaleResult.maxStep));
        assertEquals("SAFETY 1", got.quoteData.martingaleResult.levelList.get(0).title);
        assertEquals(MartingaleUtil.Level.LEVEL_SAFETY, got.quoteData.martingaleResult.levelList.get(0).type);
        assertEquals(0, new BigDecimal("101.25").compareTo(got.dealParams.ORDER_PRICE));
        assertEquals("BTC/USDT", got.deal.pair);
        assertEquals("BTCUSDT", got.tickerList.get(0).symbol);
        assertEquals("USDT", got.quoteTickerList.get(0).quoteAsset);
        assertEquals(0, new BigDecimal("250").compareTo(got.balance1.free));
        assertEquals("refused", got.errorLogList.get(0).errorCause);
        assertEquals(2, got.errorLogList.size());
    }
}
