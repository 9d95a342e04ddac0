/*
 * Checks the manual-start screen opened from the BTC LONG quote's plus button. It covers the pair
 * list's prices and changes, starting a deal through a confirmation dialog, ticking pairs,
 * sorting, search, and the unpaid path to the subscription screen. openManualStart builds the app,
 * pays for it and runs the quote when asked, then waits for the list. The row, pairs, sort and
 * search helpers come from PairListJobTest and read BaseActivity's backward view. The stub
 * TradingServer's items serve as the server-side record.
 */
package com.studio.clubok.cryptobot;

import static com.studio.clubok.cryptobot.PairListJobTest.algorithm;
import static com.studio.clubok.cryptobot.PairListJobTest.pairs;
import static com.studio.clubok.cryptobot.PairListJobTest.row;
import static com.studio.clubok.cryptobot.PairListJobTest.search;
import static com.studio.clubok.cryptobot.PairListJobTest.sortMenu;
import static com.studio.clubok.cryptobot.PairListJobTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.TradingServer;

/** MANUAL START from the "+" of the BTC LONG quote, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ManualStartJobTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    /**
     * When paid is set, the subscription and RUN status are set before the first exchange and the
     * quote is started. The running ETH/BTC deal this produces is why that pair is missing from
     * the list.
     */
    private void openManualStart(boolean paid) throws Exception {
        app = new AppDriver("1001");
        if (paid) {
            // Subscription ends one day (86,400,000 ms) ahead.
            app.server.subscriptionTimestamp = System.currentTimeMillis() + 86400000L;
            app.server.botStatus = TradingServer.RUN;
            assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("start"), 20000));
            app.click("start");
            // The start button reads STOP once the quote runs.
            assertTrue("the quote runs", app.waitFor(() -> app.texts().contains("STOP"), 10000));
        }
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("LONG"), 20000));
        ArrayList<View> plus = new ArrayList<>();
        // The plus button is found by its content description, not by text.
        app.activity.getWindow().getDecorView().findViewsWithText(plus, "manual start", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        plus.get(0).performClick();
        // The +1.21% change value marks that the list rows are filled.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("MANUAL START") && app.texts().contains("+1.21%"), 15000));
    }

    @Test
    public void manualStartJob() throws Exception {
        openManualStart(true);
        assertEquals("the running ETH/BTC is not listed", List.of("BNB/BTC", "SOL/BTC"), pairs());
        assertTrue(app.texts().containsAll(List.of("151.117", "-0.38%", "211.992", "+1.21%")));

        row("SOL/BTC", R.id.tv_start_deal).performClick();
        // The tap first sends a request with key 701, and its reply opens the dialog.
        assertTrue("701, then the dialog", app.waitFor(() -> ShadowDialog.getLatestDialog() != null, 8000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.find(dialog.getWindow().getDecorView(), "START SOL/BTC LONG ?") != null);
        AppDriver.find(dialog.getWindow().getDecorView(), "YES").performClick();
        // The started deal shows as state 3 on the server's SOLBTC LONG algorithm.
        assertTrue("401 starts the deal", app.waitFor(() -> algorithm(app, "SOLBTC").d.state == 3, 8000));
        assertTrue("started pairs leave the list", app.waitFor(() -> pairs().equals(List.of("BNB/BTC")), 8000));

        view(R.id.btn_home).performClick();
        // Back on the quote, the running-deals panel lists SOL/BTC with a panic-sell button.
        assertTrue("the running-deals panel lists it", app.waitFor(() -> app.texts().contains("SOL/BTC") && app.texts().contains("PANIC SELL"), 8000));
    }

    @Test
    public void unpaidStartOpensSubscriptionAndUntickKeepsDealsCount() throws Exception {
        openManualStart(false);
        // Unticking BNB/BTC leaves ETH/BTC as the client's only checked pair.
        row("BNB/BTC", R.id.btn_check).performClick();
        // the app counts its own checked pairs, which change when the 302 reply arrives
        assertTrue("302 unticks while 1 checked pair is left", app.waitFor(() -> !app.activity.session.bot.algorithm_map.get(algorithm(app, "BNBBTC").s.algorithmId).isChecked, 8000));
        assertTrue(app.waitFor(() -> pairs().size() == 3, 5000));
        row("ETH/BTC", R.id.btn_check).performClick();
        // Unticking ETH/BTC now would leave no checked pair while the deals count is 1, so the
        // client refuses with a toast.
        assertTrue(app.waitFor(() -> "can't uncheck, deals count = 1".equals(ShadowToast.getTextOfLatestToast()), 5000));
        row("SOL/BTC", R.id.btn_check).performClick();
        assertTrue("302 ticks", app.waitFor(() -> algorithm(app, "SOLBTC").s.isChecked, 8000));
        // The refused untick sent no update, so the server still has ETH/BTC ticked.
        assertTrue("the refused untick sent nothing", algorithm(app, "ETHBTC").s.isChecked);

        row("BNB/BTC", R.id.tv_start_deal).performClick();
        // Without a subscription, starting a deal opens the subscription screen instead of the
        // dialog.
        assertTrue("unpaid: the subscription screen", app.waitFor(() -> app.texts().contains("Subscription"), 8000));
        assertNull(ShadowDialog.getLatestDialog());
        // The deal was never started, so the server's state stays 0.
        assertEquals(0, algorithm(app, "BNBBTC").d.state);
    }

    @Test
    public void listSortsSearchesAndGoesHome() throws Exception {
        openManualStart(false);
        row("BNB/BTC", R.id.btn_check).performClick();
        // the checked-first sort below reads the app's own flag, which changes when the 302 reply arrives
        assertTrue(app.waitFor(() -> !algorithm(app, "BNBBTC").s.isChecked
                && !app.activity.session.bot.algorithm_map.get(algorithm(app, "BNBBTC").s.algorithmId).isChecked, 8000));
        view(R.id.tv_sort_symbol).performClick();
        assertTrue(app.waitFor(() -> pairs().equals(List.of("BNB/BTC", "ETH/BTC", "SOL/BTC")), 5000));
        view(R.id.btn_sort_direction).performClick();
        assertTrue(app.waitFor(() -> pairs().equals(List.of("SOL/BTC", "ETH/BTC", "BNB/BTC")), 5000));
        view(R.id.btn_sort_checked).performClick();
        assertTrue("checked first", app.waitFor(() -> pairs().equals(List.of("ETH/BTC", "BNB/BTC", "SOL/BTC")), 5000));
        sortMenu("CHANGE", "1D");
        assertTrue(app.waitFor(() -> app.texts().contains("1D ch.") && pairs().equals(List.of("ETH/BTC", "BNB/BTC", "SOL/BTC")), 8000));
        sortMenu("VOLUME", "1H");
        // Sorting by 1H volume shows volume values such as 37.446 and reorders the list.
        assertTrue(app.waitFor(() -> app.texts().contains("37.446") && pairs().equals(List.of("ETH/BTC", "SOL/BTC", "BNB/BTC")), 8000));
        search("b");
        // Every pair contains BTC, yet only BNB/BTC is left, so the search does not match anywhere
        // in the pair text.
        assertTrue(app.waitFor(() -> pairs().equals(List.of("BNB/BTC")), 5000));
        // An empty query closes the search before going home.
        search("");
        view(R.id.btn_home).performClick();
        assertTrue("home goes back to the quote", app.waitFor(() -> app.texts().contains("Pairs") && !app.texts().contains("MANUAL START"), 5000));
    }
}
