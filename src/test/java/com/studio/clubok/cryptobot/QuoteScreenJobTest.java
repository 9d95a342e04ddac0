/*
 * Robolectric tests that drive the running app through AppDriver and check the quote screen
 * against the TradingServer state the driver exposes. start() launches the app as user "1001" and
 * returns once the settings form and its "start" text show. Each test then acts through clicks or
 * direct view calls and polls with waitFor until the screen or the server matches. The static
 * helpers shown(...) and quote(...) are shared with QuoteSettingsJobTest. Each test assigns the
 * app field, and close() shuts it after the test.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.screen.ApiKeyScanScreen;
import com.studio.clubok.cryptobot.screen.QuoteScreen;
import com.studio.clubok.cryptobot.screen.QuoteSettingsView;
import com.studio.clubok.cryptobot.screen.QuoteTradesPanel;
import com.studio.clubok.cryptobot.screen.SubscriptionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import stub.server.TradingServer;

/** the quote screen (balances, LONG/SHORT, start and stop). */
@RunWith(RobolectricTestRunner.class)
public class QuoteScreenJobTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    /** The first shown view of the type under view, or null. */
    static <T extends View> T shown(View view, Class<T> type) {
        // isShown is false under any hidden ancestor, so a hidden group's whole subtree can be
        // skipped without missing a visible match.
        if (!view.isShown()) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = shown(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the app and waits for the first quote tab (BTC, LONG) with its settings form. */
    static AppDriver start() throws Exception {
        AppDriver app = new AppDriver("1001");
        // Both the form and the "start" text must be present. On timeout the message lists the
        // visible texts.
        assertTrue(app.texts().toString(), app.waitFor(() -> shown(app, QuoteSettingsView.class) != null && app.texts().contains("start"), 20000));
        return app;
    }

    static <T extends View> T shown(AppDriver app, Class<T> type) {
        // The search starts at the activity window's decor view, so views inside dialogs, which
        // have their own windows, are not found here.
        return shown(app.activity.getWindow().getDecorView(), type);
    }

    /** The stand-in's quote of the asset in the trade mode. */
    static TradingServer.Item quote(AppDriver app, String asset, int mode) {
        // Mode 0 is the LONG quote and mode 1 the SHORT one, as the tests below use them. get()
        // throws if the server holds no such quote.
        return app.server.quotes.values().stream().filter(q -> q.s.quoteAsset.equals(asset) && q.s.tradeMode == mode).findFirst().get();
    }

    private String panel(int id) {
        QuoteScreen screen = shown(app, QuoteScreen.class);
        // Returns "" while no QuoteScreen is shown, so waitFor conditions built on it stay false
        // instead of throwing.
        return screen == null ? "" : ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int lockedColor() {
        return ((TextView) shown(app, QuoteScreen.class).findViewById(R.id.tv_lock_balance)).getCurrentTextColor();
    }

    @Test
    public void startAndStopAQuote() throws Exception {
        app = start();
        app.click("start");
        assertTrue(app.waitFor(() -> shown(app, ApiKeyScanScreen.class) != null, 10000));
        BotClient.getInstance().sendApiKey("key", "secret"); // what the API-key screen sends
        // The keys go straight through BotClient, skipping the scan UI. The balance panel then
        // shows the server's 0.05 total.
        assertTrue(app.texts().toString(), app.waitFor(() -> shown(app, ApiKeyScanScreen.class) == null && panel(R.id.tv_total_balance).equals("0.05"), 10000));
        app.click("start");
        // With keys but no paid subscription, start opens the subscription view instead of
        // starting.
        assertTrue(app.waitFor(() -> shown(app, SubscriptionView.class) != null, 10000));
        app.activity.onBackPressed();
        assertTrue(app.waitFor(() -> shown(app, SubscriptionView.class) == null, 10000));
        // 86400000 ms is 24 hours, so the server now reports a subscription running one day past
        // now, and the next start goes through.
        app.server.subscriptionTimestamp = System.currentTimeMillis() + 86400000L;
        app.click("start");
        assertTrue(app.texts().toString(), app.waitFor(() -> shown(app, QuoteTradesPanel.class) != null && app.texts().contains("stop"), 10000));
        assertTrue(quote(app, "BTC", 0).d.isStart);
        app.click("stop");
        assertTrue(app.waitFor(() -> shown(app, QuoteSettingsView.class) != null && app.texts().contains("start"), 10000));
        assertFalse(quote(app, "BTC", 0).d.isStart);
    }

    @Test
    public void balancePanelAsksAnUnknownAssetOnceAndMarksLockedAboveFree() throws Exception {
        app = start();
        int red = app.activity.getColor(R.color.red);
        // No API keys yet: the stand-in's 110 answer is empty, and the stopped quote's plan locks more.
        assertTrue(app.waitFor(() -> !panel(R.id.tv_lock_balance).equals("0.0"), 10000));
        // Free stays 0.0 and the locked amount is drawn red because it exceeds what is free.
        assertEquals("0.0", panel(R.id.tv_free_balance));
        assertEquals(red, lockedColor());
        app.server.botStatus = TradingServer.RUN; // keys set on the server: 110 answers the account
        app.click("USDT");
        assertTrue(app.waitFor(() -> panel(R.id.tv_asset).equals("USDT") && panel(R.id.tv_total_balance).equals("1500.0")
                && !panel(R.id.tv_lock_balance).equals("0.0"), 10000));
        // With the account answered, the locked USDT amount no longer shows red.
        assertNotEquals(red, lockedColor());
        app.server.balance("USDT").total = BigDecimal.ONE;
        app.click("BTC");
        assertTrue(app.waitFor(() -> panel(R.id.tv_asset).equals("BTC"), 10000));
        app.click("USDT");
        assertTrue(app.waitFor(() -> panel(R.id.tv_asset).equals("USDT"), 10000));
        // The server's USDT total was changed to 1, yet 1500.0 is still shown: the first answer is
        // kept and the asset is not asked again.
        assertEquals("1500.0", panel(R.id.tv_total_balance));
    }

    @Test
    public void longShortSwitchesTheQuoteAndHomeOpensTheDrawer() throws Exception {
        app = start();
        QuoteScreen screen = shown(app, QuoteScreen.class);
        app.click("SHORT");
        // The button of the mode now shown is disabled, and the other stays enabled to switch
        // back.
        assertTrue(screen.findViewById(R.id.btn_long).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_short).isEnabled());
        ((EditText) shown(app, QuoteSettingsView.class).findViewById(R.id.edt_profit_percent)).setText("3");
        assertTrue(app.waitFor(() -> quote(app, "BTC", 1).s.profitPercent.compareTo(BigDecimal.valueOf(3)) == 0, 10000));
        // The edit reached only the SHORT quote (mode 1). LONG keeps its 1.5.
        assertEquals(0, quote(app, "BTC", 0).s.profitPercent.compareTo(new BigDecimal("1.5")));
        app.click("LONG");
        assertFalse(screen.findViewById(R.id.btn_long).isEnabled());
        assertEquals("1.5", ((TextView) shown(app, QuoteSettingsView.class).findViewById(R.id.edt_profit_percent)).getText().toString());
        screen.findViewById(R.id.btn_home).performClick();
        assertTrue(app.drawerSettles(true));
    }
}
