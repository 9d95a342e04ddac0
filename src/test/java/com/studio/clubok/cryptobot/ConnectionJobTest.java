/*
 * Runs the whole app through AppDriver against the stub TradingServer and checks how the client
 * keeps its connection. It covers the notification channels and their sounds, reconnecting after
 * the activity stops or is recreated, the idle ping, recovery from a closed or silent channel, and
 * server replies that update the MultiBot. Each test calls start, which waits for the first USDT
 * balance and subscribes events to the BotClient's protocolSubject. The private BotClient and
 * NettyClient fields are read by reflection. The idle event is handed straight to the IdleHandler
 * on its own executor, so no test waits out the real 20 s timeout.
 */
package com.studio.clubok.cryptobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.net.Uri;

import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.convert.Denomination;
import com.studio.clubok.cryptobot.network.IdleHandler;
import com.studio.clubok.cryptobot.network.NettyClient;
import com.studio.clubok.cryptobot.protocol.DealParams;
import com.studio.clubok.cryptobot.protocol.EventProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import stub.server.TradingServer;

/** connection upkeep and notification channels, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {
    /**
     * Set by start in each test and closed after it.
     */
    private AppDriver app;
    /**
     * Read once in start. The reconnect tests keep using this same object, and the token identity
     * check relies on the session not being rebuilt.
     */
    private BotClient session;
    /** What the client hands its subscribers. */
    private final List<EventProtocol> events = new CopyOnWriteArrayList<>();

    @After
    public void close() throws Exception {
        app.close();
    }

    private void start() throws Exception {
        // Signs in as user id 1001 on the stub server.
        app = new AppDriver("1001");
        // The USDT balance on screen marks the end of the start-up exchange. If the wait times
        // out, the assertion message lists the screen's texts.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("USDT"), 30000));
        session = app.activity.session;
        // Subscribing after the start-up exchange means events from the first connection are not
        // collected.
        session.protocolSubject.subscribe(events::add);
    }

    /**
     * Reads a private field by reflection. type must be the declaring class, because
     * getDeclaredField does not search superclasses.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private NettyClient connection() throws Exception {
        return (NettyClient) field(BotClient.class, "connection", session);
    }

    /** The client's end of its channel. */
    private ChannelHandlerContext channel() throws Exception {
        // Each call reads through the current connection, so after a reconnect it returns the new
        // channel's context. The second channel and the final check rely on this.
        return (ChannelHandlerContext) field(NettyClient.class, "context", connection());
    }

    /** Plays 20 s without traffic: the client's idle handler gets its all-idle event. */
    private static void idle(ChannelHandlerContext channel) throws Exception {
        // StateHandler is the pipeline name of the idle handler. Its context is both the argument
        // passed to channelIdle and the executor the call runs on.
        ChannelHandlerContext state = channel.pipeline().context("StateHandler");
        Method method = IdleHandler.class.getDeclaredMethod("channelIdle", ChannelHandlerContext.class, IdleStateEvent.class);
        method.setAccessible(true);
        // Running on the context's executor keeps the call on the channel's event loop, where a
        // real idle event would arrive. get() blocks until the handler returns and rethrows any
        // failure.
        state.executor().submit(() -> method.invoke(state.handler(), state, IdleStateEvent.ALL_IDLE_STATE_EVENT)).get();
    }

    /** The keys the stand-in reads from now on, on its end of the channel (added on its loop, so at once). */
    private static List<Integer> received(Channel served) throws Exception {
        List<Integer> keys = new CopyOnWriteArrayList<>();
        ChannelPipeline pipeline = served.pipeline();
        // The spy goes right after the ByteArrayDecoder, so each message it sees is a decoded byte
        // array. Adding it on the server channel's loop and waiting on get() means nothing read
        // after this method returns is missed.
        served.eventLoop().submit(() -> pipeline.addAfter(pipeline.context(ByteArrayDecoder.class).name(), "spy", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                keys.add(EventProtocol.fromProtoData((byte[]) msg).key);
                // Passing the message on lets the server still handle every request the spy
                // records.
                ctx.fireChannelRead(msg);
            }
        })).get();
        return keys;
    }

    @Test
    public void channelsExistAndAStoppedAppReconnectsWithoutAHandshake() throws Exception {
        start();
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        // Maps channel id to raw sound name. ACTIVATING reuses the switching sound, so the nine
        // channels use eight distinct sounds.
        Map<String, String> sounds = Map.of("ADMIN", "admin", "SERVER_BOOTSTRAP", "bootstrap", "SERVER_SHUTDOWN", "shutdown",
                "DEAL_START", "deal_start", "PROFIT", "profit", "SAFETY", "safety", "STOP_LOSS", "stop_loss",
                "SWITCHING", "switching", "ACTIVATING", "switching");
        // Exactly nine channels exist, so the map covers all of them.
        assertEquals(9, manager.getNotificationChannels().size());
        sounds.forEach((id, raw) -> {
            Uri sound = manager.getNotificationChannel(id).getSound();
            assertEquals("android.resource://" + app.activity.getPackageName(), sound.getScheme() + "://" + sound.getAuthority());
            assertEquals(app.activity.getPackageName() + ":raw/" + raw,
                    app.activity.getResources().getResourceName(Integer.parseInt(sound.getLastPathSegment())));
        });

        // Kept so the test can see the old server-side channel go inactive after the stop.
        Channel served = app.server.client;
        // The token before the stop, compared by identity after the restart.
        Denomination token = session.token;
        // Pausing and stopping the activity must close the client's channel, which shows up as the
        // server end going inactive within 8 s.
        app.controller.pause().stop();
        assertTrue(app.waitFor(() -> !served.isActive(), 8000));
        // While the app is away the account changes: keys set, a balance, a quote and a pair.
        app.server.botStatus = TradingServer.RUN;
        app.server.balance("USDT").free = new BigDecimal("1234");
        TradingServer.Item quote = app.server.quotes.values().iterator().next();
        TradingServer.Item pair = app.server.algorithms.values().iterator().next();
        quote.d.isStart = true;
        pair.d.state = 2;
        // Cleared so the key-100 check below only sees events from the reconnect.
        events.clear();
        app.controller.restart().resume();
        MultiBot bot = session.bot;
        // The 101 reply is applied on the client's network thread: balances first, then quotes, then
        // algorithms, so the balance alone does not mean the rest is in.
        assertTrue(app.waitFor(() -> bot.balance_map.containsKey("USDT") && bot.balance_map.get("USDT").free.intValue() == 1234
                && bot.quote_map.get(quote.s.quoteId).isStart && bot.algorithm_map.get(pair.s.algorithmId).state == 2, 10000));
        // The server's RUN status shows up as the bot's STATUS_RUN.
        assertEquals(MultiBot.STATUS_RUN, bot.botStatus);
        assertTrue(bot.quote_map.get(quote.s.quoteId).isStart);
        assertEquals(2, bot.algorithm_map.get(pair.s.algorithmId).state);
        assertSame(token, session.token);
        // No event with key 100 reached the subscribers during the reconnect.
        assertTrue(events.stream().noneMatch(e -> e.key == 100));
    }

    /** A recreated activity (a rotation) reconnects the running client and handles its events. */
    @Test
    public void aRecreatedActivityReconnectsAndHandlesEvents() throws Exception {
        start();
        Channel served = app.server.client;
        // recreate returns the new activity instance, while the test keeps the session read in
        // start.
        MainActivity_ recreated = app.controller.recreate().get();
        // A different, active server-side channel shows the client opened a new connection rather
        // than keeping the old one.
        assertTrue(app.waitFor(() -> app.server.client != served && app.server.client.isActive(), 10000));
        session.sendBotStatusRequest(); // the 104 reply is shown as a message
        // The text is looked up in the recreated activity's window, which shows the reply reached
        // the new UI.
        assertTrue(app.waitFor(() -> AppDriver.find(recreated.getWindow().getDecorView(), "Api key reset") != null, 10000));
    }

    /** Idle ping answered; a channel the stand-in closes, or a ping it leaves unanswered, ends in a reconnect (101). */
    @Test
    public void pingIsAnsweredAndALostOrSilentChannelReconnects() throws Exception {
        start();
        ChannelHandlerContext channel = channel();
        // The client's all-idle timeout is 20000 ms, the wait that idle() skips.
        assertEquals(20000, ((IdleStateHandler) channel.pipeline().get("StateHandler")).getAllIdleTimeInMillis());
        // Outstanding requests keyed by request key. Removal of key 99 below means its answer was
        // matched.
        Map<?, ?> pending = (Map<?, ?>) field(NettyClient.class, "pendingRequests", connection());
        // The spy is installed before the ping, so key 99 cannot arrive before it is listening.
        List<Integer> received = received(app.server.client);
        idle(channel);
        assertTrue(app.waitFor(() -> received.contains(99), 8000));
        assertTrue(app.waitFor(() -> !pending.containsKey(99), 8000));
        // An answered ping leaves the channel open.
        assertTrue(channel.channel().isActive());

        Channel served = app.server.client;
        // Time of the close, used to show the reconnect comes at least 1000 ms later rather than
        // at once.
        long lost = System.currentTimeMillis();
        served.close();
        assertTrue(app.waitFor(() -> app.server.client != served, 10000));
        assertTrue(System.currentTimeMillis() - lost >= 1000);
        // The old context's channel stays closed; the client now holds a new one.
        assertFalse(channel.channel().isActive());

        ChannelHandlerContext second = channel();
        Channel silent = app.server.client;
        // Turning off autoRead on the server channel's loop stops the server reading. The
        // connection stays up, but the ping is never answered.
        silent.eventLoop().submit(() -> silent.config().setAutoRead(false)).get();
        idle(second);
        // sendRequest waits its full 20 s for the answer before it closes the channel
        assertTrue(app.waitFor(() -> app.server.client != silent, 30000));
        assertFalse(second.channel().isActive());
        // channel() now reads the third connection, which is active.
        assertTrue(channel().channel().isActive());
        assertTrue(events.stream().noneMatch(e -> e.key == 100));
    }

    /** The stand-in's pushes 110, 202, 306, 411 and 702, answering the app's own requests, update the bot. */
    @Test
    public void serverPushesUpdateTheBot() throws Exception {
        start();
        MultiBot bot = session.bot;
        app.server.botStatus = TradingServer.RUN;
        // Subscription ends one day ahead (86,400,000 ms = 24 h).
        app.server.subscriptionTimestamp = System.currentTimeMillis() + 86400000L;
        app.server.tokenBalance = new BigDecimal("7");
        Quote quote = bot.quote_map.values().iterator().next();
        Algorithm pair = bot.algorithm_map.get(app.server.algorithms.keySet().iterator().next());

        // Each call sends one request whose reply is the push with the key named in the doc
        // comment. The test waits only for 702, the reply to sendLogout sent last, and the checks
        // after it assume the earlier replies were already applied.
        bot.getBalance("SOL");
        session.sendQuoteSettingsUpdate(quote.getSettings());
        session.sendAlgorithmUpdate(pair.getSettings());
        session.panicStart(pair.algorithmId);
        DealParams stopLoss = new DealParams();
        stopLoss.algorithmId = pair.algorithmId;
        stopLoss.stopLossPercent = new BigDecimal("5");
        session.setStopLoss(stopLoss);
        session.sendLogout();

        assertTrue(app.waitFor(() -> events.stream().anyMatch(e -> e.key == 702), 10000));
        assertEquals(12, bot.balance_map.get("SOL").total.intValue());
        assertNotNull(quote.martingaleResult);
        assertNotNull(pair.martingaleResult);
        assertNotNull(pair.stopLossPrice);
        // The tokenBalance of 7 set on the server above reaches the session.
        assertEquals(7, session.tokenBalance.intValue());
        assertTrue(events.stream().anyMatch(e -> e.key == 202 && e.updateBalance));
        assertTrue(events.stream().anyMatch(e -> e.key == 306 && e.updateBalance));
        // The 411 event carries the client's own Algorithm object, compared by identity.
        assertTrue(events.stream().anyMatch(e -> e.key == 411 && e.algorithm == pair));
    }
}
