// Stand-in for the trading server (the host that commands the user's exchange account), written for
// this project: a Netty 4.1 TLS server on 127.0.0.1 speaking the app's framing (varint32 length +
// EventProtocol bytes, coded by the app's own EventProtocol). Its state lives in memory, and every key
// is answered from that state and the request. Deals fill at once at the market data's prices.
package stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Balance;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.bot.ErrorLog;
import com.studio.clubok.cryptobot.bot.MartingaleUtil.Level;
import com.studio.clubok.cryptobot.bot.MartingaleUtil.Result;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.Data;
import com.studio.clubok.cryptobot.protocol.DealParams;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.QuoteTicker;
import com.studio.clubok.cryptobot.protocol.Settings;
import com.studio.clubok.cryptobot.protocol.Ticker;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

public class TradingServer {
    public static final int INIT_API = -1, RUN = 1, LONG = 0;
    private static final MathContext MC = MathContext.DECIMAL64;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** Keys answered by a push (key 0, 202, 306, 411); a refusal of one of them is pushed as key 0. */
    private static final Set<Integer> PUSHED = Set.of(201, 202, 203, 204, 306, 401, 402, 403, 404, 405, 407, 408, 409, 410);

    /** End of the paid period (ms epoch): 0 = unpaid. Server code never raises it; only tests assign it. */
    public volatile long subscriptionTimestamp;
    public BigDecimal tokenBalance = ZERO, tokenDeposit = ZERO;
    public int botId = 1, botStatus = INIT_API, minVersionCode = 249;
    public String userId, walletAddress, apiKey, secretKey;
    public final Market market;
    /** The exchange account's balances; the client sees them once API keys are set. */
    public final Map<String, Balance> balances = new TreeMap<>();
    public final Map<Integer, Item> quotes = new LinkedHashMap<>(), algorithms = new LinkedHashMap<>();
    /** Finished deals (the history of keys 501-505) and refused requests (the error log of 601). */
    public final List<Deal> deals = new ArrayList<>();
    public final List<ErrorLog> errors = new ArrayList<>();
    /** The channel of the last client message: pushes go there. */
    public volatile Channel client;
    public final int port;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel listener;
    private final List<EventProtocol> out = new ArrayList<>();
    private int nextId = 1;

    /** A quote or an algorithm: its settings and live data, and for an algorithm its open deal. */
    public static class Item {
        public Settings s;
        public Data d = new Data();
        public BigDecimal base = ZERO, quote = ZERO, lastQuote, startBase, startQuote;
        public long started;
    }

    TradingServer(Market market, KeyManagerFactory keys) throws Exception {
        this.market = market;
        market.root.get("balances").fields().forEachRemaining(e -> {
            adj(e.getKey(), e.getValue().decimalValue(), ZERO, ZERO);
        });
        for (QuoteTicker qt : market.quoteTickers) {
            for (int mode = 0; mode < 2; mode++) {
                Item q = new Item();
                q.s = Market.copy(market.root.get("quoteDefaults"), Settings.class);
                q.s.quoteId = q.d.quoteId = nextId++;
                q.s.botId = q.d.botId = botId;
                q.s.tradeMode = mode;
                q.s.quoteAsset = qt.quoteAsset;
                q.s.startOrderSize = q.s.safetyOrderSize = market.node("quoteTickers", "quoteAsset", qt.quoteAsset).get("orderSize").decimalValue();
                quotes.put(q.s.quoteId, q);
            }
        }
        for (Ticker t : market.tickers) {
            for (int mode = 0; mode < 2; mode++) {
                Item q = quote(t.quoteAsset, mode);
                Settings s = Market.copy(q.s, Settings.class);
                s.isAutoMod = true;
                s.isChecked = market.node("tickers", "symbol", t.symbol).path("checked").asBoolean();
                addAlgorithm(q, t, s);
            }
        }
        SslContext ssl = SslContextBuilder.forServer(keys).build();
        listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new ProtobufVarint32FrameDecoder(),
                                new ProtobufVarint32LengthFieldPrepender(), new ByteArrayEncoder(), new ByteArrayDecoder(),
                                new SimpleChannelInboundHandler<byte[]>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws Exception {
                                        handle(ctx.channel(), EventProtocol.fromProtoData(msg));
                                    }

                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                        cause.printStackTrace();
                                    }
                                });
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        port = ((InetSocketAddress) listener.localAddress()).getPort();
    }

    void stop() {
        listener.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Sends one message to the client, e.g. a test's own push. */
    public void push(EventProtocol message) {
        Channel channel = client;
        if (channel != null && channel.isActive()) channel.writeAndFlush(EventProtocol.getProtoData(message));
    }

    synchronized void handle(Channel channel, EventProtocol in) {
        client = channel;
        out.clear();
        int id = in.dealParams != null ? in.dealParams.algorithmId
                : in.algorithmSettings != null ? in.algorithmSettings.algorithmId : in.algorithmId;
        Item a = algorithms.get(id);
        Item q = quotes.get(in.quoteId != 0 || in.quoteSettings == null ? in.quoteId : in.quoteSettings.quoteId);
        String cause;
        try {
            cause = answer(in, a, q);
        } catch (RuntimeException e) {
            cause = "SERVER ERROR " + e;
        }
        if (cause != null) {
            out.clear();
            out.add(fail(a, in.key, cause));
        }
        out.forEach(this::push);
    }

    /** Adds the replies and pushes for one request to out; returns why it was refused, or null. */
    private String answer(EventProtocol in, Item a, Item q) {
        int key = in.key;
        EventProtocol r = message(key);
        if (a == null && (key / 100 == 4 || key == 302 || key == 303 || key == 306)) return "UNKNOWN ALGORITHM";
        if (q == null && key / 100 == 2) return "UNKNOWN QUOTE";
        switch (key) {
            case 99, 102 -> out.add(r);
            case 100, 101 -> {
                if (in.versionCode < minVersionCode) return "PLEASE UPDATE APPLICATION";
                connect(in, r);
            }
            case 103 -> {
                if (blank(in.apiKey) || blank(in.secretKey)) return "API KEY AND SECRET KEY ARE REQUIRED";
                apiKey = in.apiKey;
                secretKey = in.secretKey;
                r.botStatus = botStatus = RUN;
                r.balanceList = new ArrayList<>(balances.values());
                out.add(r);
            }
            case 104 -> {
                apiKey = secretKey = null;
                r.botStatus = botStatus = INIT_API;
                out.add(r);
            }
            case 110 -> {
                r.balance1 = botStatus == RUN ? balance(in.asset) : new Balance(in.asset);
                if (botStatus != RUN) r.balance1.setEmpty();
                out.add(r);
            }
            case 201, 202 -> {
                q.s = keep(in.quoteSettings, q.s);
                if (key == 201) {
                    r = quoteEvent(q);
                    r.quoteSettings = q.s;
                } else {
                    q.d.martingaleResult = plan(q.s, null);
                    r.quoteData = quoteData(q);
                }
                out.add(r);
            }
            case 203 -> {
                String why = tradable();
                if (why != null) return why;
                q.s = keep(in.quoteSettings, q.s);
                q.d.isStart = true;
                out.add(quoteEvent(q));
                long running = algorithmsOf(q).stream().filter(x -> x.d.isStart).count();
                for (Item x : algorithmsOf(q)) {
                    if (running >= q.s.dealsCount || !x.s.isChecked || x.d.isStart) continue;
                    String refused = open(x, false);
                    if (refused == null) running++;
                    else out.add(fail(x, key, refused));
                }
            }
            case 204 -> {
                q.d.isStart = false;
                out.add(quoteEvent(q));
            }
            case 205 -> {
                r.algorithmSettingsList = new ArrayList<>();
                r.algorithmDataList = new ArrayList<>();
                for (Item x : algorithmsOf(q)) {
                    r.algorithmSettingsList.add(x.s);
                    r.algorithmDataList.add(x.d);
                }
                out.add(r);
            }
            case 301 -> {
                Settings s = in.algorithmSettings;
                Ticker t = s == null ? null : market.ticker(s.symbol);
                Item to = t == null ? null : quote(t.quoteAsset, s.tradeMode);
                if (to == null) return "UNKNOWN SYMBOL OR QUOTE";
                if (algorithms.values().stream().anyMatch(x -> x.s.symbol.equals(s.symbol) && x.s.tradeMode == s.tradeMode)) return "ALGORITHM EXISTS";
                EventProtocol created = algorithmEvent(addAlgorithm(to, t, s));
                created.algorithmSettings = s;
                out.add(r);
                out.add(created);
                out.add(quoteEvent(to));
            }
            case 302, 303, 304 -> {
                if (key == 302) a.s.isChecked = in.algorithmSettings.isChecked;
                if (key == 303) a.s = keep(in.algorithmSettings, a.s);
                if (key == 304 && in.algorithmSettingsList != null) {
                    for (Settings s : in.algorithmSettingsList) {
                        if (algorithms.containsKey(s.algorithmId)) algorithms.get(s.algorithmId).s.isChecked = s.isChecked;
                    }
                }
                out.add(r);
                (key == 304 ? quotes.values() : List.of(quote(a.s.quoteAsset, a.s.tradeMode))).forEach(x -> out.add(quoteEvent(x)));
            }
            case 306 -> {
                a.s = keep(in.algorithmSettings, a.s);
                a.d.martingaleResult = plan(settings(a), ticker(a));
                r.algorithmData = a.d;
                out.add(r);
            }
            case 401 -> {
                if (a.d.state == 0) a.s = keep(in.algorithmSettings, a.s);
                return open(a, false);
            }
            case 402 -> {
                return open(a, true);
            }
            case 403, 404 -> {
                return close(a, key == 403 ? Algorithm.FINISH_STATUS_STOPPED
                        : a.s.tradeMode == LONG ? Algorithm.FINISH_PANIC_SELL : Algorithm.FINISH_PANIC_BUY);
            }
            case 405 -> {
                String why = close(a, Algorithm.FINISH_STATUS_SWITCH_STRATEGY);
                Item other = algorithms.values().stream()
                        .filter(x -> x.s.symbol.equals(a.s.symbol) && x.s.tradeMode != a.s.tradeMode).findFirst().orElse(null);
                String opened = why != null || other == null ? null : open(other, true);
                if (opened != null) out.add(fail(other, key, opened));
                return why;
            }
            case 406 -> {
                return safetyOrder(a, in.dealParams, r);
            }
            case 407 -> {
                DealParams p = in.dealParams;
                if (a.d.state != 3) return "DEAL IS NOT STARTED YET";
                if (p.ORDER_QUOTE_QTY == null || p.ORDER_BASE_QTY == null || p.ORDER_PRICE == null || p.ORDER_STEP == null) return "NO SAFETY ORDER";
                String why = fill(a, p.ORDER_QUOTE_QTY, p.ORDER_BASE_QTY);
                if (why != null) return why;
                a.d.filledSafetyOrdersCount++;
                a.d.totalSafetyStep = a.d.totalSafetyStep.add(p.ORDER_STEP);
                a.d.lastSafetyOrderStepPercent = p.ORDER_STEP;
                a.d.lastSafetyPrice = p.ORDER_PRICE;
                refresh(a);
                out.add(algorithmEvent(a));
            }
            case 408, 409, 410 -> {
                if (a.d.state != 3) return "DEAL IS NOT STARTED YET";
                if (key == 408) {
                    if (in.dealParams.stopLossPercent == null) return "NO STOP LOSS PERCENT";
                    a.d.temporaryStopLossPercent = in.dealParams.stopLossPercent;
                    a.d.temporaryTrailingStopLoss = in.dealParams.trailingStopLoss;
                }
                if (key == 410) {
                    a.d.temporaryStopLossPercent = null;
                    a.d.temporaryTrailingStopLoss = false;
                } else {
                    a.d.temporaryStopAction = in.dealParams.stopAction;
                }
                refresh(a);
                r = message(411);
                r.algorithmData = a.d;
                out.add(r);
            }
            case 501, 502 -> {
                r.timeStart = in.timeStart;
                r.timeEnd = in.timeEnd;
                r.dealList = new ArrayList<>(deals);
                if (key == 501) r.dealList.removeIf(d -> d.finishTime < in.timeStart || d.finishTime > in.timeEnd);
                out.add(r);
            }
            case 503 -> deals.removeIf(d -> d.finishTime >= in.timeStart && d.finishTime <= in.timeEnd);
            case 504, 505 -> {
                int i = in.deal == null ? -1 : deals.stream().map(d -> d.dealId).toList().indexOf(in.deal.dealId);
                if (i < 0) return "UNKNOWN DEAL";
                if (key == 504) {
                    deals.remove(i);
                } else {
                    deals.set(i, in.deal);
                    r.deal = in.deal;
                }
                out.add(r);
            }
            case 601 -> {
                r.errorLogList = new ArrayList<>(errors);
                out.add(r);
            }
            case 602 -> errors.clear();
            case 701 -> out.add(account(r));
            case 703 -> {
                r = account(message(702));
                r.errorMessage = record(null, key, "TRIAL IS NOT AVAILABLE");
                out.add(r);
            }
            // There is no video guide for any document: the reply carries no guide.
            case 801 -> out.add(r);
            default -> {
                return "UNKNOWN KEY " + key;
            }
        }
        return null;
    }

    private void connect(EventProtocol in, EventProtocol r) {
        userId = in.userId;
        if (walletAddress == null) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
                walletAddress = "0x" + HexFormat.of().formatHex(hash, 0, 20);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        JsonNode token = market.root.get("token");
        r.tokenAddress = token.get("tokenAddress").asText();
        r.tokenSymbol = token.get("tokenSymbol").asText();
        r.tokenDecimals = token.get("tokenDecimals").asInt();
        r.walletAddress = walletAddress;
        r.botStatus = botStatus;
        r.botId = botId;
        if (in.key == 100) {
            r.quoteTickerList = market.quoteTickers;
            r.tickerList = market.tickers;
        } else if (botStatus == RUN) {
            r.balanceList = new ArrayList<>(balances.values());
        }
        r.quoteSettingsList = list(quotes, x -> x.s);
        r.quoteDataList = list(quotes, this::quoteData);
        r.algorithmSettingsList = list(algorithms, x -> x.s);
        r.algorithmDataList = list(algorithms, x -> x.d);
        out.add(account(r));
    }

    private EventProtocol account(EventProtocol r) {
        JsonNode token = market.root.get("token");
        r.tokenBalance = tokenBalance;
        r.tokenDeposit = tokenDeposit;
        r.subscriptionTimestamp = subscriptionTimestamp;
        r.pricePerDay = token.get("pricePerDay").decimalValue();
        r.minDeposit = token.get("minDeposit").decimalValue();
        return r;
    }

    private String tradable() {
        return botStatus != RUN ? "API KEYS ARE NOT SET"
                : subscriptionTimestamp <= System.currentTimeMillis() ? "SUBSCRIPTION EXPIRED" : null;
    }

    /** Opens the deal: waits in state 2 with trailing start (unless now), else fills the start order. */
    private String open(Item a, boolean now) {
        String why = tradable();
        if (why != null) return why;
        if (a.d.state == 3 || a.d.state == 2 && !now) return "DEAL ALREADY STARTED";
        Settings s = settings(a);
        Ticker t = ticker(a);
        boolean isLong = a.s.tradeMode == LONG;
        BigDecimal price = isLong ? t.askPrice : t.bidPrice;
        if (a.d.state == 0) {
            a.d = idle(a);
            a.started = System.currentTimeMillis();
            a.base = a.quote = ZERO;
        }
        if (!now && s.trailingStart && a.d.state == 0) {
            a.d.state = 2;
            a.d.isStart = true;
            a.d.eventTime = a.started;
            a.d.trailingStartLevel = shift(price, s.startPriceDeviation, !isLong, t.scaleQuote);
            out.add(algorithmEvent(a));
            return null;
        }
        BigDecimal q = quoteSize(s.startSizeUnit, s.startOrderSize, t, a.s.quoteAsset);
        BigDecimal b = q.divide(price, t.scaleB, RoundingMode.FLOOR);
        q = b.multiply(price).setScale(t.scaleQ, RoundingMode.HALF_UP);
        if (b.signum() <= 0 || q.compareTo(t.minQuoteQty) < 0) return "START ORDER IS TOO SMALL";
        why = fill(a, q, b);
        if (why != null) return why;
        a.startBase = b;
        a.startQuote = q;
        Data d = a.d;
        d.state = 3;
        d.isStart = true;
        d.trailingStartLevel = null;
        d.startPrice = d.lastSafetyPrice = price;
        d.lastSafetyOrderStepPercent = s.safetyOrderStepPercent;
        d.totalSafetyStep = ZERO;
        d.temporaryStopAction = s.stopAction;
        d.temporaryStopLossPercent = s.stopLossPercent;
        d.temporaryTrailingStopLoss = s.trailingStopLoss;
        d.isGlobalStopLoss = s.globalStopLossPrice != null;
        refresh(a);
        out.add(algorithmEvent(a));
        return null;
    }

    /** Buys (LONG) or sells (SHORT) b base for q quote into the deal. */
    private String fill(Item a, BigDecimal q, BigDecimal b) {
        boolean isLong = a.s.tradeMode == LONG;
        String spent = isLong ? a.s.quoteAsset : a.s.baseAsset, got = isLong ? a.s.baseAsset : a.s.quoteAsset;
        BigDecimal pay = isLong ? q : b, get = isLong ? b : q;
        if (balance(spent).free.compareTo(pay) < 0) return "INSUFFICIENT " + spent + " BALANCE";
        adj(spent, pay.negate(), ZERO, pay);
        adj(got, get, get, ZERO);
        a.base = a.base.add(b);
        a.quote = a.quote.add(q);
        a.lastQuote = q;
        return null;
    }

    /** Closes the deal at the market (LONG sells its base at the bid, SHORT buys back at the ask) into the history. */
    private String close(Item a, int finishStatus) {
        if (a.d.state == 0) return "DEAL IS NOT STARTED";
        Ticker t = ticker(a);
        Deal deal = Market.copy(settings(a), Deal.class);
        deal.profitBaseQuantity = deal.profitQuoteQuantity = ZERO;
        if (a.d.state == 3 && a.s.tradeMode == LONG) {
            BigDecimal back = a.base.multiply(t.bidPrice).setScale(t.scaleQ, RoundingMode.FLOOR);
            adj(a.s.baseAsset, a.base.negate(), a.base.negate(), ZERO);
            adj(a.s.quoteAsset, back, ZERO, a.quote.negate());
            deal.profitQuoteQuantity = back.subtract(a.quote);
        } else if (a.d.state == 3) {
            BigDecimal back = a.quote.divide(t.askPrice, t.scaleB, RoundingMode.FLOOR);
            adj(a.s.quoteAsset, a.quote.negate(), a.quote.negate(), ZERO);
            adj(a.s.baseAsset, back, ZERO, a.base.negate());
            deal.profitBaseQuantity = back.subtract(a.base);
        }
        deal.dealId = UUID.randomUUID().toString();
        deal.tradeId = String.valueOf(nextId++);
        deal.stopLossPercent = a.d.temporaryStopLossPercent;
        deal.trailingStopLoss = a.d.temporaryTrailingStopLoss;
        deal.startTime = a.started;
        deal.finishTime = System.currentTimeMillis();
        deal.finishStatus = a.d.state == 3 ? finishStatus : Algorithm.FINISH_STATUS_CANCELED;
        deal.finishLocation = "APP";
        deal.totalBaseQuantity = a.base;
        deal.totalQuoteQuantity = a.quote;
        deal.startBaseQuantity = a.d.state == 3 ? a.startBase : ZERO;
        deal.startQuoteQuantity = a.d.state == 3 ? a.startQuote : ZERO;
        deal.profitBasePercent = percent(deal.profitBaseQuantity, a.base);
        deal.profitQuotePercent = percent(deal.profitQuoteQuantity, a.quote);
        deal.commissionBase = deal.commissionQuote = deal.commissionBnb = ZERO;
        deals.add(deal);
        a.d = idle(a);
        a.d.eventTime = deal.finishTime;
        a.base = a.quote = ZERO;
        out.add(algorithmEvent(a));
        return null;
    }

    /** Key 406: the next safety order at step % beyond the last fill, sized scale x the last order. */
    private String safetyOrder(Item a, DealParams in, EventProtocol r) {
        if (a.d.state != 3) return "DEAL IS NOT STARTED YET";
        Ticker t = ticker(a);
        boolean isLong = a.s.tradeMode == LONG;
        DealParams p = new DealParams();
        p.algorithmId = a.s.algorithmId;
        p.ORDER_STEP = p.step = or(in.step, a.d.lastSafetyOrderStepPercent);
        p.sizeScale = or(in.sizeScale, ONE);
        p.PREVIOUS_STEP = a.d.lastSafetyOrderStepPercent;
        p.PREVIOUS_PRICE = a.d.lastSafetyPrice;
        p.PREVIOUS_QUOTE_QTY = a.lastQuote;
        p.ORDER_PRICE = shift(a.d.lastSafetyPrice, p.ORDER_STEP, !isLong, t.scaleQuote);
        if (p.ORDER_PRICE.signum() <= 0) return "STEP IS TOO LARGE";
        p.ORDER_BASE_QTY = a.lastQuote.multiply(p.sizeScale).divide(p.ORDER_PRICE, t.scaleB, RoundingMode.FLOOR);
        p.ORDER_QUOTE_QTY = p.ORDER_BASE_QTY.multiply(p.ORDER_PRICE).setScale(t.scaleQ, RoundingMode.HALF_UP);
        p.PROFIT_PRICE = shift(a.quote.add(p.ORDER_QUOTE_QTY).divide(a.base.add(p.ORDER_BASE_QTY), MC),
                settings(a).profitPercent, isLong, t.scaleQuote);
        r.dealParams = p;
        out.add(r);
        return null;
    }

    /** Recomputes an open deal's prices (profit, next safety order, stop loss) and locked quantities. */
    private void refresh(Item a) {
        Settings s = settings(a);
        Ticker t = ticker(a);
        boolean isLong = a.s.tradeMode == LONG;
        Data d = a.d;
        d.eventTime = System.currentTimeMillis();
        d.currentBaseLockedQuantity = a.base;
        d.currentQuoteLockedQuantity = a.quote;
        d.profitPrice = shift(a.quote.divide(a.base, MC), s.profitPercent, isLong, t.scaleQuote);
        BigDecimal step = nz(s.safetyOrderStepPercent).multiply(or(s.safetyOrderStepMultiplier, ONE).pow(d.filledSafetyOrdersCount));
        d.safetyPrice = d.filledSafetyOrdersCount < s.maxSafetyOrderCount ? shift(d.lastSafetyPrice, step, !isLong, t.scaleQuote) : null;
        BigDecimal stop = d.temporaryStopLossPercent == null ? s.globalStopLossPrice : shift(d.lastSafetyPrice, d.temporaryStopLossPercent, !isLong, t.scaleQuote);
        d.stopLossPrice = d.temporaryTrailingStopLoss ? null : stop;
        d.trailingStopLossLevel = d.temporaryTrailingStopLoss ? stop : null;
    }

    /**
     * The martingale plan of one deal: the start order, then each safety order (size and step
     * grow by their multipliers, the step counted from the start price), then the stop loss.
     * A quote's total counts dealsCount deals. A SHORT algorithm locks base, everything else quote.
     */
    private Result plan(Settings s, Ticker t) {
        boolean isLong = s.tradeMode == LONG, inBase = !isLong && t != null;
        String asset = inBase ? t.baseAsset : s.quoteAsset;
        int scale = t == null ? market.quoteTicker(s.quoteAsset).scaleQuote : inBase ? t.scaleB : t.scaleQ;
        BigDecimal k = inBase ? ONE.divide(t.bidPrice, MC) : ONE, profit = nz(s.profitPercent);
        BigDecimal start = quoteSize(s.startSizeUnit, s.startOrderSize, t, s.quoteAsset);
        BigDecimal size = quoteSize(s.safetySizeUnit, s.safetyOrderSize, t, s.quoteAsset), step = nz(s.safetyOrderStepPercent);
        BigDecimal total = ZERO, base = ZERO, deviation = ZERO;
        Result r = new Result();
        r.tradeMode = s.tradeMode;
        r.lockAsset = asset;
        r.levelList = new ArrayList<>();
        for (int i = 0; i <= s.maxSafetyOrderCount; i++) {
            BigDecimal q = start;
            if (i > 0) {
                q = size;
                deviation = deviation.add(step);
                size = size.multiply(or(s.safetyOrderSizeMultiplier, ONE));
                step = step.multiply(or(s.safetyOrderStepMultiplier, ONE));
            }
            BigDecimal price = shift(ONE, deviation, !isLong, 12);
            if (price.signum() <= 0) break;
            total = total.add(q);
            base = base.add(q.divide(price, MC));
            BigDecimal target = shift(total.divide(base, MC), profit, isLong, 12);
            BigDecimal profitStep = target.divide(price, MC).subtract(ONE).abs().multiply(HUNDRED);
            BigDecimal profitSize = (s.profitType == Quote.PROFIT_TYPE_START_ORDER ? start : total).multiply(profit).divide(HUNDRED, MC);
            r.levelList.add(level(i == 0 ? Level.LEVEL_START : Level.LEVEL_SAFETY, i == 0 ? "Start" : "SO " + i, s.tradeMode,
                    asset, scale, q.multiply(k), deviation, profitStep, profitSize.multiply(k), ""));
        }
        if (s.stopLossPercent != null && s.stopLossPercent.signum() > 0) {
            r.levelList.add(level(Level.LEVEL_STOP, "Stop", s.tradeMode, asset, scale, ZERO, deviation.add(s.stopLossPercent),
                    ZERO, total.multiply(s.stopLossPercent).divide(HUNDRED, MC).multiply(k), "-"));
        }
        r.totalLockedQty = total.multiply(k).multiply(BigDecimal.valueOf(Math.max(1, s.dealsCount))).setScale(scale, RoundingMode.HALF_UP);
        r.maxLockedQty = r.maxStep = r.maxProfitSize = ZERO;
        for (Level l : r.levelList) {
            r.maxLockedQty = r.maxLockedQty.max(l.lockedQty);
            r.maxStep = r.maxStep.max(l.step).max(l.profitStep);
            r.maxProfitSize = r.maxProfitSize.max(l.profitSize);
        }
        return r;
    }

    private static Level level(int type, String title, int mode, String asset, int scale, BigDecimal qty,
                               BigDecimal step, BigDecimal profitStep, BigDecimal profitSize, String sign) {
        Level l = new Level();
        l.type = type;
        l.title = title;
        l.tradeMode = mode;
        l.lockAsset = asset;
        l.lockedQty = qty.setScale(scale, RoundingMode.HALF_UP);
        l.lockQtyStr = plain(l.lockedQty) + " " + asset;
        l.step = step.setScale(2, RoundingMode.HALF_UP);
        l.stepStr = plain(l.step) + " %";
        l.profitStep = profitStep.setScale(2, RoundingMode.HALF_UP);
        l.profitStepStr = plain(l.profitStep) + " %";
        l.profitSize = profitSize.setScale(scale, RoundingMode.HALF_UP);
        l.profitSizeStr = sign + plain(l.profitSize) + " " + asset;
        return l;
    }

    /** An order size in quote: UNIT_QUOTE as is, UNIT_BASE at the ask, UNIT_PERCENT of the free quote balance. */
    private BigDecimal quoteSize(int unit, BigDecimal size, Ticker t, String quoteAsset) {
        return unit == Algorithm.UNIT_BASE && t != null ? nz(size).multiply(t.askPrice)
                : unit == Algorithm.UNIT_PERCENT ? balance(quoteAsset).free.multiply(nz(size)).divide(HUNDRED, MC) : nz(size);
    }

    private Item addAlgorithm(Item q, Ticker t, Settings s) {
        Item a = new Item();
        a.s = s;
        s.algorithmId = nextId++;
        s.quoteId = q.s.quoteId;
        s.botId = botId;
        s.tradeMode = q.s.tradeMode;
        s.symbol = t.symbol;
        s.pair = t.baseAsset + "/" + t.quoteAsset;
        s.baseAsset = t.baseAsset;
        s.quoteAsset = t.quoteAsset;
        a.d = idle(a);
        algorithms.put(s.algorithmId, a);
        return a;
    }

    private Data idle(Item a) {
        Data d = new Data();
        d.botId = botId;
        d.quoteId = a.s.quoteId;
        d.algorithmId = a.s.algorithmId;
        d.martingaleResult = a.d.martingaleResult;
        return d;
    }

    /** The client owns none of the ids and names: they stay the server's. */
    private static Settings keep(Settings in, Settings old) {
        if (in == null) return old;
        in.botId = old.botId;
        in.quoteId = old.quoteId;
        in.algorithmId = old.algorithmId;
        in.tradeMode = old.tradeMode;
        in.quoteAsset = old.quoteAsset;
        in.symbol = old.symbol;
        in.pair = old.pair;
        in.baseAsset = old.baseAsset;
        return in;
    }

    /** An algorithm in main mode (isAutoMod) trades with its quote's settings. */
    private Settings settings(Item a) {
        return a.s.isAutoMod ? keep(Market.copy(quote(a.s.quoteAsset, a.s.tradeMode).s, Settings.class), a.s) : a.s;
    }

    private Ticker ticker(Item a) {
        return market.ticker(a.s.symbol);
    }

    private Item quote(String asset, int mode) {
        return quotes.values().stream().filter(q -> q.s.quoteAsset.equals(asset) && q.s.tradeMode == mode).findFirst().orElse(null);
    }

    private List<Item> algorithmsOf(Item q) {
        return algorithms.values().stream().filter(a -> a.s.quoteAsset.equals(q.s.quoteAsset) && a.s.tradeMode == q.s.tradeMode).toList();
    }

    private Data quoteData(Item q) {
        q.d.selectedPairsCount = (int) algorithmsOf(q).stream().filter(a -> a.s.isChecked).count();
        return q.d;
    }

    private EventProtocol quoteEvent(Item q) {
        EventProtocol p = message(0);
        p.quoteData = quoteData(q);
        return p;
    }

    private EventProtocol algorithmEvent(Item a) {
        EventProtocol p = message(0);
        p.algorithmData = a.d;
        p.balance1 = balance(a.s.baseAsset);
        p.balance2 = balance(a.s.quoteAsset);
        return p;
    }

    public Balance balance(String asset) {
        return balances.computeIfAbsent(asset, name -> {
            Balance b = new Balance(name);
            b.setEmpty();
            return b;
        });
    }

    private void adj(String asset, BigDecimal total, BigDecimal locked, BigDecimal currentLocked) {
        Balance b = balance(asset);
        b.total = b.total.add(total);
        b.locked = b.locked.add(locked);
        b.currentLocked = b.currentLocked.add(currentLocked);
        b.free = b.total.subtract(b.locked);
    }

    private String record(Item a, int key, String cause) {
        ErrorLog e = new ErrorLog();
        e.errorId = errors.isEmpty() ? 1 : errors.get(errors.size() - 1).errorId + 1;
        e.botId = botId;
        e.errorTime = System.currentTimeMillis();
        e.errorCode = "REFUSED";
        e.errorCause = cause;
        e.location = "key " + key;
        if (a != null) {
            e.symbol = a.s.symbol;
            e.pair = a.s.pair;
            e.tradeMode = a.s.tradeMode;
        }
        errors.add(e);
        return cause;
    }

    private EventProtocol fail(Item a, int key, String cause) {
        EventProtocol r = message(PUSHED.contains(key) ? 0 : key);
        r.errorMessage = record(a, key, cause);
        return r;
    }

    private static EventProtocol message(int key) {
        EventProtocol p = new EventProtocol();
        p.key = key;
        return p;
    }

    private static <T> List<T> list(Map<Integer, Item> items, Function<Item, T> field) {
        return items.values().stream().map(field).toList();
    }

    private static BigDecimal shift(BigDecimal price, BigDecimal percent, boolean up, int scale) {
        BigDecimal ratio = nz(percent).divide(HUNDRED, MC);
        return price.multiply(up ? ONE.add(ratio) : ONE.subtract(ratio)).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal percent(BigDecimal part, BigDecimal whole) {
        return whole.signum() == 0 ? ZERO : part.multiply(HUNDRED).divide(whole, 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal value) {
        return or(value, ZERO);
    }

    private static BigDecimal or(BigDecimal value, BigDecimal otherwise) {
        return value == null ? otherwise : value;
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
