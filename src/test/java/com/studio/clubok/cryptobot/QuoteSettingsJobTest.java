/*
 * Tests the settings form of the first quote (BTC, mode 0) end to end: typed values and toggles
 * reach the TradingServer's stored settings, each field shows its own error text, the info icon
 * opens a martingale chart dialog, and indicator filters are added and removed. The helpers look
 * the form up again on every call, because quote events rebuild QuoteSettingsView, and a view held
 * across a wait may belong to a discarded form. saved() reads what the server stores, so waits on
 * it confirm that a change was sent and not only shown.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.bot.ta.TechnicalAnalysis;
import com.studio.clubok.cryptobot.protocol.Settings;
import com.studio.clubok.cryptobot.screen.ApiKeyScanScreen;
import com.studio.clubok.cryptobot.screen.MartingaleChartView;
import com.studio.clubok.cryptobot.screen.QuoteSettingsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** the quote settings form, its martingale chart and its indicator filters. */
@RunWith(RobolectricTestRunner.class)
public class QuoteSettingsJobTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    /** A view of the settings form shown now (a quote event may have rebuilt it). */
    private <T extends View> T view(int id) {
        return QuoteScreenJobTest.shown(app, QuoteSettingsView.class).findViewById(id);
    }

    /**
     * The field's filters and watchers run on setText as on typing, so text() read afterwards
     * returns what the form kept, for example "12.7" read back as "12".
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view as a finger would: a disabled view ignores it. */
    private void tap(int id) {
        View v = view(id);
        // performClick runs the listener even on a disabled view, so this check makes a locked
        // control a no-op, as it is for a user.
        if (v.isEnabled()) v.performClick();
    }

    private Settings saved() {
        return QuoteScreenJobTest.quote(app, "BTC", 0).s;
    }

    private static boolean same(BigDecimal value, String expected) {
        // compareTo ignores scale, so "2.50" matches "2.5". A null, unsaved value never matches.
        return value != null && value.compareTo(new BigDecimal(expected)) == 0;
    }

    @Test
    public void editSaveOpenTheChartAndAddAndRemoveAFilter() throws Exception {
        app = QuoteScreenJobTest.start();
        // This is the app's own quote object. Its martingaleResult shows the app has computed the
        // chart data opened from the info icon below.
        Quote quote = BotClient.getInstance().bot.getQuote(0, "BTC");
        QuoteSettingsView form = QuoteScreenJobTest.shown(app, QuoteSettingsView.class);
        type(R.id.edt_profit_percent, "2.5"); // the settings path (202)
        type(R.id.edt_deals_timeout, "60"); // the quote path (201)
        // The 201 reply's settings overwrite the app's quote on arrival, and its quote event then
        // rebuilds the form: until then a filter added below could be lost to that overwrite.
        assertTrue(app.waitFor(() -> same(saved().profitPercent, "2.5") && saved().dealsTimeOut == 60 && quote.martingaleResult != null
                && QuoteScreenJobTest.shown(app, QuoteSettingsView.class) != form, 15000));
        view(R.id.iv_info).performClick();
        // The chart opens in a dialog, which Robolectric reports as its latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The dialog has its own window, so the search starts at its decor view rather than the
        // activity's.
        assertNotNull(QuoteScreenJobTest.shown(dialog.getWindow().getDecorView(), MartingaleChartView.class));
        dialog.dismiss();
        assertTrue(app.waitFor(() -> app.texts().contains("SUMMARY") && app.texts().contains("1M"), 5000));
        // The form is held before the add, so the wait after it can tell when a rebuilt form has
        // replaced it.
        QuoteSettingsView withoutFilter = QuoteScreenJobTest.shown(app, QuoteSettingsView.class);
        app.click("add");
        // The wait checks the server's filtersJSON, so the new filter has been sent, not just
        // drawn.
        assertTrue(app.waitFor(() -> saved().filtersJSON.contains("\"id\":101,\"timeFrame\":1,\"action\":1,"), 10000));
        // the same for the add's 201 reply: applied after the removal, it would bring the filter back
        assertTrue(app.waitFor(() -> app.texts().contains("remove") && QuoteScreenJobTest.shown(app, QuoteSettingsView.class) != withoutFilter, 8000));
        app.click("remove");
        // Removing the only filter leaves an empty JSON array on the server.
        assertTrue(app.waitFor(() -> "[]".equals(saved().filtersJSON), 10000));
    }

    @Test
    public void fieldsCheckDigitsAndRangesAndAnErrorBlocksTheStart() throws Exception {
        app = QuoteScreenJobTest.start();
        // Each row checks the digit rules and the range message. Examples: "0042" loses its
        // leading zeros to "42", ".5" becomes "0.5", "1.234" is cut to two decimals as "1.23", and
        // the min price keeps eight decimals, so "0.000000001" reads "0.00000000".
        Object[][] cases = { // field, its error view, typed, shown after the digit rules, error
                {R.id.edt_deals_count, R.id.tv_deals_count_error, "12.7", "12", "Max: 2"},
                {R.id.edt_deals_timeout, R.id.tv_deals_timeout_error, "0042", "42", ""},
                {R.id.edt_deals_timeout, R.id.tv_deals_timeout_error, "2592001", "2592001", "must be less than or equal to 2592000"},
                {R.id.edt_profit_percent, R.id.tv_profit_percent_error, ".5", "0.5", ""},
                {R.id.edt_profit_percent, R.id.tv_profit_percent_error, "1.234", "1.23", ""},
                {R.id.edt_profit_percent, R.id.tv_profit_percent_error, "", "", "can't be blank"},
                {R.id.edt_profit_percent, R.id.tv_profit_percent_error, "100.5", "100.5", "must be less than or equal to 100"},
                {R.id.edt_profit_percent, R.id.tv_profit_percent_error, "0", "0", "must be greater than 0"},
                {R.id.edt_profit_price_deviation_percent, R.id.tv_profit_price_deviation_error, "50", "50", "must be less than 50"},
                {R.id.edt_start_order_size, R.id.tv_start_order_size_error, "0.00001", "0.00001", "Start order size is too small.\nMin: 0.00010 BTC"},
                {R.id.edt_safety_order_size, R.id.tv_safety_order_size_error, "101", "101", "Safety order size is too large.\nMax: 100.0 BTC"},
                {R.id.edt_safety_order_size_multiplier, R.id.tv_safety_order_size_multiplier_error, "0.05", "0.05", "must be greater than or equal to 0.1"},
                {R.id.edt_safety_order_step_percent, R.id.tv_safety_order_step_percent_error, "0", "0", "must be greater than 0"},
                {R.id.edt_safety_orders_count, R.id.tv_safety_orders_count_error, "101", "101", "must be less than or equal to 100"},
                {R.id.edt_active_safety_orders_count, R.id.tv_active_safety_orders_count_error, "11", "11", "must be less than or equal to 10"},
                {R.id.edt_stop_loss_percent, R.id.tv_stop_loss_percent_error, "100.5", "100.5", "must be less than or equal to 100"},
                {R.id.edt_daily_volume, R.id.tv_daily_volume_error, "100001", "100001", "must be less than or equal to 100000.0"},
                {R.id.edt_max_price, R.id.tv_max_price_error, "200", "200", "must be less than or equal to 100.0"},
                {R.id.edt_min_price, R.id.tv_min_price_error, "0.000000001", "0.00000000", "must be greater than or equal to 0.000000010"},
                {R.id.edt_min_price, R.id.tv_min_price_error, "12", "12", ""},
        };
        for (Object[] c : cases) {
            type((int) c[0], (String) c[2]);
            // The typed text is the failure message, so a failing row can be found in the table.
            assertEquals((String) c[2], c[3], text((int) c[0]));
            assertEquals((String) c[2], c[4], text((int) c[1]));
            // The error view is visible exactly when an error text is expected. It is hidden when
            // the message is empty.
            assertEquals((String) c[2], !c[4].equals(""), view((int) c[1]).isShown());
        }
        // After "1.23" the profit field got "", "100.5" and "0", which all failed. The quote still
        // holds 1.23, so an invalid value is not stored.
        assertTrue(same(BotClient.getInstance().bot.getQuote(0, "BTC").profitPercent, "1.23"));
        // "2" is within the deals-count limit from the table, so that field's error clears before
        // start is tapped.
        type(R.id.edt_deals_count, "2");
        app.click("start"); // the first error in the screen's order wins; the API-key screen stays shut
        assertTrue(app.waitForText("Start order size is too small.\nMin: 0.00010 BTC"));
        assertNull(QuoteScreenJobTest.shown(app, ApiKeyScanScreen.class));
    }

    @Test
    public void switchesAndTogglesChangeAndSaveTheSettings() throws Exception {
        app = QuoteScreenJobTest.start();
        assertFalse(view(R.id.sw_trailing_stop_loss).isEnabled()); // no stop loss: no trailing, no action
        // With no stop loss the action container is disabled, so the tap leaves the label
        // unchanged.
        tap(R.id.container_stop_loss_action);
        assertEquals("Stop Loss", text(R.id.tv_stop_loss_action));
        assertFalse(view(R.id.edt_start_price_deviation_percent).isEnabled());
        tap(R.id.sw_trailing_start);
        assertTrue(view(R.id.edt_start_price_deviation_percent).isEnabled());
        tap(R.id.sw_cqs);
        type(R.id.edt_stop_loss_percent, "5");
        // The stop loss percent of 5 unlocks the trailing switch and the action container that
        // were locked before.
        tap(R.id.sw_trailing_stop_loss);
        // The action cycles through five labels and wraps. Starting from "Stop Loss", six taps end
        // on "Stop Deal", which the server then holds as stopAction 1.
        for (String next : new String[]{"Stop Deal", "Cancel Deal", "Activate Short", "Switch to Short", "Stop Loss", "Stop Deal"}) {
            tap(R.id.container_stop_loss_action);
            assertEquals(next, text(R.id.tv_stop_loss_action));
        }
        tap(R.id.tv_profit_currency);
        assertEquals("Base Currency", text(R.id.tv_profit_currency));
        tap(R.id.tv_profit_type);
        assertEquals("Percentage from start order", text(R.id.tv_profit_type));
        // All the changes above are checked on the server in one wait on the saved settings.
        assertTrue(app.waitFor(() -> saved().trailingStart && saved().enabledCQS && saved().trailingStopLoss && saved().stopAction == 1
                && same(saved().stopLossPercent, "5") && saved().profitCurrency == 1 && saved().profitType == 1, 15000));
        type(R.id.edt_stop_loss_percent, ""); // no stop loss: trailing off and locked, the action locked
        assertFalse(view(R.id.sw_trailing_stop_loss).isEnabled());
        assertFalse(((Switch) view(R.id.sw_trailing_stop_loss)).isChecked());
        assertFalse(view(R.id.container_stop_loss_action).isEnabled());
        // The blank percent is saved as null, and trailing is saved off.
        assertTrue(app.waitFor(() -> saved().stopLossPercent == null && !saved().trailingStopLoss, 15000));
        type(R.id.edt_stop_loss_percent, "7"); // the trailing choice comes back
        // The switch comes back checked although the server holds trailing off, so the form kept
        // the user's trailing choice while it was locked.
        assertTrue(((Switch) view(R.id.sw_trailing_stop_loss)).isChecked());
    }

    @Test
    public void aValueIndicatorTakesItsOperatorAndClampedValue() throws Exception {
        app = QuoteScreenJobTest.start();
        // "SUMMARY" marks the filter section, whose spinners are read below.
        assertTrue(app.waitFor(() -> app.texts().contains("SUMMARY"), 5000));
        Spinner main = view(R.id.spinner_main);
        // The main spinner is searched by item title rather than by a fixed position.
        for (int i = 0; i < main.getCount(); i++) if (((TechnicalAnalysis.Item) main.getItemAtPosition(i)).title.equals("RSI")) main.setSelection(i);
        // The value field appears only once a value indicator such as RSI is chosen.
        assertTrue(app.waitFor(() -> view(R.id.edt_indicator_value).isShown(), 5000));
        type(R.id.edt_indicator_value, "150");
        // 150 is above the indicator's range and is clamped to 100 as it is typed.
        assertEquals("100", text(R.id.edt_indicator_value));
        type(R.id.edt_indicator_value, "30");
        view(R.id.iv_operator).performClick(); // LONG's "less than" turns to "more than"
        app.click("add");
        // The added filter's row shows the flipped operator with the value.
        assertTrue(app.texts().toString(), app.texts().contains("> 30.0"));
        Spinner timeFrames = view(R.id.spinner_time_frame);
        // After the add, the time-frame spinner lists no 1M item.
        for (int i = 0; i < timeFrames.getCount(); i++) assertFalse(((TechnicalAnalysis.Item) timeFrames.getItemAtPosition(i)).title.equals("1M"));
        assertTrue(app.waitFor(() -> saved().filtersJSON.contains("{\"id\":201,\"timeFrame\":1,\"action\":12,\"value\":30}"), 10000));
    }
}
