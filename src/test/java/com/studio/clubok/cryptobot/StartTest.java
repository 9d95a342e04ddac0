/*
 * Starts the app through AppDriver and checks its first screen: with "1001" tabs showing USDT and
 * BTC appear within 20 s, and with null the authentication-failed string resource appears.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void signedInUserSeesOneTabPerQuoteAsset() throws Exception {
        app = new AppDriver("1001");
        // The assertion message is the screen's texts at that moment, so a timeout shows what was
        // visible instead.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("USDT") && app.texts().contains("BTC"), 20000));
    }

    @Test
    public void failedSignInShowsTheMessage() throws Exception {
        app = new AppDriver(null);
        assertTrue(app.texts().toString(), app.waitForText(app.activity.getString(R.string.toast_authentication_failed)));
    }
}
