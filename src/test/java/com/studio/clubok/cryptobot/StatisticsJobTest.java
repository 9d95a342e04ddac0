/*
 * Drives the whole app against the TradingServer held by app.server. start() signs in, runs and
 * stops one deal per symbol, and leaves one finished deal per symbol on the server. Each test then
 * brings a screen to the front, either from the drawer or with onStatus(100) for statistics, 101
 * for history or 102 for the error log, and compares the row columns. The helpers search only
 * views that are shown under BaseActivity.actionView. Replies arrive asynchronously, so checks
 * poll. The tests also change server deals and finish times directly, to set up cases the app
 * cannot produce on its own.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.screen.TradeLogView;
import com.studio.clubok.cryptobot.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.TradingServer;

/** Statistics, deal history and error log, on deals started and stopped on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobTest {
    /**
     * One day in milliseconds, 86,400,000. It sets the subscription one day ahead and ages deals
     * back by whole days.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Assigned in start(), which every test here calls first. close() releases it after each test.
     */
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    /** Signs in, pays (test only), sets the API keys and runs one LONG deal per symbol, the bid up 10 % before the stop. */
    private BotClient start(String... symbols) throws Exception {
        app = new AppDriver("1001");
        // start() picks algorithms out of algorithm_map below, so it waits until the bot has
        // filled that map.
        assertTrue(app.waitFor(() -> BotClient.getInstance() != null && BotClient.getInstance().bot != null
                && !BotClient.getInstance().bot.algorithm_map.isEmpty(), 20000));
        BotClient session = BotClient.getInstance();
        // Puts the server's subscription end one day past now before the API keys are sent.
        app.server.subscriptionTimestamp = System.currentTimeMillis() + DAY;
        session.sendApiKey("key", "secret");
        assertTrue(app.waitFor(() -> app.server.botStatus == TradingServer.RUN, 10000));
        for (String symbol : symbols) {
            // Takes the first algorithm for the symbol with tradeMode 0. get() throws if the bot
            // has none, which fails the test at once.
            Algorithm a = session.bot.algorithm_map.values().stream().filter(x -> x.symbol.equals(symbol) && x.tradeMode == 0).findFirst().get();
            session.sendAlgorithmStart(a);
            // The price is moved and the stop sent only after the server's record for this
            // algorithm reaches state 3.
            assertTrue(app.waitFor(() -> app.server.algorithms.get(a.algorithmId).d.state == 3, 10000));
            // Raises the server's bid by a tenth before the stop, so the finished deal carries a
            // price change; for example, 100 becomes 110.0.
            app.server.market.ticker(symbol).bidPrice = app.server.market.ticker(symbol).bidPrice.multiply(new BigDecimal("1.1"));
            // The count is taken before the stop, so the wait below notices the one record this
            // stop adds. Deals therefore land in the order of the symbols given, with deals.get(0)
            // for the first symbol.
            int count = app.server.deals.size();
            session.sendAlgorithmStop(a.algorithmId);
            assertTrue(app.waitFor(() -> app.server.deals.size() > count, 10000));
        }
        return session;
    }

    /**
     * Depth-first search in child order, returning the first match. isShown() is false for a view
     * with any hidden ancestor, so a hidden subtree is skipped whole and views on screens kept
     * behind the front one are never found.
     */
    private View shown(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the shown view with this id on the screen that is in front (the action view). */
    private void tap(int id) {
        // Uses the decor view when no screen has been set as the action view.
        View root = BaseActivity.actionView != null ? BaseActivity.actionView : app.activity.getWindow().getDecorView();
        // If no shown view has the id, shown() gives null and performClick throws, so the test
        // fails here.
        shown(root, id).performClick();
    }

    /** Taps the row that shows this text in the front screen. */
    private void tapRow(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches text case-insensitively and by substring, so the first view whose text
        // contains the string is taken.
        BaseActivity.actionView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }

    /** The texts of one id in the front screen's rows, in order. */
    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        // The rows are the recycler's current child views, one per bound row, read in layout
        // order.
        ViewGroup rows = (ViewGroup) shown(BaseActivity.actionView, R.id.recycler);
        // Every row must hold a TextView with this id; otherwise findViewById gives null and this
        // throws.
        for (int i = 0; i < rows.getChildCount(); i++) texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Polls up to 10 s for an exact, ordered match and ignores the poll's result. The assert after
     * it then reports both lists on a timeout. Passing no texts expects an empty list, which the
     * tests use after a reset.
     */
    private void rows(int id, String... texts) throws InterruptedException {
        app.waitFor(() -> BaseActivity.actionView != null && column(id).equals(List.of(texts)), 10000);
        assertEquals(List.of(texts), column(id));
    }

    /** The deal object the history screen holds for this row (TradeLogView's own list). */
    private Object shownDeal(int row) {
        try {
            // The field is read by name through reflection, so renaming TradeLogView's deals field
            // turns this into an AssertionError.
            Field field = TradeLogView.class.getDeclaredField("deals");
            field.setAccessible(true);
            // Only valid while the history screen is in front, because the action view is read as
            // a TradeLogView.
            return ((List<?>) field.get(BaseActivity.actionView)).get(row);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the view with this id in the front screen's row at this position. */
    private void tapRow(int row, int id) {
        ((ViewGroup) shown(BaseActivity.actionView, R.id.recycler)).getChildAt(row).findViewById(id).performClick();
    }

    /**
     * Closes the server's refusal message, so that no message outlives the test: the snackbar is
     * static and its 10 s close is lost with the looper when the test ends.
     */
    private void closeMessage() throws InterruptedException {
        // If no CLOSE text appears within 5 s, nothing is clicked.
        if (app.waitFor(() -> app.texts().contains("CLOSE"), 5000)) {
            app.click("CLOSE");
            app.waitFor(() -> !app.texts().contains("CLOSE"), 5000);
        }
    }

    /** Answers the confirmation dialog with YES. */
    private void confirm(String title) {
        // Robolectric's ShadowDialog gives the dialog opened most recently.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> yes = new ArrayList<>();
        dialog.findViewsWithText(yes, "YES", View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> titles = new ArrayList<>();
        dialog.findViewsWithText(titles, title, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must contain the title, which proves the expected dialog is the one
        // being answered.
        assertEquals(1, titles.size());
        yes.get(0).performClick();
    }

    /**
     * Opens the period popup from tv_sort_value and calls the menu's click listener for the item
     * titled name. Robolectric's ShadowPopupMenu stands in for a real touch. An unknown name
     * selects nothing, so the next row check fails.
     */
    private void period(String name) {
        tap(R.id.tv_sort_value);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (name.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    /**
     * Adds up the deals' profitQuoteQuantity values and prints them plainly with a plus sign; for
     * example, 1.50 and 0.25 give "+1.75", and 2.00 alone gives "+2".
     */
    private String profit(Deal... deals) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Deal d : deals) sum = sum.add(d.profitQuoteQuantity);
        return "+" + sum.stripTrailingZeros().toPlainString();
    }

    @Test
    public void statisticsHistoryAndErrorLogFromTheDrawer() throws Exception {
        // Deal 0 is BTC/USDT, with its profit in USDT, and deal 1 is ETH/BTC, with its profit in
        // BTC.
        BotClient session = start("BTCUSDT", "ETHBTC");
        assertTrue(app.openDrawer());
        app.click("Statistics");
        rows(R.id.tv_symbol, "BTC", "USDT", "ETH");
        // Each asset shows the profit of the deals quoted in it: BTC gets deal 1, USDT gets deal
        // 0, and ETH, which only appears as a base asset, gets "0".
        rows(R.id.tv_profit, profit(app.server.deals.get(1)), profit(app.server.deals.get(0)), "0");
        // Tapping the USDT row lists the pairs quoted in USDT, here only BTC/USDT.
        tapRow("USDT");
        rows(R.id.tv_pair, "BTC/USDT");
        tap(R.id.btn_home);
        rows(R.id.tv_symbol, "BTC", "USDT", "ETH");

        assertTrue(app.openDrawer());
        app.click("History");
        rows(R.id.tv_pair, "BTC/USDT", "ETH/BTC");
        assertEquals(List.of("STOPPED", "STOPPED"), column(R.id.tv_finish_status));
        Deal first = app.server.deals.get(0);
        assertEquals(AppUtils.formatDate("HH:mm MMMM d", first.startTime), column(R.id.tv_start_time).get(0));
        assertEquals(profit(first) + " USDT", column(R.id.tv_profit_quote).get(0));

        // The ETHBTC algorithm was already stopped in start(), so the server refuses this stop and
        // records exactly one error.
        session.sendAlgorithmStop(session.bot.algorithm_map.values().stream().filter(x -> x.symbol.equals("ETHBTC") && x.tradeMode == 0).findFirst().get().algorithmId);
        assertTrue(app.waitFor(() -> app.server.errors.size() == 1, 10000));
        // Brings the error log to the front so the refusal can be read.
        app.activity.onStatus(102);
        rows(R.id.tv_error_cause, "DEAL IS NOT STARTED");
        assertEquals(List.of("ETH/BTC"), column(R.id.tv_pair));
        // The refusal also shows a message with CLOSE, which has to be closed before the test
        // ends.
        closeMessage();
    }

    @Test
    public void statisticsSumEachPeriodPerAssetSortAndResetThePeriod() throws Exception {
        // Deal 0 is BTC/USDT, deal 1 is ETH/USDT and deal 2 is ETH/BTC.
        start("BTCUSDT", "ETHUSDT", "ETHBTC");
        List<Deal> deals = app.server.deals;
        // Deal 0 now finished 3 days ago, deal 1 100 days ago, and deal 2 just now. Statistics is
        // brought to the front only after these changes.
        deals.get(0).finishTime -= 3 * DAY;
        deals.get(1).finishTime -= 100 * DAY;
        app.activity.onStatus(100);
        rows(R.id.tv_symbol, "BTC", "USDT", "ETH");
        assertEquals("WEEK", ((TextView) shown(BaseActivity.actionView, R.id.tv_sort_value)).getText().toString());
        // With the WEEK period, deals 0 and 2 count: BTC appears in both, USDT only in deal 0 and
        // ETH only in deal 2, which gives 2, 1 and 1.
        assertEquals(List.of("2", "1", "1"), column(R.id.tv_trades_count));
        period("DAY");
        // With the DAY period only deal 2 counts, so only its assets, BTC and ETH, remain.
        rows(R.id.tv_symbol, "BTC", "ETH");
        period("YEAR");
        rows(R.id.tv_symbol, "USDT", "BTC", "ETH");
        // With the YEAR period all three deals count, and each asset appears in exactly two of
        // them.
        assertEquals(List.of("2", "2", "2"), column(R.id.tv_trades_count));
        // USDT is the quote asset of deals 0 and 1, so its row sums both profits.
        assertEquals(profit(deals.get(0), deals.get(1)), column(R.id.tv_profit).get(0));
        assertEquals("+20.32 %", column(R.id.tv_percent).get(0));

        // The first tap lists the symbols A to Z, the second tap lists them Z to A, and the
        // direction button then turns the order back.
        tap(R.id.tv_sort_symbol);
        rows(R.id.tv_symbol, "BTC", "ETH", "USDT");
        tap(R.id.tv_sort_symbol);
        rows(R.id.tv_symbol, "USDT", "ETH", "BTC");
        tap(R.id.btn_sort_direction);
        rows(R.id.tv_symbol, "BTC", "ETH", "USDT");

        period("DAY");
        rows(R.id.tv_symbol, "BTC", "ETH");
        // The reset runs while DAY is selected. Only deal 2 is inside that period, so the server
        // keeps deals 0 and 1, which gives the size of 2 checked below.
        tap(R.id.btn_reset);
        confirm("Reset statistics");
        rows(R.id.tv_symbol);
        assertTrue(app.waitFor(() -> deals.size() == 2, 10000));
        period("YEAR");
        rows(R.id.tv_symbol, "USDT", "ETH", "BTC");
        // After the reset only deals 0 and 1 remain: USDT appears in both, ETH only in deal 1 and
        // BTC only in deal 0.
        assertEquals(List.of("2", "1", "1"), column(R.id.tv_trades_count));
    }

    @Test
    public void historyRowsUpdateDeleteResetAndTheErrorLogClears() throws Exception {
        // Deal 0 is BTC/USDT, deal 1 is ETH/BTC and deal 2 is ETH/USDT.
        start("BTCUSDT", "ETHBTC", "ETHUSDT");
        List<Deal> deals = app.server.deals;
        app.activity.onStatus(101);
        rows(R.id.tv_pair, "BTC/USDT", "ETH/BTC", "ETH/USDT");
        // The server's object and the screen's object are both kept, so the wait below can see
        // that both were replaced.
        Deal before = deals.get(0);
        Object shown = shownDeal(0);
        tapRow(0, R.id.btn_update);
        // The 505 reply replaces the row's deal object in the app; a delete tapped before that names
        // the old object, which the delete's reply then no longer finds (the row would stay).
        assertTrue(app.waitFor(() -> deals.get(0) != before && shownDeal(0) != shown, 10000));
        // The replacement is the same deal, since its dealId is unchanged.
        assertEquals(before.dealId, deals.get(0).dealId);
        rows(R.id.tv_finish_status, "STOPPED", "STOPPED", "STOPPED");
        // The delete removes the row from the screen and the deal from the server's list.
        tapRow(0, R.id.btn_delete);
        rows(R.id.tv_pair, "ETH/BTC", "ETH/USDT");
        assertEquals(2, deals.size());
        // The server refuses to delete a deal it no longer knows: the refusal goes to its error log.
        deals.remove(0);
        // Row 0 is now ETH/BTC, which the server was made to forget just before.
        tapRow(0, R.id.btn_delete);
        assertTrue(app.waitFor(() -> app.server.errors.size() == 1, 10000));
        tap(R.id.btn_reset);
        // History is reset only after the confirmation dialog is answered, and the server's deal
        // list then empties.
        confirm("Reset History");
        rows(R.id.tv_pair);
        assertTrue(app.waitFor(deals::isEmpty, 10000));

        app.activity.onStatus(102);
        // Only the refused delete is in the log; its location column reads "key 504".
        rows(R.id.tv_error_cause, "UNKNOWN DEAL");
        assertEquals(List.of("key 504"), column(R.id.tv_location));
        // Unlike the other two resets, this one is followed by no confirmation; the log and the
        // server's errors both empty.
        tap(R.id.btn_reset);
        rows(R.id.tv_error_cause);
        assertTrue(app.waitFor(app.server.errors::isEmpty, 10000));
        closeMessage();
    }
}
