/*
 * Shows the total, free and locked amounts of one asset, either for an algorithm (using its pair
 * ticker) or for a quote (using the quote ticker). Each amount is split into a main part and a
 * trailing-decimals part. On attach it loads the current balance from the bot, subscribes to the
 * event bus and renders; balance events for the same asset, setAlgorithm and setQuote all render
 * again. The number of decimals kept in the main part comes from the ticker, and the locked amount
 * turns red when it exceeds the free amount.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Balance;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.QuoteTicker;
import com.studio.clubok.cryptobot.protocol.Ticker;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;

@SuppressLint("ViewConstructor")
public class BalanceInfoView extends BaseFrameView {

    TextView assetText;
    TextView totalText,totalDecimalsText;
    TextView freeText,freeDecimalsText;
    TextView lockedText,lockedDecimalsText;

    /**
     * Each constructor sets only one of algorithm and quote; refreshBalanceViews picks its branch
     * by which one is non-null.
     */
    private Algorithm algorithm;
    private Quote quote;
    private String asset;

    private Balance balance;
    private Ticker ticker;
    private QuoteTicker quoteTicker;

    /**
     * These stay 0 until initColors runs, so the colouring of lockedText depends on initColors
     * being called first.
     */
    private int primaryTextColor, secondaryTextColor, highlightColor, accentColor, greenColor, redColor;

    public BalanceInfoView(Context context, BaseFrameView parent, Algorithm algorithm,String asset) {
        super(context, parent);
        this.algorithm = algorithm;
        this.asset = asset;
        this.ticker = bot.getTicker(algorithm.symbol);
    }

    public BalanceInfoView(Context context, BaseFrameView parent, Quote quote, String asset) {
        super(context,parent);
        this.quote = quote;
        this.asset = asset;
        this.quoteTicker = bot.getQuoteTicker(asset);
    }

    /**
     * Either of the two balances in the event may match the asset; if both do, balance2 is kept.
     * The updateBalance flag renders again with the stored balance even when neither matches.
     */
    private void onBalanceUpdated(EventProtocol protocol) {
        Balance protocolBalance = protocol.balance1;
        if(protocolBalance != null && protocolBalance.asset.equals(asset)) {
            balance = protocol.balance1;
            refreshBalanceViews();
        }
        protocolBalance = protocol.balance2;
        if(protocolBalance != null && protocolBalance.asset.equals(asset)) {
            balance = protocol.balance2;
            refreshBalanceViews();
        }
        if(protocol.updateBalance) refreshBalanceViews();
    }

    private void refreshBalanceViews() {

        try {
            BigDecimal totalVal = balance.total;
            BigDecimal freeVal = balance.free;
            int totalDec = 0;
            BigDecimal lockedVal = new BigDecimal(0);
            if(quote != null) {
                // A started quote shows the balance's own locked amount; a quote not yet started
                // shows what starting it would lock.
                lockedVal = quote.isStart ? balance.currentLocked : quote.getFutureLockedQuantity();
                lockedVal = lockedVal.stripTrailingZeros();
                String maxQuote = quoteTicker.maxQuoteQty.stripTrailingZeros().toPlainString();
                int dotIndex = maxQuote.indexOf(".") != -1 ? maxQuote.indexOf(".") : maxQuote.length();
                // Decimals come from the minimum notional: for example, 10.00 strips to 10 with
                // scale 0, while 0.001 has scale 3.
                totalDec = quoteTicker.minNotional.stripTrailingZeros().scale();
            }
            else if (algorithm != null) {

                lockedVal = algorithm.getFutureLockedQuantity();
                lockedVal = lockedVal.stripTrailingZeros();
                String maxBase = asset.equals(algorithm.baseAsset) ? ticker.maxBaseQty.stripTrailingZeros().toPlainString():"";
                maxBase = asset.equals(algorithm.quoteAsset) ? ticker.maxQuoteQty.stripTrailingZeros().toPlainString():maxBase;
                int dotIndex = maxBase.indexOf(".") != -1 ? maxBase.indexOf(".") : maxBase.length();
                // The base asset uses the ticker's base scale and the quote asset uses the scale
                // of the minimum notional; an asset matching neither leaves totalDec at 0.
                if (asset.equals(algorithm.baseAsset)) totalDec = ticker.scaleBase;
                if (asset.equals(algorithm.quoteAsset)) totalDec = ticker.minNotional.stripTrailingZeros().scale();
            }

            // The main part always keeps at least one decimal, so a scale of 0 or below becomes 1.
            totalDec = (totalDec <= 0) ? 1 : totalDec;

            // Matches only values with more than totalDec decimals. Values with totalDec or fewer
            // decimals, or with a leading minus sign, stay unsplit and their decimals text stays
            // empty.
            String regex = "^\\d+\\.\\d{" + totalDec + "}\\d+";
            String totalDecRegex = "^\\d+\\.\\d{" + totalDec + "}";

            int integerSize = 0;
            int decSize = totalDec;

            // Zero is shown as "0.0" rather than in BigDecimal's plain form.
            String totalString = (totalVal.compareTo(BigDecimal.ZERO) != 0) ? totalVal.toPlainString() : "0.0";
            String totalStringDec = "";
            String freeStringDec = "";
            String lockedStringDec = "";
            String freeString = (freeVal.compareTo(BigDecimal.ZERO) != 0) ? freeVal.toPlainString() : "0.0";
            String lockedString = (lockedVal.compareTo(BigDecimal.ZERO) != 0) ? lockedVal.toPlainString() : "0.0";

            if (totalString.matches("^\\d+.\\d+") && totalString.matches(regex)) {

                // Example with totalDec 2 and "12.34567": integerSize is 3 and decSize is 8 - 3 -
                // 2 = 3, so the main text becomes "12.34" and the decimals text "567".
                integerSize = totalString.indexOf(".") + 1;
                decSize = (totalString.length() - integerSize) - totalDec;

                String integerOnly = totalString.replaceFirst(".{" + decSize + "}$", "");
                totalStringDec = totalString.replaceFirst(totalDecRegex, "");
                totalString = integerOnly;
            }

            if (freeString.matches("^\\d+.\\d+") && freeString.matches(regex)) {

                integerSize = freeString.indexOf(".") + 1;
                decSize = (freeString.length() - integerSize) - totalDec;

                String integerOnly = freeString.replaceFirst(".{" + decSize + "}$", "");
                freeStringDec = freeString.replaceFirst(totalDecRegex, "");
                freeString = integerOnly;
            }

            if (lockedString.matches("^\\d+.\\d+") && lockedString.matches(regex)) {
                integerSize = lockedString.indexOf(".") + 1;
                decSize = (lockedString.length() - integerSize) - totalDec;

                String integerOnly = lockedString.replaceFirst(".{" + decSize + "}$", "");
                lockedStringDec = lockedString.replaceFirst(totalDecRegex, "");
                lockedString = integerOnly;
            }

            assetText.setText(asset);
            totalText.setText(totalString);
            totalDecimalsText.setText(totalStringDec);
            freeText.setText(freeString);
            freeDecimalsText.setText(freeStringDec);
            lockedText.setText(lockedString);

            // Locked above free is shown in red, except for a started quote, where it stays in the
            // secondary colour.
            if(freeVal.compareTo(lockedVal) < 0) {
                if(quote != null) {
                    if(quote.isStart) lockedText.setTextColor(secondaryTextColor);
                    else lockedText.setTextColor(redColor);
                }
                else if(algorithm != null) {
                    lockedText.setTextColor(redColor);
                }
            }
            else  lockedText.setTextColor(secondaryTextColor);

            lockedDecimalsText.setText(lockedStringDec);
        }
        catch (Exception ex) {
            AppUtils.printError(ex);
        }
    }

    private void subscribeBalanceEvents() {
        subscribe(eventBus, (Consumer<EventProtocol>) protocol -> {
            onBalanceUpdated(protocol);
        });
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttached() {
        // The balance is loaded before the first render; events received later replace it.
        balance = bot.getBalance(asset);
        subscribeBalanceEvents();
        refreshBalanceViews();
    }

    @Override
    public void setup() {
    }

    @Override
    public void onRelease() {

    }

    public void initColors() {
        int highlightColorRes = AppUtils.resolveThemeAttr(context,android.R.attr.colorControlHighlight).resourceId;
        this.highlightColor = AppUtils.getColorRes(context, highlightColorRes);
        int textColorSecondaryRes = AppUtils.resolveThemeAttr(context,android.R.attr.textColorSecondary).resourceId;
        this.secondaryTextColor = AppUtils.getColorRes(context,textColorSecondaryRes);
        this.primaryTextColor =AppUtils.getColorRes(context,R.color.textPrimary);
        accentColor = AppUtils.getColorRes(context,R.color.colorAccent);
        greenColor = AppUtils.getColorRes(context,R.color.green);
        redColor = AppUtils.getColorRes(context,R.color.red);
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
        refreshBalanceViews();
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
        refreshBalanceViews();
    }
}
