/*
 * Lets the user edit an Algorithm's trading settings on a screen with an auto/manual mode switch,
 * a mode view and an edit form. The constructor copies every editable Algorithm field into private
 * snapshot fields. The mode toggles write to the Algorithm directly, and the form is built on the
 * same object. Submitting first checks the form's error texts, then sends algorithm.getSettings()
 * through the session and waits for an EventProtocol reply. A reply with no error marks the screen
 * applied and leaves it; any other exit goes through isReady, which copies the snapshot back into
 * the Algorithm.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.protocol.EventProtocol;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;

/**
 * Suppresses the lint check for views without the standard constructors, since this one also needs
 * a parent view and an Algorithm.
 */
@SuppressLint("ViewConstructor")
public class AlgorithmSettingsView
        extends BaseFrameView
{

    //============================================ Fields ============================================

    // Views

    Button startButton;

    ImageView  backIcon;

    FrameLayout modeContainer;

    FrameLayout contentContainer;

    View divider;

    TextView autoModeLabel;

    TextView manualModeLabel;

    // Logic

    private Algorithm algorithm;

    /**
     * Created once by updateModeView and reused after that, so the mode container never gets a
     * second child from it.
     */
    private BalanceInfoView modeView;

    /**
     * Replaced on every updateContentView; hasError reads the error texts of the latest instance.
     */
    private AlgorithmEditView contentView;

    /**
     * First of the snapshot fields filled by loadFromAlgorithm; each one mirrors the Algorithm
     * field of the same name and is written back by saveToAlgorithm.
     */
    private boolean autoMod;

    private int startSizeUnit;

    private BigDecimal startOrderSize;

    public boolean trailingStart;

    public BigDecimal startPriceDeviation;

    private BigDecimal profitPercent;

    private int profitCurrency;

    private int profitType;

    private BigDecimal profitPriceDeviation;

    private boolean trailingProfit;

    private int safetySizeUnit;

    private BigDecimal safetyOrderSize;

    private BigDecimal safetyOrderStepPercent;

    private BigDecimal safetyOrderSizeMultiplier;

    private BigDecimal safetyOrderStepMultiplier;

    private int maxSafetyOrderCount;

    private int activeSafetyOrdersCount;

    public boolean trailingSafety;

    public BigDecimal safetyPriceDeviation;

    private BigDecimal stopLossPercent;

    private BigDecimal globalStopLossPrice;

    private int stopAction;

    private boolean trailingStopLoss;

    private BigDecimal minVolume;

    private long dealsTimeOut;

    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    private boolean enabledCQS;

    private String filtersJSON;

    /**
     * Set only in handleResponse after a reply without error; while it is false, isReady restores
     * the snapshot.
     */
    private boolean applied;

    //============================================ Methods ============================================

    // Standard methods

    public AlgorithmSettingsView (Context c, BaseFrameView parent, Algorithm a)
    {
        super(c,parent);

        this.algorithm = a;

        // The snapshot is taken before any edit, so leaving without a successful submit can
        // restore these exact values.
        this.loadFromAlgorithm();
    }

    @Override
    public void setup ()
    {
    }

    /**
     * Restores the saved values unless the settings were applied, then goes back
     */
    @Override
    public boolean isReady ()
    {
        if(!this.applied)
        {
            // Copies the snapshot back, undoing changes made to these Algorithm fields since
            // construction, such as a mode switch.
            this.saveToAlgorithm();
        }

        BaseActivity.showBackwardView(this.parent,null);

        // Returns false in every case, after the backward view has been requested.
        return false;
    }

    @Override
    public void onAttached ()
    {
    }

    @Override
    public void onRelease ()
    {
    }

    /**
     * Rebuilds the screen from the current Algorithm: mode labels, mode view, then a new edit
     * form. This or refreshAll must run before submit, because only updateContentView sets
     * contentView.
     */
    public void refresh ()
    {
        this.updateButtons();

        this.updateModeView();

        this.updateContentView();
    }

    // Events

    void enableAutoMod ()
    {
        // Written straight to the Algorithm; the snapshot keeps the previous mode so that leaving
        // without a submit can restore it.
        this.algorithm.isAutoMod = true;

        this.refreshAll();
    }

    void saveAndClose ()
    {
        // Same path as going back: edits survive only if applied is already true.
        this.isReady();
    }

    void disableAutoMod ()
    {
        this.algorithm.isAutoMod = false;

        this.refreshAll();
    }

    void submit()
    {
        // hasError has already shown the first error message, so nothing is sent.
        if(this.hasError())
            return;

        this.requestSettings();
    }

    /**
     * Refreshes the mode labels, manual mode defaults and all views
     */

    private void refreshAll()
    {
        // Only the label of the other mode is enabled, so a tap on it switches.
        this.manualModeLabel.setEnabled(this.algorithm.isAutoMod);
        this.autoModeLabel.setEnabled(!this.algorithm.isAutoMod);

        // Manual mode with no start size yet takes the start and safety sizes and units from the
        // quote for this trade mode and quote asset. A start size that is already set, including
        // one kept from before a switch to auto, is left as it is.
        if(!algorithm.isAutoMod) {
            if (algorithm.startOrderSize == null) {
                algorithm.startSizeUnit = bot.getQuote(algorithm.tradeMode, algorithm.quoteAsset).startSizeUnit;
                algorithm.startOrderSize = bot.getQuote(algorithm.tradeMode, algorithm.quoteAsset).startOrderSize;

                algorithm.safetySizeUnit = bot.getQuote(algorithm.tradeMode, algorithm.quoteAsset).safetySizeUnit;
                algorithm.safetyOrderSize = bot.getQuote(algorithm.tradeMode, algorithm.quoteAsset).safetyOrderSize;
            }
        }

        this.updateModeView();

        // The form is rebuilt so it reflects the new mode and any defaults just filled in.
        this.updateContentView();
    }

    /**
     * Check for errors and show the first one as a message
     */

    private boolean hasError()
    {
        String errorMessage = null;

        // Each assignment runs before its null test, and || stops at the first non-null value, so
        // errorMessage holds the first error in this order. For example, if only the profit
        // percent and max price errors are set, the profit percent one is shown. If none is set,
        // the last assignment leaves errorMessage null and the method returns false.
        if(( errorMessage = this.contentView.startOrderSizeErrorText)!=null ||

                ( errorMessage = this.contentView.startPriceDeviationErrorText)!=null||

                ( errorMessage = this.contentView.profitPercentErrorText)!=null||

                ( errorMessage = this.contentView.profitPriceDeviationErrorText)!=null||

                ( errorMessage = this.contentView.safetyOrderSizeErrorText)!=null||

                ( errorMessage = this.contentView.stepPercentErrorText)!=null||

                ( errorMessage = this.contentView.safetyOrderSizeMultiplierErrorText)!=null||

                ( errorMessage = this.contentView.safetyOrderStepMultiplierErrorText)!=null||

                ( errorMessage = this.contentView.maxSafetyOrdersErrorText)!=null||

                ( errorMessage = this.contentView.activeSafetyOrdersErrorText)!=null||

                ( errorMessage = this.contentView.safetyPriceDeviationErrorText)!=null||

                ( errorMessage = this.contentView.stopLossPercentErrorText)!=null||

                ( errorMessage = this.contentView.globalStopLossErrorText)!=null||

                ( errorMessage = this.contentView.minVolumeErrorText)!=null||

                ( errorMessage = this.contentView.dealsTimeoutErrorText)!=null||

                ( errorMessage = this.contentView.minPriceErrorText)!=null||

                ( errorMessage = this.contentView.maxPriceErrorText)!=null)
        {

            BaseActivity.showLongMessage(errorMessage);
        }

        return errorMessage!=null;
    }


    //============================================ Private and protected methods ============================================

    // Internal logic

    private void handleResponse(EventProtocol p)
    {
        if(p.errorMessage == null)
        {
            // Set before isReady so the snapshot is not written back over the settings that were
            // just accepted.
            this.applied =true;

            this.isReady();
        }

        else
        {
            // The screen stays open with the edits in place, so the user can correct them and
            // submit again.
            BaseActivity.showLongMessage(p.errorMessage);
        }
    }

    /**
     * Inverse of loadFromAlgorithm, field for field; isReady calls it to put back the values held
     * at construction.
     */
    private void saveToAlgorithm()
    {
        this.algorithm.isAutoMod            = this.autoMod;

        this.algorithm.startSizeUnit        = this.startSizeUnit;
        this.algorithm.startOrderSize       = this.startOrderSize;
        this.algorithm.trailingStart        = this.trailingStart;
        this.algorithm.startPriceDeviation  = this.startPriceDeviation;

        this.algorithm.profitPercent        = this.profitPercent;
        this.algorithm.profitCurrency       = this.profitCurrency;
        this.algorithm.profitType           = this.profitType;
        this.algorithm.profitPriceDeviation = this.profitPriceDeviation;
        this.algorithm.trailingProfit = this.trailingProfit;

        this.algorithm.safetySizeUnit             = this.safetySizeUnit;
        this.algorithm.safetyOrderSize             = this.safetyOrderSize;
        this.algorithm.safetyOrderStepPercent      = this.safetyOrderStepPercent;
        this.algorithm.safetyOrderSizeMultiplier   = this.safetyOrderSizeMultiplier;
        this.algorithm.safetyOrderStepMultiplier   = this.safetyOrderStepMultiplier;
        this.algorithm.maxSafetyOrderCount         = this.maxSafetyOrderCount;
        this.algorithm.activeSafetyOrdersCount     = this.activeSafetyOrdersCount;
        this.algorithm.trailingSafety              = this.trailingSafety;
        this.algorithm.safetyPriceDeviation        = this.safetyPriceDeviation;

        this.algorithm.stopLossPercent = this.stopLossPercent;
        this.algorithm.globalStopLossPrice = this.globalStopLossPrice;
        this.algorithm.trailingStopLoss = this.trailingStopLoss;
        this.algorithm.stopAction = this.stopAction;

        this.algorithm.minVolume = this.minVolume;
        this.algorithm.dealsTimeOut = this.dealsTimeOut;
        this.algorithm.minPrice = this.minPrice;
        this.algorithm.maxPrice = this.maxPrice;

        this.algorithm.enabledCQS = this.enabledCQS;
        this.algorithm.filtersJSON = this.filtersJSON;
    }

    /**
     * Submits the algorithm settings and handles the response
     */

    private void requestSettings()
    {
        // The reply arrives through the subscription rather than as a return value, and
        // handleResponse decides whether the screen closes.
        this.subscribe(session.observeAlgorithmUpdate(this.algorithm.getSettings()), (Consumer<EventProtocol>) this::handleResponse);
    }

    /**
     * Load settings from algorithm
     */

    private void loadFromAlgorithm()
    {
        this.autoMod            = this.algorithm.isAutoMod;

        this.startSizeUnit        = this.algorithm.startSizeUnit;
        this.startOrderSize       = this.algorithm.startOrderSize;
        this.trailingStart        = this.algorithm.trailingStart;
        this.startPriceDeviation  = this.algorithm.startPriceDeviation;

        this.profitPercent        = this.algorithm.profitPercent;
        this.profitCurrency       = this.algorithm.profitCurrency;
        this.profitType            = this.algorithm.profitType;
        this.profitPriceDeviation = this.algorithm.profitPriceDeviation;
        this.trailingProfit = this.algorithm.trailingProfit;

        this.safetySizeUnit             = this.algorithm.safetySizeUnit;
        this.safetyOrderSize             = this.algorithm.safetyOrderSize;
        this.safetyOrderStepPercent      = this.algorithm.safetyOrderStepPercent;
        this.safetyOrderSizeMultiplier   = this.algorithm.safetyOrderSizeMultiplier;
        this.safetyOrderStepMultiplier   = this.algorithm.safetyOrderStepMultiplier;
        this.maxSafetyOrderCount         = this.algorithm.maxSafetyOrderCount;
        this.activeSafetyOrdersCount     = this.algorithm.activeSafetyOrdersCount;
        this.trailingSafety              = this.algorithm.trailingSafety;
        this.safetyPriceDeviation        = this.algorithm.safetyPriceDeviation;

        this.stopLossPercent = this.algorithm.stopLossPercent;
        this.globalStopLossPrice = this.algorithm.globalStopLossPrice;
        this.trailingStopLoss = this.algorithm.trailingStopLoss;
        this.stopAction = this.algorithm.stopAction;

        this.minVolume = this.algorithm.minVolume;
        this.dealsTimeOut = this.algorithm.dealsTimeOut;
        this.minPrice = this.algorithm.minPrice;
        this.maxPrice = this.algorithm.maxPrice;

        this.enabledCQS = this.algorithm.enabledCQS;
        this.filtersJSON = this.algorithm.filtersJSON;
    }

    /**
     * Update AlgorithmEditView
     */

    private void updateContentView()
    {
        // A new form is built on each call from the Algorithm itself, so the values it shows come
        // from the Algorithm and not from the previous form instance.
        this.contentView = AlgorithmEditViewBuilder.build(this.context, this, algorithm);

        // The old form is removed first so the container holds only the latest one, the same
        // instance that contentView points to.
        this.contentContainer.removeAllViews();

        this.contentContainer.addView(this.contentView);
    }

    /**
     * Update auto/manual mod labels
     */

    private void updateButtons()
    {
        // Gives the labels the same enabled states that refreshAll sets, for a full refresh.
        this.manualModeLabel.setEnabled(this.algorithm.isAutoMod);
        this.autoModeLabel.setEnabled(!this.algorithm.isAutoMod);
    }

    /**
     * Update BalanceInfoView
     */
    private void updateModeView()
    {
        // The mode view is created and added only once; later calls just pass it the Algorithm
        // again.
        if(this.modeView!=null)
        {
            this.modeView.setAlgorithm(algorithm);
        }

        else
        {
            // Long mode builds it with the quote asset, and short mode with the base asset.
            if(this.algorithm.tradeMode == Quote.TRADE_MODE_LONG)
                this.modeView = BalanceView.createWithAlgorithm(this.context, this, this.algorithm, algorithm.quoteAsset);

            else if(this.algorithm.tradeMode == Quote.TRADE_MODE_SHORT)
                this.modeView = BalanceView.createWithAlgorithm(this.context, this, this.algorithm, algorithm.baseAsset);

            this.modeContainer.addView(this.modeView);
        }
    }
}
