/*
 * Keeps one app-wide client that connects to the trading-bot server, sends it requests and fans
 * the server's events out to the rest of the app. start runs initialize on an io thread, which
 * fetches a Firebase token, builds and bootstraps the MultiBot, downloads the server's host and
 * port and opens a NettyClient. Incoming messages arrive through onResponse, are routed by key in
 * dispatchEvent, update the balance fields or the bot, and are then published on protocolSubject.
 * Outgoing calls either go through send, which does not wait, or through request, which returns
 * the server's reply and is wrapped in an Observable running on Schedulers.io(). onStop and
 * onRestart close and reopen the connection with the stored address, and shutdown tears everything
 * down.
 */
package com.studio.clubok.cryptobot.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.convert.Denomination;
import com.studio.clubok.cryptobot.network.ClientCallback;
import com.studio.clubok.cryptobot.network.NettyClient;
import com.studio.clubok.cryptobot.protocol.DealParams;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.Guide;
import com.studio.clubok.cryptobot.protocol.Settings;
import com.studio.clubok.cryptobot.protocol.User;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.studio.clubok.cryptobot.util.AppUtils.logDebug;
import static com.studio.clubok.cryptobot.util.AppUtils.printError;

/**
 * Singleton reached through create and getInstance; as the ClientCallback of its NettyClient it
 * receives connection, response and failure callbacks on the network side.
 */
public class BotClient implements ClientCallback {

    /**
     * Set by create and cleared by shutdown, so after shutdown getInstance returns null and the
     * static onStop and onRestart do nothing.
     */
    private static BotClient instance;
    /**
     * Read from a boolean resource; it selects the address file and turns on logging of every
     * message read in onResponse.
     */
    public boolean debug;
    public int versionCode;
    public BigDecimal pricePerDay;
    public Denomination token;
    /**
     * Serialized in the constructor so that events emitted from the network callback thread and
     * from io threads reach subscribers one at a time.
     */
    public Subject<EventProtocol> protocolSubject;
    public BigDecimal minDeposit; //минимальный депозит
    public BigDecimal tokenBalance; //баланс
    public BigDecimal tokenDeposit; //депозит
    public String tokenAddress;
    public String tokenSymbol;
    /**
     * Compared with System.currentTimeMillis in checkSubscription, so it holds epoch milliseconds;
     * it is 0 until a balance is first applied.
     */
    public long subscriptionTimestamp;
    public String walletAddress;
    /**
     * Created in initialize before the connection opens; the handlers and most requests
     * dereference it, so they expect initialize to have got that far.
     */
    public MultiBot bot;
    public User user;
    public String firebaseToken;
    /**
     * Written under the instance lock by initialize and onRestart; onConnected is synchronized on
     * the same instance, so it cannot send before this is stored.
     */
    private NettyClient connection;
    /**
     * Kept after the first download so onRestart can reconnect without fetching the address file
     * again; it stays null if that download failed.
     */
    private ServerAddress serverAddress;
    private SharedPreferences preferences;

    /**
     * Reads the settings the User needs and loads any cached Firebase token, but opens no
     * connection; networking begins only with start.
     */
    private BotClient(Context context, GoogleSignInAccount account) {
        debug = AppUtils.getBooleanRes(context, R.bool.isDebug);
        versionCode = AppUtils.getFixedCode();
        preferences = AppUtils.getUserPreferences(context);
        String fixedAndroidId = AppUtils.getAndroidId(context);
        Locale locale = AppUtils.getSystemLocale();
        String country = locale.getISO3Country();
        String language = locale.getISO3Language();
        // Null on the first launch; fetchFirebaseToken then tries to obtain one and saves it under
        // the same preference key.
        firebaseToken = preferences.getString("fireBaseToken", null);
        user = new User(account, fixedAndroidId, country, firebaseToken);
        protocolSubject = PublishSubject.<EventProtocol>create().toSerialized();
    }

    /**
     * Copies the balance, deposit and subscription time from a server message. The fields are set
     * before the log lines call toPlainString, so a message without a balance leaves nulls stored
     * and then throws; the callers catch this and emit an error event.
     */
    private void applyBalance(EventProtocol protocol) {
        tokenBalance = protocol.tokenBalance;
        tokenDeposit = protocol.tokenDeposit;
        subscriptionTimestamp = protocol.subscriptionTimestamp;
        AppUtils.logDebug(" > tokenBalance " + tokenBalance.toPlainString());
        AppUtils.logDebug(" > tokenDeposit " + tokenDeposit.toPlainString());
    }

    /**
     * Sends key 504 with the user, bot and deal over the waiting request path. Like the other
     * request helpers, a failure is not thrown: the exception is stored on the outgoing message,
     * which is returned so the Observable subscriber always gets an EventProtocol.
     */
    private EventProtocol requestDealDelete(Deal deal) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 504;
            request.userId = user.userId;
            request.botId = bot.botId;
            request.deal = deal;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            // Runs on success and failure alike, so every showLoading in these helpers is paired
            // with a hideLoading.
            BaseActivity.hideLoading();
        }
    }

    private void applyWalletAddress(EventProtocol protocol) {
        walletAddress = protocol.walletAddress;
        AppUtils.logDebug(" > walletAddress " + walletAddress);
    }

    /**
     * Opens a fresh NettyClient to the stored address and replaces the field; it does not close
     * the old one, which onStop has already done when the two are called in that order.
     */
    public static void onRestart() {
        logDebug("--- onRestart ---");
        BotClient instance = BotClient.getInstance();
        if (instance != null && instance.serverAddress != null) {
            synchronized (instance) { // onConnected waits until the connection is stored
                instance.connection = NettyClient.create(instance, instance.serverAddress.host, instance.serverAddress.port);
            }
        }
    }

    /**
     * Waits for the key 205 reply for one quote and hands it to the bot before returning it.
     */
    private EventProtocol requestAlgorithmList(int quoteId) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 205;
            request.userId = user.userId;
            request.quoteId = quoteId;
            // The reply replaces the outgoing message, so if setAlgorithmList throws, the
            // exception is stored on the reply rather than on the request.
            request = request(request);
            bot.setAlgorithmList(false, request);
            return request;
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Used for incoming key 102, which is published as is with no change to local state.
     */
    private void forwardEvent(EventProtocol protocol) {
        emit(protocol);
    }

    /**
     * Unlike the other request helpers, it shows no loading indicator and sends no user id, only
     * the guide under key 801; failures are printed and returned on the message.
     */
    private EventProtocol requestGuide(Guide guide) {
        EventProtocol request = new EventProtocol();
        try {
            request.key = 801;
            request.guide = guide;
            return request(request);
        } catch (Exception e) {
            AppUtils.printError(e);
            request.setException(e);
            return request;
        }
    }

    /**
     * Waits for the key 406 reply carrying the deal parameters; the result or the exception comes
     * back on an EventProtocol.
     */
    private EventProtocol requestDealParams(DealParams params) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 406;
            request.userId = user.userId;
            request.dealParams = params;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Asks for key 501 records of this bot between timeStart and timeEnd and waits for the reply.
     */
    private EventProtocol requestHistory(long timeStart, long timeEnd) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 501;
            request.userId = user.userId;
            request.botId = bot.botId;
            request.timeStart = timeStart;
            request.timeEnd = timeEnd;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Waits for the key 601 reply for this user and bot.
     */
    private EventProtocol requestErrorLogs() {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 601;
            request.userId = user.userId;
            request.botId = bot.botId;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Key 110 handler: the bot updates its balance from the message before subscribers see it, so
     * they read the new state. No catch here, so an exception from the bot reaches the network
     * callback.
     */
    private void handleBalanceUpdate(EventProtocol protocol) {
        bot.updateBalance(protocol);
        emit(protocol);
    }

    /**
     * Waits for the key 502 reply for this user and bot.
     */
    private EventProtocol requestDeals() {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 502;
            request.userId = user.userId;
            request.botId = bot.botId;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Sends one Settings under key 302 and waits for the reply.
     */
    private EventProtocol requestAlgorithmSettings(Settings settings) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 302;
            request.userId = user.userId;
            request.algorithmSettings = settings;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Key 702 handler: applies the balance and publishes the message; if applying fails, a
     * separate error message is published in its place.
     */
    private void handleBalanceSync(EventProtocol response) {
        try {
            applyBalance(response);
            emit(response);
        } catch (Exception e) {
            printError(e);
            EventProtocol error = new EventProtocol();
            error.setException(e);
            emit(error);
        }
    }

    /**
     * Sends a whole list of Settings in one key 304 request and waits for the reply.
     */
    private EventProtocol requestAlgorithmSettingsList(List<Settings> settingsList) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 304;
            request.userId = user.userId;
            request.algorithmSettingsList = settingsList;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Sends one Settings under key 301 and waits for the reply.
     */
    private EventProtocol requestAlgorithmCreate(Settings settings) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 301;
            request.userId = user.userId;
            request.algorithmSettings = settings;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Sends key 505 with the user, bot and deal and waits for the reply.
     */
    private EventProtocol requestDealUpdate(Deal deal) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 505;
            request.userId = user.userId;
            request.botId = bot.botId;
            request.deal = deal;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    // Downloads the JSON description of the server's host and port
    private ServerAddress fetchServerAddress() throws Exception {
        // The debug resource picks between two address files.
        String urlString = this.debug ? "https://downloads.example/bot_debug.txt?raw=1"
                : "https://downloads.example/bot.txt?raw=1";
        // A JVM system property named address.url, when set, overrides both built-in addresses.
        urlString = System.getProperty("address.url", urlString);

        String line;
        StringBuilder buf = new StringBuilder();

        // openStream blocks until the download finishes, which is one reason initialize runs on an
        // io thread.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlString).openStream()))) {
            // Lines are joined without separators, which is harmless for JSON whose line breaks
            // fall between tokens.
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            // The text must be one JSON object with host and port; ServerAddress throws
            // JSONException when either is absent.
            JSONObject json = new JSONObject(buf.toString());
            return new ServerAddress(json);

        } catch (Exception e) {
            // A FileNotFoundException, as the platform's HTTP stream raises when the file is
            // missing, becomes a message asking the user to update; any other error is rethrown
            // unchanged.
            if (e instanceof FileNotFoundException) {
                throw new Exception("PLEASE UPDATE APPLICATION");
            }
            throw e;
        }
    }

    /**
     * Routes each server message by key to its handler; a key with no case is dropped without
     * being published.
     */
    private void dispatchEvent(EventProtocol protocol) {
        // Several keys here are also sent by this class: 102 by signOut, 103 by sendApiKey, 104 by
        // sendBotStatusRequest, 110 by sendAssetChange, 202 by sendQuoteSettingsUpdate and 306 by
        // sendAlgorithmUpdate.
        switch (protocol.key) {
            case 100:
                handleHandshake(protocol);
                return;
            case 101:
                handleReconnect(protocol);
                return;
            case 102:
                forwardEvent(protocol);
                return;
            case 104:
                handleBotStatus(protocol);
                return;
            case 103:
                handleApiKeyInit(protocol);
                return;
            case 202:
                handleQuoteUpdate(protocol);
                return;
            case 702:
                handleBalanceSync(protocol);
                return;
            case 110:
                handleBalanceUpdate(protocol);
                return;
            case 306:
                handleAlgorithmUpdate(protocol);
                return;
            case 411:
                handleStopLossChanged(protocol);
                return;
            case 0:
                handleExternalEvent(protocol);
                return;
        }
    }

    /**
     * Key 306 handler: when algorithm data is present, it updates that algorithm in the bot's map
     * and sets updateBalance on the message before publishing it. The id must be in the map, or
     * the call on the missing algorithm throws.
     */
    private void handleAlgorithmUpdate(EventProtocol protocol) {
        if (protocol.algorithmData != null) {
            Integer algorithmId = protocol.algorithmData.algorithmId;
            Algorithm algorithm = bot.algorithm_map.get(algorithmId);
            algorithm.setMartingale(protocol.algorithmData);
            protocol.updateBalance = true;
        }
        emit(protocol);
    }

    /**
     * Key 0 handler: the bot processes the event first, then it is published.
     */
    private void handleExternalEvent(EventProtocol protocol) {
        bot.onExternalEvent(protocol);
        emit(protocol);
    }

    /**
     * Key 202 handler: same pattern as the algorithm update, but against the bot's quote map and
     * quote data.
     */
    private void handleQuoteUpdate(EventProtocol protocol) {
        if (protocol.quoteData != null) {
            Integer quoteId = protocol.quoteData.quoteId;
            Quote quote = bot.quote_map.get(quoteId);
            quote.setMartingale(protocol.quoteData);
            protocol.updateBalance = true;
        }
        emit(protocol);
    }

    /**
     * Only closes the connection; the bot, subject and singleton remain, so onRestart can
     * reconnect later.
     */
    public static void onStop() {
        logDebug("--- onStop ---");
        BotClient instance = BotClient.getInstance();
        if (instance != null && instance.connection != null) {
            instance.connection.shutdown();
        }
    }

    /**
     * Key 411 handler: passes the data to the algorithm and attaches that Algorithm to the
     * message, so subscribers get the updated object directly.
     */
    private void handleStopLossChanged(EventProtocol protocol) {
        if (protocol.algorithmData != null) {
            Integer algorithmId = protocol.algorithmData.algorithmId;
            Algorithm algorithm = bot.algorithm_map.get(algorithmId);
            algorithm.onStopLossChanged(protocol.algorithmData);
            // Set only when algorithm data was present; otherwise the message is published without
            // it.
            protocol.algorithm = algorithm;
        }
        emit(protocol);
    }

    /**
     * Replaces any previous instance without shutting it down; call start afterwards to connect.
     */
    public static BotClient create(Context context, GoogleSignInAccount account) {
        BotClient.instance = new BotClient(context, account);
        return instance;
    }

    /**
     * Every event and error leaves this class through this call.
     */
    private void emit(EventProtocol protocol) {
        protocolSubject.onNext(protocol);
    }

    /**
     * Key 101 handler: on success it updates wallet, balance, pricing and the bot's reconnect
     * state but publishes nothing; only a message carrying an error, or a local exception, reaches
     * subscribers.
     */
    private void handleReconnect(EventProtocol response) {
        try {
            if (response.errorMessage == null) {
                applyWalletAddress(response);
                applyBalance(response);
                applyPricing(response);
                bot.setReconnectData(response);
            } else {
                emit(response);
            }
        } catch (Exception e) {
            printError(e);
            EventProtocol error = new EventProtocol();
            error.setException(e);
            emit(error);
        }
    }

    /**
     * Called from onConnected. A botStatus of 0 sends key 100, whose reply goes to
     * handleHandshake; any other value sends key 101, lets the bot add its reconnect data, and the
     * reply goes to handleReconnect. For example, the first connection after bootstrap sends 100
     * when bootstrap leaves the status at 0, while a reconnect after key 104 has set it to a
     * non-zero value sends 101.
     */
    private void sendConnectRequest() {
        EventProtocol protocol = new EventProtocol();
        if (bot.botStatus == 0) {
            protocol.key = 100;
            protocol.versionCode = versionCode;
            protocol.userId = user.userId;
            protocol.user = user;
        } else {
            protocol.key = 101;
            protocol.versionCode = versionCode;
            protocol.userId = user.userId;
            protocol.user = user;
            bot.sendReconnectMessage(protocol);
        }
        send(protocol);
    }

    public static BotClient getInstance() {
        return instance;
    }

    /**
     * Key 104 handler: the bot's status changes only on an error-free message, which decides
     * whether the next connection sends key 100 or 101.
     */
    private void handleBotStatus(EventProtocol protocol) {
        try {
            if (protocol.errorMessage == null) {
                bot.botStatus = protocol.botStatus;
            }
            emit(protocol);
        } catch (Exception e) {
            printError(e);
            EventProtocol error = new EventProtocol();
            error.setException(e);
            emit(error);
        }
    }

    /**
     * Key 100 handler: on success it builds the token Denomination first, then applies wallet,
     * balance and pricing, then gives the data to the bot; the message is published whether or not
     * it carried an error.
     */
    private void handleHandshake(EventProtocol response) {
        try {
            if (response.errorMessage == null) {
                initToken(response);
                applyWalletAddress(response);
                applyBalance(response);
                applyPricing(response);
                bot.setHandshakeData(response);
            }
            emit(response);
        } catch (Exception e) {
            printError(e);
            EventProtocol error = new EventProtocol();
            error.setException(e);
            emit(error);
        }
    }

    /**
     * Key 103 handler; its hideLoading matches the showLoading in sendApiKey, which sends without
     * waiting and so cannot hide the indicator itself.
     */
    private void handleApiKeyInit(EventProtocol response) {
        BaseActivity.hideLoading();
        try {
            if (response.errorMessage == null) {
                bot.setInitApiKeyData(response);
            }
            emit(response);
        } catch (Exception e) {
            printError(e);
            EventProtocol error = new EventProtocol();
            error.setException(e);
            emit(error);
        }
    }

    /**
     * Builds the Denomination from the handshake's token address, symbol and decimals; it is
     * rebuilt on each successful key 100 reply.
     */
    private void initToken(EventProtocol protocol) {
        logDebug(" > init token");
        tokenAddress = protocol.tokenAddress;
        tokenSymbol = protocol.tokenSymbol;
        token = new Denomination(tokenAddress, tokenSymbol, protocol.tokenDecimals);
    }

    /**
     * Runs on an io thread from start; any failure along the way is published as an error event
     * instead of being thrown.
     */
    private void initialize() {
        BaseActivity.showLoading();
        try {
            // Done first so the User carries the token, if one is obtained, before the connect
            // request is sent.
            fetchFirebaseToken();
            bot = new MultiBot(this, protocolSubject);
            bot.bootstrap();
            serverAddress = fetchServerAddress();
            // The bot must exist before the connection is opened, because onConnected calls
            // sendConnectRequest, which reads bot.botStatus. The server address is stored first so
            // that onRestart can later reconnect without downloading it again. onConnected may run
            // before create returns, so it waits on this lock until the connection is stored.
            synchronized (this) {
                connection = NettyClient.create(this, serverAddress.host, serverAddress.port);
            }
        } catch (Exception e) {
            EventProtocol error = new EventProtocol();
            error.setException(e);
            emit(error);
        }
    }

    private void fetchFirebaseToken() {
        if (firebaseToken == null) {
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            try {
                // Waits at most 500 ms; on timeout or failure the exception is printed and startup
                // goes on with a null token.
                firebaseToken = Tasks.await(task, 500, TimeUnit.MILLISECONDS);
                logDebug(" > fireBaseToken:       " + firebaseToken);
                user.fireBaseToken = firebaseToken;
                // Saved so later launches load it in the constructor and skip this wait.
                preferences.edit().putString("fireBaseToken", firebaseToken).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends key 303 with the Settings and waits for the reply.
     */
    private EventProtocol requestAlgorithmUpdate(Settings settings) {
        BaseActivity.showLoading();
        EventProtocol request = new EventProtocol();
        try {
            request.key = 303;
            request.userId = user.userId;
            request.algorithmSettings = settings;
            return request(request);
        } catch (Exception e) {
            request.setException(e);
            return request;
        } finally {
            BaseActivity.hideLoading();
        }
    }

    /**
     * Stores daily price and minimum deposit from a key 100 or 101 reply; as in applyBalance, a
     * missing value is stored and then throws at the log line.
     */
    private void applyPricing(EventProtocol protocol) {
        pricePerDay = protocol.pricePerDay;
        minDeposit = protocol.minDeposit;
        logDebug("minDeposit  " + minDeposit.toPlainString());
        logDebug("pricePerDay " + pricePerDay.toPlainString());
    }

    /**
     * Asks the server only when the stored subscription time has passed. With
     * subscriptionTimestamp still 0, any current time is greater, so key 701 is sent; with a time
     * in the future, the empty outgoing message is returned without contacting the server.
     */
    private EventProtocol checkSubscription() {
        EventProtocol request = new EventProtocol();
        try {
            if (System.currentTimeMillis() > subscriptionTimestamp) {
                request.key = 701;
                request.userId = user.userId;
                request = request(request);
                // A non-null reply updates the local balance, deposit and subscription time before
                // it is returned.
                if (request != null) {
                    applyBalance(request);
                }
            }
            return request;
        } catch (Exception e) {
            printError(e);
            request.setException(e);
            return request;
        }
    }

    /**
     * Completes the subject so subscribers get onComplete, shuts down the bot and connection, and
     * clears the singleton; create is needed to use the client again.
     */
    public void shutdown() {
        if (protocolSubject != null) {
            protocolSubject.onComplete();
        }
        if (bot != null) {
            bot.shutdown();
        }
        if (connection != null) {
            connection.shutdown();
        }
        protocolSubject = null;
        bot = null;
        connection = null;
        instance = null;
    }

    /**
     * Sends key 102 without waiting; any reply with that key is forwarded unchanged by
     * dispatchEvent.
     */
    public void signOut() {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 102;
        protocol.userId = user.userId;
        send(protocol);
    }

    /**
     * Sends key 401 with the algorithm's id and current settings without waiting; outcomes arrive
     * later as events.
     */
    public void sendAlgorithmStart(Algorithm algorithm) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 401;
        protocol.userId = user.userId;
        protocol.algorithmId = algorithm.algorithmId;
        protocol.algorithmSettings = algorithm.getSettings();
        send(protocol);
    }

    /**
     * Sends key 203 with the quote's id and settings without waiting.
     */
    public void startQuote(Quote quote) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 203;
        protocol.userId = user.userId;
        protocol.quoteId = quote.quoteId;
        protocol.quoteSettings = quote.getSettings();
        send(protocol);
    }

    /**
     * Sends key 403 for one algorithm id without waiting.
     */
    public void sendAlgorithmStop(Integer algorithmId) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 403;
        protocol.userId = user.userId;
        protocol.algorithmId = algorithmId;
        send(protocol);
    }

    /**
     * Sends key 204 for one quote id without waiting.
     */
    public void sendQuoteStop(Integer quoteId) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 204;
        protocol.userId = user.userId;
        protocol.quoteId = quoteId;
        send(protocol);
    }

    /**
     * Sends key 405 for one algorithm id without waiting.
     */
    public void switchStrategy(Integer algorithmId) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 405;
        protocol.userId = user.userId;
        protocol.algorithmId = algorithmId;
        send(protocol);
    }

    /**
     * Sends key 306 without waiting; a message with this key coming back from the server is
     * handled by handleAlgorithmUpdate.
     */
    public void sendAlgorithmUpdate(Settings settings) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 306;
        protocol.userId = user.userId;
        protocol.algorithmSettings = settings;
        send(protocol);
    }

    /**
     * Sends key 110 with the asset without waiting; incoming key 110 goes to handleBalanceUpdate.
     */
    public void sendAssetChange(String asset) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 110;
        protocol.userId = user.userId;
        protocol.asset = asset;
        send(protocol);
    }

    /**
     * Like every observe method, the request is sent only when the Observable is subscribed, on an
     * io thread, and again for each new subscription.
     */
    public Observable<EventProtocol> observeDealUpdate(Deal deal) {
        return Observable.fromCallable(() -> requestDealUpdate(deal)).subscribeOn(Schedulers.io());
    }

    /**
     * Sends the quote settings under key 202, the same key dispatchEvent routes to
     * handleQuoteUpdate.
     */
    public void sendQuoteSettingsUpdate(Settings settings) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 202;
        protocol.userId = user.userId;
        protocol.quoteSettings = settings;
        send(protocol);
    }

    public Observable<EventProtocol> observeHistory(long timeStart, long timeEnd) {
        return Observable.fromCallable(() -> requestHistory(timeStart, timeEnd)).subscribeOn(Schedulers.io());
    }

    public Observable<EventProtocol> observeErrorLogs() {
        return Observable.fromCallable(() -> requestErrorLogs()).subscribeOn(Schedulers.io());
    }

    public Observable<EventProtocol> observeDeals() {
        return Observable.fromCallable(() -> requestDeals()).subscribeOn(Schedulers.io());
    }

    /**
     * Supplies the connection with a bare message whose only field set is key 99.
     */
    @Override
    public EventProtocol nextRequest() {
        EventProtocol message = new EventProtocol();
        message.key = 99;
        return message;
    }

    @Override
    public synchronized void onConnected(ChannelHandlerContext ctx) {
        sendConnectRequest();
    }

    @Override
    public void onFailure(Throwable cause) {
        cause.printStackTrace();
    }

    /**
     * Every incoming object is cast to EventProtocol before routing; the full message is logged
     * only in debug builds.
     */
    @Override
    public void onResponse(Object object) {
        EventProtocol response = (EventProtocol) object;
        if (debug) {
            logDebug(" > READ:");
            logDebug(object.toString());
        }
        dispatchEvent(response);
    }

    public void sendLogout() {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 703;
        protocol.userId = user.userId;
        send(protocol);
    }

    public void sendDealParams(DealParams dealParams) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 407;
        protocol.userId = user.userId;
        protocol.dealParams = dealParams;
        send(protocol);
    }

    /**
     * Returns at once; initialize runs on an io thread and reports failures through
     * protocolSubject.
     */
    public void start() {
        Schedulers.io().scheduleDirect(this::initialize);
    }

    public Observable<EventProtocol> observeAlgorithmUpdate(Settings settings) {
        return Observable.fromCallable(() -> requestAlgorithmUpdate(settings)).subscribeOn(Schedulers.io());
    }

    /**
     * Deferred like the other observe methods, so the subscription time is checked at subscribe
     * time, not when the Observable is built.
     */
    public Observable<EventProtocol> observeSubscription() {
        return Observable.fromCallable(this::checkSubscription).subscribeOn(Schedulers.io());
    }

    /**
     * Sends key 402 for one algorithm id without waiting.
     */
    public void panicStart(Integer algorithmId) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 402;
        protocol.userId = user.userId;
        protocol.algorithmId = algorithmId;
        send(protocol);
    }

    /**
     * Sends key 404 for one algorithm id without waiting.
     */
    public void panicStop(Integer algorithmId) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 404;
        protocol.userId = user.userId;
        protocol.algorithmId = algorithmId;
        send(protocol);
    }

    public Observable<EventProtocol> deleteDeal(Deal deal) {
        return Observable.fromCallable(() -> requestDealDelete(deal)).subscribeOn(Schedulers.io());
    }

    /**
     * Hands the message to the connection without waiting for a reply; it needs initialize or
     * onRestart to have stored a connection.
     */
    public void send(EventProtocol protocol) {
        connection.sendWithoutWait(protocol);
    }

    public Observable<EventProtocol> observeAlgorithmList(int quoteId) {
        return Observable.fromCallable(() -> requestAlgorithmList(quoteId)).subscribeOn(Schedulers.io());
    }

    /**
     * Returns the connection's reply to this message directly, so the calling thread waits; the
     * observe methods run it on Schedulers.io() for that reason.
     */
    public EventProtocol request(EventProtocol request) throws Exception {
        return connection.sendRequest(request);
    }

    public Observable<EventProtocol> observeGuide(Guide guide) {
        return Observable.fromCallable(() -> requestGuide(guide)).subscribeOn(Schedulers.io());
    }

    public void sendBotStatusRequest() {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 104;
        protocol.userId = user.userId;
        send(protocol);
    }

    public Observable<EventProtocol> observeDealParams(DealParams params) {
        return Observable.fromCallable(() -> requestDealParams(params)).subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same user, bot id and time range fields as requestHistory, under key 503.
     */
    public void deleteDeals(long timeStart, long timeEnd) {
        EventProtocol protocol = new EventProtocol();
        // Fire and forget: key 503 deletes the deals of the given period.
        protocol.key = 503;
        protocol.userId = user.userId;
        protocol.botId = bot.botId;
        protocol.timeStart = timeStart;
        protocol.timeEnd = timeEnd;
        send(protocol);
    }

    public void clearErrorLogs() {
        EventProtocol protocol = new EventProtocol();
        // Fire and forget: key 602 clears the error log.
        protocol.key = 602;
        protocol.userId = user.userId;
        protocol.botId = bot.botId;
        send(protocol);
    }

    /**
     * Sends key 410 for one algorithm id without waiting.
     */
    public void removeStopLoss(Integer algorithmId) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 410;
        protocol.userId = user.userId;
        protocol.algorithmId = algorithmId;
        send(protocol);
    }

    /**
     * Shows the loading indicator, which handleApiKeyInit hides when the key 103 reply arrives.
     */
    public void sendApiKey(String apiKey, String secretKey) {
        BaseActivity.showLoading();
        EventProtocol protocol = new EventProtocol();
        protocol.key = 103;
        protocol.userId = user.userId;
        protocol.apiKey = apiKey;
        protocol.secretKey = secretKey;
        send(protocol);
    }

    public Observable<EventProtocol> observeAlgorithmSettings(Settings settings) {
        return Observable.fromCallable(() -> requestAlgorithmSettings(settings)).subscribeOn(Schedulers.io());
    }

    public Observable<EventProtocol> observeAlgorithmSettingsList(List<Settings> list) {
        return Observable.fromCallable(() -> requestAlgorithmSettingsList(list)).subscribeOn(Schedulers.io());
    }

    public Observable<EventProtocol> observeAlgorithmCreate(Settings settings) {
        return Observable.fromCallable(() -> requestAlgorithmCreate(settings)).subscribeOn(Schedulers.io());
    }

    /**
     * Sends key 201 with the quote's settings but, unlike startQuote, without a quote id.
     */
    public void saveQuote(Quote quote) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 201;
        protocol.userId = user.userId;
        protocol.quoteSettings = quote.getSettings();
        send(protocol);
    }

    /**
     * Sends the deal parameters under key 409 without waiting.
     */
    public void setStopAction(DealParams dealParams) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 409;
        protocol.userId = user.userId;
        protocol.dealParams = dealParams;
        send(protocol);
    }

    /**
     * Sends the deal parameters under key 408 without waiting.
     */
    public void setStopLoss(DealParams dealParams) {
        EventProtocol protocol = new EventProtocol();
        protocol.key = 408;
        protocol.userId = user.userId;
        protocol.dealParams = dealParams;
        send(protocol);
    }

    /**
     * Host and port parsed from the downloaded address file and kept for reconnecting.
     */
    private static class ServerAddress {
        private String host;
        private int port;

        /**
         * getString and getInt throw JSONException when a field is missing or has the wrong type,
         * and fetchServerAddress passes that on to initialize.
         */
        ServerAddress(JSONObject json) throws JSONException {
            host = json.getString("host");
            port = json.getInt("port");
        }
    }
}
