/*
 * Runs the app from sign-in through its navigation drawer against the stub TradingServer. It opens
 * documentation entries and the subscription screen with its deposit, timer and trial. It also
 * checks that the chat entry depends on a paid subscription, that back closes the drawer, and that
 * sign-out leads to a fresh sign-in. Each test calls start, which waits for the USDT balance and
 * opens the drawer. Screens are read through BaseActivity's static roots (navStart for the drawer,
 * actionRoot for the screen it opens). Toasts, clipboard contents and started Intents are read
 * through Robolectric shadows.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.studio.clubok.cryptobot.base.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

/** The drawer, its documents, the subscription screen and sign out, from the app's start on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    /** Starts the app and opens the drawer with the quote screen's home button. */
    private void start() throws Exception {
        app = new AppDriver("1001");
        // The USDT balance marks the end of the start-up exchange, allowed 20 s.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("USDT"), 20000));
        assertTrue(app.openDrawer());
    }

    private void openDocument(int position) throws Exception {
        // The documentation list sits in the drawer view that BaseActivity holds statically.
        ExpandableListView list = BaseActivity.navStart.findViewById(R.id.expanded_documentation);
        // Clicking the group row at position 0 expands it, and its entries then follow as later
        // children, so position counts from the group row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Waits up to 3 s for the expanded rows to be laid out.
        app.waitFor(() -> list.getChildCount() > position, 3000);
        list.performItemClick(list.getChildAt(position), position, position);
        // Opening a document closes the drawer; the wait lasts until the drawer has settled
        // closed.
        assertTrue(app.drawerSettles(false));
    }

    private <T extends View> T action(int id) {
        // actionRoot holds the screen opened from the drawer.
        return BaseActivity.actionRoot.findViewById(id);
    }

    private String clip() {
        // Reads the text of the first item of the primary clip.
        return ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean toast(String text) throws Exception {
        return app.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000); // the guide's toast waits for the 801 reply
    }

    /** The last ACTION_VIEW Intent the app started since the last call, or null. */
    private Intent viewIntent() {
        Intent view = null;
        // Drains the whole queue of started activities, so the next call only sees activities
        // started after this one. The last ACTION_VIEW found wins.
        for (Intent next; (next = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) view = next;
        }
        return view;
    }

    @Test
    public void job() throws Exception {
        start();
        openDocument(1);
        assertEquals(app.activity.getString(R.string.doc_long_short_title), ((TextView) action(R.id.tv_title)).getText().toString());
        assertEquals(app.activity.getString(R.string.doc_long_short_content), ((TextView) action(R.id.tv_doc)).getText().toString());
        action(R.id.btn_home).performClick();
        // Home clears actionView, the static reference to the open screen.
        assertNull(BaseActivity.actionView);

        assertTrue(app.openDrawer());
        app.click("Subscription");
        assertTrue(app.texts().toString(), app.waitForText("Min deposit = 30 CBT"));
        // A new account shows a zero deposit against a minimum of 30 CBT, at one day per CBT.
        assertTrue(app.texts().containsAll(List.of("00:00", "Your deposit = 0 CBT", "1 CBT = 1 DAY")));
        action(R.id.iv_qr_wallet_address).performClick();
        assertTrue(toast(app.activity.getString(R.string.toast_clipboard_clip_address)));
        // Tapping the QR image copies the server's wallet address.
        assertEquals(app.server.walletAddress, clip());
    }

    @Test
    public void documentCopiesItsTextItsGuideIsToComeAndThePrivacyPolicyHasNoGuide() throws Exception {
        start();
        openDocument(3);
        assertEquals(app.activity.getString(R.string.doc_start_title), ((TextView) action(R.id.tv_title)).getText().toString());
        action(R.id.container_content).performClick();
        assertTrue(toast(app.activity.getString(R.string.toast_clipboard_clip_text)));
        assertEquals(app.activity.getString(R.string.doc_start_content), clip());
        app.click("VIDEO");
        assertTrue(toast("there will be a video guide"));
        // The video button only shows a toast; no view Intent is started.
        assertNull(viewIntent());

        assertTrue(app.openDrawer());
        app.click("Privacy policy");
        assertTrue(app.waitForText(app.activity.getString(R.string.privacy_policy_title)));
        // The privacy policy hides the video button.
        assertEquals(View.GONE, action(R.id.btn_youtube).getVisibility());
    }

    @Test
    public void telegramOpensTheSubscriptionWhileUnpaidAndTheChatOncePaid() throws Exception {
        start();
        app.click("Telegram");
        // While unpaid, the chat entry opens the subscription screen instead, with the trial
        // button shown.
        assertTrue(app.texts().toString(), app.waitForText("Min deposit = 30 CBT"));
        assertTrue(action(R.id.btn_trial).isShown());
        assertNull(viewIntent());
        action(R.id.btn_home).performClick();

        // From now on the server reports a subscription ending one day (86,400,000 ms) ahead.
        app.server.subscriptionTimestamp = System.currentTimeMillis() + 86_400_000L;
        assertTrue(app.openDrawer());
        app.click("Telegram");
        // A one-cell array lets the lambda hand back the Intent it found.
        Intent[] chat = new Intent[1];
        assertTrue(app.waitFor(() -> (chat[0] = viewIntent()) != null, 10000));
        // The view Intent is addressed to one app package and carries an https link.
        assertEquals("org.telegram.messenger", chat[0].getPackage());
        assertTrue(chat[0].getDataString().startsWith("https://t.me/"));

        assertTrue(app.openDrawer());
        app.click("Subscription");
        TextView timer = action(R.id.tv_timer);
        String first = timer.getText().toString();
        // One day left, minus the seconds already passed, reads 23:59:ss.
        assertTrue(first, first.startsWith("23:59:"));
        // The text changing within 5 s shows the timer ticks.
        assertTrue(app.waitFor(() -> !first.equals(timer.getText().toString()), 5000));
        assertFalse(action(R.id.btn_trial).isShown());
    }

    @Test
    public void trialRequestIsAnsweredBy702WhichUpdatesTheScreen() throws Exception {
        start();
        app.click("Subscription");
        assertTrue(app.waitForText("Your deposit = 0 CBT"));
        // A zero deposit is drawn in the error colour.
        assertEquals(app.activity.getColor(R.color.error), ((TextView) action(R.id.tv_deposit)).getCurrentTextColor());
        // The server's deposit for the 702 reply, which the screen shows as 40 CBT.
        app.server.tokenDeposit = new BigDecimal(40_000_000);
        app.click("Trial");
        // The trial first asks for confirmation in a dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppDriver.find(dialog, "Activate ONE day trial?"));
        AppDriver.find(dialog, "ACTIVATE").performClick();
        assertTrue(app.texts().toString(), app.waitForText("Your deposit = 40 CBT"));
        // After the 702 reply the deposit switches to the textPrimary colour, and the trial button
        // stays shown.
        assertEquals(app.activity.getColor(R.color.textPrimary), ((TextView) action(R.id.tv_deposit)).getCurrentTextColor());
        assertTrue(action(R.id.btn_trial).isShown());
    }

    /** Back closes the open drawer; on the main screen it then leaves the activity. */
    @Test
    public void backClosesTheDrawerThenLeaves() throws Exception {
        start();
        app.activity.onBackPressed();
        assertTrue(app.drawerSettles(false));
        // The first back only closes the drawer and does not finish the activity.
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void signOutClearsTheViewsAndSignsInAgain() throws Exception {
        start();
        app.click("Sign out");
        ShadowActivity shadow = shadowOf(app.activity);
        // Sign-out ends by starting a sign-in activity for a result.
        assertTrue(app.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 10000));
        assertNull(GoogleSignIn.getLastSignedInAccount(app.activity));
        assertNull(BaseActivity.backwardView);
        // The drawer's views are emptied and the balance disappears from the screen.
        assertEquals(0, BaseActivity.navStart.getChildCount());
        assertFalse(app.texts().contains("USDT"));

        // Answering that request with id 1002 plays a sign-in as another account, which the server
        // then records as its userId.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "1002"));
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("USDT"), 20000));
        assertEquals("1002", app.server.userId);
        assertTrue(app.openDrawer());
    }
}
