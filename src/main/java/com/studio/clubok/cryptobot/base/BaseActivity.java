/*
 * Base activity that keeps the main screen's views, one dialog and one snackbar in static fields,
 * so the static helpers can be called from anywhere in the app. rememberContext must run before
 * the default-transition helpers and the *Res message helpers, because they read appContext.
 * initialize then binds the views and starts Google sign-in. startSignIn either reuses the last
 * signed-in account or launches the sign-in intent. onActivityResult sends that intent's result to
 * onSignInComplete and wraps every other result as an EventProtocol on eventBus. Subclasses react
 * through onSignedIn and onSignedOut, and Back handling defers to ReadyCheck views.
 */
package com.studio.clubok.cryptobot.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.transition.Scene;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.screen.DocumentationScreen;
import com.studio.clubok.cryptobot.screen.DrawerScreen;
import com.studio.clubok.cryptobot.callback.BaseCallback;
import com.studio.clubok.cryptobot.callback.MessageListener;
import com.studio.clubok.cryptobot.callback.ReadyCheck;
import com.studio.clubok.cryptobot.callback.ResponseListener;
import com.studio.clubok.cryptobot.callback.StateCallback;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.Subject;

public abstract class BaseActivity extends AppCompatActivity implements
        BaseCallback,
        StateCallback,
        MessageListener,
        ResponseListener {
    /**
     * Each root holds one scene view at a time, and actionView and backwardView track it, null
     * after a clear; being static, they are shared by every instance.
     */
    public static ViewGroup backwardRoot, actionRoot;
    public static View actionView, backwardView;
    /**
     * Set only by rememberContext and null until then; used for layout direction, string and
     * colour lookups.
     */
    private static Context appContext;
    private static CoordinatorLayout coordinatorLayout;
    /**
     * Only one dialog is tracked; showDialog replaces it and dismissDialog resets it to null.
     */
    private static Dialog dialog;
    /**
     * The most recent snackbar; the message helpers check it to queue a new message behind one
     * still on screen.
     */
    private static Snackbar snackbar;
    private static ProgressBar loadingBar;
    public BotClient session;
    public MultiBot bot;
    /**
     * signInRequestCode starts at 1 and is the only code onActivityResult routes to sign-in;
     * requestBase is copied into root frame views.
     */
    public int requestBase, signInRequestCode = 1;
    /**
     * Must be assigned before any non-sign-in activity result arrives, since onActivityResult
     * calls onNext on it without a null check.
     */
    public Subject<EventProtocol> eventBus;
    public Disposable subscriptions;
    public static DrawerLayout drawerLayout;
    public static FrameLayout navStart;

    /**
     * Dismisses only a dialog that is still showing, but clears the reference either way.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Needs bindViews to have run, since it uses drawerLayout and actionRoot.
     */
    public static void clearActionView() {
        AppUtils.hideKeyboard(drawerLayout);
        actionView = null;
        actionRoot.removeAllViews();
    }

    public static void clearBackwardView() {
        AppUtils.hideKeyboard(drawerLayout);
        backwardView = null;
        backwardRoot.removeAllViews();
    }

    /**
     * TransitionManager.go replaces actionRoot's content with v. With no transition given, v
     * slides from the start edge, resolved to LEFT in left-to-right layouts and RIGHT in
     * right-to-left ones. addTarget limits the slide to v.
     */
    public static void showActionView(View v, Transition transition) {
        AppUtils.hideKeyboard(drawerLayout);
        actionView = v;
        Scene scene = new Scene(actionRoot, v);
        if (transition == null) {
            Transition horizontalSlide = new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, appContext.getResources().getConfiguration().getLayoutDirection()));
            horizontalSlide.addTarget(v);
            transition = horizontalSlide;
        }
        TransitionManager.go(scene, transition);
    }

    /**
     * Same as showActionView but for backwardRoot, so a backward view and an action view can be
     * shown at once.
     */
    public static void showBackwardView(View v, Transition transition) {
        AppUtils.hideKeyboard(drawerLayout);
        backwardView = v;
        Scene scene = new Scene(backwardRoot, v);
        if (transition == null) {
            Transition horizontalSlide = new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, appContext.getResources().getConfiguration().getLayoutDirection()));
            horizontalSlide.addTarget(v);
            transition = horizontalSlide;
        }
        TransitionManager.go(scene, transition);
    }

    /**
     * Scheduled on the main thread so any thread may call it; the bar is only faded to alpha 0,
     * not removed from the layout.
     */
    public static void hideLoading() {
        AndroidSchedulers.mainThread().scheduleDirect(() -> loadingBar.animate().alpha(0).start());
    }

    /**
     * The task's result is not read: sign-out is followed by a fresh sign-in either way.
     */
    private void onSignOutComplete(Task<Void> task) {
        onSignedOut();
        startSignIn();
    }

    /**
     * Must follow setContentView with a layout that has these ids; the start drawer stays locked
     * closed until showSideMenu unlocks it.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        navStart = findViewById(R.id.navStart);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        actionRoot = findViewById(R.id.action_root);
        backwardRoot = findViewById(R.id.backward_root);
        loadingBar = findViewById(R.id.loadingBar);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        });
    }

    /**
     * Checks the start drawer first, so at most one drawer closes per call; returns false when
     * neither is open, letting Back fall through.
     */
    private boolean closeAnyDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Any dialog still showing is dismissed before the new one is stored and shown.
     */
    public static void showDialog(Dialog dialog) {
        if (BaseActivity.dialog != null && BaseActivity.dialog.isShowing()) {
            BaseActivity.dialog.dismiss();
        }
        BaseActivity.dialog = dialog;
        dialog.show();
    }

    public static void showLoading() {
        AndroidSchedulers.mainThread().scheduleDirect(() -> loadingBar.animate().alpha(1).start());
    }

    /**
     * Needs appContext, so it fails before rememberContext has run.
     */
    public static void showShortMessageRes(int resId) {
        showShortMessage(AppUtils.getStringRes(appContext, resId));
    }

    /**
     * Runs on the main thread. If a snackbar is still showing, the message waits: a callback on
     * that snackbar removes itself on dismissal and calls this method again, which re-checks.
     */
    public static void showShortMessage(final String m) {
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Wait for the current snackbar to go away before showing the next one
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            snackbar.removeCallback(this);
                            showShortMessage(m);
                        }
                    });
                    return;
                }
                // Despite the method name, the bar uses LENGTH_LONG.
                snackbar = Snackbar.make(coordinatorLayout, m, Snackbar.LENGTH_LONG);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // Hides the keyboard once this message goes away.
                        AppUtils.hideKeyboard(coordinatorLayout);
                    }
                });
                snackbar.show();
            }
        });
    }

    public static void showLongMessageRes(int resId) {
        showLongMessage(AppUtils.getStringRes(appContext, resId));
    }

    /**
     * Like showShortMessage, but the snackbar stays until the 10 s timer or CLOSE dismisses it,
     * and its text uses the error colour.
     */
    public static void showLongMessage(final String m) {
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Wait for the current snackbar to go away before showing the next one
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            snackbar.removeCallback(this);
                            showLongMessage(m);
                        }
                    });
                    return;
                }
                snackbar = Snackbar.make(coordinatorLayout, m, Snackbar.LENGTH_INDEFINITE);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(AppUtils.getColorRes(appContext, R.color.error));
                View snackbarView = snackbar.getView();
                // A local copy, so the timer always dismisses this snackbar even after the static
                // field points to a newer one.
                Snackbar longSnackbar = snackbar;
                Runnable closeRunnable = () -> longSnackbar.dismiss();
                // Runs after 10000 ms (10 s); CLOSE removes it first so the same call is not made
                // twice. The timer dismisses this snackbar only, never a newer one.
                snackbarView.postDelayed(closeRunnable, 10000L);
                snackbar.setAction("CLOSE", v -> {
                    snackbarView.removeCallbacks(closeRunnable);
                    snackbar.dismiss();
                });
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        AppUtils.hideKeyboard(coordinatorLayout);
                    }
                });
                snackbar.show();
            }
        });
    }

    /**
     * Must be called before any static helper that reads appContext.
     */
    public void rememberContext() {
        appContext = this;
    }

    /**
     * Views are bound first, so onSignInComplete's snackbars and the sign-in hooks find them in
     * place.
     */
    public void initialize() {
        bindViews();
        startSignIn();
    }

    public abstract void onSignedIn(GoogleSignInAccount account);

    public void addDrawerEnd(View v) {
    }

    /**
     * Replaces whatever the start drawer held with the menu screen, then unlocks the drawer so it
     * can be swiped open.
     */
    public void showSideMenu() {
        DocumentationScreen menu = DrawerScreen.create(appContext, this);
        navStart.removeAllViews();
        navStart.addView(menu);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
    }

    @Override
    public void closeDrawer(int gravity) {
        // gravity goes to the same drawerLayout call that closeAnyDrawer makes with Gravity.START
        // or Gravity.END.
        drawerLayout.closeDrawer(gravity);
    }

    /**
     * getResult throws ApiException when sign-in failed. Success passes the account to
     * handleAccount and then shows a short message; failure logs the status code and shows a long
     * error message instead.
     */
    public void onSignInComplete(final Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            AppUtils.logDebug("SIGNED IN SUCCESSFULLY");
            handleAccount(account);
            showShortMessageRes(R.string.toast_authentication_successful);
        } catch (ApiException e) {
            AppUtils.logDebug("SIGN IN RESULT: FAILED CODE = " + e.getStatusCode());
            showLongMessageRes(R.string.toast_authentication_failed);
        }
    }

    /**
     * Both sign-in paths request the default scopes plus email. With no stored account,
     * onSignedOut runs only when session is non-null, then the sign-in screen is launched for
     * signInRequestCode. A stored account goes straight to handleAccount without showing any UI.
     */
    public void startSignIn() {
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            AppUtils.logDebug("NOT SIGNED IN");
            if (session != null) {
                onSignedOut();
            }
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), signInRequestCode);
        } else {
            AppUtils.logDebug("SIGNED IN");
            handleAccount(account);
        }
    }

    /**
     * Reverses showSideMenu: empties the drawer and locks it closed again.
     */
    public void hideSideMenu() {
        navStart.removeAllViews();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == signInRequestCode) {
            onSignInComplete(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else {
            // Any other request code is wrapped as an EventProtocol and pushed to eventBus, which
            // frame views share through their host.
            EventProtocol protocol = new EventProtocol();
            protocol.requestCode = requestCode;
            protocol.resultCode = resultCode;
            protocol.intent = data;
            eventBus.onNext(protocol);
        }
    }

    @Override
    public void onBackPressed() {
        // A ReadyCheck action view takes priority and is cleared only when ready. A ReadyCheck
        // backward view that is not ready has gone back by itself; with a ready one, or none,
        // Back closes an open drawer, or else finishes the activity.
        if (actionView instanceof ReadyCheck) {
            if (((ReadyCheck) actionView).isReady()) {
                clearActionView();
            }
        } else if (!(backwardView instanceof ReadyCheck) || ((ReadyCheck) backwardView).isReady()) {
            if (!closeAnyDrawer()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A later activity subscribes to the client for itself.
        if (subscriptions != null) {
            subscriptions.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only the first denied permission, in request order, gets a message, because the loop breaks
     * there; if all are granted, no message is shown.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permission;
        for (int i = 0; i < permissions.length; i++) {
            permission = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showLongMessage(permission + " DINED");
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Forwards the restart to BotClient's static hook.
        BotClient.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwards the stop to BotClient's static hook.
        BotClient.onStop();
    }

    @Override
    public void openDrawer(int gravity) {
        drawerLayout.openDrawer(gravity);
    }

    public void removeDrawer(View v) {
    }

    public abstract void onSignedOut();

    /**
     * Subclasses can override this to act on the account before or instead of onSignedIn.
     */
    public void handleAccount(GoogleSignInAccount account) {
        onSignedIn(account);
    }

    /**
     * Forces a fresh choice of account: it signs out first, so the following startSignIn finds no
     * stored account and launches the sign-in screen.
     */
    public void requestSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Task<Void> task = mGoogleSignInClient.signOut();
        // The result always goes to onSignOutComplete, which ignores it and restarts sign-in.
        task.addOnCompleteListener(this, this::onSignOutComplete);
    }
}
