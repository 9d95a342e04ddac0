/*
 * Tests the exchange API key flow under Robolectric through AppDriver, which launches the app
 * against a TradingServer, answers sign-in and runs the main looper. Each test starts a fresh
 * driver and waits for the deals screen. It reaches the key screen through the drawer, a quote's
 * start or a server reply, and enters keys through the typed dialog or a simulated QR decode.
 * BaseActivity.actionView holds the key screen while it is open and is null once it closes, which
 * the tests assert after a successful add and after Back.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.protocol.EventProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stub.server.TradingServer;

/** the exchange API keys, typed, scanned, init and reset, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ApiKeyJobTest {
    /**
     * Created by start at the top of each test and shut down by close after it.
     */
    private AppDriver app;

    @After
    public void close() throws Exception {
        app.close();
    }

    /** Starts the app and waits for the deals screen. */
    private void start() throws Exception {
        // "1001" is the account id answered to sign-in. The deals screen counts as loaded once a
        // "USDT" text shows within 30 s, and a failed assert prints the shown texts.
        app = new AppDriver("1001");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("USDT"), 30000));
    }

    /** Opens the drawer (the user's swipe: Robolectric draws no slide) and taps one of its items. */
    private void menu(String item) throws Exception {
        // Opening without animation puts the drawer open at once, so no slide frames have to run
        // before its items show.
        BaseActivity.drawerLayout.openDrawer(Gravity.START, false);
        assertTrue(app.waitFor(() -> app.texts().contains(item), 5000));
        app.click(item);
    }

    private void openKeyScreen() throws Exception {
        menu("Init API");
        assertTrue(app.texts().toString(), app.waitForText("API keys"));
    }

    private void typeKeys(String apiKey, String secretKey) {
        // getLatestDialog returns the dialog shown most recently, which is the key dialog only
        // because it is read right after the btn_add click.
        BaseActivity.actionView.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_api_key)).setText(apiKey);
        ((EditText) dialog.findViewById(R.id.edt_secret_key)).setText(secretKey);
        dialog.findViewById(R.id.btn_positive).performClick();
    }

    private DecoratedBarcodeView scanner() {
        return BaseActivity.actionView.findViewById(R.id.qrCodeScannerView);
    }

    /** The device's part: the decoder hands a QR text to the scanner as it does on a device. */
    private void scan(String text) throws Exception {
        // The handler is reached by reflection. sendToTarget only queues the
        // zxing_decode_succeeded message, so the scan is handled when waitFor next idles the main
        // looper.
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(scanner().getBarcodeView());
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
    }

    @Test
    public void typedKeysRunTheBotAndResetStopsIt() throws Exception {
        start();
        openKeyScreen();
        typeKeys("key", "secret");
        assertTrue(app.texts().toString(), app.waitForText("Api add"));
        // The typed key reached the server, the bot switched to running, and a null actionView
        // shows that the key screen closed.
        assertEquals("key", app.server.apiKey);
        assertEquals(MultiBot.STATUS_RUN, app.activity.session.bot.botStatus);
        assertNull(BaseActivity.actionView);

        menu("Reset API");
        // The reset asks for confirmation first; its YES button sends the reset, after which
        // server and bot both report INIT_API.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("YES", ((TextView) dialog.findViewById(R.id.btn_positive)).getText().toString());
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(app.texts().toString(), app.waitForText("Api key reset"));
        assertEquals(TradingServer.INIT_API, app.server.botStatus);
        assertEquals(MultiBot.STATUS_INIT_API, app.activity.session.bot.botStatus);
    }

    /** CAMERA is asked for, a scanned JSON sends the keys, Back hides the scanner, then leaves the screen. */
    @Test
    public void scannedKeysNeedTheCameraAndBackHidesTheScanner() throws Exception {
        start();
        openKeyScreen();
        BaseActivity.actionView.findViewById(R.id.iv_scanner).performClick();
        // Without the permission the tap only requests CAMERA and the scanner stays GONE; after
        // the grant, the same tap shows it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, scanner().getVisibility());

        shadowOf(app.activity).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity.actionView.findViewById(R.id.iv_scanner).performClick();
        assertEquals(View.VISIBLE, scanner().getVisibility());
        // The first Back hides the scanner but stays on the key screen; the second closes the
        // screen.
        app.activity.onBackPressed();
        assertEquals(View.GONE, scanner().getVisibility());
        assertTrue(app.texts().contains("API keys"));
        app.activity.onBackPressed();
        assertNull(BaseActivity.actionView);

        openKeyScreen();
        BaseActivity.actionView.findViewById(R.id.iv_scanner).performClick();
        scan("{\"apiKey\":\"scanned\",\"secretKey\":\"s\"}");
        assertTrue(app.texts().toString(), app.waitForText("Api add"));
        assertEquals("scanned", app.server.apiKey);
    }

    /** Refusals and the other ways in: bad QR text, empty keys, a quote's start and a 103 reply while INIT_API. */
    @Test
    public void wrongKeysAreRefusedAndInitApiOpensTheKeyScreen() throws Exception {
        start();
        // With no keys set, starting a quote opens the key screen.
        app.click("start");
        assertTrue(app.texts().toString(), app.waitForText("API keys"));

        shadowOf(app.activity).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity.actionView.findViewById(R.id.iv_scanner).performClick();
        // A QR text without secretKey is refused with toast_invalid_api.
        scan("{\"apiKey\":\"k\"}");
        assertTrue(app.texts().toString(), app.waitForText(app.activity.getString(R.string.toast_invalid_api)));
        typeKeys("", "");
        // the refusal waits for the invalid-QR message to close (10 s) before it is shown
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("API KEY AND SECRET KEY ARE REQUIRED"), 20000));
        // The server's errors list holds exactly one entry, and no key was stored.
        assertEquals(1, app.server.errors.size());
        assertNull(app.server.apiKey);

        app.activity.onBackPressed();
        assertNull(BaseActivity.actionView);
        // A pushed message with key 103 and botStatus INIT_API opens the key screen again with no
        // user action.
        EventProtocol reply = new EventProtocol();
        reply.key = 103;
        reply.botStatus = TradingServer.INIT_API;
        app.server.push(reply);
        assertTrue(app.texts().toString(), app.waitForText("API keys"));
    }
}
