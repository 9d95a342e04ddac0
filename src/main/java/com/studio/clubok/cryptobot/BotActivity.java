/*
 * Sets up the bot's notification channels, follows the bot client's event stream, and turns events
 * and status codes into screens, dialogs and short messages. After sign-in, onSignedIn either
 * reuses the current BotClient or creates one. In both cases it takes the client's protocol
 * subject as eventBus and subscribes, so handleEvent runs on the main thread for each event. A new
 * client is then started; a reused one is restarted and shown at once. The session, eventBus,
 * subscriptions and bot fields from BaseActivity are the shared state, and onSignedOut shuts the
 * session down and clears every view.
 */
package com.studio.clubok.cryptobot;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.screen.ApiKeyScanScreenContainer;
import com.studio.clubok.cryptobot.screen.DocumentScreen;
import com.studio.clubok.cryptobot.screen.ErrorListScreen;
import com.studio.clubok.cryptobot.screen.MultiBotScreen;
import com.studio.clubok.cryptobot.screen.StatisticsView;
import com.studio.clubok.cryptobot.screen.SubscriptionScreen;
import com.studio.clubok.cryptobot.screen.TradeLogScreen;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

@SuppressLint("Registered")
public class BotActivity extends BaseActivity {
    public void showApiSetup() {
        showActionView(ApiKeyScanScreenContainer.create(this, this), null);
    }

    /**
     * Each create*Channel helper passes a fixed channel id, visible name, description and raw
     * sound resource to createChannel; notifications reach one of these channels through the
     * matching id string.
     */
    private void createAdminChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "ADMIN", "ADMIN", "admin notifications", R.raw.admin);
    }

    private void createServerBootstrapChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "SERVER_BOOTSTRAP", "SERVER BOOTSTRAP", "server start", R.raw.bootstrap);
    }

    private void createDealStartChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "DEAL_START", "DEAL START", "on deal started", R.raw.deal_start);
    }

    /**
     * NotificationChannel exists only from Android O, so below that level no channel is made.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The same attributes serve every channel.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            createAdminChannel(notificationManager, audioAttributes);
            createServerBootstrapChannel(notificationManager, audioAttributes);
            createServerShutdownChannel(notificationManager, audioAttributes);
            createDealStartChannel(notificationManager, audioAttributes);
            createProfitChannel(notificationManager, audioAttributes);
            createSafetyChannel(notificationManager, audioAttributes);
            createStopLossChannel(notificationManager, audioAttributes);
            createSwitchingChannel(notificationManager, audioAttributes);
            createActivatingChannel(notificationManager, audioAttributes);
        }
    }

    private void createProfitChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "PROFIT", "PROFIT", "deal finished with PROFIT", R.raw.profit);
    }

    private void createSafetyChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "SAFETY", "SAFETY", "SAFETY order completed", R.raw.safety);
    }

    private void createServerShutdownChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "SERVER_SHUTDOWN", "SERVER SHUTDOWN", "server shutdown for restart", R.raw.shutdown);
    }

    private void createStopLossChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "STOP_LOSS", "STOP LOSS", "deal finished with STOP LOSS", R.raw.stop_loss);
    }

    private void createActivatingChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        // ACTIVATING reuses the switching sound, so activating and switching events sound the
        // same.
        createChannel(notificationManager, audioAttributes, "ACTIVATING", "ACTIVATING", "strategy activating", R.raw.switching);
    }

    private void createSwitchingChannel(NotificationManager notificationManager, AudioAttributes audioAttributes) {
        createChannel(notificationManager, audioAttributes, "SWITCHING", "SWITCHING", "strategy switching", R.raw.switching);
    }

    private void createChannel(NotificationManager notificationManager, AudioAttributes audioAttributes, String channelId, String channelName, String description, int soundResId) {
        // The version check is repeated so this method is guarded on its own. A channel already
        // registered under this id is skipped, so later edits to its name, description or sound
        // here do not change it on a device that already has it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundResId), audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * eventBus must be set before this runs, and onSignedIn does that on both of its paths.
     */
    private void subscribeToEvents() {
        Disposable subscription = this.subscriptions;
        // A new subscription is made only when none exists or it is disposed. A repeat call
        // while the old one is live keeps the old one.
        if (subscription == null || subscription.isDisposed()) {
            // Events are observed on the main thread because handleEvent shows messages and swaps
            // screens. The returned Disposable is kept so that later calls can tell whether a live
            // subscription exists.
            this.subscriptions = this.eventBus.observeOn(AndroidSchedulers.mainThread()).subscribe(protocol -> handleEvent(protocol));
        }
    }

    /**
     * Checks go in a fixed order. A snack message wins, then an error message, then the numeric
     * key. For example, an event with both a snack message and key 100 only shows the snack and
     * never calls showBot.
     */
    private void handleEvent(EventProtocol eventProtocol) {
        String snackMessage = eventProtocol.snackMessage;
        if (snackMessage != null) {
            showShortMessage(snackMessage);
            return;
        }
        String errorMessage = eventProtocol.errorMessage;
        if (errorMessage != null) {
            showLongMessage(errorMessage);
            return;
        }
        // Only keys 100, 102, 103 and 104 are acted on; any other key is ignored.
        int key = eventProtocol.key;
        if (key == 100) {
            showBot();
            return;
        }
        if (key == 103) {
            // For key 103, a running bot leads to the deals screen with the loading view and
            // action view cleared, and a bot waiting for API keys leads to API setup. Any other
            // bot status does nothing.
            if (eventProtocol.botStatus == MultiBot.STATUS_RUN) {
                showShortMessage("Api add");
                showDeals();
                hideLoading();
                clearActionView();
            } else if (eventProtocol.botStatus == MultiBot.STATUS_INIT_API) {
                showApiSetup();
            }
        } else if (key == 104) {
            showShortMessage("Api key reset");
        } else if (key == 102) {
            requestSignIn();
        }
    }

    /**
     * Confirming the reset dialog only sends a bot status request through the session.
     */
    private void onResetConfirmed(View view) {
        this.session.sendBotStatusRequest();
    }

    /**
     * Channels are created before initialize runs. MainActivity_ calls this from onViewChanged,
     * which fires once the layout has been set.
     */
    void setUpNotifications() {
        createNotificationChannels();
        initialize();
    }

    /**
     * Loading is hidden first, then the side menu and the deals screen are shown.
     */
    public void showBot() {
        AppUtils.logDebug("SHOW BOT");
        hideLoading();
        // The bot must be taken from the session before showSideMenu.
        this.bot = this.session.bot;
        showSideMenu();
        showDeals();
    }

    /**
     * MainActivity_ calls this during injection, before super.onCreate runs.
     */
    public void initViews() {
        rememberContext();
    }

    public void showErrorLog() {
        showActionView(ErrorListScreen.create(this, this), null);
    }

    public void showTradeHistory() {
        showActionView(TradeLogScreen.createHistoryScreen(this, this), null);
    }

    /**
     * The deals screen goes into the backward view, while the other screens here use the action
     * view.
     */
    public void showDeals() {
        showBackwardView(MultiBotScreen.create(this, this), null);
    }

    public void showStatistics() {
        showActionView(StatisticsView.create(this, this), null);
    }

    public void showSubscription() {
        showActionView(SubscriptionScreen.create(this, this), null);
    }

    /**
     * An existing client is reused and shown at once: this activity subscribes to it and, since
     * the activity it served closed its connection on stop, reconnects it.
     */
    @Override
    public void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        BotClient instance = BotClient.getInstance();
        this.session = instance;
        // A new client is subscribed to before start is called, so the subscription already exists
        // while start runs.
        if (instance == null) {
            BotClient createdClient = BotClient.create(this, googleSignInAccount);
            this.session = createdClient;
            this.eventBus = createdClient.protocolSubject;
            subscribeToEvents();
            this.session.start();
            return;
        }
        // The reused client is shown at once with showBot, while a new client's screens wait for
        // its events.
        this.eventBus = instance.protocolSubject;
        subscribeToEvents();
        BotClient.onRestart();
        showBot();
    }

    /**
     * Status codes map to screens: 0 API setup, 1 deals, 100 statistics, 101 trade history, 102
     * error log, 104 settings. Any other code is ignored.
     */
    @Override
    public void onStatus(int status) {
        if (status != 0) {
            if (status != 1) {
                if (status != 100) {
                    if (status == 101) {
                        showTradeHistory();
                        return;
                    } else if (status == 102) {
                        showErrorLog();
                        return;
                    } else if (status == 104) {
                        showSubscription();
                    }
                    return;
                } else {
                    showStatistics();
                    return;
                }
            }
            showDeals();
            return;
        }
        showApiSetup();
    }

    @Override
    public void onMessage(String message) {
        showActionView(DocumentScreen.create(this, this, message), null);
    }

    @Override
    public void onStateChanged() {
        // Only the positive button is wired. Choosing YES sends a status request, and other
        // choices leave the keys untouched.
        Dialog dialog = new DialogView.Builder(this).setTitle("Reset API").setMessage("The API keys will be deleted.\nContinue?").setPositiveButton("YES", view -> onResetConfirmed(view)).getDialog();
        showDialog(dialog);
    }

    @Override
    public void onSignedOut() {
        AppUtils.logDebug("SHUT DOWN");
        // This assumes onSignedIn has already set session; if session is null, this line throws a
        // NullPointerException.
        this.session.shutdown();
        hideSideMenu();
        clearActionView();
        clearBackwardView();
    }
}
