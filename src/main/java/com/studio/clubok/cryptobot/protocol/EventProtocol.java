/*
 * Defines one flat message envelope for events: each instance carries an int key and a version
 * code plus many optional payload fields, and a given event fills only the fields it needs. A
 * Jackson ProtobufMapper and a protobuf schema parsed from embedded text are built once in the
 * static initializer. Both are shared by getProtoData, which turns an instance into protobuf
 * bytes, and fromProtoData, which builds a new instance from such bytes. Class loading runs that
 * initializer before either static method executes, so callers need no setup step. Fields marked
 * @JsonIgnore are never encoded and only carry values such as Android Intent and Bitmap objects
 * within the process.
 */
package com.studio.clubok.cryptobot.protocol;

import android.content.Intent;
import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.dataformat.protobuf.ProtobufMapper;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufSchema;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufSchemaLoader;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Balance;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.bot.ErrorLog;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.bot.Statistics;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import lombok.SneakyThrows;

public class EventProtocol {
    public int key;
    public int versionCode;
    public String snackMessage;
    public String errorMessage;
    public String userId;
    public User user;
    public Guide guide;
    /**
     * Boxed so it can be null, and NON_NULL then drops it from the bytes, whereas primitive fields
     * such as key cannot be null and so are not dropped by that rule.
     */
    public Long subscriptionTimestamp;
    public boolean hasBrokerProgram;
    public String walletAddress;
    /**
     * Every BigDecimal field here is declared as a protobuf double, so it travels with only double
     * precision, and digits beyond the roughly 15 to 17 significant ones a 64-bit double holds are
     * lost on the way.
     */
    public BigDecimal tokenBalance;
    public BigDecimal tokenDeposit;
    public String tokenAddress;
    public String tokenSymbol;
    public int tokenDecimals;
    public BigDecimal pricePerDay;
    public BigDecimal minDeposit;
    public int botStatus;
    public int botId;
    public String apiKey;
    public String secretKey;
    public String asset;
    /**
     * Repeated field: a null list is left out by NON_NULL, and each element is encoded with the
     * schema's Balance message.
     */
    public List<Balance> balanceList;
    public Balance balance1;
    public Balance balance2;
    public List<QuoteTicker> quoteTickerList;
    public List<Ticker> tickerList;
    public int quoteId;
    public Settings quoteSettings;
    public Data quoteData;
    /**
     * Encoded as repeated int32, so element order is kept on the wire.
     */
    public List<Integer> quoteIdList;
    public List<Settings> quoteSettingsList;
    public List<Data> quoteDataList;
    public int algorithmId;
    public Settings algorithmSettings;
    public Data algorithmData;
    public List<Integer> algorithmIdList;
    public List<Settings> algorithmSettingsList;
    public List<Data> algorithmDataList;
    public DealParams dealParams;
    public long timeStart;
    public long timeEnd;
    public Deal deal;
    public List<Deal> dealList;
    public List<ErrorLog> errorLogList;
    @JsonIgnore
    public Quote quote;
    @JsonIgnore
    public Algorithm algorithm;
    @JsonIgnore
    public List<Statistics> statisticsList;
    @JsonIgnore
    public Intent intent;
    @JsonIgnore
    public Bitmap bitmap;
    @JsonIgnore
    public int requestCode;
    @JsonIgnore
    public int resultCode;
    @JsonIgnore
    public boolean updateBalance;

    /**
     * Shared by both static methods and configured only inside the static initializer; Jackson
     * allows a fully configured mapper to be used from several threads at once, so one instance
     * serves all calls.
     */
    private static ProtobufMapper mapper;
    /**
     * Parsed once from the schema text below; stays null if that parse throws.
     */
    private static ProtobufSchema schema;

    static {
        try {
            mapper = new ProtobufMapper();
            // NON_NULL omits null references (strings, lists, nested objects, the boxed timestamp)
            // from the output; primitives are never null, so a value such as botId = 0 is not
            // removed by this setting.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // IGNORE_UNDEFINED tells the schema-based parser to skip properties the schema does
            // not define instead of failing on them.
            mapper.configure(JsonParser.Feature.IGNORE_UNDEFINED, true);
            // Only fields take part in (de)serialization, accessors are ignored
            mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
            mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
            // With getters, is-getters and setters hidden and field detection left at Jackson's
            // default, only public fields are read and written, so private fields in nested types
            // stay out of the bytes.
            mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
            // The text declares the EventProtocol message and every message it nests; the number
            // after each '=' is the field tag written into the bytes, so changing a tag or a type
            // makes bytes written under the old schema decode into different fields or fail, while
            // a field added with a new tag leaves the existing tags intact.
            String data = "message EventProtocol {\n" +
                    "  optional int32 key = 1;\n" +
                    "  optional int32 versionCode = 2;\n" +
                    "  optional string snackMessage = 3;\n" +
                    "  optional string errorMessage = 4;\n" +
                    "  optional string userId = 5;\n" +
                    "  optional User user = 6;\n" +
                    "  optional Guide guide = 7;\n" +
                    "  optional int64 subscriptionTimestamp = 8;\n" +
                    "  optional bool hasBrokerProgram = 9;\n" +
                    "  optional string walletAddress = 10;\n" +
                    "  optional double tokenBalance = 11;\n" +
                    "  optional double tokenDeposit = 12;\n" +
                    "  optional string tokenAddress = 13;\n" +
                    "  optional string tokenSymbol = 14;\n" +
                    "  optional int32 tokenDecimals = 15;\n" +
                    "  optional double pricePerDay = 16;\n" +
                    "  optional double minDeposit = 17;\n" +
                    "  optional int32 botStatus = 18;\n" +
                    "  optional int32 botId = 19;\n" +
                    "  optional string apiKey = 20;\n" +
                    "  optional string secretKey = 21;\n" +
                    "  optional string asset = 22;\n" +
                    "  repeated Balance balanceList = 23;\n" +
                    "  optional Balance balance1 = 24;\n" +
                    "  optional Balance balance2 = 25;\n" +
                    "  repeated QuoteTicker quoteTickerList = 26;\n" +
                    "  repeated Ticker tickerList = 27;\n" +
                    "  optional int32 quoteId = 28;\n" +
                    "  optional Settings quoteSettings = 29;\n" +
                    "  optional Data quoteData = 30;\n" +
                    "  repeated int32 quoteIdList = 31;\n" +
                    "  repeated Settings quoteSettingsList = 32;\n" +
                    "  repeated Data quoteDataList = 33;\n" +
                    "  optional int32 algorithmId = 34;\n" +
                    "  optional Settings algorithmSettings = 35;\n" +
                    "  optional Data algorithmData = 36;\n" +
                    "  repeated int32 algorithmIdList = 37;\n" +
                    "  repeated Settings algorithmSettingsList = 38;\n" +
                    "  repeated Data algorithmDataList = 39;\n" +
                    "  optional DealParams dealParams = 40;\n" +
                    "  optional int64 timeStart = 41;\n" +
                    "  optional int64 timeEnd = 42;\n" +
                    "  optional Deal deal = 43;\n" +
                    "  repeated Deal dealList = 44;\n" +
                    "  repeated ErrorLog errorLogList = 45;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.protocol.Data\n" +
                    "message Data {\n" +
                    "  optional bool isStart = 1;\n" +
                    "  optional bool isGlobalStopLoss = 2;\n" +
                    "  optional bool temporaryTrailingProfit = 3;\n" +
                    "  optional bool temporaryTrailingStopLoss = 4;\n" +
                    "  optional int32 botId = 5;\n" +
                    "  optional int32 quoteId = 6;\n" +
                    "  optional int32 algorithmId = 7;\n" +
                    "  optional int32 state = 8;\n" +
                    "  optional int32 selectedPairsCount = 9;\n" +
                    "  optional int32 filledSafetyOrdersCount = 10;\n" +
                    "  optional int32 temporaryStopAction = 11;\n" +
                    "  optional int64 eventTime = 12;\n" +
                    "  optional double startPrice = 13;\n" +
                    "  optional double profitPrice = 14;\n" +
                    "  optional double safetyPrice = 15;\n" +
                    "  optional double lastSafetyPrice = 16;\n" +
                    "  optional double stopLossPrice = 17;\n" +
                    "  optional double temporaryStopLossPercent = 18;\n" +
                    "  optional double lastSafetyOrderStepPercent = 19;\n" +
                    "  optional double totalSafetyStep = 20;\n" +
                    "  optional double trailingStartLevel = 21;\n" +
                    "  optional double trailingProfitLevel = 22;\n" +
                    "  optional double trailingSafetyLevel = 23;\n" +
                    "  optional double trailingStopLossLevel = 24;\n" +
                    "  optional double currentBaseLockedQuantity = 25;\n" +
                    "  optional double currentQuoteLockedQuantity = 26;\n" +
                    "  optional Result martingaleResult = 27;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.protocol.Settings\n" +
                    "message Settings {\n" +
                    "  optional bool isAutoMod = 1;\n" +
                    "  optional bool isChecked = 2;\n" +
                    "  optional int32 botId = 3;\n" +
                    "  optional int32 quoteId = 4;\n" +
                    "  optional int32 algorithmId = 5;\n" +
                    "  optional int32 tradeMode = 6;\n" +
                    "  optional int32 dealsCount = 7;\n" +
                    "  optional int64 dealsTimeOut = 8;\n" +
                    "  optional string symbol = 9;\n" +
                    "  optional string pair = 10;\n" +
                    "  optional string baseAsset = 11;\n" +
                    "  optional string quoteAsset = 12;\n" +
                    "  optional int32 startSizeUnit = 13;\n" +
                    "  optional double startOrderSize = 14;\n" +
                    "  optional bool trailingStart = 15;\n" +
                    "  optional double startPriceDeviation = 16;\n" +
                    "  optional double profitPercent = 17;\n" +
                    "  optional int32 profitCurrency = 18;\n" +
                    "  optional int32 profitType = 19;\n" +
                    "  optional bool trailingProfit = 20;\n" +
                    "  optional double profitPriceDeviation = 21;\n" +
                    "  optional int32 safetySizeUnit = 22;\n" +
                    "  optional double safetyOrderSize = 23;\n" +
                    "  optional double safetyOrderStepPercent = 24;\n" +
                    "  optional double safetyOrderStepMultiplier = 25;\n" +
                    "  optional double safetyOrderSizeMultiplier = 26;\n" +
                    "  optional int32 maxSafetyOrderCount = 27;\n" +
                    "  optional int32 activeSafetyOrdersCount = 28;\n" +
                    "  optional bool trailingSafety = 29;\n" +
                    "  optional double safetyPriceDeviation = 30;\n" +
                    "  optional double globalStopLossPrice = 31;\n" +
                    "  optional double stopLossPercent = 32;\n" +
                    "  optional int32 stopAction = 33;\n" +
                    "  optional bool trailingStopLoss = 34;\n" +
                    "  optional double minVolume = 35;\n" +
                    "  optional double maxPrice = 36;\n" +
                    "  optional double minPrice = 37;\n" +
                    "  optional bool enabledCQS = 38;\n" +
                    "  optional string filtersJSON = 39;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.MartingaleUtil$Result\n" +
                    "message Result {\n" +
                    "  optional int32 tradeMode = 1;\n" +
                    "  optional string lockAsset = 2;\n" +
                    "  optional double totalLockedQty = 3;\n" +
                    "  optional double maxLockedQty = 4;\n" +
                    "  optional double maxStep = 5;\n" +
                    "  optional double maxProfitSize = 6;\n" +
                    "  repeated Level levelList = 7;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.protocol.DealParams\n" +
                    "message DealParams {\n" +
                    "  optional int32 algorithmId = 1;\n" +
                    "  optional double step = 2;\n" +
                    "  optional double sizeScale = 3;\n" +
                    "  optional double ORDER_BASE_QTY = 4;\n" +
                    "  optional double ORDER_QUOTE_QTY = 5;\n" +
                    "  optional double PREVIOUS_QUOTE_QTY = 6;\n" +
                    "  optional double ORDER_PRICE = 7;\n" +
                    "  optional double PROFIT_PRICE = 8;\n" +
                    "  optional double PREVIOUS_PRICE = 9;\n" +
                    "  optional double ORDER_STEP = 10;\n" +
                    "  optional double PREVIOUS_STEP = 11;\n" +
                    "  optional int32 stopAction = 12;\n" +
                    "  optional bool trailingStopLoss = 13;\n" +
                    "  optional double stopLossPercent = 14;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.Deal\n" +
                    "message Deal {\n" +
                    "  optional string dealId = 1;\n" +
                    "  optional string tradeId = 2;\n" +
                    "  optional int32 botId = 3;\n" +
                    "  optional string symbol = 4;\n" +
                    "  optional string pair = 5;\n" +
                    "  optional int32 tradeMode = 6;\n" +
                    "  optional string baseAsset = 7;\n" +
                    "  optional string quoteAsset = 8;\n" +
                    "  optional double profitPercent = 9;\n" +
                    "  optional int32 profitCurrency = 10;\n" +
                    "  optional int32 profitType = 11;\n" +
                    "  optional bool trailingProfit = 12;\n" +
                    "  optional double stopLossPercent = 13;\n" +
                    "  optional bool trailingStopLoss = 14;\n" +
                    "  optional int64 startTime = 15;\n" +
                    "  optional int64 finishTime = 16;\n" +
                    "  optional int32 finishStatus = 17;\n" +
                    "  optional string finishLocation = 18;\n" +
                    "  optional double totalBaseQuantity = 19;\n" +
                    "  optional double totalQuoteQuantity = 20;\n" +
                    "  optional double startBaseQuantity = 21;\n" +
                    "  optional double startQuoteQuantity = 22;\n" +
                    "  optional double profitBaseQuantity = 23;\n" +
                    "  optional double profitQuoteQuantity = 24;\n" +
                    "  optional double profitBasePercent = 25;\n" +
                    "  optional double profitQuotePercent = 26;\n" +
                    "  optional double commissionBase = 27;\n" +
                    "  optional double commissionQuote = 28;\n" +
                    "  optional double commissionBnb = 29;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.tickers.Ticker\n" +
                    "message Ticker {\n" +
                    "  optional string symbol = 1;\n" +
                    "  optional string baseAsset = 2;\n" +
                    "  optional string quoteAsset = 3;\n" +
                    "  optional bool quoteOrderQtyMarketAllowed = 4;\n" +
                    "  optional double askPrice = 5;\n" +
                    "  optional double bidPrice = 6;\n" +
                    "  optional double askQty = 7;\n" +
                    "  optional double bidQty = 8;\n" +
                    "  optional double quoteVolume = 9;\n" +
                    "  optional double tickSize = 10;\n" +
                    "  optional double stepSize = 11;\n" +
                    "  optional double minNotional = 12;\n" +
                    "  optional int32 scaleBase = 13;\n" +
                    "  optional int32 scaleQuote = 14;\n" +
                    "  optional int32 scaleB = 15;\n" +
                    "  optional int32 scaleQ = 16;\n" +
                    "  optional double maxBaseQty = 17;\n" +
                    "  optional double minBaseQty = 18;\n" +
                    "  optional double maxQuoteQty = 19;\n" +
                    "  optional double minQuoteQty = 20;\n" +
                    "  optional double upPrice = 21;\n" +
                    "  optional double downPrice = 22;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.protocol.Guide\n" +
                    "message Guide {\n" +
                    "  optional int32 guideId = 1;\n" +
                    "  optional string guideCode = 2;\n" +
                    "  optional string language = 3;\n" +
                    "  optional string youtubeUrl = 4;\n" +
                    "  optional string title = 5;\n" +
                    "  optional string content = 6;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.Balance\n" +
                    "message Balance {\n" +
                    "  optional string asset = 1;\n" +
                    "  optional double total = 2;\n" +
                    "  optional double free = 3;\n" +
                    "  optional double locked = 4;\n" +
                    "  optional double currentLocked = 5;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.tickers.QuoteTicker\n" +
                    "message QuoteTicker {\n" +
                    "  optional string quoteAsset = 1;\n" +
                    "  optional double max_quoteVolume = 2;\n" +
                    "  optional double maxQuoteQty = 3;\n" +
                    "  optional double minNotional = 4;\n" +
                    "  optional int32 scaleQuote = 5;\n" +
                    "  optional int32 scaleQ = 6;\n" +
                    "  optional double upPrice = 7;\n" +
                    "  optional double downPrice = 8;\n" +
                    "  repeated Ticker tickerList = 9;\n" +
                    "  optional bool empty = 10;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.ErrorLog\n" +
                    "message ErrorLog {\n" +
                    "  optional int32 errorId = 1;\n" +
                    "  optional int32 botId = 2;\n" +
                    "  optional string symbol = 3;\n" +
                    "  optional string pair = 4;\n" +
                    "  optional int32 tradeMode = 5;\n" +
                    "  optional string orderId = 6;\n" +
                    "  optional string tradeId = 7;\n" +
                    "  optional int64 errorTime = 8;\n" +
                    "  optional string errorCause = 9;\n" +
                    "  optional string errorCode = 10;\n" +
                    "  optional string location = 11;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.protocol.User\n" +
                    "message User {\n" +
                    "  optional string userId = 1;\n" +
                    "  optional string mail = 2;\n" +
                    "  optional string did = 3;\n" +
                    "  optional string country = 4;\n" +
                    "  optional string fireBaseToken = 5;\n" +
                    "}\n" +
                    "// Message for com.clubokstudio.bot.binance.bot.MartingaleUtil$Level\n" +
                    "message Level {\n" +
                    "  optional int32 type = 1;\n" +
                    "  optional int32 tradeMode = 2;\n" +
                    "  optional string title = 3;\n" +
                    "  optional string lockAsset = 4;\n" +
                    "  optional double lockedQty = 5;\n" +
                    "  optional string lockQtyStr = 6;\n" +
                    "  optional double step = 7;\n" +
                    "  optional string stepStr = 8;\n" +
                    "  optional double profitStep = 9;\n" +
                    "  optional string profitStepStr = 10;\n" +
                    "  optional double profitSize = 11;\n" +
                    "  optional string profitSizeStr = 12;\n" +
                    "}";
            // ProtobufSchemaLoader takes the first message in the text as the root type, which is
            // why EventProtocol is declared first; the other messages are resolved by name as
            // nested types.
            schema = ProtobufSchemaLoader.std.parse(data);
        } catch (IOException e) {
            // Only the stack trace is printed: the class still loads, mapper is already
            // configured, and schema is left null.
            e.printStackTrace();
        }
    }

    @SneakyThrows
    public static byte[] getProtoData(EventProtocol protocol) {

        // A new ObjectWriter bound to the schema is created per call; Jackson writers are
        // lightweight and immutable, so nothing is cached between calls.
        return mapper
                .writer(schema)
                .writeValueAsBytes(protocol);
    }

    @SneakyThrows
    public static EventProtocol fromProtoData(byte[] data)
            throws MismatchedInputException {

        // The reader binds schema field names to EventProtocol's public fields, and nested
        // messages become instances of the Java types declared on those fields.
        return mapper
                .readerFor(EventProtocol.class)
                .with(schema)
                .readValue(data);
    }

    /**
     * Writes only the throwable's text into errorMessage and leaves every other field unchanged;
     * the throwable must not be null.
     */
    public void setException(Throwable throwable) {
        errorMessage = throwable.getMessage();
        // A throwable created without a message falls back to its class name, e.g. new
        // IllegalStateException() gives errorMessage = "java.lang.IllegalStateException", so this
        // method never leaves errorMessage null.
        if (errorMessage == null) {
            errorMessage = throwable.getClass().getName();
        }
    }

    /**
     * Prints only key, versionCode, snackMessage and errorMessage, so lists and nested objects
     * never appear in log output; for key = 3, versionCode = 12 and both messages null it returns
     * EventProtocol{key =3, versionCode ='12', snackMessage ='null', errorMessage ='null'}.
     */
    @Override
    public String toString() {
        return "EventProtocol{" +
                "key =" + key +
                ", versionCode ='" + versionCode + '\'' +
                ", snackMessage ='" + snackMessage + '\'' +
                ", errorMessage ='" + errorMessage + '\'' +
                '}';
    }
}
