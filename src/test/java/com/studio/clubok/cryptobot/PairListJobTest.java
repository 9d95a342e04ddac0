/*
 * Covers the BTC LONG quote's pair list and one pair's manual settings form. Static helpers read
 * the screen in BaseActivity's backward view, and the tests compare the client's Algorithm objects
 * with the stub TradingServer's items. Tests open the list via the Pairs button, change ticks,
 * sorts and search, and check the row order after each change. They then switch a pair to manual
 * settings and check the delayed save (306), the explicit save (303), price input limits,
 * validation errors that block saving, and home discarding unsaved edits. The helpers are static
 * so ManualStartJobTest can reuse them.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stub.server.TradingServer;

/** the pair list of the BTC LONG quote and one pair's settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PairListJobTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    // Helpers for the screen shown in BaseActivity's backward root (also used by ManualStartJobTest).

    static View view(int id) {
        // Returns null when the shown screen lacks the id. The tests use view(R.id.btn_save) ==
        // null to tell that the settings form has closed.
        return BaseActivity.backwardView.findViewById(id);
    }

    /** The pairs of the list's rows, in screen order. */
    static List<String> pairs() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> pairs = new ArrayList<>();
        // Reads the RecyclerView's laid-out children only, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) pairs.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_symbol)).getText().toString());
        return pairs;
    }

    static View row(String pair, int id) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The index in pairs() is the child index. For an unknown pair it is -1, getChildAt
        // returns null, and the call throws.
        return list.getChildAt(pairs().indexOf(pair)).findViewById(id);
    }

    /** A finger's tap: unlike performClick, a disabled view ignores it. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // The touch at (1,1) lies inside the view's bounds, and the up event follows 50 ms after
        // the down, so together they count as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Picks an item of the sort menu (btn_sort), e.g. CHANGE / 1D. */
    static void sortMenu(String group, String frame) {
        view(R.id.btn_sort).performClick();
        // Robolectric keeps the last shown PopupMenu, which is why the button is clicked first to
        // open it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            Menu sub = popup.getMenu().getItem(i).getSubMenu();
            // Each group is a top-level item with a submenu; groups with other titles are skipped.
            if (!popup.getMenu().getItem(i).getTitle().toString().equals(group)) continue;
            for (int j = 0; j < sub.size(); j++) {
                // The listener is called directly with the submenu item, as a tap on it would.
                if (sub.getItem(j).getTitle().toString().equals(frame)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(sub.getItem(j));
            }
        }
    }

    /** Types into the search field; empty text closes it. */
    static void search(String text) {
        SearchView searchView = (SearchView) view(R.id.searchView);
        // The field is expanded first so setQuery acts on an open search. false filters without
        // submitting.
        searchView.setIconified(false);
        searchView.setQuery(text, false);
        if (text.isEmpty()) searchView.setIconified(true);
    }

    /** The stand-in's LONG algorithm of the symbol. */
    static TradingServer.Item algorithm(AppDriver app, String symbol) {
        // Keeps only items with tradeMode 0, which the doc comment calls LONG. findFirst().get()
        // throws if the symbol has none.
        return app.server.algorithms.values().stream().filter(a -> a.s.symbol.equals(symbol) && a.s.tradeMode == 0).findFirst().get();
    }

    private Algorithm clientAlgorithm(String symbol) {
        // The client's copy under the server's algorithmId, taken from the bot of the screen in
        // the backward root, which must be a BaseFrameView.
        return ((BaseFrameView) BaseActivity.backwardView).bot.algorithm_map.get(algorithm(app, symbol).s.algorithmId);
    }

    private void assertPairs(String order, String... pairs) throws Exception {
        // The message is built before waitFor runs, so on failure it shows the list as it was
        // before the 5 s wait.
        assertTrue(order + ": " + pairs(), app.waitFor(() -> pairs().equals(List.of(pairs)), 5000));
    }

    private void openPairList() throws Exception {
        app = new AppDriver("1001");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Pairs"), 20000));
        app.click("Pairs");
        // The +1.21% change value marks that the list rows are filled.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("+1.21%"), 15000));
    }

    private void openManualSettings(String pair) throws Exception {
        row(pair, R.id.tv_settings_mode).performClick();
        assertTrue(app.waitFor(() -> view(R.id.btn_manual) != null, 5000));
        // tap rather than performClick, so a disabled MANUAL button does nothing and the wait
        // below fails.
        tap(view(R.id.btn_manual));
        // An enabled profit field shows that manual mode took effect.
        assertTrue("MANUAL switches", app.waitFor(() -> view(R.id.edt_profit_percent).isEnabled(), 5000));
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    @Test
    public void pairListJob() throws Exception {
        openPairList();
        assertPairs("checked first", "BNB/BTC", "ETH/BTC", "SOL/BTC");
        assertTrue(app.texts().containsAll(List.of("151.117", "-0.38%", "894.983", "+0.29%", "211.992")));

        row("SOL/BTC", R.id.btn_check).performClick();
        // the settings opened next edit the app's own pair, whose flag changes when the 302 reply arrives
        assertTrue("302 ticks the pair", app.waitFor(() -> algorithm(app, "SOLBTC").s.isChecked && clientAlgorithm("SOLBTC").isChecked, 8000));

        openManualSettings("SOL/BTC");
        TradingServer.Item sol = algorithm(app, "SOLBTC");
        type(R.id.edt_profit_percent, "2.5");
        // the form saves 3 s after the last edit, then the 306 round trip
        assertTrue("306 reply sets the plan", app.waitFor(() -> clientAlgorithm("SOLBTC").martingaleResult != null, 11000));
        // compareTo == 0 rather than equals, because BigDecimal.equals also compares scale, so 2.5
        // and 2.50 would differ.
        assertEquals(0, sol.d.martingaleResult.totalLockedQty.compareTo(clientAlgorithm("SOLBTC").getFutureLockedQuantity()));
        assertEquals(0, new BigDecimal("2.5").compareTo(sol.s.profitPercent));

        type(R.id.edt_profit_percent, "3");
        // An explicit save sends 303 and returns to the list, where the row reads MANUAL and the
        // server's isAutoMod is off.
        view(R.id.btn_save).performClick();
        assertTrue("303 saves, back to the list", app.waitFor(() -> app.texts().contains("MANUAL") && view(R.id.btn_save) == null, 8000));
        assertEquals(0, new BigDecimal("3").compareTo(algorithm(app, "SOLBTC").s.profitPercent));
        assertFalse(algorithm(app, "SOLBTC").s.isAutoMod);
    }

    @Test
    public void listSortsSearchesAndTicksAll() throws Exception {
        openPairList();
        row("BNB/BTC", R.id.btn_check).performClick();
        // The client's flag must change before the checked-first sort reads it.
        assertTrue(app.waitFor(() -> !clientAlgorithm("BNBBTC").isChecked, 8000));
        view(R.id.tv_sort_symbol).performClick();
        assertPairs("by symbol", "BNB/BTC", "ETH/BTC", "SOL/BTC");
        view(R.id.btn_sort_checked).performClick();
        assertPairs("checked first", "ETH/BTC", "BNB/BTC", "SOL/BTC");
        view(R.id.btn_sort_direction).performClick();
        assertPairs("reversed", "SOL/BTC", "BNB/BTC", "ETH/BTC");

        sortMenu("CHANGE", "1D");
        // The column heading switches to 1D ch. and shows values such as +1.13%.
        assertTrue(app.waitFor(() -> app.texts().contains("1D ch.") && app.texts().contains("+1.13%"), 8000));
        assertPairs("largest 1D change first", "ETH/BTC", "BNB/BTC", "SOL/BTC");
        sortMenu("VOLUME", "1H");
        assertTrue(app.waitFor(() -> app.texts().contains("1H vol.") && app.texts().contains("37.446"), 8000));
        assertPairs("largest 1H volume first", "ETH/BTC", "SOL/BTC", "BNB/BTC");

        search("so");
        assertPairs("search", "SOL/BTC");
        search("");
        // Clearing the search restores the full list in the 1H volume order.
        assertPairs("all again", "ETH/BTC", "SOL/BTC", "BNB/BTC");

        // The header check button toggles every pair, and the server answers each click with 304.
        view(R.id.btn_check).performClick();
        assertTrue("304 unticks all", app.waitFor(() -> app.server.algorithms.values().stream()
                .noneMatch(a -> a.s.quoteAsset.equals("BTC") && a.s.tradeMode == 0 && a.s.isChecked)
                && !clientAlgorithm("ETHBTC").isChecked, 8000));
        view(R.id.btn_check).performClick();
        assertTrue("304 ticks all", app.waitFor(() -> app.server.algorithms.values().stream()
                .allMatch(a -> !a.s.quoteAsset.equals("BTC") || a.s.tradeMode != 0 || a.s.isChecked), 8000));
    }

    @Test
    public void pricesTakeTheIntegerDigitsOfTheUpperLimit() throws Exception {
        openPairList();
        openManualSettings("ETH/BTC"); // prices from 0.00001 to 100
        // The upper limit 100 has three integer digits, so 12 and 10 are kept as typed.
        type(R.id.edt_min_price, "12");
        type(R.id.edt_stop_loss_price, "10");
        assertEquals("12", ((EditText) view(R.id.edt_min_price)).getText().toString());
        assertEquals("10", ((EditText) view(R.id.edt_stop_loss_price)).getText().toString());
        view(R.id.btn_save).performClick();
        assertTrue("303 saves, back to the list", app.waitFor(() -> view(R.id.btn_save) == null, 8000));
        assertEquals(0, new BigDecimal("12").compareTo(algorithm(app, "ETHBTC").s.minPrice));
        assertEquals(0, new BigDecimal("10").compareTo(algorithm(app, "ETHBTC").s.globalStopLossPrice));
    }

    @Test
    public void settingsErrorsBlockSaveAndHomeRestores() throws Exception {
        openPairList();
        openManualSettings("ETH/BTC");
        type(R.id.edt_profit_percent, "");
        // A blank profit and a multiplier of 20, above the limit of 10, show both errors at once.
        type(R.id.edt_safety_order_step_multiplier, "20");
        assertTrue(app.texts().containsAll(List.of("can't be blank", "must be less than or equal to 10")));
        view(R.id.btn_save).performClick();
        // Save adds one more can't-be-blank message, making two, for the first error found.
        assertTrue("the first error in the code's order", app.waitFor(() -> app.texts().stream().filter("can't be blank"::equals).count() == 2, 5000));
        assertTrue("Save refused: still on the settings", view(R.id.btn_save) != null);

        type(R.id.edt_profit_percent, "2");
        type(R.id.edt_safety_order_step_multiplier, "1.3");
        // Home leaves the form with valid but unsaved edits.
        view(R.id.btn_home).performClick();
        assertTrue(app.waitFor(() -> view(R.id.btn_save) == null && pairs().size() == 3, 5000));
        // The row's mode label is MAIN again, since manual mode was never saved.
        assertEquals("MAIN", ((TextView) row("ETH/BTC", R.id.tv_settings_mode)).getText().toString());
        Algorithm eth = clientAlgorithm("ETHBTC");
        // The client's values are back to auto mode and a profit of 1.5.
        assertTrue("restored", eth.isAutoMod && eth.profitPercent.compareTo(new BigDecimal("1.5")) == 0);
        TradingServer.Item server = algorithm(app, "ETHBTC");
        // assertFalse on waitFor means 4 s must pass with the server unchanged, so this step takes
        // the full 4 s when it passes.
        assertFalse("nothing saved", app.waitFor(() -> !server.s.isAutoMod || server.s.profitPercent.compareTo(new BigDecimal("1.5")) != 0, 4000));
    }
}
