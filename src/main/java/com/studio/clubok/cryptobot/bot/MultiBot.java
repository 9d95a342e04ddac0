/*
 * Keeps the client-side copy of one bot's state: balances by asset, quotes by id and by trade
 * mode, algorithms by id, and the ticker maps that decide which quotes and algorithms are
 * accepted. bootstrap must run first, since every map is null until then; setHandshakeData then
 * loads tickers before quotes and quotes before algorithms. Later snapshots arrive through
 * setReconnectData or setInitApiKeyData, and single changes arrive through onExternalEvent, which
 * also attaches the updated Quote or Algorithm to the event. Snapshot loaders called with
 * postEvent set re-publish each updated item as its own EventProtocol on the internal subject.
 */
package com.studio.clubok.cryptobot.bot;

import android.annotation.SuppressLint;

import com.studio.clubok.cryptobot.base.BotClient;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.protocol.Data;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.QuoteTicker;
import com.studio.clubok.cryptobot.protocol.Settings;
import com.studio.clubok.cryptobot.protocol.Ticker;

import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiBot {

    public static int STATUS_INIT_API = -1;
    public static int STATUS_RUN = 1;

    /**
     * Overwritten by every handshake, reconnect and API key event.
     */
    public int botStatus;
    /**
     * Set only by setHandshakeData and copied into outgoing reconnect events.
     */
    public int botId;

    /**
     * Keyed by quote asset; setQuoteList skips any quote settings whose asset has no entry here.
     */
    private Map<String, QuoteTicker> quoteTicker_map;     // quote tickers
    /**
     * Keyed by symbol; algorithm settings whose symbol has no entry here are skipped.
     */
    private Map<String, Ticker> ticker_map;               // tickers

    /**
     * Receives the per-item events built by the snapshot loaders when postEvent is true.
     */
    private Subject<EventProtocol> internalPublisher;
    public BotClient superUser;

    /**
     * Distinct quote assets of accepted quotes, re-sorted after each insertion.
     */
    public List<String> quote_asset_list;

    public Map<String, Balance> balance_map;              // key = asset, balance of asset
    /**
     * Holds one Quote per asset, so a second LONG quote for the same asset replaces the first here
     * while both stay in quote_map.
     */
    public Map<String, Quote> long_quote_map;             // key = quote (USDT), MODE_LONG
    public Map<String, Quote> short_quote_map;            // key = quote (USDT), MODE_SHORT
    /**
     * The registry that quote data updates look up by id.
     */
    public Map<Integer, Quote> quote_map;                 // key = quote id
    public Map<Integer, Algorithm> algorithm_map;         // key = algorithm id

    public MultiBot(BotClient user, Subject<EventProtocol> publisher) {
        superUser = user;
        internalPublisher = publisher;
    }

    private void clearAllLists() {

    }

    private void pushInternalEvent(EventProtocol event) {
        internalPublisher.onNext(event);
    }

    /**
     * Creates fresh empty maps, so calling it again discards all held state.
     */
    @SuppressLint("UseSparseArrays")
    public void bootstrap() {
        quoteTicker_map = new HashMap<>();
        ticker_map = new HashMap<>();
        quote_asset_list = new ArrayList<>();
        balance_map = new HashMap<>();
        long_quote_map = new HashMap<>();
        short_quote_map = new HashMap<>();
        quote_map = new HashMap<>();
        algorithm_map = new HashMap<>();
    }

    /**
     * Never returns null. An unknown asset gets an empty Balance stored under it, and superUser is
     * notified of that asset once; later calls return the stored object without notifying.
     */
    public Balance getBalance(String asset) {
        if (!balance_map.containsKey(asset)) {
            Balance balance = new Balance(asset);
            balance.setEmpty();
            balance_map.put(asset, balance);
            superUser.sendAssetChange(asset);
        }
        return balance_map.get(asset);
    }

    /**
     * Any mode other than TRADE_MODE_LONG reads the short map. Returns null when no quote exists
     * for the asset.
     */
    public Quote getQuote(int tradeMode, String quote) {
        Map<String, Quote> list = ((tradeMode == Quote.TRADE_MODE_LONG) ?
                long_quote_map : short_quote_map);
        return list.get(quote);
    }

    public QuoteTicker getQuoteTicker(String quote) {
        return quoteTicker_map.get(quote);
    }

    public Ticker getTicker(String symbol) {
        return ticker_map.get(symbol);
    }

    /**
     * Applies one pushed change: balances first, then quote settings and quote data by quote id,
     * then algorithm settings and data by algorithm id. Settings are handled before data, so data
     * for an algorithm created from the same event is applied rather than dropped. When both are
     * present, the object from the data branch is the one left in event.quote or event.algorithm.
     */
    public void onExternalEvent(EventProtocol event) {
        updateBalance(event);

        if (event.quoteSettings != null || event.quoteData != null) {
            Integer quoteId;
            Quote quote;

            if (event.quoteSettings != null) {
                quoteId = event.quoteSettings.quoteId;
                quote = quote_map.get(quoteId);
                quote.setSettings(event.quoteSettings);
                event.quote = quote;
            }

            if (event.quoteData != null) {
                quoteId = event.quoteData.quoteId;
                quote = quote_map.get(quoteId);
                quote.setData(event.quoteData);
                event.quote = quote;
            }
        }

        if (event.algorithmSettings != null || event.algorithmData != null) {
            Integer algoId;
            Algorithm algorithm;

            if (event.algorithmSettings != null) {
                algoId = event.algorithmSettings.algorithmId;

                // An unknown id creates the algorithm and links it into the Quote for its asset
                // and mode; a known id only has its settings refreshed.
                if (!algorithm_map.containsKey(algoId)) {
                    algorithm = new Algorithm();
                    algorithm.setSettings(event.algorithmSettings);
                    algorithm_map.put(algorithm.algorithmId, algorithm);

                    String quote = algorithm.quoteAsset;
                    int tradeMode = algorithm.tradeMode;

                    // An algorithm whose mode is neither LONG nor SHORT is stored by id but
                    // attached to no quote.
                    if (tradeMode == Quote.TRADE_MODE_LONG) {
                        long_quote_map.get(quote).addAlgorithm(algorithm);
                    } else if (tradeMode == Quote.TRADE_MODE_SHORT) {
                        short_quote_map.get(quote).addAlgorithm(algorithm);
                    }
                } else {
                    algorithm = algorithm_map.get(algoId);
                    algorithm.setSettings(event.algorithmSettings);
                }
                event.algorithm = algorithm;
            }

            if (event.algorithmData != null) {
                algoId = event.algorithmData.algorithmId;
                // Data for an unknown algorithm is ignored, and event.algorithm keeps whatever the
                // settings branch set.
                if (algorithm_map.containsKey(algoId)) {
                    algorithm = algorithm_map.get(algoId);
                    algorithm.setData(event.algorithmData);
                    event.algorithm = algorithm;
                }
            }
        }
    }

    /**
     * Fills the outgoing event with the bot id and the ids of every quote and algorithm whose
     * isStart flag is set. The order of each list follows HashMap iteration, not id order.
     */
    public void sendReconnectMessage(EventProtocol event) {
        event.botId = this.botId;

        List<Integer> quoteList = new ArrayList<>();
        for(Map.Entry<Integer, Quote> entry : quote_map.entrySet()) {
            Quote quote = entry.getValue();
            Integer quoteId = quote.quoteId;

            if (quote.isStart) {
                quoteList.add(quoteId);
            }
        }

        List<Integer> algoList = new ArrayList<>();
        for(Map.Entry<Integer, Algorithm> entry : algorithm_map.entrySet()) {
            Algorithm algorithm = entry.getValue();
            Integer algoId = algorithm.algorithmId;

            if (algorithm.isStart) {
                algoList.add(algoId);
            }
        }

        event.botId = this.botId;
        event.quoteIdList = quoteList;
        event.algorithmIdList = algoList;
    }

    /**
     * Adds only algorithms not seen before; unlike onExternalEvent, it does not reapply settings
     * to an id already held.
     */
    public void setAlgorithmList(boolean postEvent, EventProtocol event) {
        if (event.algorithmSettingsList != null) {
            for (Settings settings : event.algorithmSettingsList) {
                int algorithmId = settings.algorithmId;
                String symbol = settings.symbol;

                // Algorithms whose symbol has no ticker are skipped, so setTickerList must run
                // before this.
                if (!ticker_map.containsKey(symbol)) {
                    continue;
                }

                if (!algorithm_map.containsKey(algorithmId)) {
                    Algorithm algorithm = new Algorithm();
                    algorithm.setSettings(settings);
                    algorithm_map.put(algorithm.algorithmId, algorithm);

                    String quote = algorithm.quoteAsset;
                    int tradeMode = algorithm.tradeMode;

                    // The matching quote must already be loaded by setQuoteList for this asset and
                    // mode.
                    if (tradeMode == Quote.TRADE_MODE_LONG) {
                        long_quote_map.get(quote).addAlgorithm(algorithm);
                    } else if (tradeMode == Quote.TRADE_MODE_SHORT) {
                        short_quote_map.get(quote).addAlgorithm(algorithm);
                    }
                }
            }
            // Emptying the consumed list means a second pass over the same event adds nothing.
            event.algorithmSettingsList.clear();
        }

        if (event.algorithmDataList != null) {
            for (Data data : event.algorithmDataList) {
                Integer algoId = data.algorithmId;

                if (algorithm_map.containsKey(algoId)) {
                    Algorithm algorithm = algorithm_map.get(algoId);
                    algorithm.setData(data);
                    // Posts one internal event per updated algorithm, carrying only that
                    // algorithm.
                    if (postEvent) {
                        EventProtocol newEvent = new EventProtocol();
                        newEvent.algorithm = algorithm;
                        pushInternalEvent(newEvent);
                    }
                }
            }
            event.algorithmDataList.clear();
        }

        AppUtils.logDebug("algorithm_map.size " + algorithm_map.size());
    }

    /**
     * Replaces or adds each listed balance by asset and leaves assets not in the list untouched.
     */
    public void setBalanceList(boolean postEvent, EventProtocol event) {
        if (event.balanceList != null) {
            for (Balance balance : event.balanceList) {
                String asset = balance.asset;
                balance_map.put(asset, balance);
                if (postEvent) {
                    EventProtocol newEvent = new EventProtocol();
                    newEvent.balance1 = balance;
                    pushInternalEvent(newEvent);
                }
            }
            event.balanceList.clear();
        }
    }

    /**
     * Order matters: the tickers decide which quotes and algorithms are accepted, and algorithms
     * attach to quotes, so each step needs the one before it. No internal events are posted.
     */
    public void setHandshakeData(EventProtocol event) {
        this.botStatus = event.botStatus;
        this.botId = event.botId;

        setQuoteTickerList(event);      // quote tickers
        setTickerList(event);           // tickers

        setQuoteList(false, event);     // quotes
        setAlgorithmList(false, event); // algos
    }

    /**
     * Unlike setBalanceList, this clears the map first, so an asset missing from the new list is
     * gone and getBalance will recreate it empty.
     */
    public void setInitApiKeyData(EventProtocol event) {
        this.botStatus = event.botStatus;

        if (event.balanceList != null) {
            balance_map.clear();
            for (Balance balance : event.balanceList) {
                String asset = balance.asset;
                balance_map.put(asset, balance);
            }
            event.balanceList.clear();
        }
    }

    /**
     * Registers new quotes whose asset has a quote ticker, then applies data by id to quotes
     * already known.
     */
    public void setQuoteList(boolean postEvent, EventProtocol event) {
        if (event.quoteSettingsList != null) {
            for (Settings settings : event.quoteSettingsList) {
                int quoteId = settings.quoteId;
                String quoteAsset = settings.quoteAsset;

                if (!quoteTicker_map.containsKey(quoteAsset)) {
                    continue;
                }

                if (!quote_map.containsKey(quoteId)) {
                    Quote quote = new Quote();
                    quote.setSettings(settings);

                    // A mode other than TRADE_MODE_LONG lands in the short map.
                    if (quote.tradeMode == Quote.TRADE_MODE_LONG) {
                        long_quote_map.put(quote.quoteAsset, quote); // add to LONG map
                    } else {
                        short_quote_map.put(quote.quoteAsset, quote); // add to SHORT map
                    }

                    quote_map.put(quote.quoteId, quote);

                    // For example, adding BTC to [ETH, USDT] gives [BTC, ETH, USDT]; an asset
                    // already listed is not added twice.
                    if (!quote_asset_list.contains(quoteAsset)) {
                        quote_asset_list.add(quoteAsset);
                        Collections.sort(quote_asset_list);
                    }
                }
            }
            event.quoteSettingsList.clear();
        }

        if (event.quoteDataList != null) {
            for (Data data : event.quoteDataList) {
                int quoteId = data.quoteId;
                if (quote_map.containsKey(quoteId)) {
                    Quote quote = quote_map.get(quoteId);
                    quote.setData(data);
                    if (postEvent) {
                        EventProtocol newEvent = new EventProtocol();
                        newEvent.quote = quote;
                        pushInternalEvent(newEvent);
                    }
                }
            }
            event.quoteDataList.clear();
        }
    }

    /**
     * A later ticker with the same quote asset replaces an earlier one. The event's list is left
     * intact, unlike the settings and data lists.
     */
    public void setQuoteTickerList(EventProtocol event) {
        if (event.quoteTickerList != null) {
            for (QuoteTicker ticker : event.quoteTickerList) {
                String quoteAsset = ticker.quoteAsset;
                quoteTicker_map.put(quoteAsset, ticker);
            }
        }
    }

    /**
     * Tickers are not refreshed here, so quotes and algorithms whose asset or symbol was unknown
     * at handshake are still skipped.
     */
    public void setReconnectData(EventProtocol event) {
        this.botStatus = event.botStatus;
        setBalanceList(true, event);    // balance
        setQuoteList(true, event);      // quotes
        setAlgorithmList(true, event);  // algos
    }

    public void setTickerList(EventProtocol event) {
        if (event.tickerList != null) {
            for (Ticker ticker : event.tickerList) {
                String symbol = ticker.symbol;
                ticker_map.put(symbol, ticker);
            }
        }

        AppUtils.logDebug(" > Tickers size: " + ticker_map.size());
    }

    /**
     * The null checks let this run before bootstrap. The maps are emptied, not dropped, so later
     * lookups return empty results instead of failing.
     */
    public void shutdown() {
        if (quoteTicker_map != null) quoteTicker_map.clear();
        if (ticker_map != null) ticker_map.clear();
        if (quote_asset_list != null) quote_asset_list.clear();
        if (balance_map != null) balance_map.clear();
        if (long_quote_map != null) long_quote_map.clear();
        if (short_quote_map != null) short_quote_map.clear();
        if (quote_map != null) quote_map.clear();
        if (algorithm_map != null) algorithm_map.clear();
    }

    /**
     * balance2 is written after balance1, so if both name the same asset, balance2 wins.
     */
    public void updateBalance(EventProtocol event) {
        if (event.balance1 != null) {
            balance_map.put(event.balance1.asset, event.balance1);
        }

        if (event.balance2 != null) {
            balance_map.put(event.balance2.asset, event.balance2);
        }
    }
}
