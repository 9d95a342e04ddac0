/*
 * Builds the catalog of filter choices for technical analysis and fetches price change and volume
 * for a list of trading algorithms. The catalog is a three-level tree. An indicator item keyed by
 * an ID_ constant holds six TimeFrame items, and most indicators give each time frame a set of
 * Action items. getItems builds fully populated trees, while createItem returns bare indicators
 * whose child maps start empty. getChangeAndVolume posts one scan request for all algorithm
 * symbols and writes the rounded results back into the same Algorithm objects. Filter holds one
 * chosen id, time frame, action and value, and converts to and from JSON in a fixed sort order.
 */
package com.studio.clubok.cryptobot.bot.ta;

import android.annotation.SuppressLint;

import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicalAnalysis {

    /**
     * Indicator ids are grouped by hundreds: 101 to 103 are summary ratings, 201 and 202 are
     * thresholded indicators, 301 and 302 are directions, 401 is DC and 501 is AO_CROSS. ID_SYMBOL
     * and ID_CHANGE have no Item subclass here, so createItem, getTitle and getFilterType give
     * null or 0 for them.
     */
    public static final int ID_SYMBOL = 1;
    public static final int ID_CHANGE = 2;
    public static final int ID_ALL = 101;
    public static final int ID_OSC = 102;
    public static final int ID_MA = 103;
    public static final int ID_RSI = 201;
    public static final int ID_STOCHASTIC = 202;
    public static final int ID_RSI_DIRECTION = 301;
    public static final int ID_STOCHASTIC_DIRECTION = 302;
    public static final int ID_DC = 401;
    public static final int ID_AO_CROSS = 501;

    /**
     * getFilterType and the indicator constructors assign only TYPE_ACTION or TYPE_INDICATOR. No
     * item in this class is given TYPE_DATA.
     */
    public static final int TYPE_DATA = 1;
    public static final int TYPE_ACTION = 2;
    public static final int TYPE_INDICATOR = 3;

    /**
     * Every indicator subclass here sets VALUE_DOUBLE. Action and TimeFrame leave valueType at its
     * default of 0.
     */
    public static final int VALUE_STRING = 1;
    public static final int VALUE_INT = 2;
    public static final int VALUE_DOUBLE = 3;

    /**
     * The new item is returned without createItems, so its items map is empty, unlike the entries
     * from getItems. ID_SYMBOL, ID_CHANGE and unknown ids return null.
     */
    public static Item createItem(int id, boolean isLong) {
        Item item = null;
        switch (id) {
            case ID_ALL -> item = new ALL();
            case ID_OSC -> item = new OSC();
            case ID_MA -> item = new MA();
            case ID_RSI -> item = new RSI(isLong);
            case ID_STOCHASTIC -> item = new STOCHASTIC(isLong);
            case ID_RSI_DIRECTION -> item = new RSI_DIRECTION();
            case ID_STOCHASTIC_DIRECTION -> item = new STOCHASTIC_DIRECTION();
            case ID_DC -> item = new DC();
            case ID_AO_CROSS -> item = new AO_CROSS();
        }
        return item;
    }

    /**
     * Nothing runs until the Observable is subscribed, and the callable then runs on the io
     * scheduler. The algorithms are changed in place rather than returned. The emitted
     * EventProtocol only carries an exception if one occurred, so callers read the results from
     * their own Algorithm objects after the event arrives.
     */
    public static Observable<EventProtocol> getChangeAndVolume(int changeTimeFrame, int volumeTimeFrame, List<Algorithm> algorithms) {
        return Observable.fromCallable(() -> {
            // The loading indicator is shown before any work, and the finally block hides it
            // whether the request succeeds or throws.
            BaseActivity.showLoading();
            EventProtocol response = new EventProtocol();
            try {
                Map<String, Algorithm> symbols = new HashMap<>();
                // Besides building the request body, this call fills the symbols map. The response
                // loop below looks up each Algorithm in that map to write the results.
                JSONObject jsonSymbols = getSymbolsJSON(algorithms, symbols);
                JSONArray jsonColumns = new JSONArray();
                // The column order fixes the index of each value in every row's "d" array: 0 is
                // name, 1 is change, 2 is open, 3 is close and 4 is volume. Reordering these puts
                // must be matched in the reads below.
                jsonColumns.put("name");
                jsonColumns.put("change_from_open" + TimeFrame.getRequestString(changeTimeFrame));
                jsonColumns.put("open" + TimeFrame.getRequestString(volumeTimeFrame));
                jsonColumns.put("close" + TimeFrame.getRequestString(volumeTimeFrame));
                jsonColumns.put("volume" + TimeFrame.getRequestString(volumeTimeFrame));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("symbols", jsonSymbols);
                jsonObject.put("columns", jsonColumns);
                // The endpoint can be overridden with the scanner.url system property. It must be
                // an https URL, because sendPostRequest casts the connection to
                // HttpsURLConnection.
                String res = sendPostRequest(System.getProperty("scanner.url", "https://scanner.tradingview.com/crypto/scan"), jsonObject.toString());
                // On a non-200 status sendPostRequest returns an empty string. Parsing it throws a
                // JSONException, which the catch below stores in the response.
                jsonObject = new JSONObject(res);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                    JSONArray jsonValues = jsonObj.getJSONArray("d");
                    // The name column is used directly as the map key, so the lookup depends on it
                    // matching algorithm.symbol without the exchange prefix that was added in the
                    // request.
                    String symbol = jsonValues.getString(0);
                    // Rows whose change column is null are skipped, so those algorithms keep their
                    // earlier priceChange and volume.
                    if (!jsonValues.isNull(1)) {
                        double priceChange = jsonValues.getDouble(1);
                        double open = jsonValues.getDouble(2);
                        double close = jsonValues.getDouble(3);
                        double volume = jsonValues.getDouble(4);
                        // Volume is turned into a quote-currency amount by multiplying by the mean
                        // of open and close. For example, open 10, close 12 and volume 1000 give
                        // an average of 11 and a volume of 11000.
                        BigDecimal avgPrice = new BigDecimal((open + close) / 2);
                        // Change is rounded to two decimals with HALF_DOWN and trailing zeros are
                        // dropped. For example, 2.507 becomes 2.51 and 1.2 stays 1.2.
                        BigDecimal fPriceChange = new BigDecimal(priceChange).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros();
                        Algorithm algorithm = symbols.get(symbol);
                        algorithm.priceChange = fPriceChange;
                        // Scale 3 is applied before stripTrailingZeros, so a whole result such as
                        // 11000 ends with a negative scale (1.1E+4) when printed with toString.
                        algorithm.volume = new BigDecimal(volume).multiply(avgPrice).setScale(3, RoundingMode.HALF_DOWN).stripTrailingZeros();
                    }
                }
            } catch (Exception e) {
                // Any failure, including JSON or network errors, is captured here instead of being
                // emitted as an Observable error, so subscribers must check the response for an
                // exception.
                response.setException(e);
            } finally {
                BaseActivity.hideLoading();
            }
            return response;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Ids with per-time-frame action lists map to TYPE_ACTION, and the two thresholded indicators
     * map to TYPE_INDICATOR. ID_SYMBOL, ID_CHANGE and unknown ids give 0.
     */
    public static int getFilterType(int id) {
        int filterType = 0;
        switch (id) {
            case ID_ALL, ID_OSC, ID_MA, ID_DC, ID_AO_CROSS, ID_RSI_DIRECTION, ID_STOCHASTIC_DIRECTION -> filterType = TYPE_ACTION;
            case ID_RSI, ID_STOCHASTIC -> filterType = TYPE_INDICATOR;
        }
        return filterType;
    }

    /**
     * Each call builds new instances, and each calls createItems, so every indicator comes back
     * with all six time frames and their actions. The map is keyed by the same ID_ constants that
     * createItem accepts.
     */
    public static Map<Integer, Item> getItems(boolean isLong) {
        Map<Integer, Item> items = new HashMap<>();
        ALL all = new ALL();
        all.createItems();
        OSC osc = new OSC();
        osc.createItems();
        MA ma = new MA();
        ma.createItems();
        RSI rsi = new RSI(isLong);
        rsi.createItems();
        STOCHASTIC stochastic = new STOCHASTIC(isLong);
        stochastic.createItems();
        RSI_DIRECTION rsi_direction = new RSI_DIRECTION();
        rsi_direction.createItems();
        STOCHASTIC_DIRECTION stochastic_direction = new STOCHASTIC_DIRECTION();
        stochastic_direction.createItems();
        DC dc = new DC();
        dc.createItems();
        AO_CROSS ao_cross = new AO_CROSS();
        ao_cross.createItems();
        items.put(ID_ALL, all);
        items.put(ID_OSC, osc);
        items.put(ID_MA, ma);
        items.put(ID_RSI, rsi);
        items.put(ID_STOCHASTIC, stochastic);
        items.put(ID_RSI_DIRECTION, rsi_direction);
        items.put(ID_STOCHASTIC_DIRECTION, stochastic_direction);
        items.put(ID_DC, dc);
        items.put(ID_AO_CROSS, ao_cross);
        return items;
    }

    /**
     * Produces {"query":{"types":[]},"tickers":[...]} with each symbol prefixed by "BINANCE:". As
     * a side effect it registers each algorithm in symbolMap under its bare symbol. A duplicate
     * symbol is sent twice, but only the last algorithm with that symbol stays in the map.
     */
    private static JSONObject getSymbolsJSON(List<Algorithm> algorithms, Map<String, Algorithm> symbolMap) throws JSONException {
        JSONObject jObj = new JSONObject();
        JSONObject jObjQuery = new JSONObject();
        JSONArray jArrTypes = new JSONArray();
        JSONArray jArrSymbols = new JSONArray();
        for (Algorithm algorithm : algorithms) {
            jArrSymbols.put("BINANCE:" + algorithm.symbol);
            symbolMap.put(algorithm.symbol, algorithm);
        }
        jObjQuery.put("types", jArrTypes);
        jObj.put("query", jObjQuery);
        jObj.put("tickers", jArrSymbols);
        return jObj;
    }

    /**
     * Returns the TITLE constant of the matching Item subclass. ID_SYMBOL, ID_CHANGE and unknown
     * ids give null.
     */
    public static String getTitle(int id) {
        String title = null;
        switch (id) {
            case ID_ALL -> title = ALL.TITLE;
            case ID_OSC -> title = OSC.TITLE;
            case ID_MA -> title = MA.TITLE;
            case ID_RSI -> title = RSI.TITLE;
            case ID_STOCHASTIC -> title = STOCHASTIC.TITLE;
            case ID_RSI_DIRECTION -> title = RSI_DIRECTION.TITLE;
            case ID_STOCHASTIC_DIRECTION -> title = STOCHASTIC_DIRECTION.TITLE;
            case ID_DC -> title = DC.TITLE;
            case ID_AO_CROSS -> title = AO_CROSS.TITLE;
        }
        return title;
    }

    public static void main(String[] args) {

    }

    /**
     * readLine strips line breaks, so the body comes back as one joined line. A non-200 status
     * gives an empty string, and an IOException is printed and whatever was read so far is
     * returned.
     */
    private static String sendGetRequest(String uri) {
        StringBuffer response = new StringBuffer();
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Unlike sendGetRequest, IO errors propagate to the caller. A non-200 status gives an empty
     * string instead of an exception.
     */
    private static String sendPostRequest(String uri, String data) throws IOException {
        StringBuilder response = new StringBuilder();
        URL url = new URL(uri);
        // The cast requires an https URL. An http URL opens a plain HttpURLConnection and fails
        // here with a ClassCastException.
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        con.setDoOutput(true);
        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            // DataOutputStream.writeBytes keeps only the low byte of each char, so the body is
            // sent correctly only when it is ASCII, as the generated JSON of ticker symbols is
            // expected to be.
            wr.writeBytes(data);
            wr.flush();
        }
        int responseCode = con.getResponseCode();
        // Only 200 is read. Other statuses leave the builder empty, and the error stream is never
        // consumed.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
        }
        return response.toString();
    }

    /**
     * id is an ID_ constant, timeFrame is a TimeFrame constant, and action is an Action constant.
     * value is the threshold used with comparison actions such as the RSI default of 50.
     */
    public static class Filter {
        public int id;
        public int timeFrame;
        public int action;
        public double value;

        public Filter(int id, int timeFrame, int action, double value) {
            this.id = id;
            this.timeFrame = timeFrame;
            this.action = action;
            this.value = value;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "id=" + id +
                    ", timeFrame=" + timeFrame +
                    ", action=" + action +
                    ", value=" + value +
                    '}';
        }

        /**
         * getInt and getDouble throw when a key is missing or not numeric, so a partial object
         * cannot produce a Filter.
         */
        public Filter(JSONObject obj) throws JSONException {
            this.id = obj.getInt("id");
            this.timeFrame = obj.getInt("timeFrame");
            this.action = obj.getInt("action");
            this.value = obj.getDouble("value");
        }

        public JSONObject toJSONObject() throws JSONException {
            JSONObject jObj = new JSONObject();
            jObj.put("id", id);
            jObj.put("timeFrame", timeFrame);
            jObj.put("action", action);
            jObj.put("value", value);
            return jObj;
        }

        /**
         * A null string gives an empty list. If an entry fails to parse, the loop stops and the
         * filters parsed before it are returned, with the error only logged.
         */
        public static List<Filter> fromJSONArray(String filtersStr) {
            List<Filter> filters = new ArrayList<>();
            if (filtersStr != null) {
                try {
                    JSONArray array = new JSONArray(filtersStr);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jObj = array.getJSONObject(i);
                        Filter filter = new Filter(jObj);
                        filters.add(filter);
                    }
                } catch (Exception e) {
                    AppUtils.printError(e);
                }
            }
            return filters;
        }

        /**
         * The list passed in is sorted in place, so the caller's list order changes. If
         * serialising an entry throws, the array built up to that point is returned.
         */
        public static JSONArray toJSONArray(List<Filter> filters) {
            Collections.sort(filters, new FilterComparator());
            JSONArray jArray = new JSONArray();
            try {
                for (Filter filter : filters) {
                    jArray.put(filter.toJSONObject());
                }
            } catch (Exception e) {
                AppUtils.printError(e);
            }
            return jArray;
        }
    }

    /**
     * Orders by id, then timeFrame, then action. value is not compared, so filters that differ
     * only in value compare as equal and keep their relative order under the stable
     * Collections.sort.
     */
    public static class FilterComparator implements Comparator<Filter> {
        @Override
        public int compare(Filter filter1, Filter filter2) {
            Integer id1 = filter1.id;
            Integer id2 = filter2.id;
            Integer tf1 = filter1.timeFrame;
            Integer tf2 = filter2.timeFrame;
            Integer a1 = filter1.action;
            Integer a2 = filter2.action;
            // For example, (id 201, tf 4, action 13) against (id 201, tf 2, action 12): the ids
            // tie, and 4 compared with 2 is positive, so the second filter sorts first.
            int r = id1.compareTo(id2);
            if (r == 0) {
                r = tf1.compareTo(tf2);
            }
            if (r == 0) {
                r = a1.compareTo(a2);
            }
            return r;
        }
    }

    /**
     * Base node of the catalog tree. Subclasses set id, type, title and a child map in their
     * constructors. The base versions of addItem(int, int), removeItem(int, int) and createItems
     * do nothing.
     */
    @SuppressLint("UseSparseArrays")
    public static class Item {
        public int id;
        public int type;
        public int valueType;
        public int action;
        public double value;
        public String title;
        /**
         * Children keyed by their own id: time frames under an indicator, actions under a time
         * frame. Action never assigns this map, so the map-based methods below are only usable on
         * indicators and TimeFrame.
         */
        public Map<Integer, Item> items;

        /**
         * The base returns false to signal that nothing was added. Every indicator subclass
         * overrides it to add a time frame and return true, ignoring value.
         */
        public boolean addItem(int id, int value) {
            return false;
        }

        /**
         * Keyed by item.id, so adding a child with an existing id replaces the earlier one.
         */
        public void addItem(Item item) {
            items.put(item.id, item);
        }

        public boolean hasItem(int id) {
            return items.containsKey(id);
        }

        public Item getItem(int id) {
            return items.get(id);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public void removeItems() {
            items.clear();
        }

        public void removeItem(int id) {
            items.remove(id);
        }

        /**
         * The base is a no-op. Every indicator subclass overrides it to remove the time frame by
         * id and ignore value.
         */
        public void removeItem(int id, int value) {
        }

        /**
         * Returns the map's live values view. Removing through it changes this item, and it has no
         * defined order because the map is a HashMap.
         */
        public Collection<Item> getItems() {
            return items.values();
        }

        /**
         * Builds a new map of the six time frames, from MINUTE to DAILY, each keyed by its id with
         * an empty child map. NULL is never included.
         */
        public Map<Integer, Item> getTimeFrameList() {
            Map<Integer, Item> items = new HashMap<>();
            items.put(TimeFrame.MINUTE, new TimeFrame(TimeFrame.MINUTE));
            items.put(TimeFrame.FIVE_MINUTES, new TimeFrame(TimeFrame.FIVE_MINUTES));
            items.put(TimeFrame.FIFTEEN_MINUTES, new TimeFrame(TimeFrame.FIFTEEN_MINUTES));
            items.put(TimeFrame.HOURLY, new TimeFrame(TimeFrame.HOURLY));
            items.put(TimeFrame.FOUR_HOURLY, new TimeFrame(TimeFrame.FOUR_HOURLY));
            items.put(TimeFrame.DAILY, new TimeFrame(TimeFrame.DAILY));
            return items;
        }

        /**
         * Overrides replace the items map entirely, so anything added before createItems is
         * discarded.
         */
        public void createItems() {
        }
    }

    /**
     * Ascending by id. Integer comparison avoids the overflow that subtracting ids could cause.
     */
    public static class ItemComparator implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
            return Integer.valueOf(item1.id).compareTo(item2.id);
        }
    }

    /**
     * The summary rating. ALL, OSC and MA are identical apart from id and title: every time frame
     * gets BUY, STRONG_BUY, SELL and STRONG_SELL.
     */
    public static class ALL extends Item {

        public static final String TITLE = "SUMMARY";

        public ALL() {
            super();
            id = ID_ALL;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        /**
         * Adds four new Action children keyed by their action ids, so calling it again on the same
         * time frame replaces them rather than duplicating them.
         */
        private void setActions(Item item) {
            item.addItem(new Action(Action.BUY));
            item.addItem(new Action(Action.STRONG_BUY));
            item.addItem(new Action(Action.SELL));
            item.addItem(new Action(Action.STRONG_SELL));
        }

        /**
         * Treats id as a TimeFrame constant and installs a fresh time frame with its four actions,
         * replacing any existing one along with its children. value is ignored.
         */
        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        /**
         * Starts from the six-entry time frame map and attaches the action set to each one. This
         * is how getItems fills the tree.
         */
        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        /**
         * Removes the time frame with that id. value is ignored.
         */
        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Built the same way as ALL, with the same four actions per time frame, differing only in id
     * and title.
     */
    public static class OSC extends Item {

        public static final String TITLE = "OSCILLATORS";

        public OSC() {
            super();
            id = ID_OSC;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        private void setActions(Item item) {
            item.addItem(new Action(Action.BUY));
            item.addItem(new Action(Action.STRONG_BUY));
            item.addItem(new Action(Action.SELL));
            item.addItem(new Action(Action.STRONG_SELL));
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Built the same way as ALL and OSC, differing only in id and title.
     */
    public static class MA extends Item {

        public static final String TITLE = "MOVING AVERAGES";

        public MA() {
            super();
            id = ID_MA;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        private void setActions(Item item) {
            item.addItem(new Action(Action.BUY));
            item.addItem(new Action(Action.STRONG_BUY));
            item.addItem(new Action(Action.SELL));
            item.addItem(new Action(Action.STRONG_SELL));
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Its time frames carry no action children. The comparison is held on the indicator itself as
     * action plus value, starting at 50.
     */
    public static class RSI extends Item {

        public static final String TITLE = "RSI";
        /**
         * Stored but not read anywhere in this class. The direction it stands for is applied once,
         * in the constructor, through action.
         */
        boolean isLong;

        public RSI(boolean isLong) {
            super();
            this.isLong = isLong;
            id = ID_RSI;
            type = TYPE_INDICATOR;
            valueType = VALUE_DOUBLE;
            // Long mode compares with LESS_THAN and short mode with MORE_THAN, so with value 50 a
            // long setup means below 50 and a short setup means above 50.
            action = isLong ? Action.LESS_THAN : Action.MORE_THAN;
            value = 50;
            title = TITLE;
            items = new HashMap<>();
        }

        /**
         * Adds a bare TimeFrame through the base addItem(Item), so an existing entry with the same
         * id is replaced. value is ignored.
         */
        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            this.addItem(item);
            return true;
        }

        /**
         * Only the time frames are created. Unlike the action-based indicators, no children are
         * added below them.
         */
        @Override
        public void createItems() {
            items = getTimeFrameList();
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Same structure as RSI: LESS_THAN for long and MORE_THAN for short against 50, with bare time
     * frames. The isLong flag is not stored here.
     */
    public static class STOCHASTIC extends Item {

        public static final String TITLE = "STOCHASTIC";

        public STOCHASTIC(boolean isLong) {
            super();
            id = ID_STOCHASTIC;
            type = TYPE_INDICATOR;
            valueType = VALUE_DOUBLE;
            action = isLong ? Action.LESS_THAN : Action.MORE_THAN;
            value = 50;
            title = TITLE;
            items = new HashMap<>();
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            this.addItem(item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Every time frame offers only DIRECTION_UP and DIRECTION_DOWN. STOCHASTIC_DIRECTION is built
     * the same way.
     */
    public static class RSI_DIRECTION extends Item {

        public static final String TITLE = "RSI DIRECTION";

        public RSI_DIRECTION() {
            super();
            id = ID_RSI_DIRECTION;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        private void setActions(Item item) {
            item.addItem(new Action(Action.DIRECTION_UP));
            item.addItem(new Action(Action.DIRECTION_DOWN));
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Same two direction actions per time frame as RSI_DIRECTION, under its own id and title.
     */
    public static class STOCHASTIC_DIRECTION extends Item {

        public static final String TITLE = "STOCHASTIC DIRECTION";

        public STOCHASTIC_DIRECTION() {
            super();
            id = ID_STOCHASTIC_DIRECTION;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        private void setActions(Item item) {
            item.addItem(new Action(Action.DIRECTION_UP));
            item.addItem(new Action(Action.DIRECTION_DOWN));
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Every time frame gets six actions: above and below each of the top, central and lower lines.
     */
    public static class DC extends Item {

        public static final String TITLE = "DC";

        public DC() {
            super();
            id = ID_DC;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        private void setActions(Item item) {
            item.addItem(new Action(Action.ABOVE_TOP_LINE));
            item.addItem(new Action(Action.BELOW_TOP_LINE));
            item.addItem(new Action(Action.ABOVE_CENTRAL_LINE));
            item.addItem(new Action(Action.BELOW_CENTRAL_LINE));
            item.addItem(new Action(Action.ABOVE_LOWER_LINE));
            item.addItem(new Action(Action.BELOW_LOWER_LINE));
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * Every time frame gets only BUY and SELL, without the strong variants used by the summary
     * ratings.
     */
    public static class AO_CROSS extends Item {

        public static final String TITLE = "AO CROSS";

        public AO_CROSS() {
            super();
            id = ID_AO_CROSS;
            type = TYPE_ACTION;
            valueType = VALUE_DOUBLE;
            title = TITLE;
            items = new HashMap<>();
        }

        private void setActions(Item item) {
            item.addItem(new Action(Action.BUY));
            item.addItem(new Action(Action.SELL));
        }

        @Override
        public boolean addItem(int id, int value) {
            Item item = new TimeFrame(id);
            setActions(item);
            items.put(id, item);
            return true;
        }

        @Override
        public void createItems() {
            items = getTimeFrameList();
            for (Item item : items.values()) {
                setActions(item);
            }
        }

        @Override
        public void removeItem(int id, int value) {
            items.remove(id);
        }
    }

    /**
     * A leaf node of the tree. Its id is one of the constants below, and only id and title are
     * set.
     */
    public static class Action extends Item {
        /**
         * The values fall into groups: 0 to 4 are rating signals, 11 to 15 are comparisons used by
         * the thresholded indicators, 21 to 26 are the line positions used by DC, and 31 and 32
         * are directions.
         */
        public static final int NEUTRAL = 0;
        public static final int BUY = 1;
        public static final int STRONG_BUY = 2;
        public static final int SELL = 3;
        public static final int STRONG_SELL = 4;

        public static final int EQUAL = 11;
        public static final int MORE_THAN = 12;
        public static final int LESS_THAN = 13;
        public static final int MORE_THAN_OR_EQUAL = 14;
        public static final int LESS_THAN_OR_EQUAL = 15;

        public static final int ABOVE_TOP_LINE = 21;
        public static final int BELOW_TOP_LINE = 22;
        public static final int ABOVE_CENTRAL_LINE = 23;
        public static final int BELOW_CENTRAL_LINE = 24;
        public static final int ABOVE_LOWER_LINE = 25;
        public static final int BELOW_LOWER_LINE = 26;

        public static final int DIRECTION_UP = 31;
        public static final int DIRECTION_DOWN = 32;

        /**
         * The inherited items map stays null, so an Action must not be used with addItem(Item),
         * hasItem, getItem or removeItems.
         */
        public Action(int id) {
            this.id = id;
            title = getTitle(id);
        }

        /**
         * Returns the display title for a constant above, or null for any other id.
         */
        public static String getTitle(int id) {
            String title = null;
            switch (id) {
                case NEUTRAL -> title = "NEUTRAL";
                case BUY -> title = "BUY";
                case STRONG_BUY -> title = "STRONG BUY";
                case SELL -> title = "SELL";
                case STRONG_SELL -> title = "STRONG SELL";
                case EQUAL -> title = "EQUAL";
                case MORE_THAN -> title = "MORE THAN";
                case LESS_THAN -> title = "LESS THAN";
                case MORE_THAN_OR_EQUAL -> title = "MORE THAN OR EQUAL";
                case LESS_THAN_OR_EQUAL -> title = "LESS THAN OR EQUAL";
                case ABOVE_TOP_LINE -> title = "ABOVE TOP LINE";
                case BELOW_TOP_LINE -> title = "BELOW TOP LINE";
                case ABOVE_CENTRAL_LINE -> title = "ABOVE CENTRAL LINE";
                case BELOW_CENTRAL_LINE -> title = "BELOW CENTRAL LINE";
                case ABOVE_LOWER_LINE -> title = "ABOVE LOWER LINE";
                case BELOW_LOWER_LINE -> title = "BELOW LOWER LINE";
                case DIRECTION_UP -> title = "UP";
                case DIRECTION_DOWN -> title = "DOWN";
            }
            return title;
        }

    }

    /**
     * A middle node keyed by one of the constants below. Its own items map holds the action
     * leaves.
     */
    public static class TimeFrame extends Item {

        public static final int NULL = 0;
        public static final int MINUTE = 1;
        public static final int FIVE_MINUTES = 2;
        public static final int FIFTEEN_MINUTES = 3;
        public static final int HOURLY = 4;
        public static final int FOUR_HOURLY = 5;
        public static final int DAILY = 6;

        /**
         * Creates an empty child map, so actions can be added right away without calling
         * createItems.
         */
        public TimeFrame(int id) {
            super();
            this.id = id;
            title = getTitle(id);
            items = new HashMap<>();
        }

        /**
         * NULL maps to an empty title, and unknown ids give null.
         */
        public static String getTitle(int id) {
            String title = null;
            switch (id) {
                case NULL -> title = "";
                case MINUTE -> title = "1M";
                case FIVE_MINUTES -> title = "5M";
                case FIFTEEN_MINUTES -> title = "15M";
                case HOURLY -> title = "1H";
                case FOUR_HOURLY -> title = "4H";
                case DAILY -> title = "1D";
            }
            return title;
        }

        /**
         * Appended to a scanner column name to choose its interval in minutes. For example, HOURLY
         * turns "change_from_open" into "change_from_open|60". NULL and unknown ids give null.
         */
        static String getRequestString(int id) {
            String suffix = null;
            switch (id) {
                case MINUTE -> suffix = "|1";
                case FIVE_MINUTES -> suffix = "|5";
                case FIFTEEN_MINUTES -> suffix = "|15";
                case HOURLY -> suffix = "|60";
                case FOUR_HOURLY -> suffix = "|240";
                // The daily interval uses the bare column name with no suffix.
                case DAILY -> suffix = "";
            }
            return suffix;
        }

    }

}
