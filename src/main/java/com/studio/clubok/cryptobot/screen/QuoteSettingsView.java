/*
 * Shows the bot settings of one Quote as editable fields, checks each edit as it is typed, and
 * writes valid values straight back into that quote. The constructor reads the quote asset's
 * ticker limits first: scales, maximum quantity, minimum notional, maximum quote volume and the
 * price band. bindViews then resolves colors and fills every field from the quote. Each change
 * handler follows the same steps. It clears its error, may rewrite the typed text through
 * sanitizeDecimalInput, checks a range, and on success stores the value in the quote. Saving is
 * debounced through two restartable 3-second RxJava timers: one sends quote.getSettings() to the
 * session, the other saves the whole quote.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.transition.Slide;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import androidx.core.view.GravityCompat;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.MartingaleUtil;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.callback.TimeoutListener;
import com.studio.clubok.cryptobot.protocol.QuoteTicker;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Screen view built in code around one Quote; the constructor takes a parent view and the quote as
 * well as the context, so it cannot be inflated from XML, and the lint check for the standard view
 * constructor is suppressed.
 */
@SuppressLint("ViewConstructor")
public class QuoteSettingsView extends BaseFrameView implements TimeoutListener {
    /**
     * Section containers and the widgets below are package-private and are not assigned anywhere
     * in this class; they must be set before bindViews or any handler touches them.
     */
    View profitSection;
    View safetySection, safetyOrdersSection, stopLossSection, dealsSection, dealsFilterSection, minVolumeSection;
    View contentView;
    NestedScrollView scrollView;
    ImageView infoIcon;
    /**
     * Each error label sits under its edit field and is shown or hidden only by the matching show
     * and clear helper pair.
     */
    TextView profitPercentError, profitCurrencyLabel, profitPriceDeviationError;
    TextView activeSafetyOrdersError, safetyOrderStepMultiplierError, profitTypeLabel, safetyOrderStepPercentError;
    TextView maxSafetyOrderCountError, safetyPriceDeviationError, startPriceDeviationError;
    TextView safetyOrderSizeError, safetyOrderSizeMultiplierError, stopLossPercentError, actionButton, startOrderSizeError;
    FrameLayout chartContainer, stopLossContainer;
    /**
     * Switches whose checked state mirrors the quote's boolean flags; the trailing switches also
     * enable or disable their deviation field.
     */
    Switch enabledCqsSwitch, trailingStartSwitch, trailingProfitSwitch, trailingSafetySwitch, trailingStopLossSwitch;
    EditText profitPriceDeviationEdit;
    EditText profitPercentEdit;
    EditText safetyOrderStepPercentEdit;
    EditText safetyOrderStepMultiplierEdit;
    EditText maxSafetyOrdersCountEdit, activeSafetyOrdersEdit, safetyPriceDeviationEdit;
    EditText safetyOrderSizeEdit;
    EditText safetyOrderSizeMultiplierEdit;
    EditText stopLossPercentEdit;
    EditText startOrderSizeEdit;
    EditText startPriceDeviationEdit;
    EditText minVolumeEdit;
    EditText dealsCountEdit, dealsTimeoutEdit, minPriceEdit, maxPriceEdit;
    /**
     * Labels that show the quote asset next to the size and volume fields; all three are filled
     * from quote.quoteAsset.
     */
    TextView safetyQuoteAssetLabel, startQuoteAssetLabel, minVolumeQuoteAssetLabel;
    /**
     * checkedAlgorithmCountView shows the count that caps the deals count entered in
     * dealsCountEdit.
     */
    TextView checkedAlgorithmCountView, dealsCountError, dealsTimeoutError, minPriceError, maxPriceError, minVolumeError;
    private FilterEditorView filterEditor;
    Button pairsButton;
    /**
     * The quote under edit. Handlers write validated values into its fields right away, so it
     * holds the current state; the timers only decide when that state is sent or saved.
     */
    private Quote quote;
    /**
     * Copied from quote.quoteAsset in bindSafetyFields and used only in the safety order size
     * error text.
     */
    private String quoteAsset;
    /**
     * Copied from quote.quoteAsset in bindStartFields; appended to the start order size errors and
     * passed to the digit and scale helpers.
     */
    private String startQuoteAsset;
    /**
     * Resolved in bindViews: errorColor paints invalid text, and highlightColor both tints excess
     * decimals and is the disabled text color.
     */
    private int errorColor, highlightColor;
    /**
     * Primary text color when enabled and highlight color when disabled; the clear helpers restore
     * this list rather than a single color, so a disabled field keeps its dimmed look after an
     * error is cleared.
     */
    private ColorStateList textColors;
    /**
     * Decimal places allowed for quote amounts and prices, taken from the ticker;
     * sanitizeDecimalInput cuts decimals beyond it for order sizes and prices.
     */
    private int quoteScale;
    /**
     * Ticker quantity scale; the order size handlers pass it plus one as the cut-off of
     * highlightExcessDecimals.
     */
    private int quantityScale;
    /**
     * Lower price bound from the ticker (downPrice); the minimum accepted for both the min and max
     * price filters.
     */
    private BigDecimal minPriceLimit;
    /**
     * Upper price bound from the ticker (upPrice); the maximum for both price filters, and its
     * integer part fixes how many integer digits they accept.
     */
    private BigDecimal maxPriceLimit;
    /**
     * Upper bound for the minimum volume filter; its integer digit count also limits what can be
     * typed there.
     */
    private BigDecimal maxQuoteVolume;
    /**
     * Taken from the ticker's minNotional and used as the lower bound of both the start and the
     * safety order size.
     */
    private BigDecimal minSafetyOrderSize;
    /**
     * Upper bound for both order sizes; its integer digits limit their integer part.
     */
    private BigDecimal maxQuoteQty;
    /**
     * Pending full-quote save; replaced each time scheduleQuoteSave runs, and disposed by
     * scheduleSettingsSave.
     */
    private Disposable quoteSaveTimer;
    /**
     * Pending settings update; replaced each time scheduleSettingsSave runs and disposed in
     * onRelease.
     */
    private Disposable settingsSaveTimer;
    /**
     * Copies of quote values taken when the fields are bound; the toggles advance profitCurrency,
     * profitType and stopAction here and then write them back to the quote.
     */
    private BigDecimal profitPercent;
    private int profitCurrency;
    private int profitType;
    private BigDecimal safetyOrderStepPercent;
    private BigDecimal safetyOrderStepMultiplier;
    private BigDecimal safetyOrderSizeMultiplier;
    private int maxSafetyOrderCount;
    private int activeSafetyOrdersCount;
    /**
     * Copied in updateDealsFields from quote.dealsCount and shown in dealsCountEdit.
     */
    private int dealsCount;
    /**
     * Upper limit for the deals count; refreshed on each attach through updateDealsFields.
     */
    private int checkedAlgorithmCount;
    private int stopAction;
    /**
     * Last trailing stop loss choice made while a stop loss percent was set; restored on the
     * switch when a percent is entered again after clearing it.
     */
    private boolean stopLossTrailing;
    /**
     * Error messages per field: null while the field is valid, set just before the matching show
     * helper runs and reset to null by the clear helper.
     */
    String profitPercentErrorText;
    String profitPriceDeviationErrorText;
    String activeSafetyOrdersErrorText;
    String safetyOrderStepPercentErrorText;
    String maxSafetyOrderCountErrorText;
    String safetyOrderSizeErrorText;
    String safetyOrderSizeMultiplierErrorText;
    String safetyOrderStepMultiplierErrorText;
    String safetyPriceDeviationErrorText;
    String startOrderSizeErrorText;
    String startPriceDeviationErrorText;
    String stopLossPercentErrorText;
    String minVolumeErrorText;
    String dealsTimeoutErrorText;
    String dealsCountErrorText;
    String minPriceErrorText;
    String maxPriceErrorText;

    /**
     * Loads the ticker limits at once, so the bot must already have a ticker for quote.quoteAsset;
     * the fields stay empty until bindViews is called.
     */
    public QuoteSettingsView(Context context, BaseFrameView parent, Quote quote) {
        super(context, parent);
        this.quote = quote;
        loadQuoteTicker();
    }

    /**
     * Every show helper follows the same pattern: it paints the edit text in errorColor, puts the
     * field's current error text in its label and makes the label visible, so the text field must
     * be set first.
     */
    private void showMinVolumeError() {
        minVolumeEdit.setTextColor(errorColor);
        minVolumeError.setText(minVolumeErrorText);
        minVolumeError.setVisibility(View.VISIBLE);
    }

    private void showDealsCountError() {
        dealsCountEdit.setTextColor(errorColor);
        dealsCountError.setText(dealsCountErrorText);
        dealsCountError.setVisibility(View.VISIBLE);
    }

    private void showDealsTimeoutError() {
        dealsTimeoutEdit.setTextColor(errorColor);
        dealsTimeoutError.setText(dealsTimeoutErrorText);
        dealsTimeoutError.setVisibility(View.VISIBLE);
    }

    private void showMaxPriceError() {
        maxPriceEdit.setTextColor(errorColor);
        maxPriceError.setText(maxPriceErrorText);
        maxPriceError.setVisibility(View.VISIBLE);
    }

    private void showMinPriceError() {
        minPriceEdit.setTextColor(errorColor);
        minPriceError.setText(minPriceErrorText);
        minPriceError.setVisibility(View.VISIBLE);
    }

    private void showProfitPercentError() {
        profitPercentEdit.setTextColor(errorColor);
        profitPercentError.setText(profitPercentErrorText);
        profitPercentError.setVisibility(View.VISIBLE);
    }

    private void showProfitPriceDeviationError() {
        profitPriceDeviationEdit.setTextColor(errorColor);
        profitPriceDeviationError.setText(profitPriceDeviationErrorText);
        profitPriceDeviationError.setVisibility(View.VISIBLE);
    }

    private void showActiveSafetyOrdersError() {
        activeSafetyOrdersEdit.setTextColor(errorColor);
        activeSafetyOrdersError.setText(activeSafetyOrdersErrorText);
        activeSafetyOrdersError.setVisibility(View.VISIBLE);
    }

    private void showSafetyOrderSizeError() {
        safetyOrderSizeEdit.setTextColor(errorColor);
        safetyOrderSizeError.setText(safetyOrderSizeErrorText);
        safetyOrderSizeError.setVisibility(View.VISIBLE);
    }

    private void showSafetyOrderSizeMultiplierError() {
        safetyOrderSizeMultiplierEdit.setTextColor(errorColor);
        safetyOrderSizeMultiplierError.setText(safetyOrderSizeMultiplierErrorText);
        safetyOrderSizeMultiplierError.setVisibility(View.VISIBLE);
    }

    private void showSafetyOrderStepMultiplierError() {
        safetyOrderStepMultiplierEdit.setTextColor(errorColor);
        safetyOrderStepMultiplierError.setText(safetyOrderStepMultiplierErrorText);
        safetyOrderStepMultiplierError.setVisibility(View.VISIBLE);
    }

    private void showSafetyOrderStepPercentError() {
        safetyOrderStepPercentEdit.setTextColor(errorColor);
        safetyOrderStepPercentError.setText(safetyOrderStepPercentErrorText);
        safetyOrderStepPercentError.setVisibility(View.VISIBLE);
    }

    private void showMaxSafetyOrderCountError() {
        maxSafetyOrdersCountEdit.setTextColor(errorColor);
        maxSafetyOrderCountError.setText(maxSafetyOrderCountErrorText);
        maxSafetyOrderCountError.setVisibility(View.VISIBLE);
    }

    private void showSafetyPriceDeviationError() {
        safetyPriceDeviationEdit.setTextColor(errorColor);
        safetyPriceDeviationError.setText(safetyPriceDeviationErrorText);
        safetyPriceDeviationError.setVisibility(View.VISIBLE);
    }

    private void showStartOrderSizeError() {
        startOrderSizeEdit.setTextColor(errorColor);
        startOrderSizeError.setText(startOrderSizeErrorText);
        startOrderSizeError.setVisibility(View.VISIBLE);
    }

    private void showStartPriceDeviationError() {
        startPriceDeviationEdit.setTextColor(errorColor);
        startPriceDeviationError.setText(startPriceDeviationErrorText);
        startPriceDeviationError.setVisibility(View.VISIBLE);
    }

    private void showStopLossPercentError() {
        stopLossPercentEdit.setTextColor(errorColor);
        stopLossPercentError.setText(stopLossPercentErrorText);
        stopLossPercentError.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on each attach, so the maximum checked by onDealsCountChanged follows the quote's
     * current checked algorithm count rather than the value seen at bind time.
     */
    private void updateDealsFields() {
        dealsCount = quote.dealsCount;
        checkedAlgorithmCount = quote.getCheckedAlgorithmCount();

        dealsCountEdit.setText(String.valueOf(dealsCount));
        checkedAlgorithmCountView.setText(String.valueOf(checkedAlgorithmCount));
    }

    /**
     * With trailing profit on, Next moves from the profit percent to the profit price deviation;
     * otherwise it skips that disabled field and goes to the safety order size.
     */
    private void bindProfitFields() {
        profitPercentEdit.setNextFocusForwardId(quote.trailingProfit ? R.id.edt_profit_price_deviation_percent : R.id.edt_safety_order_size);
        profitPercentEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        profitPercent = quote.profitPercent;
        profitCurrency = quote.profitCurrency;
        profitType = quote.profitType;

        // toPlainString keeps values out of scientific notation: a stored 1E+1, as produced by
        // stripTrailingZeros on 10, shows as "10".
        profitPercentEdit.setText(profitPercent.toPlainString());
        profitPriceDeviationEdit.setText(quote.profitPriceDeviation.toPlainString());
        profitPriceDeviationEdit.setEnabled(quote.trailingProfit);
        trailingProfitSwitch.setChecked(quote.trailingProfit);

        // Only the two known currency values set a label; any other value leaves the label text as
        // the layout defined it.
        if (profitCurrency == Quote.PROFIT_CURRENCY_BASE) {
            profitCurrencyLabel.setText("Base Currency");
        } else if (profitCurrency == Quote.PROFIT_CURRENCY_QUOTE) {
            profitCurrencyLabel.setText("Quote Currency");
        }

        // As with the currency, an unknown profit type leaves the label unchanged.
        if (profitType == Quote.PROFIT_TYPE_START_ORDER) {
            profitTypeLabel.setText("Percentage from start order");

        } else if (profitType == Quote.PROFIT_TYPE_TOTAL_VOLUME) {
            profitTypeLabel.setText("Percentage from total volume");
        }

        Animation inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        Animation outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
    }

    /**
     * Fixes the IME Next order through the safety block: size, step percent, size multiplier, step
     * multiplier, max count, active count, then the safety price deviation when trailing safety is
     * on, or the stop loss percent when it is off.
     */
    private void bindSafetyFields() {
        safetyOrderSizeEdit.setNextFocusForwardId(R.id.edt_safety_order_step_percent);
        safetyOrderSizeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        safetyOrderStepPercentEdit.setNextFocusForwardId(R.id.edt_safety_order_size_multiplier);
        safetyOrderStepPercentEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        safetyOrderSizeMultiplierEdit.setNextFocusForwardId(R.id.edt_safety_order_step_multiplier);
        safetyOrderSizeMultiplierEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        safetyOrderStepMultiplierEdit.setNextFocusForwardId(R.id.edt_safety_orders_count);
        safetyOrderStepMultiplierEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        maxSafetyOrdersCountEdit.setNextFocusForwardId(R.id.edt_active_safety_orders_count);
        maxSafetyOrdersCountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        activeSafetyOrdersEdit.setNextFocusForwardId(quote.trailingSafety ? R.id.edt_safety_price_deviation_percent : R.id.edt_stop_loss_percent);
        activeSafetyOrdersEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // The safety order size is shown but not kept in a field; the quote itself holds it.
        BigDecimal safetyOrderSize = quote.safetyOrderSize;
        quoteAsset = quote.quoteAsset;
        safetyOrderStepPercent = quote.safetyOrderStepPercent;
        safetyOrderStepMultiplier = quote.safetyOrderStepMultiplier;
        safetyOrderSizeMultiplier = quote.safetyOrderSizeMultiplier;
        maxSafetyOrderCount = quote.maxSafetyOrderCount;
        activeSafetyOrdersCount = quote.activeSafetyOrdersCount;

        safetyOrderSizeEdit.setText(safetyOrderSize.toPlainString());
        safetyQuoteAssetLabel.setText(quoteAsset);
        safetyOrderStepPercentEdit.setText(safetyOrderStepPercent.toPlainString());
        safetyOrderStepMultiplierEdit.setText(safetyOrderStepMultiplier.toPlainString());
        safetyOrderSizeMultiplierEdit.setText(safetyOrderSizeMultiplier.toPlainString());
        maxSafetyOrdersCountEdit.setText(String.valueOf(maxSafetyOrderCount));
        activeSafetyOrdersEdit.setText(String.valueOf(activeSafetyOrdersCount));
        safetyPriceDeviationEdit.setText(quote.safetyPriceDeviation.toPlainString());
        // The deviation field is editable only while trailing safety is on;
        // onTrailingSafetyChanged keeps this in step later.
        safetyPriceDeviationEdit.setEnabled(quote.trailingSafety);
        trailingSafetySwitch.setChecked(quote.trailingSafety);
    }

    private void bindCqsFields() {
        enabledCqsSwitch.setChecked(quote.enabledCQS);
    }

    /**
     * Next from the start order size goes to the start price deviation only while trailing start
     * is on, otherwise straight to the profit percent.
     */
    private void bindStartFields() {
        startOrderSizeEdit.setNextFocusForwardId(quote.trailingStart ? R.id.edt_start_price_deviation_percent : R.id.edt_profit_percent);
        startOrderSizeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        BigDecimal startOrderSize = quote.startOrderSize;
        startQuoteAsset = quote.quoteAsset;

        startOrderSizeEdit.setText(startOrderSize.toPlainString());
        startQuoteAssetLabel.setText(startQuoteAsset);
        startPriceDeviationEdit.setText(quote.startPriceDeviation.toPlainString());
        startPriceDeviationEdit.setEnabled(quote.trailingStart);
        trailingStartSwitch.setChecked(quote.trailingStart);
    }

    /**
     * Optional filters that are null in the quote show as empty text; the handlers map empty text
     * back to null, so a round trip keeps the filter off.
     */
    private void bindDealFilterFields() {
        minVolumeEdit.setNextFocusForwardId(R.id.edt_deals_timeout);
        minVolumeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        dealsTimeoutEdit.setNextFocusForwardId(R.id.edt_min_price);
        dealsTimeoutEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        minVolumeEdit.setText(quote.minVolume == null ? "" : quote.minVolume.toPlainString());
        minVolumeQuoteAssetLabel.setText(quote.quoteAsset);

        // The deals timeout is a long and is always shown, 0 included.
        dealsTimeoutEdit.setText(String.valueOf(quote.dealsTimeOut));

        minPriceEdit.setText(quote.minPrice == null ? "" : quote.minPrice.toPlainString());
        maxPriceEdit.setText(quote.maxPrice == null ? "" : quote.maxPrice.toPlainString());
    }

    /**
     * Next from the stop loss percent leads to the daily volume field; the action label is chosen
     * from the stored stop action.
     */
    private void bindStopLossFields() {
        stopLossPercentEdit.setNextFocusForwardId(R.id.edt_daily_volume);
        stopLossPercentEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        stopAction = quote.stopAction;

        // Seven actions have labels here; a value outside them leaves the button text unchanged.
        if (stopAction == Algorithm.ACTION_STOP_LOSS) {
            actionButton.setText("Stop Loss");

        } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
            actionButton.setText("Stop Deal");

        } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
            actionButton.setText("Cancel Deal");

        } else if (stopAction == Algorithm.ACTION_ACTIVATE_SHORT) {
            actionButton.setText("Activate Short");

        } else if (stopAction == Algorithm.ACTION_ACTIVATE_LONG) {
            actionButton.setText("Activate Long");

        } else if (stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
            actionButton.setText("Switch to Short");

        } else if (stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
            actionButton.setText("Switch to Long");
        }

        // Seeds the remembered trailing choice from the quote, so clearing and re-entering the
        // percent restores the stored state.
        stopLossTrailing = quote.trailingStopLoss;
        stopLossPercentEdit.setText(quote.stopLossPercent == null ? "" : quote.stopLossPercent.toPlainString());
        trailingStopLossSwitch.setChecked(quote.trailingStopLoss);
    }

    /**
     * Builds the filter editor for this quote with this view as its parent and adds it to the
     * chart container.
     */
    private void addFilterEditor() {
        filterEditor = BoundFilterEditorView.createForQuote(context, this, quote);
        chartContainer.addView(filterEditor);
    }

    /**
     * Must run after construction and before any handler, because the clear helpers use textColors
     * and the show helpers use errorColor; the section binders then fill the fields and the filter
     * editor is added last.
     */
    public void bindViews() {
        // Resolves the theme's control highlight attribute to its color resource, which serves
        // both as the excess-decimal tint and as the disabled text color.
        TypedValue highlightValue = AppUtils.resolveThemeAttr(context,
                android.R.attr.colorControlHighlight);

        highlightColor = AppUtils.getColorRes(context, highlightValue.resourceId);
        errorColor = AppUtils.getColorRes(context, R.color.error);

        // ColorStateList takes the first matching row: enabled views get the first color, and the
        // negated attribute matches any view that is not enabled.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                context.getResources().getColor(R.color.textPrimary),
                context.getResources().getColor(highlightValue.resourceId)
        };

        textColors = new ColorStateList(states, colors);

        bindCqsFields();
        bindStartFields();
        bindProfitFields();
        bindSafetyFields();
        bindStopLossFields();
        bindDealFilterFields();

        addFilterEditor();
    }

    /**
     * Does nothing when the quote has no martingale result; otherwise it wraps the chart in a
     * dialog with only a close button.
     */
    void showMartingaleDiagram() {
        MartingaleUtil.Result martingaleResult = quote.martingaleResult;
        if (martingaleResult == null) {
            return;
        }
        MartingaleChartLayout layout = MartingaleChartView.create(context, this, martingaleResult);

        BaseActivity.showDialog(new DialogView.Builder(context)
                .setTitle("Diagram")
                .setContent(layout)
                .setNegativeButton("CLOSE", null)
                .getDialog());
    }

    /**
     * Opens the quote's algorithm list as a backward view.
     */
    void showDealsView() {
        AlgorithmListView dealsView = AlgorithmListView2.create(context, this, quote);
        // GravityCompat turns END into LEFT or RIGHT for the current layout direction, so the list
        // slides in from the right in left-to-right layouts and from the left in right-to-left
        // ones.
        Transition transition = new Slide(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
        transition.addTarget(dealsView);
        BaseActivity.showBackwardView(dealsView, transition);
    }

    /**
     * Flips between base and quote currency. The label slides in from the left when leaving base
     * and from the right when leaving quote, with a 250 ms overshoot. The new value goes to the
     * quote and is sent through the settings update path.
     */
    void toggleProfitCurrency() {
        boolean inDirection = profitCurrency == Quote.PROFIT_CURRENCY_BASE;

        Animation anim = AnimationUtils.makeInAnimation(context, inDirection);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(250);
        profitCurrencyLabel.startAnimation(anim);

        // Only the two known values swap; any other stored value stays as it is, although the
        // animation still plays.
        if (profitCurrency == Quote.PROFIT_CURRENCY_BASE) {
            profitCurrency = Quote.PROFIT_CURRENCY_QUOTE;

        } else if (profitCurrency == Quote.PROFIT_CURRENCY_QUOTE) {
            profitCurrency = Quote.PROFIT_CURRENCY_BASE;
        }

        if (profitCurrency == Quote.PROFIT_CURRENCY_BASE) {
            profitCurrencyLabel.setText("Base Currency");

        } else if (profitCurrency == Quote.PROFIT_CURRENCY_QUOTE) {
            profitCurrencyLabel.setText("Quote Currency");
        }

        quote.profitCurrency = profitCurrency;
        scheduleSettingsSave();
    }

    /**
     * Same flip-and-animate scheme as the currency toggle, between percentage of the start order
     * and of the total volume; it is saved through the settings update path.
     */
    void toggleProfitType() {
        boolean inDirection = profitType == Quote.PROFIT_TYPE_START_ORDER;

        Animation anim = AnimationUtils.makeInAnimation(context, inDirection);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(250);
        profitTypeLabel.startAnimation(anim);

        if (profitType == Quote.PROFIT_TYPE_START_ORDER) {
            profitType = Quote.PROFIT_TYPE_TOTAL_VOLUME;

        } else if (profitType == Quote.PROFIT_TYPE_TOTAL_VOLUME) {
            profitType = Quote.PROFIT_TYPE_START_ORDER;
        }

        if (profitType == Quote.PROFIT_TYPE_START_ORDER) {
            profitTypeLabel.setText("Percentage from start order");

        } else if (profitType == Quote.PROFIT_TYPE_TOTAL_VOLUME) {
            profitTypeLabel.setText("Percentage from total volume");
        }

        quote.profitType = profitType;
        scheduleSettingsSave();
    }

    // Cycles the stop action; the reverse options depend on the trade mode
    void toggleStopAction() {
        // The label slides in from the left only on the step that wraps back to Stop Loss (from
        // Switch to Short in long mode, or from Switch to Long in short mode); every other step
        // slides in from the right.
        boolean inDirection = quote.tradeMode == Quote.TRADE_MODE_LONG && stopAction == Algorithm.ACTION_SWITCH_TO_SHORT;
        // In short mode this replaces the long-mode result; in any other mode the first line's
        // result stands.
        inDirection = quote.tradeMode == Quote.TRADE_MODE_SHORT ? stopAction == Algorithm.ACTION_SWITCH_TO_LONG : inDirection;

        Animation anim = AnimationUtils.makeInAnimation(context, inDirection);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(250);
        actionButton.startAnimation(anim);

        // Long cycle: Stop Loss, Stop Deal, Cancel Deal, Activate Short, Switch to Short, then
        // back to Stop Loss; an action outside this cycle, such as Activate Long, is left
        // unchanged.
        if (quote.tradeMode == Quote.TRADE_MODE_LONG) {
            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                stopAction = Algorithm.ACTION_STOP_DEAL;
                actionButton.setText("Stop Deal");

            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                stopAction = Algorithm.ACTION_CANCEL_DEAL;
                actionButton.setText("Cancel Deal");

            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                stopAction = Algorithm.ACTION_ACTIVATE_SHORT;
                actionButton.setText("Activate Short");

            } else if (stopAction == Algorithm.ACTION_ACTIVATE_SHORT) {
                stopAction = Algorithm.ACTION_SWITCH_TO_SHORT;
                actionButton.setText("Switch to Short");

            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
                stopAction = Algorithm.ACTION_STOP_LOSS;
                actionButton.setText("Stop Loss");
            }
        }

        // Short cycle mirrors the long one with Activate Long and Switch to Long. The trade mode
        // cannot match both blocks, so one press advances at most one step.
        if (quote.tradeMode == Quote.TRADE_MODE_SHORT) {
            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                stopAction = Algorithm.ACTION_STOP_DEAL;
                actionButton.setText("Stop Deal");

            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                stopAction = Algorithm.ACTION_CANCEL_DEAL;
                actionButton.setText("Cancel Deal");

            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                stopAction = Algorithm.ACTION_ACTIVATE_LONG;
                actionButton.setText("Activate Long");

            } else if (stopAction == Algorithm.ACTION_ACTIVATE_LONG) {
                stopAction = Algorithm.ACTION_SWITCH_TO_LONG;
                actionButton.setText("Switch to Long");

            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
                stopAction = Algorithm.ACTION_STOP_LOSS;
                actionButton.setText("Stop Loss");
            }
        }

        // Unlike the profit toggles, the stop action goes through the full-quote save, not the
        // settings update.
        quote.stopAction = stopAction;
        scheduleQuoteSave();
    }

    /**
     * Counts the digits before the decimal point of maxQuoteQty: "9000000.5" gives 7 and "100"
     * gives 3, and that count becomes the integer digit limit for the order size fields.
     */
    private int getMaxQuoteQtyIntegerDigits(String quoteAsset) {
        String stringValue = maxQuoteQty.toPlainString();
        int index = stringValue.indexOf(".");

        return index == -1 ? stringValue.length() : index;
    }

    /**
     * Returns the scale loaded from the ticker for the quote asset.
     */
    private int getQuoteScale(String quoteAsset) {
        return quoteScale;
    }

    /**
     * Takes the timer's emitted Long so it can serve as a method reference in doOnNext.
     */
    private void saveQuote(Long id) {
        session.saveQuote(quote);
    }

    /**
     * Scrolls the whole view to the top or bottom, as fullScroll does for FOCUS_UP or FOCUS_DOWN.
     */
    private void scrollTo(int direction) {
        scrollView.fullScroll(direction);
    }

    /**
     * Persists quote.getSettings() through session.sendQuoteSettingsUpdate. Deals count, profit percent,
     * currency and type, start and safety order sizes, both multipliers, step percent, max safety
     * order count and stop loss percent use this path. The other edits use scheduleQuoteSave.
     */
    private void scheduleSettingsSave() {
        // A pending full-quote save is cancelled as well, so when both were waiting only the
        // settings update is sent.
        if (quoteSaveTimer != null && !quoteSaveTimer.isDisposed()) {
            quoteSaveTimer.dispose();
        }

        if (settingsSaveTimer != null && !settingsSaveTimer.isDisposed()) {
            settingsSaveTimer.dispose();
        }

        // Observable.timer emits once after 3 seconds on RxJava's computation scheduler by
        // default, so saveSettings runs off the main thread. Each valid edit restarts the window:
        // typing 1, 12, 125 sends a single update 3 seconds after the last keystroke.
        settingsSaveTimer = Observable.timer(3L, TimeUnit.SECONDS)
                .doOnNext(this::saveSettings)
                .subscribe();
    }

    private void saveSettings(Long id) {
        session.sendQuoteSettingsUpdate(quote.getSettings());
    }

    /**
     * Every clear helper resets the error text to null, restores textColors and empties and hides
     * the label; the change handlers call it first, so a fixed value drops the old error at once.
     */
    private void clearMinVolumeError() {
        minVolumeErrorText = null;
        minVolumeEdit.setTextColor(textColors);
        minVolumeError.setText("");
        minVolumeError.setVisibility(View.GONE);
    }

    /**
     * Blank text is an error and nothing is stored. Otherwise the count must lie between 0 and the
     * checked algorithm count: with 4 algorithms checked, typing 5 shows "Max: 4". A valid count
     * goes through the settings update.
     */
    void onDealsCountChanged(Editable s) {
        clearDealsCountError();

        String value = s.toString();

        if (value.equals("")) {
            dealsCountErrorText = "can't be blank";
            showDealsCountError();

            return;
        }

        // Three integer digits and no decimals. After a rewrite the local string no longer matches
        // the field, so the handler stops instead of parsing stale text.
        boolean shouldLimit = sanitizeDecimalInput(s, 3, 0);

        if (shouldLimit) {
            return;
        }

        int intValue = Integer.parseInt(value);

        if (intValue > checkedAlgorithmCount) {
            dealsCountErrorText = "Max: " + checkedAlgorithmCount;
            showDealsCountError();

            return;
        }

        if (intValue < 0) {
            dealsCountErrorText = "Min: 0";
            showDealsCountError();

            return;
        }

        quote.dealsCount = intValue;
        scheduleSettingsSave();
    }

    private void clearDealsCountError() {
        dealsCountErrorText = null;
        dealsCountEdit.setTextColor(textColors);
        dealsCountError.setText("");
        dealsCountError.setVisibility(View.GONE);
    }

    /**
     * Restarts only the full-quote timer; a pending settings update keeps its own countdown.
     */
    public void scheduleQuoteSave() {
        if (quoteSaveTimer != null && !quoteSaveTimer.isDisposed()) {
            quoteSaveTimer.dispose();
        }

        quoteSaveTimer = Observable.timer(3L, TimeUnit.SECONDS)
                .doOnNext(this::saveQuote)
                .subscribe();
    }

    /**
     * Accepts up to 7 integer digits and no decimals. The range 0 to 2592000 is then checked, so
     * "3000000" passes the digit limit but shows the upper-bound error.
     */
    void onDealsTimeoutChanged(Editable s) {
        clearDealsTimeoutError();

        String value = s.toString();

        if (value.equals("")) {
            dealsTimeoutErrorText = "can't be blank";
            showDealsTimeoutError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 7, 0);

        if (shouldLimit) {
            return;
        }

        // stripTrailingZeros only changes the scale; longValue below still yields the whole
        // number.
        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal maxTimeout = new BigDecimal("2592000");
        BigDecimal minTimeout = new BigDecimal("0");

        if (decimalValue.compareTo(maxTimeout) > 0) {
            dealsTimeoutErrorText = "must be less than or equal to " + maxTimeout.toPlainString();
            showDealsTimeoutError();

            return;
        }

        if (decimalValue.compareTo(minTimeout) < 0) {
            dealsTimeoutErrorText = "must be greater than or equal to " + minTimeout.toPlainString();
            showDealsTimeoutError();

            return;
        }

        quote.dealsTimeOut = decimalValue.longValue();
        scheduleQuoteSave();
    }

    private void clearDealsTimeoutError() {
        dealsTimeoutErrorText = null;
        dealsTimeoutEdit.setTextColor(textColors);
        dealsTimeoutError.setText("");
        dealsTimeoutError.setVisibility(View.GONE);
    }

    /**
     * Every focus handler in this class moves the caret to the end of the text when the field
     * gains focus, so typing appends to the existing value.
     */
    void onDealsTimeoutFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Empty text removes the maximum price filter and saves that at once.
     */
    void onMaxPriceChanged(Editable s) {
        clearMaxPriceError();

        String value = s.toString();

        if (value.equals("")) {
            quote.maxPrice = null;
            scheduleQuoteSave();

            return;
        }

        // The integer digit limit comes from the ticker's upper price: "45000.50" allows 5 integer
        // digits, while decimals are capped at quoteScale.
        String stringValue = maxPriceLimit.toPlainString();
        int index = stringValue.indexOf(".");
        int integerDigitsLimit = index == -1 ? stringValue.length() : index;

        boolean shouldLimit = sanitizeDecimalInput(s, integerDigitsLimit, quoteScale);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        // validateMaxPrice stores the value only when it lies inside the ticker band. The save is
        // scheduled either way, so an out-of-range entry saves the quote with its previous max
        // price.
        validateMaxPrice(decimalValue);
        scheduleQuoteSave();
    }

    private void clearMaxPriceError() {
        maxPriceErrorText = null;
        maxPriceEdit.setTextColor(textColors);
        maxPriceError.setText("");
        maxPriceError.setVisibility(View.GONE);
    }

    void onMaxPriceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Empty text removes the minimum price filter and saves immediately.
     */
    void onMinPriceChanged(Editable s) {
        clearMinPriceError();

        String value = s.toString();

        if (value.equals("")) {
            quote.minPrice = null;
            scheduleQuoteSave();

            return;
        }

        // As for the max price, the integer digits are those of the ticker's upper price.
        String stringValue = maxPriceLimit.toPlainString();
        int index = stringValue.indexOf(".");
        int integerDigitsLimit = index == -1 ? stringValue.length() : index;

        boolean shouldLimit = sanitizeDecimalInput(s, integerDigitsLimit, quoteScale);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        // As with the max price, the save is scheduled even when validation rejects the value and
        // the quote keeps its previous minimum.
        validateMinPrice(decimalValue);
        scheduleQuoteSave();
    }

    private void clearMinPriceError() {
        minPriceErrorText = null;
        minPriceEdit.setTextColor(textColors);
        minPriceError.setText("");
        minPriceError.setVisibility(View.GONE);
    }

    void onMinPriceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Profit percent must be above 0 and at most 100, with up to 4 integer and 2 decimal digits;
     * "0.00" and "100.5" both show errors, and a valid value goes through the settings update.
     */
    void onProfitPercentChanged(Editable s) {
        clearProfitPercentError();

        String value = s.toString();

        if (value.equals("")) {
            profitPercentErrorText = "can't be blank";
            showProfitPercentError();
            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 4, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal maxProfit = new BigDecimal("100");
        BigDecimal minProfit = new BigDecimal(0);

        if (decimalValue.compareTo(maxProfit) > 0) {
            profitPercentErrorText = "must be less than or equal to " + maxProfit.toPlainString();
            showProfitPercentError();

            return;
        }

        // Zero is excluded: the comparison uses <= 0, so "0" shows "must be greater than 0".
        if (decimalValue.compareTo(minProfit) <= 0) {
            profitPercentErrorText = "must be greater than " + minProfit.toPlainString();
            showProfitPercentError();

            return;
        }

        quote.profitPercent = decimalValue;
        scheduleSettingsSave();
    }

    private void clearProfitPercentError() {
        profitPercentErrorText = null;
        profitPercentEdit.setTextColor(textColors);
        profitPercentError.setText("");
        profitPercentError.setVisibility(View.GONE);
    }

    /**
     * The empty-text guard skips validation when the field has been cleared. Both bounds come from
     * the ticker: above upPrice or below downPrice shows an error and leaves quote.maxPrice
     * untouched.
     */
    private void validateMaxPrice(BigDecimal value) {
        if (maxPriceEdit.getText().toString().equals("")) {
            return;
        }

        BigDecimal limit = this.maxPriceLimit;
        BigDecimal minPrice = this.minPriceLimit;

        if (value.compareTo(limit) > 0) {
            maxPriceErrorText = "must be less than or equal to " + limit.toPlainString();
            showMaxPriceError();
            return;
        }

        if (value.compareTo(minPrice) < 0) {
            maxPriceErrorText = "must be greater than or equal to " + minPrice.toPlainString();
            showMaxPriceError();
            return;
        }

        quote.maxPrice = value.stripTrailingZeros();
    }

    void onProfitPercentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Trailing profit deviation must lie strictly between 0 and 50: 50 itself fails the >= check,
     * and 0 fails the <= check. Up to 3 integer and 2 decimal digits are allowed.
     */
    void onProfitPriceDeviationChanged(Editable s) {
        clearProfitPriceDeviationError();

        String value = s.toString();

        if (value.equals("")) {
            profitPriceDeviationErrorText = "can't be blank";
            showProfitPriceDeviationError();
            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 3, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal maxDeviation = new BigDecimal("50");
        BigDecimal minDeviation = new BigDecimal("0");

        if (decimalValue.compareTo(maxDeviation) >= 0) {
            profitPriceDeviationErrorText = "must be less than " + maxDeviation.toPlainString();
            showProfitPriceDeviationError();

            return;
        }

        if (decimalValue.compareTo(minDeviation) <= 0) {
            profitPriceDeviationErrorText = "must be greater than " + minDeviation.toPlainString();
            showProfitPriceDeviationError();

            return;
        }

        quote.profitPriceDeviation = decimalValue;
        scheduleQuoteSave();
    }

    private void clearProfitPriceDeviationError() {
        profitPriceDeviationErrorText = null;
        profitPriceDeviationEdit.setTextColor(textColors);
        profitPriceDeviationError.setText("");
        profitPriceDeviationError.setVisibility(View.GONE);
    }

    void onProfitPriceDeviationFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Active safety orders take up to 2 digits, no decimals, and must be from 0 to 10 inclusive;
     * the value is stored as an int and saved with the whole quote.
     */
    void onActiveSafetyOrdersChanged(Editable s) {
        clearActiveSafetyOrdersError();

        String value = s.toString();

        if (value.equals("")) {
            activeSafetyOrdersErrorText = "can't be blank";
            showActiveSafetyOrdersError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 2, 0);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal max = new BigDecimal("10");
        BigDecimal min = new BigDecimal("0");

        if (decimalValue.compareTo(max) > 0) {
            activeSafetyOrdersErrorText = "must be less than or equal to " + max.toPlainString();
            showActiveSafetyOrdersError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            activeSafetyOrdersErrorText = "must be greater than or equal to " + min.toPlainString();
            showActiveSafetyOrdersError();

            return;
        }

        quote.activeSafetyOrdersCount = decimalValue.intValue();
        scheduleQuoteSave();
    }

    private void clearActiveSafetyOrdersError() {
        activeSafetyOrdersErrorText = null;
        activeSafetyOrdersEdit.setTextColor(textColors);
        activeSafetyOrdersError.setText("");
        activeSafetyOrdersError.setVisibility(View.GONE);
    }

    void onActiveSafetyOrdersFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Unlike the other handlers, sanitizing runs before the blank check, because blank here is
     * allowed. Integer digits follow maxQuoteVolume, and 2 decimals are allowed.
     */
    void onMinVolumeChanged(Editable s) {
        clearMinVolumeError();

        String value = s.toString();

        String stringValue = maxQuoteVolume.toPlainString();
        int index = stringValue.indexOf(".");
        int integerDigitsLimit = index == -1 ? stringValue.length() : index;

        boolean shouldLimit = sanitizeDecimalInput(s, integerDigitsLimit, 2);

        if (shouldLimit) {
            return;
        }

        // Empty text or an all-zero value such as "0", "0." or "0.00" turns the volume filter off
        // by storing null; "0.01" does not match and is validated as a number.
        if (value.equals("") || value.matches("^0\\.?0*")) {
            quote.minVolume = null;
            scheduleQuoteSave();

            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal maxVolume = this.maxQuoteVolume;
        BigDecimal min = new BigDecimal("0");

        if (decimalValue.compareTo(maxVolume) > 0) {
            minVolumeErrorText = "must be less than or equal to " + maxVolume.toPlainString();
            showMinVolumeError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            minVolumeErrorText = "must be greater than or equal to " + min.toPlainString();
            showMinVolumeError();

            return;
        }

        quote.minVolume = decimalValue;
        scheduleQuoteSave();
    }

    void onMinVolumeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Blank is an error. The integer digits follow maxQuoteQty and the decimals follow the
     * ticker's quote scale. The value must then lie between minNotional and maxQuoteQty: with a
     * minimum of 10, typing 5 shows "Safety order size is too small." and "Min: 10" with the quote
     * asset.
     */
    void onSafetyOrderSizeChanged(Editable s) {
        clearSafetyOrderSizeError();

        String value = s.toString();

        if (value.equals("")) {
            safetyOrderSizeErrorText = "can't be blank";
            showSafetyOrderSizeError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, getMaxQuoteQtyIntegerDigits(startQuoteAsset),
                getQuoteScale(startQuoteAsset));

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        // A true result means highlightExcessDecimals rewrote the text, so validation stops here
        // just as it does after sanitizing.
        shouldLimit = highlightExcessDecimals(s, quoteScale + 1, quantityScale + 1);

        if (shouldLimit) {
            return;
        }

        BigDecimal max = this.maxQuoteQty;
        BigDecimal min = this.minSafetyOrderSize;

        if (decimalValue.compareTo(max) > 0) {
            safetyOrderSizeErrorText = "Safety order size is too large.\n" +
                    "Max: " + max.toPlainString() + " " + quoteAsset;
            showSafetyOrderSizeError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            safetyOrderSizeErrorText = "Safety order size is too small.\n" +
                    "Min: " + min.toPlainString() + " " + quoteAsset;
            showSafetyOrderSizeError();

            return;
        }

        quote.safetyOrderSize = decimalValue;
        // Valid sizes go through the settings update.
        scheduleSettingsSave();
    }

    private void clearSafetyOrderSizeError() {
        safetyOrderSizeErrorText = null;
        safetyOrderSizeEdit.setTextColor(textColors);
        safetyOrderSizeError.setText("");
        safetyOrderSizeError.setVisibility(View.GONE);
    }

    void onSafetyOrderSizeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Size multiplier: up to 2 integer and 2 decimal digits, from 0.1 to 10 inclusive, so "0.05"
     * shows the minimum error; it is saved through the settings update.
     */
    void onSafetyOrderSizeMultiplierChanged(Editable s) {
        clearSafetyOrderSizeMultiplierError();

        String value = s.toString();

        if (value.equals("")) {
            safetyOrderSizeMultiplierErrorText = "can't be blank";
            showSafetyOrderSizeMultiplierError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 2, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal max = new BigDecimal("10");
        BigDecimal min = new BigDecimal("0.1");

        if (decimalValue.compareTo(max) > 0) {
            safetyOrderSizeMultiplierErrorText = "must be less than or equal to " + max.toPlainString();
            showSafetyOrderSizeMultiplierError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            safetyOrderSizeMultiplierErrorText = "must be greater than or equal to " + min.toPlainString();
            showSafetyOrderSizeMultiplierError();

            return;
        }

        quote.safetyOrderSizeMultiplier = decimalValue;
        scheduleSettingsSave();
    }

    private void clearSafetyOrderSizeMultiplierError() {
        safetyOrderSizeMultiplierErrorText = null;
        safetyOrderSizeMultiplierEdit.setTextColor(textColors);
        safetyOrderSizeMultiplierError.setText("");
        safetyOrderSizeMultiplierError.setVisibility(View.GONE);
    }

    void onSafetyOrderSizeMultiplierFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Step multiplier uses the same limits as the size multiplier, 0.1 to 10 with 2 and 2 digits,
     * and the same settings update.
     */
    void onSafetyOrderStepMultiplierChanged(Editable s) {
        clearSafetyOrderStepMultiplierError();

        String value = s.toString();

        if (value.equals("")) {
            safetyOrderStepMultiplierErrorText = "can't be blank";
            showSafetyOrderStepMultiplierError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 2, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal max = new BigDecimal("10");
        BigDecimal min = new BigDecimal("0.1");

        if (decimalValue.compareTo(max) > 0) {
            safetyOrderStepMultiplierErrorText = "must be less than or equal to " + max.toPlainString();
            showSafetyOrderStepMultiplierError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            safetyOrderStepMultiplierErrorText = "must be greater than or equal to " + min.toPlainString();
            showSafetyOrderStepMultiplierError();

            return;
        }

        quote.safetyOrderStepMultiplier = decimalValue;
        scheduleSettingsSave();
    }

    private void clearSafetyOrderStepMultiplierError() {
        safetyOrderStepMultiplierErrorText = null;
        safetyOrderStepMultiplierEdit.setTextColor(textColors);
        safetyOrderStepMultiplierError.setText("");
        safetyOrderStepMultiplierError.setVisibility(View.GONE);
    }

    void onSafetyOrderStepMultiplierFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Step percent: 3 integer and 2 decimal digits, above 0 and at most 100; it is stored in the
     * quote and sent through the settings update.
     */
    void onSafetyOrderStepPercentChanged(Editable s) {
        clearSafetyOrderStepPercentError();

        String value = s.toString();

        if (value.equals("")) {
            safetyOrderStepPercentErrorText = "can't be blank";
            showSafetyOrderStepPercentError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 3, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal max = new BigDecimal("100");
        BigDecimal min = new BigDecimal(0);

        if (decimalValue.compareTo(max) > 0) {
            safetyOrderStepPercentErrorText = "must be less than or equal to " + max.toPlainString();
            showSafetyOrderStepPercentError();

            return;
        }

        if (decimalValue.compareTo(min) <= 0) {
            safetyOrderStepPercentErrorText = "must be greater than " + min.toPlainString();
            showSafetyOrderStepPercentError();

            return;
        }

        quote.safetyOrderStepPercent = decimalValue;
        scheduleSettingsSave();
    }

    private void clearSafetyOrderStepPercentError() {
        safetyOrderStepPercentErrorText = null;
        safetyOrderStepPercentEdit.setTextColor(textColors);
        safetyOrderStepPercentError.setText("");
        safetyOrderStepPercentError.setVisibility(View.GONE);
    }

    void onSafetyOrderStepPercentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Copies the limits for the quote asset from the bot's ticker into fields. It must run before
     * any handler, since the digit limits and bounds read these fields; calling it again replaces
     * them.
     */
    public void loadQuoteTicker() {
        QuoteTicker ticker = bot.getQuoteTicker(quote.quoteAsset);

        quoteScale = ticker.scaleQuote;
        quantityScale = ticker.scaleQ;
        maxQuoteQty = ticker.maxQuoteQty;
        minSafetyOrderSize = ticker.minNotional;
        maxQuoteVolume = ticker.max_quoteVolume;
        maxPriceLimit = ticker.upPrice;
        minPriceLimit = ticker.downPrice;
    }

    // Normalizes the typed number; returns true when the text was rewritten
    private boolean sanitizeDecimalInput(Editable s,
                                         int integerDigitsLimit,
                                         int decimalDigitsLimit) {
        // The rules below run in order and the first match rewrites the whole text and returns
        // true; only text that no rule touches returns false.
        String value = s.toString();
        int len = value.length();

        // A leading dot gains a zero: ".5" becomes "0.5".
        if (value.matches("\\..*")) {
            s.replace(0, 1, "0.");

            return true;
        }

        // Text made only of two or more zeros collapses to one zero: "000" becomes "0".
        if (value.matches("^0{2,}")) {
            s.replace(0, len, "0");

            return true;
        }

        // Several leading zeros before a dot shrink to one: "00.5" becomes "0.5".
        if (value.matches("^0{2,}\\..*")) {
            s.replace(0, len, value.replaceFirst("^0+", "0"));

            return true;
        }

        // Leading zeros before a nonzero digit are dropped: "007" becomes "7" and "0100" becomes
        // "100".
        if (value.matches("^0+[1-9]+.*")) {
            s.replace(0, len, value.replaceFirst("^0+", ""));

            return true;
        }

        // More integer digits than allowed keeps only the first integerDigitsLimit characters,
        // dropping everything after them: with a limit of 3, "1234" and "1234.5" both become
        // "123".
        if (value.matches("^\\d{" + integerDigitsLimit + "}\\d+.*")) {
            s.replace(0, len,
                    value.replaceFirst(".{" + (value.length() - integerDigitsLimit) + "}$", ""));

            return true;
        }

        // From here on the text is digits, a dot and optional digits, and the decimal limit
        // applies.
        if (value.matches("^\\d+\\.\\d*")) {
            // With no decimals allowed, the dot and everything after it are cut: "12." and "12.34"
            // both become "12".
            if (decimalDigitsLimit == 0) {
                int i = value.indexOf(".");
                s.replace(0, len,
                        value.replaceFirst(".{" + (value.length() - i) + "}$", ""));

                return true;
            }

            // Too many decimals are trimmed to the limit: with 2 allowed, "1.234" has i = 2 and
            // loses its last 1 character, giving "1.23".
            if (value.matches("^\\d+\\.\\d{" + decimalDigitsLimit + "}\\d+")) {
                int i = value.indexOf(".") + 1;
                s.replace(0, len,
                        value.replaceFirst(".{" + (value.length() - i - decimalDigitsLimit) + "}$", ""));

                return true;
            }
        }

        return false;
    }

    // Colors decimals beyond the first limit and cuts those beyond the second
    private boolean highlightExcessDecimals(Editable s,
                                            int decimalDigitsLimit,
                                            int decimalDigitsLimit2) {
        // Needs digits before the dot; text such as ".5" is not matched.
        String value = s.toString();
        int len = value.length();

        // When there are at least decimalDigitsLimit decimals, the span starts at that decimal:
        // the callers pass scale + 1, so with scale 2, "1.2345" gets "45" tinted.
        if (value.matches("\\d+\\.\\d{" + decimalDigitsLimit + ",}")) {
            int i = value.indexOf(".");
            s.setSpan(new ForegroundColorSpan(highlightColor),
                    i + decimalDigitsLimit, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // At decimalDigitsLimit2 decimals or more, only decimalDigitsLimit2 - 1 decimals are
            // kept: with 3, "1.2345" becomes "1.23" and the method returns true.
            if (value.matches("\\d+\\.\\d{" + decimalDigitsLimit2 + ",}")) {
                s.replace(0, len, value.replaceFirst("\\d{" +
                                (len - (i + decimalDigitsLimit2)) + "}$",
                        ""));

                return true;
            }
        }

        // False means the text was not changed, though a highlight span may have been added.
        return false;
    }

    /**
     * Same ticker band as the max price: the minimum filter is stored only between downPrice and
     * upPrice. The two filters are not compared with each other here.
     */
    private void validateMinPrice(BigDecimal value) {
        if (minPriceEdit.getText().toString().equals("")) {
            return;
        }

        BigDecimal limit = this.maxPriceLimit;
        BigDecimal minPrice = this.minPriceLimit;

        if (value.compareTo(limit) > 0) {
            minPriceErrorText = "must be less than or equal to " + limit.toPlainString();
            showMinPriceError();
            return;
        }

        if (value.compareTo(minPrice) < 0) {
            minPriceErrorText = "must be greater than or equal to " + minPrice.toPlainString();
            showMinPriceError();
            return;
        }

        quote.minPrice = value.stripTrailingZeros();
    }

    /**
     * Mirrors the safety order size handler: the same ticker digits, scale, minNotional lower
     * bound and maxQuoteQty upper bound. Its messages name startQuoteAsset, and the value is
     * stored as startOrderSize and sent through the settings update.
     */
    void onStartOrderSizeChanged(Editable s) {
        clearStartOrderSizeError();
        String value = s.toString();

        if (value.equals("")) {
            startOrderSizeErrorText = "can't be blank";
            showStartOrderSizeError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, getMaxQuoteQtyIntegerDigits(startQuoteAsset),
                getQuoteScale(startQuoteAsset));

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        shouldLimit = highlightExcessDecimals(s, quoteScale + 1, quantityScale + 1);

        if (shouldLimit) {
            return;
        }

        BigDecimal max = this.maxQuoteQty;
        BigDecimal min = this.minSafetyOrderSize;

        if (decimalValue.compareTo(max) > 0) {
            startOrderSizeErrorText = "Start order size is too large.\n" +
                    "Max: " + max.toPlainString() + " " + startQuoteAsset;
            showStartOrderSizeError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            startOrderSizeErrorText = "Start order size is too small.\n" +
                    "Min: " + min.toPlainString() + " " + startQuoteAsset;
            showStartOrderSizeError();

            return;
        }

        quote.startOrderSize = decimalValue;
        scheduleSettingsSave();
    }

    private void clearStartOrderSizeError() {
        startOrderSizeErrorText = null;
        startOrderSizeEdit.setTextColor(textColors);
        startOrderSizeError.setText("");
        startOrderSizeError.setVisibility(View.GONE);
    }

    void onStartOrderSizeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Start price deviation, like the other trailing deviations, must lie strictly between 0 and
     * 50 with up to 3 and 2 digits; it is saved with the whole quote.
     */
    void onStartPriceDeviationChanged(Editable s) {
        clearStartPriceDeviationError();

        String value = s.toString();

        if (value.equals("")) {
            startPriceDeviationErrorText = "can't be blank";
            showStartPriceDeviationError();
            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 3, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal maxDeviation = new BigDecimal("50");
        BigDecimal minDeviation = new BigDecimal("0");

        if (decimalValue.compareTo(maxDeviation) >= 0) {
            startPriceDeviationErrorText = "must be less than " + maxDeviation.toPlainString();
            showStartPriceDeviationError();

            return;
        }

        if (decimalValue.compareTo(minDeviation) <= 0) {
            startPriceDeviationErrorText = "must be greater than " + minDeviation.toPlainString();
            showStartPriceDeviationError();

            return;
        }

        quote.startPriceDeviation = decimalValue;
        scheduleQuoteSave();
    }

    private void clearStartPriceDeviationError() {
        startPriceDeviationErrorText = null;
        startPriceDeviationEdit.setTextColor(textColors);
        startPriceDeviationError.setText("");
        startPriceDeviationError.setVisibility(View.GONE);
    }

    /**
     * Blank is allowed here: an empty or all-zero percent turns the stop loss off instead of
     * raising an error.
     */
    void onStopLossPercentChanged(Editable s) {
        clearStopLossPercentError();

        String value = s.toString();
        boolean shouldLimit = sanitizeDecimalInput(s, 3, 2);

        if (shouldLimit) {
            return;
        }

        boolean stopLossSet = false;

        // Clearing the percent stores null before unchecking the switch. onTrailingStopLossChanged
        // updates stopLossTrailing only while a percent exists, so the forced uncheck keeps the
        // user's last trailing choice.
        if (value.equals("") || value.matches("^0\\.?0*")) {
            quote.stopLossPercent = null;
            trailingStopLossSwitch.setEnabled(false);
            trailingStopLossSwitch.setChecked(false);

        } else {
            // A set stop loss must be from 0 to 100 inclusive, with 3 integer and 2 decimal
            // digits.
            BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
            BigDecimal maxStopLoss = new BigDecimal("100");
            BigDecimal minStopLoss = new BigDecimal("0");

            if (decimalValue.compareTo(maxStopLoss) > 0) {
                stopLossPercentErrorText = "must be less than or equal to " + maxStopLoss.toPlainString();
                showStopLossPercentError();

                return;
            }

            if (decimalValue.compareTo(minStopLoss) < 0) {
                stopLossPercentErrorText = "must be greater than or equal to " + minStopLoss.toPlainString();
                showStopLossPercentError();

                return;
            }

            // The percent is stored before the switch is re-enabled and re-checked, so the
            // restored trailing state is recorded against a set stop loss.
            quote.stopLossPercent = decimalValue;
            trailingStopLossSwitch.setEnabled(true);
            trailingStopLossSwitch.setChecked(stopLossTrailing);

            stopLossSet = true;
        }

        // The action button and its container are usable only while a stop loss is set; a range
        // error returns earlier and leaves them, and the saved settings, as they were.
        stopLossContainer.setEnabled(stopLossSet);
        actionButton.setEnabled(stopLossSet);
        scheduleSettingsSave();
    }

    private void clearStopLossPercentError() {
        stopLossPercentErrorText = null;
        stopLossPercentEdit.setTextColor(textColors);
        stopLossPercentError.setText("");
        stopLossPercentError.setVisibility(View.GONE);
    }

    void onStopLossPercentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * The equality guard makes a repeated state, such as binding the quote's own value, return
     * without scheduling a save.
     */
    void onCqsEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        if (quote.enabledCQS == isChecked) {
            return;
        }

        quote.enabledCQS = isChecked;
        scheduleQuoteSave();
    }

    /**
     * Turning trailing profit on enables the deviation field and routes Next through it; turning
     * it off clears any deviation error, so no error label stays on a disabled field.
     */
    void onTrailingProfitChanged(CompoundButton buttonView, boolean isChecked) {
        if (quote.trailingProfit == isChecked) {
            return;
        }

        quote.trailingProfit = isChecked;
        profitPriceDeviationEdit.setEnabled(isChecked);
        profitPercentEdit.setNextFocusForwardId(isChecked ? R.id.edt_profit_price_deviation_percent :
                R.id.edt_safety_order_size);

        if (!isChecked) {
            clearProfitPriceDeviationError();
        }

        scheduleQuoteSave();
    }

    /**
     * Same pattern for trailing safety: it enables the safety deviation field, reroutes Next from
     * the active orders field and clears the deviation error when turned off.
     */
    void onTrailingSafetyChanged(CompoundButton buttonView, boolean isChecked) {
        if (quote.trailingSafety == isChecked) {
            return;
        }

        quote.trailingSafety = isChecked;
        safetyPriceDeviationEdit.setEnabled(isChecked);
        activeSafetyOrdersEdit.setNextFocusForwardId(isChecked ? R.id.edt_safety_price_deviation_percent :
                R.id.edt_stop_loss_percent);

        if (!isChecked) {
            clearSafetyPriceDeviationError();
        }

        scheduleQuoteSave();
    }

    /**
     * Max safety order count: up to 3 digits, no decimals, from 0 to 100 inclusive, stored as an
     * int and sent through the settings update.
     */
    void onMaxSafetyOrderCountChanged(Editable s) {
        clearMaxSafetyOrderCountError();

        String value = s.toString();

        if (value.equals("")) {
            maxSafetyOrderCountErrorText = "can't be blank";
            showMaxSafetyOrderCountError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 3, 0);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal max = new BigDecimal("100");
        BigDecimal min = new BigDecimal("0");

        if (decimalValue.compareTo(max) > 0) {
            maxSafetyOrderCountErrorText = "must be less than or equal to " + max.toPlainString();
            showMaxSafetyOrderCountError();

            return;
        }

        if (decimalValue.compareTo(min) < 0) {
            maxSafetyOrderCountErrorText = "must be greater than or equal to " + min.toPlainString();
            showMaxSafetyOrderCountError();

            return;
        }

        quote.maxSafetyOrderCount = decimalValue.intValue();
        scheduleSettingsSave();
    }

    private void clearMaxSafetyOrderCountError() {
        maxSafetyOrderCountErrorText = null;
        maxSafetyOrdersCountEdit.setTextColor(textColors);
        maxSafetyOrderCountError.setText("");
        maxSafetyOrderCountError.setVisibility(View.GONE);
    }

    void onMaxSafetyOrderCountFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText v = (EditText) view;
            v.setSelection(v.getText().length());
        }
    }

    /**
     * Safety price deviation: strictly between 0 and 50, saved with the whole quote.
     */
    void onSafetyPriceDeviationChanged(Editable s) {
        clearSafetyPriceDeviationError();

        String value = s.toString();

        if (value.equals("")) {
            safetyPriceDeviationErrorText = "can't be blank";
            showSafetyPriceDeviationError();

            return;
        }

        boolean shouldLimit = sanitizeDecimalInput(s, 3, 2);

        if (shouldLimit) {
            return;
        }

        BigDecimal decimalValue = new BigDecimal(value).stripTrailingZeros();
        BigDecimal maxDeviation = new BigDecimal("50");
        BigDecimal minDeviation = new BigDecimal("0");

        if (decimalValue.compareTo(maxDeviation) >= 0) {
            safetyPriceDeviationErrorText = "must be less than " + maxDeviation.toPlainString();
            showSafetyPriceDeviationError();

            return;
        }

        if (decimalValue.compareTo(minDeviation) <= 0) {
            safetyPriceDeviationErrorText = "must be greater than " + minDeviation.toPlainString();
            showSafetyPriceDeviationError();

            return;
        }

        quote.safetyPriceDeviation = decimalValue;
        scheduleQuoteSave();
    }

    private void clearSafetyPriceDeviationError() {
        safetyPriceDeviationErrorText = null;
        safetyPriceDeviationEdit.setTextColor(textColors);
        safetyPriceDeviationError.setText("");
        safetyPriceDeviationError.setVisibility(View.GONE);
    }

    /**
     * Same pattern for trailing start: it enables the start deviation field, routes Next from the
     * start size through it, and clears its error when turned off.
     */
    void onTrailingStartChanged(CompoundButton buttonView, boolean isChecked) {
        if (quote.trailingStart == isChecked) {
            return;
        }

        quote.trailingStart = isChecked;
        startPriceDeviationEdit.setEnabled(isChecked);
        startOrderSizeEdit.setNextFocusForwardId(isChecked ? R.id.edt_start_price_deviation_percent :
                R.id.edt_profit_percent);

        if (!isChecked) {
            clearStartPriceDeviationError();
        }

        scheduleQuoteSave();
    }

    /**
     * The user's choice is remembered only while a stop loss percent is set; the quote flag
     * follows every change, and equal states return without saving.
     */
    void onTrailingStopLossChanged(CompoundButton buttonView, boolean isChecked) {
        if (quote.stopLossPercent != null) {
            stopLossTrailing = isChecked;
        }

        if (quote.trailingStopLoss == isChecked) {
            return;
        }

        quote.trailingStopLoss = isChecked;
        scheduleQuoteSave();
    }

    /**
     * The scroll is posted to the scroll view with a 250 ms delay instead of being run at once.
     */
    @Override
    public void requestScroll(int direction) {
        scrollView.postDelayed(() -> scrollTo(direction), 250);
    }

    @Override
    public void setup() {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Refreshes the deals count and the checked algorithm count every time the view is attached.
     */
    @Override
    public void onAttached() {
        updateDealsFields();
    }

    /**
     * Disposing the settings timer drops any update still waiting in its 3-second window;
     * quoteSaveTimer is not disposed here.
     */
    @Override
    public void onRelease() {
        if (settingsSaveTimer != null && !settingsSaveTimer.isDisposed()) {
            settingsSaveTimer.dispose();
        }
    }
}
