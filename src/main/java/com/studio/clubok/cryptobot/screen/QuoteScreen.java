/*
 * Shows one quote: a start/stop button, long and short toggles, a balance panel at the top and,
 * below it, either the settings form (quote stopped) or the trades panel (quote started). Starting
 * first checks the settings form for errors. It then either calls drawerController.onStatus(0) or
 * waits on the session subscription and starts the quote from onStartResult; stopping sends a stop
 * for the quote id. Event-bus quote events matching the shown quote refresh the button and the
 * lower panel. initColorsAndState must run after the views are bound, since each step it calls
 * uses them.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.functions.Consumer;

@SuppressLint("ViewConstructor")
public class QuoteScreen extends BaseFrameView {

    /**
     * Replaced on a long/short switch by the quote for the same asset from the other mode's map;
     * quoteAsset stays fixed.
     */
    private Quote quote;
    private String quoteAsset;

    FrameLayout topContentContainer;
    FrameLayout contentContainer;
    ImageView homeButton;

    public ImageView addButton;

    TextView longButton;
    TextView shortButton;

    Button startButton;
    View switchAlgorithmContainer;


    /**
     * Created once and then reused; later quote changes are passed in through setQuote.
     */
    private BalanceInfoView balanceView;
    /**
     * Non-null only while the settings form is shown, which lets hasBlockingError skip validation
     * for a started quote.
     */
    private QuoteSettingsView settingsView;
    private TradeEventPanel tradesPanel;
    private int highlightColor, accentColor, greenColor, redColor;

    public QuoteScreen(Context context, BaseFrameView parent, Quote quote) {
        super(context,parent);
        this.quote = quote;
        this.quoteAsset = quote.quoteAsset;
    }

    /**
     * The enabled button is the one for the mode not in use: in short mode only long is enabled,
     * in long mode only short. A disabled view gets no clicks, so a click can only switch to the
     * other mode.
     */
    private void updateTradeModeButtons() {
        longButton.setEnabled(quote.tradeMode == Quote.TRADE_MODE_SHORT);
        shortButton.setEnabled(quote.tradeMode == Quote.TRADE_MODE_LONG);
    }

    private void showBalanceView() {

        if(balanceView != null) balanceView.setQuote(quote);
        else {

            // Added to the top container only on this first creation, so the container never holds
            // more than one balance panel from this method.
            balanceView = BalanceView.createWithQuote(context,this,quote,quote.quoteAsset);
            topContentContainer.addView(balanceView);
        }
    }

    private void startBot() {

            if(hasBlockingError()) return;

            if(bot.botStatus == MultiBot.STATUS_INIT_API) {
                drawerController.onStatus(0);
            }
            else subscribe(session.observeSubscription(), (Consumer<EventProtocol>) protocol -> {
                onStartResult(protocol);
            });

    }

    private void removeQuote() {
        session.sendQuoteStop(quote.quoteId);
    }

    /**
     * Both buttons flip. Example: in long mode short is enabled; after the flip long is enabled,
     * so the quote comes from short_quote_map. The start button, balance panel and lower panel are
     * then redrawn for the new quote.
     */
    private void switchTradeMode() {
        longButton.setEnabled(!longButton.isEnabled());
        shortButton.setEnabled(!shortButton.isEnabled());
        quote = (longButton.isEnabled() ? bot.short_quote_map : bot.long_quote_map).get(quoteAsset);
        updateStartButton();
        showBalanceView();
        updateSubView();
    }

    /**
     * Reads the error fields in a fixed order and shows only the first non-null one; returns false
     * when no settings form is shown.
     */
    private boolean hasBlockingError() {

        if(settingsView == null) return false;
        String errorText = null;
        errorText = (errorText == null) ? settingsView.dealsCountErrorText :errorText;
        errorText = (errorText == null) ? settingsView.startOrderSizeErrorText :errorText;
        errorText = (errorText == null) ? settingsView.startPriceDeviationErrorText:errorText;
        errorText = (errorText == null) ? settingsView.profitPercentErrorText: errorText;
        errorText = (errorText == null) ? settingsView.profitPriceDeviationErrorText: errorText;
        errorText = (errorText == null) ? settingsView.safetyOrderSizeErrorText :errorText;
        errorText = (errorText == null) ? settingsView.safetyOrderStepPercentErrorText:errorText;
        errorText = (errorText == null) ? settingsView.safetyOrderSizeMultiplierErrorText:errorText;
        errorText = (errorText == null) ? settingsView.safetyOrderStepMultiplierErrorText:errorText;
        errorText = (errorText == null) ? settingsView.maxSafetyOrderCountErrorText:errorText;
        errorText = (errorText == null) ? settingsView.activeSafetyOrdersErrorText:errorText;
        errorText = (errorText == null) ? settingsView.safetyPriceDeviationErrorText:errorText;
        errorText = (errorText == null) ? settingsView.stopLossPercentErrorText:errorText;
        errorText = (errorText == null) ? settingsView.minVolumeErrorText:errorText;
        errorText = (errorText == null) ? settingsView.dealsTimeoutErrorText:errorText;
        errorText = (errorText == null) ? settingsView.minPriceErrorText:errorText;
        errorText = (errorText == null) ? settingsView.maxPriceErrorText:errorText;

        if(errorText != null) BaseActivity.showLongMessage(errorText);

        return errorText != null;
    }

    private void onQuoteUpdated(EventProtocol protocol) {
        Quote updatedQuote = protocol.quote;
        // Events with no quote, or for another quote, are ignored; matching uses Quote.equals.
        if(updatedQuote != null && quote.equals(updatedQuote)) {
            updateStartButton();
            updateSubView();
        }
    }

    /**
     * After a successful refresh the quote starts only while session.subscriptionTimestamp is still in the
     * future; otherwise page 104 opens.
     */
    private void onStartResult(EventProtocol protocol) {
        String errorMessage = protocol.errorMessage;
        if(errorMessage == null)
        {
            if(session.subscriptionTimestamp > System.currentTimeMillis())
                session.startQuote(quote);
            else drawerController.onStatus(104);
        }
        else BaseActivity.showLongMessage(errorMessage);
    }

    private void updateStartButton() {
        if(quote.isStart)
        {
            startButton.setText("stop");
            startButton.setBackgroundTintList(ContextCompat.getColorStateList(context,R.color.colorSecondary));
            startButton.setTextColor(AppUtils.getColorRes(context,R.color.colorAccent));
        }
        else
        {
            startButton.setText("start");
            startButton.setBackgroundTintList(ContextCompat.getColorStateList(context,R.color.colorAccent));
            startButton.setTextColor(AppUtils.getColorRes(context,R.color.colorBackground));
        }
    }

    /**
     * Builds a new panel on every call and replaces whatever the container held, keeping
     * settingsView and tradesPanel in step with what is shown.
     */
    private void updateSubView() {

        BaseFrameView subView;
        if(quote.isStart) {
            tradesPanel = QuoteTradesPanel.create(context,this,quote);
            settingsView = null;
            subView = tradesPanel;
        }
        else {
            settingsView = QuoteSettingsViewContainer.create(context,this,quote);
            tradesPanel = null;
            subView = settingsView;
        }
        contentContainer.removeAllViews();
        contentContainer.addView(subView);
    }


    private void subscribeQuoteEvents() {
        subscribe(eventBus, (Consumer<EventProtocol>) protocol -> {
            onQuoteUpdated(protocol);
        });
    }

    void openDrawer() {
        this.contentHost.openDrawer(Gravity.START);
    }

    void onLongButtonClicked() {
        switchTradeMode();
    }

    void onShortButtonClicked() {
        switchTradeMode();
    }

    void onStartStopClicked() {
        // The action follows the quote's current state: a started quote is sent a stop, a stopped
        // one goes through validation and the start flow.
        if(quote.isStart) removeQuote();
        else startBot();
    }



    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttached() {
        subscribeQuoteEvents();
    }

    @Override
    public void setup() {

    }

    @Override
    public void onRelease() {
    }


    /**
     * Colours are resolved before updateStartButton and the panels are built, so the first render
     * uses them.
     */
    public void initColorsAndState() {
        int colorHighlight = AppUtils.resolveThemeAttr(context,android.R.attr.colorControlHighlight).resourceId;
        this.highlightColor = AppUtils.getColorRes(context, colorHighlight);
        accentColor = AppUtils.getColorRes(context,R.color.colorAccent);
        greenColor = AppUtils.getColorRes(context,R.color.green);
        redColor = AppUtils.getColorRes(context,R.color.red);
        updateStartButton();
        updateTradeModeButtons();
        showBalanceView();
        updateSubView();
    }


    void showAlgorithmStartView() {

        AlgorithmStartView startView = ManualStartView.create(context,this,quote);

        // Slides in from the end edge: the right edge in left-to-right layouts, the left edge in
        // right-to-left ones.
        Slide forwardSlide = new Slide(GravityCompat.getAbsoluteGravity(
                Gravity.END,getResources().getConfiguration().getLayoutDirection()));
        forwardSlide.addTarget(startView);

        BaseActivity.showBackwardView(startView,forwardSlide);
    }


}
