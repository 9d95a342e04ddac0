/*
 * Tests the running-deals list of the BTC LONG quote against the TradingServer. signInWithKeys()
 * enters API keys through the app's dialog and sets a subscription, and start() types a deals
 * count and starts the quote. Deal rows in the recycler are then found by their pair text, and
 * their buttons open dialogs whose results are checked on the rows and in the server's deals and
 * algorithms. Screen text is read on the main thread while server state is edited under the
 * server's monitor, and waitFor polls until both agree. The h1200dp qualifier runs every test with
 * a 1200dp-high screen.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.protocol.EventProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

import stub.server.TradingServer.Item;

/** Running deals of the BTC LONG quote: stop, panic, switching, stop loss and add safety. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RunningDealsJobTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void stopFinishesARunningDealAndItLeavesTheList() throws Exception {
        signInWithKeys();
        start("1", false);
        // "PANIC SELL" on the row means the deal has started; without trailing start it starts
        // right away.
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.btn_panic_stop, "PANIC SELL"), 15000));
        answer("ETH/BTC", R.id.btn_stop, "Deal Cancel", R.id.btn_positive);
        assertTrue(app.waitFor(() -> row("ETH/BTC") == null, 10000));
        // The server's first deal records the finish status that the stop path sets.
        assertEquals(3, app.server.deals.get(0).finishStatus);
    }

    @Test
    public void notStartedDealRefusesStopLossAndSafetyAndPanicStartsSellsOrSwitches() throws Exception {
        signInWithKeys();
        start("2", true);
        // With trailing start on, both deals wait unstarted and their panic button reads "PANIC
        // START".
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.btn_panic_stop, "PANIC START")
                && shows("BNB/BTC", R.id.btn_panic_stop, "PANIC START"), 15000));
        // The toast count is taken first, so the check below counts exactly the two taps.
        int toasts = ShadowToast.shownToastCount();
        row("ETH/BTC").findViewById(R.id.btn_stop_loss).performClick();
        row("ETH/BTC").findViewById(R.id.btn_add_safety).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("DEAL IS NOT STARTED YET", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the closed API-key dialog from signInWithKeys, so neither tap
        // opened a dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (String pair : List.of("ETH/BTC", "BNB/BTC")) {
            answer(pair, R.id.btn_panic_stop, "Panic Start", R.id.btn_positive);
            assertTrue(app.waitFor(() -> shows(pair, R.id.btn_panic_stop, "PANIC SELL"), 10000));
        }
        // On "Panic Stop" the negative and positive answers take different paths. Both remove the
        // row, but only the positive one leaves a BNBBTC algorithm in mode 1 with state 3.
        answer("ETH/BTC", R.id.btn_panic_stop, "Panic Stop", R.id.btn_negative);
        assertTrue(app.waitFor(() -> row("ETH/BTC") == null, 10000));
        answer("BNB/BTC", R.id.btn_panic_stop, "Panic Stop", R.id.btn_positive);
        assertTrue(app.waitFor(() -> row("BNB/BTC") == null && BotClient.getInstance().bot.algorithm_map.values().stream()
                .anyMatch(a -> "BNBBTC".equals(a.symbol) && a.tradeMode == 1 && a.state == 3), 10000));
        // The deals finish in order, and each answer records its own status.
        assertEquals(List.of(4, 7), app.server.deals.stream().map(d -> d.finishStatus).toList());
    }

    @Test
    public void applySendsTheActionOnlyAPercentOrARemovalAndTheRowFollows() throws Exception {
        signInWithKeys();
        Item pair = app.server.algorithms.values().stream().filter(a -> a.s.symbol.equals("ETHBTC") && a.s.tradeMode == 0).findFirst().get();
        synchronized (app.server) {
            // The pair's own settings with a global stop-loss price: the deal has a stop price but no percent.
            pair.s.isAutoMod = false;
            pair.s.globalStopLossPrice = new BigDecimal("0.045");
        }
        start("1", false);
        // The row shows the global stop-loss price, since the deal has no percent of its own.
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.tv_stop_loss_price, "0.045"), 15000));

        Dialog dialog = answer("ETH/BTC", R.id.btn_stop_loss, "Set Stop Loss", 0);
        // The slider works in hundredths of a percent: 250 gives 2.5 below, so 1000 is 10 %.
        assertEquals(1000, ((SeekBar) dialog.findViewById(R.id.seekBar_step_percent)).getMax());
        updateKeepsOpen(pair, dialog);
        dialog.findViewById(R.id.container_stop_loss_action).performClick();
        assertEquals("Stop Deal", text(dialog, R.id.tv_stop_loss_action));
        // Only the action was changed, so the server gets action 1 and no percent.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(app.waitFor(() -> row("ETH/BTC").findViewById(R.id.tv_action_stop).isShown(), 10000));
        assertEquals(1, pair.d.temporaryStopAction);
        assertNull(pair.d.temporaryStopLossPercent);

        dialog = answer("ETH/BTC", R.id.btn_stop_loss, "Set Stop Loss", 0);
        drag(dialog.findViewById(R.id.seekBar_step_percent), 250);
        assertEquals("0.04724", text(dialog, R.id.tv_stop_loss_price));
        dialog.findViewById(R.id.sw_trailing_stop_loss).performClick();
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.tv_stop_loss_price, "0.04724")
                && row("ETH/BTC").findViewById(R.id.tv_trailing_stop_loss).isShown(), 10000));
        // 250 on the slider is stored as a 2.5 % stop loss, with trailing switched on.
        assertEquals(0, new BigDecimal("2.5").compareTo(pair.d.temporaryStopLossPercent));

        dialog = answer("ETH/BTC", R.id.btn_stop_loss, "Set Stop Loss", 0);
        drag(dialog.findViewById(R.id.seekBar_step_percent), 0);
        // At 0 no percent is set and no price is shown. Applying sends a removal.
        assertEquals("--.--", text(dialog, R.id.tv_stop_loss_price));
        updateKeepsOpen(pair, dialog);
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.tv_stop_loss_price, "0.045")
                && !row("ETH/BTC").findViewById(R.id.tv_trailing_stop_loss).isShown(), 10000));
        assertNull(pair.d.temporaryStopLossPercent);
        // No request in the sequence made the server record an error.
        assertTrue(app.server.errors.isEmpty());
    }

    @Test
    public void addSafetyPreviewsTheSlidersOrderAndAddsTheLastPreview() throws Exception {
        signInWithKeys();
        start("1", false);
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.tv_safety_count, "0/5"), 15000));
        Dialog dialog = answer("ETH/BTC", R.id.btn_add_safety, "Add Safety", 0);
        // The step starts at the preview's 1.5 %.
        assertTrue(app.waitFor(() -> "1.5 %".equals(text(dialog, R.id.tv_total_step)), 10000));
        drag(dialog.findViewById(R.id.seekBar_step_percent), 300);
        drag(dialog.findViewById(R.id.seekBar_size_scale), 200);
        // 300 on the step slider reads 3.0 %, so this slider also counts hundredths of a percent.
        assertTrue(app.waitFor(() -> "3.0 %".equals(text(dialog, R.id.tv_total_step))
                && "0.0084 ETH".equals(text(dialog, R.id.tv_base_size)), 10000));
        // The previewed price is read before confirming, so the server's last safety price can be
        // matched against it.
        String price = text(dialog, R.id.tv_order_price);
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(app.waitFor(() -> shows("ETH/BTC", R.id.tv_safety_count, "1/5")
                && shows("ETH/BTC", R.id.tv_lock_base, "0.0125 ETH"), 10000));
        Item pair = app.server.algorithms.values().stream().filter(a -> a.s.symbol.equals("ETHBTC") && a.s.tradeMode == 0).findFirst().get();
        assertEquals(0, new BigDecimal(price).compareTo(pair.d.lastSafetyPrice));
    }

    @Test
    public void theManualStartButtonComesBackWhenLeftWhileItSlidesIn() throws Exception {
        signInWithKeys();
        start("1", false);
        assertTrue(app.waitFor(() -> row("ETH/BTC") != null, 15000));
        View add = app.activity.findViewById(R.id.btn_add);
        for (int i = 0; i < 2; i++) {
            add.performClick();
            assertTrue(app.waitForText("MANUAL START"));
            // The manual-start screen is left through the home button of the backward root view.
            BaseActivity.backwardRoot.findViewById(R.id.btn_home).performClick();
            // the button slides back in: the next tap comes as soon as it shows, mid-slide
            for (int frame = 0; frame < 100 && !add.isShown(); frame++) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // After two interrupted slides the button must still end up shown.
        assertTrue(app.waitFor(add::isShown, 5000));
    }

    /** Signs in, types the exchange API keys, and (test code only) pays the subscription. */
    private void signInWithKeys() throws Exception {
        app = new AppDriver("1001");
        assertTrue(app.waitFor(() -> app.texts().contains("start"), 20000));
        // With no keys yet, start opens the API-key screen.
        app.click("start");
        assertTrue(app.waitForText("API keys"));
        BaseActivity.actionRoot.findViewById(R.id.btn_add).performClick();
        Dialog keys = ShadowDialog.getLatestDialog();
        ((EditText) keys.findViewById(R.id.edt_api_key)).setText("key");
        ((EditText) keys.findViewById(R.id.edt_secret_key)).setText("secret");
        keys.findViewById(R.id.btn_positive).performClick();
        assertTrue(app.texts().toString(), app.waitFor(() -> !app.texts().contains("API keys"), 15000));
        // Entering the keys moves the bot to MultiBot.STATUS_RUN.
        assertEquals(MultiBot.STATUS_RUN, BotClient.getInstance().bot.botStatus);
        // 86_400_000 ms is 24 hours, so the subscription runs one day past now and start is not
        // diverted to the subscription view.
        app.server.subscriptionTimestamp = System.currentTimeMillis() + 86_400_000L;
    }

    /** Starts the first tab's quote (BTC, LONG) with the deals count and trailing start typed in its form. */
    private void start(String dealsCount, boolean trailingStart) {
        ((EditText) app.activity.findViewById(R.id.edt_deals_count)).setText(dealsCount);
        // The click toggles the switch from the state the form starts in.
        if (trailingStart) app.activity.findViewById(R.id.sw_trailing_start).performClick();
        app.click("start");
    }

    private View row(String pair) {
        RecyclerView list = app.activity.findViewById(R.id.recycler);
        // Only the recycler's attached children are searched, so a row scrolled off or removed
        // counts as absent and null is returned. A missing list also gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (pair.equals(text(list.getChildAt(i), R.id.tv_symbol))) return list.getChildAt(i);
        }
        return null;
    }

    private boolean shows(String pair, int id, String text) {
        View row = row(pair);
        return row != null && text.equals(text(row, id));
    }

    /** Taps the row's button and checks the dialog it opens; a non-zero button is then tapped. */
    private Dialog answer(String pair, int rowButton, String title, int dialogButton) {
        row(pair).findViewById(rowButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.tv_title));
        // Passing 0 leaves the dialog open for the caller to work with.
        if (dialogButton != 0) dialog.findViewById(dialogButton).performClick();
        return dialog;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The server sends the running deal's data while the dialog, with no percent set, is open: it stays open. */
    private void updateKeepsOpen(Item pair, Dialog dialog) throws Exception {
        // The dialog's switch must be attached before the push, so the update arrives while the
        // dialog is really on screen.
        assertTrue(app.waitFor(() -> dialog.findViewById(R.id.sw_trailing_stop_loss).isAttachedToWindow(), 5000));
        EventProtocol update = new EventProtocol();
        long time;
        synchronized (app.server) {
            // eventTime is raised under the server's monitor, so the pushed data is newer than
            // what the app holds.
            time = ++pair.d.eventTime;
            update.algorithmData = pair.d;
            app.server.push(update);
        }
        // Once the app's algorithm carries the new eventTime, the update is known to have been
        // applied.
        assertTrue(app.waitFor(() -> BotClient.getInstance().bot.algorithm_map.get(pair.s.algorithmId).eventTime == time, 10000));
        // The 1000 wait must time out: the dialog is still showing after the update.
        assertFalse("the dialog stays open", app.waitFor(() -> !dialog.isShowing(), 1000));
    }

    /** The user's drag of a slider to progress, as the device reports it. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress alone reports fromUser false to the listener. The explicit call with true
        // after it is what a listener that acts only on user changes reacts to.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }
}
