package com.studio.clubok.cryptobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BotClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StandIns;
import stub.server.TradingServer;

/**
 * The host's part for tests and the launcher: starts the stand-ins, launches MainActivity_,
 * answers the sign-in Intent as the device's account picker would and runs the main looper.
 */
public class AppDriver {
    public final StandIns standIns;
    public final TradingServer server;
    public final ActivityController<MainActivity_> controller;
    public final MainActivity_ activity;

    public AppDriver(String accountId) throws Exception {
        // Material's SnackbarManager outlives a test: an earlier test's message would stay the
        // current one and hold back this test's messages.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // So do the screens an earlier test left shown, which a fresh process would not have.
        BaseActivity.actionView = BaseActivity.backwardView = null;
        standIns = StandIns.start();
        server = standIns.server;
        System.setProperty("address.url", standIns.addressUrl);
        System.setProperty("scanner.url", standIns.scannerUrl);
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent account = new Intent();
        if (accountId != null) {
            account.putExtra("id", accountId).putExtra("email", accountId + "@example.org");
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, account);
    }

    /** Runs the main looper until the condition holds; false after the time is up. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public boolean waitForText(String text) throws InterruptedException {
        return waitFor(() -> texts().contains(text), 15000);
    }

    /** The texts of the views that are shown, in screen order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text + " in " + texts());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** The shown view under view whose text is text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the main screen's home button, which opens the drawer. */
    public boolean openDrawer() throws InterruptedException {
        BaseActivity.backwardRoot.findViewById(R.id.btn_home).performClick();
        return drawerSettles(true);
    }

    /** Waits for the drawer's slide, running its frames as the display would. */
    public boolean drawerSettles(boolean open) throws InterruptedException {
        return waitFor(() -> {
            BaseActivity.drawerLayout.computeScroll();
            return BaseActivity.drawerLayout.isDrawerOpen(Gravity.START) == open;
        }, 5000);
    }

    public void close() {
        BaseActivity.dismissDialog();
        if (BotClient.getInstance() != null) BotClient.getInstance().shutdown();
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        standIns.stop();
    }
}
