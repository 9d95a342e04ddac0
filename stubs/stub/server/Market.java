// Stand-in market data for the trading server and the market scanner stand-ins, written for this
// project: loads market.json from the class path and answers the scanner's POST from it.
package stub.server;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.studio.clubok.cryptobot.protocol.QuoteTicker;
import com.studio.clubok.cryptobot.protocol.Ticker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Market {
    static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    public final JsonNode root;
    /** Live lists: the server hands them out in its handshake, so tests may change prices here. */
    public final List<QuoteTicker> quoteTickers = new ArrayList<>();
    public final List<Ticker> tickers = new ArrayList<>();

    Market() throws IOException {
        try (InputStream in = Market.class.getResourceAsStream("/stub/server/market.json")) {
            root = JSON.readTree(in);
        }
        root.get("quoteTickers").forEach(n -> quoteTickers.add(JSON.convertValue(n, QuoteTicker.class)));
        root.get("tickers").forEach(n -> tickers.add(JSON.convertValue(n, Ticker.class)));
    }

    public QuoteTicker quoteTicker(String asset) {
        return quoteTickers.stream().filter(t -> t.quoteAsset.equals(asset)).findFirst().orElse(null);
    }

    public Ticker ticker(String symbol) {
        return tickers.stream().filter(t -> t.symbol.equals(symbol)).findFirst().orElse(null);
    }

    JsonNode node(String list, String key, String value) {
        for (JsonNode n : root.get(list)) if (n.path(key).asText().equals(value)) return n;
        return null;
    }

    static <T> T copy(Object value, Class<T> type) {
        return JSON.convertValue(value, type);
    }

    /**
     * The scanner's answer: one row per known "EXCHANGE:SYMBOL" ticker, with one value per column.
     * A column is a name plus an optional "|minutes" time frame (none = one day); close is the bid.
     */
    String scan(String body) throws IOException {
        JsonNode request = JSON.readTree(body);
        ArrayNode data = JSON.createArrayNode();
        for (JsonNode name : request.path("symbols").path("tickers")) {
            String symbol = name.asText().substring(name.asText().indexOf(':') + 1);
            Ticker ticker = ticker(symbol);
            if (ticker == null) continue;
            ArrayNode row = data.addObject().put("s", name.asText()).putArray("d");
            double close = ticker.bidPrice.doubleValue();
            for (JsonNode column : request.path("columns")) {
                String[] parts = column.asText().split("\\|");
                String frame = parts.length > 1 ? parts[1] : "1440";
                double open = node("tickers", "symbol", symbol).path("open").path(frame).asDouble(close);
                switch (parts[0]) {
                    case "name" -> row.add(symbol);
                    case "open" -> row.add(open);
                    case "close" -> row.add(close);
                    case "change_from_open" -> row.add((close - open) / open * 100);
                    case "volume" -> row.add(ticker.quoteVolume.doubleValue() / close * Double.parseDouble(frame) / 1440);
                    default -> row.addNull();
                }
            }
        }
        return JSON.writeValueAsString(JSON.createObjectNode().put("totalCount", data.size()).set("data", data));
    }
}
