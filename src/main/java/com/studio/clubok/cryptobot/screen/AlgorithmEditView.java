/*
 * Edits the settings of one trading algorithm on a scrollable screen and sends them through the
 * session. The constructor fetches the quote-level defaults and the symbol's ticker limits.
 * applyStyles then resolves colors and fills each section, either from the quote in auto mode,
 * where the section is locked, or from the algorithm, where it is editable; it also adds a filter
 * editor. Change handlers rewrite malformed text, check ranges against ticker limits or fixed
 * bounds, show or clear a per-field error, and write accepted values straight into the shared
 * algorithm object. Many of them then call scheduleSave, which merges edits into one send three
 * seconds after the last, and onRelease cancels a pending send.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.MartingaleUtil;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.QuoteTicker;
import com.studio.clubok.cryptobot.protocol.Ticker;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.callback.TimeoutListener;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

/**
 * The single constructor takes a previous view and an algorithm, which the lint rule for custom
 * view constructors flags, so that rule is suppressed here.
 */
@SuppressLint("ViewConstructor")
public class AlgorithmEditView extends BaseFrameView implements TimeoutListener {
    /**
     * Scrolled by requestScroll after a short delay.
     */
    NestedScrollView scrollView;

    /**
     * Section containers. In auto mode each bind method passes its container to
     * setEnabledRecursive, which disables every descendant but leaves the container itself
     * enabled.
     */
    View volumeContainer;
    View startContainer;
    View profitContainer;
    View safetyContainer;
    View stopLossContainer;
    View cqsContainer;
    View priceContainer;
    /**
     * Hidden by bindSafetySettings in auto mode; it stays visible otherwise.
     */
    Button safetyToggleButton;
    /**
     * Setting inputs. Each has an on...Changed handler below that sanitizes, validates and stores
     * its value, and a focus handler that puts the cursor at the end of the text.
     */
    EditText minPriceInput;
    EditText maxPriceInput;
    EditText minVolumeInput;
    EditText dealsTimeoutInput;
    EditText startOrderSizeInput;
    EditText startPriceDeviationInput;
    EditText profitPercentInput;
    EditText profitPriceDeviationInput;
    EditText activeSafetyOrdersInput;
    EditText safetyOrderSizeInput;
    EditText safetyOrderStepPercentInput;
    EditText safetyOrderStepMultiplierInput;
    EditText safetyOrderSizeMultiplierInput;
    EditText maxSafetyOrdersInput;
    EditText safetyPriceDeviationInput;
    EditText stopLossPercentInput;
    EditText globalStopLossPriceInput;
    /**
     * Error labels under the matching inputs. A show method fills and reveals a label, and the
     * matching clear method empties it and sets it to GONE.
     */
    TextView minPriceError;
    TextView maxPriceError;
    TextView minVolumeError;
    TextView dealsTimeoutError;
    TextView startOrderSizeError;
    TextView startPriceDeviationError;
    TextView profitPercentError;
    TextView profitPriceDeviationError;
    TextView activeSafetyOrdersError;
    TextView safetyOrderSizeError;
    TextView stepPercentError;
    TextView safetyOrderStepMultiplierError;
    TextView safetyOrderSizeMultiplierError;
    TextView maxSafetyOrdersError;
    TextView safetyPriceDeviationError;
    TextView stopLossPercentError;
    TextView globalStopLossError;
    /**
     * Unit and selector labels whose text the toggle methods switch, with a short slide-in
     * animation.
     */
    TextView startUnitLabel;
    TextView volumeUnitLabel;
    TextView profitCurrencyLabel;
    TextView profitTypeLabel;
    TextView safetyUnitLabel;
    TextView stopActionLabel;
    /**
     * Trailing and CQS switches. Each switch handler ignores a change that matches the value
     * already stored in algorithm.
     */
    Switch trailingStartSwitch;
    Switch trailingProfitSwitch;
    Switch cqsSwitch;
    Switch trailingSafetySwitch;
    Switch trailingStopLossSwitch;
    /**
     * Created in addChartView and placed inside chartContainer.
     */
    private FilterEditorView filterEditor;
    FrameLayout chartContainer;
    /**
     * Enabled only after a valid stop-loss percent or global stop-loss price has been accepted,
     * and disabled again when both are cleared.
     */
    FrameLayout stopOptionsFrame;

    /**
     * Quote-level defaults for this algorithm's trade mode and quote asset. In auto mode every
     * section is filled from here instead of from algorithm.
     */
    private Quote quote;
    /**
     * Edited in place: accepted values go straight into its public fields, and saveSettings sends
     * its getSettings() result.
     */
    private Algorithm algorithm;
    /**
     * The pending delayed save, if any. It is replaced on each scheduleSave call and disposed in
     * onRelease.
     */
    private Disposable saveDisposable;

    /**
     * Market prices from the ticker. bidPrice converts base sizes to quote, and askPrice converts
     * quote sizes to base.
     */
    private BigDecimal askPrice;
    private BigDecimal bidPrice;
    /**
     * Working copies filled during binding from either the quote or the algorithm, and shown in
     * the inputs. Later edits are written to algorithm directly.
     */
    private BigDecimal profitPercent;
    /**
     * Order size limits per unit, used both to range-check sizes and to clamp converted sizes up
     * to the minimum.
     */
    private BigDecimal maxBaseQty;
    private BigDecimal minBaseQty;
    private BigDecimal maxQuoteQty;
    private BigDecimal minQuoteQty;
    /**
     * Upper bound for the minimum volume. Its integer digit count also caps how many integer
     * digits can be typed into that field.
     */
    private BigDecimal maxQuoteVolume;
    /**
     * Inclusive price band for the min price, max price and global stop-loss price. upPrice's
     * integer digits also cap typing in those fields.
     */
    private BigDecimal upPrice;
    private BigDecimal downPrice;
    private BigDecimal safetyOrderSizeMultiplier;
    private BigDecimal safetyOrderStepMultiplier;
    private BigDecimal safetyOrderStepPercent;
    /**
     * Counts shown in the safety inputs during binding. The handlers store edits as ints on
     * algorithm.
     */
    private int maxSafetyOrderCount;
    private int activeSafetyOrdersCount;
    /**
     * scaleBase and scaleQuote cap the decimals typed for a size and the rounding of unit
     * conversions. baseQtyScale and quoteQtyScale set where trimDecimals cuts excess digits.
     */
    private int scaleBase;
    private int scaleQuote;
    private int baseQtyScale;
    private int quoteQtyScale;
    /**
     * Current selector states. The start and safety units hold Algorithm.UNIT_BASE or UNIT_QUOTE,
     * and the toggle methods flip them and mirror them into algorithm.
     */
    private int startSizeUnit;
    private int profitCurrency;
    private int profitType;
    private int safetySizeUnit;
    private int stopAction;

    /**
     * The trailing choice remembered while a stop-loss percent is set, restored to the switch when
     * a valid percent is entered again.
     */
    private boolean trailingStopLoss;

    /**
     * Set in applyStyles. highlightColor marks excess decimals, and errorColor paints inputs that
     * fail validation.
     */
    private int highlightColor;
    private int errorColor;
    /**
     * Enabled state uses the primary text color and disabled uses the highlight color. The clear
     * methods restore this after an error.
     */
    private ColorStateList normalTextColors;

    /**
     * The message for each field's error label. A handler sets it just before calling the matching
     * show method, and the clear method nulls it.
     */
    String minPriceErrorText;
    String maxPriceErrorText;
    String minVolumeErrorText;
    String dealsTimeoutErrorText;
    String startOrderSizeErrorText;
    String startPriceDeviationErrorText;
    String profitPercentErrorText;
    String profitPriceDeviationErrorText;
    String activeSafetyOrdersErrorText;
    String safetyOrderSizeErrorText;
    String stepPercentErrorText;
    String safetyOrderStepMultiplierErrorText;
    String safetyOrderSizeMultiplierErrorText;
    String maxSafetyOrdersErrorText;
    String safetyPriceDeviationErrorText;
    String stopLossPercentErrorText;
    String globalStopLossErrorText;

    /**
     * Only loads data; views are filled later by applyStyles.
     */
    public AlgorithmEditView(Context context, BaseFrameView prevView, Algorithm algorithm) {
        super(context, prevView);

        // Uses the constructor argument, because this.algorithm is assigned on the next line.
        this.quote = bot.getQuote(algorithm.tradeMode, algorithm.quoteAsset);

        this.algorithm = algorithm;
        // Must run after algorithm is assigned, because it reads the algorithm's quote asset and
        // symbol to look up tickers.
        refreshTickers();
    }

    /**
     * Every show method follows this pattern: it paints the input with errorColor and reveals the
     * label with the matching ...ErrorText field, so callers must set that text first.
     */
    private void showMinVolumeError() {
        minVolumeInput.setTextColor(errorColor);
        minVolumeError.setText(minVolumeErrorText);
        minVolumeError.setVisibility(VISIBLE);
    }

    private void showDealsTimeoutError() {
        dealsTimeoutInput.setTextColor(errorColor);
        dealsTimeoutError.setText(dealsTimeoutErrorText);
        dealsTimeoutError.setVisibility(VISIBLE);
    }

    private void showMaxPriceError() {
        maxPriceInput.setTextColor(errorColor);
        maxPriceError.setText(maxPriceErrorText);
        maxPriceError.setVisibility(VISIBLE);
    }

    private void showMinPriceError() {
        minPriceInput.setTextColor(errorColor);
        minPriceError.setText(minPriceErrorText);
        minPriceError.setVisibility(VISIBLE);
    }

    private void showProfitPercentError() {
        profitPercentInput.setTextColor(errorColor);
        profitPercentError.setText(profitPercentErrorText);
        profitPercentError.setVisibility(VISIBLE);
    }

    private void showProfitPriceDeviationError() {
        profitPriceDeviationInput.setTextColor(errorColor);
        profitPriceDeviationError.setText(profitPriceDeviationErrorText);
        profitPriceDeviationError.setVisibility(VISIBLE);
    }

    private void showActiveSafetyOrdersError() {
        activeSafetyOrdersInput.setTextColor(errorColor);
        activeSafetyOrdersError.setText(activeSafetyOrdersErrorText);
        activeSafetyOrdersError.setVisibility(VISIBLE);
    }

    private void showSafetyOrderSizeError() {
        safetyOrderSizeInput.setTextColor(errorColor);
        safetyOrderSizeError.setText(safetyOrderSizeErrorText);
        safetyOrderSizeError.setVisibility(VISIBLE);
    }

    private void showSizeMultiplierError() {
        safetyOrderSizeMultiplierInput.setTextColor(errorColor);
        safetyOrderSizeMultiplierError.setText(safetyOrderSizeMultiplierErrorText);
        safetyOrderSizeMultiplierError.setVisibility(VISIBLE);
    }

    private void showStepMultiplierError() {
        safetyOrderStepMultiplierInput.setTextColor(errorColor);
        safetyOrderStepMultiplierError.setText(safetyOrderStepMultiplierErrorText);
        safetyOrderStepMultiplierError.setVisibility(VISIBLE);
    }

    private void showStepPercentError() {
        safetyOrderStepPercentInput.setTextColor(errorColor);
        stepPercentError.setText(stepPercentErrorText);
        stepPercentError.setVisibility(VISIBLE);
    }

    private void showMaxSafetyOrdersError() {
        maxSafetyOrdersInput.setTextColor(errorColor);
        maxSafetyOrdersError.setText(maxSafetyOrdersErrorText);
        maxSafetyOrdersError.setVisibility(VISIBLE);
    }

    private void showSafetyPriceDeviationError() {
        safetyPriceDeviationInput.setTextColor(errorColor);
        safetyPriceDeviationError.setText(safetyPriceDeviationErrorText);
        safetyPriceDeviationError.setVisibility(VISIBLE);
    }

    private void showStartOrderSizeError() {
        startOrderSizeInput.setTextColor(errorColor);
        startOrderSizeError.setText(startOrderSizeErrorText);
        startOrderSizeError.setVisibility(VISIBLE);
    }

    private void showStartPriceDeviationError() {
        startPriceDeviationInput.setTextColor(errorColor);
        startPriceDeviationError.setText(startPriceDeviationErrorText);
        startPriceDeviationError.setVisibility(VISIBLE);
    }

    private void showStopLossPercentError() {
        stopLossPercentInput.setTextColor(errorColor);
        stopLossPercentError.setText(stopLossPercentErrorText);
        stopLossPercentError.setVisibility(VISIBLE);
    }

    private void showGlobalStopLossError() {
        globalStopLossPriceInput.setTextColor(errorColor);
        globalStopLossError.setText(globalStopLossErrorText);
        globalStopLossError.setVisibility(VISIBLE);
    }

    /**
     * Walks the whole subtree depth-first, disabling each child and then recursing into child
     * groups. A non-group argument is left unchanged, and so is the group itself.
     */
    private void setEnabledRecursive(View view, boolean isEnabled) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                childView.setEnabled(isEnabled);

                if (childView instanceof ViewGroup) {
                    setEnabledRecursive(childView, isEnabled);
                }
            }
        }
    }

    private void bindProfitSettings() {
        // Auto mode takes the quote's profit settings and then locks the section.
        if (algorithm.isAutoMod) {
            profitPercent = quote.profitPercent;
            profitCurrency = quote.profitCurrency;
            profitType = quote.profitType;
            profitPriceDeviationInput.setText(quote.profitPriceDeviation.toPlainString());
            trailingProfitSwitch.setChecked(quote.trailingProfit);

            setEnabledRecursive(profitContainer, false);
        } else {
            // The IME "next" key goes to the deviation field only while trailing is on; otherwise
            // it skips to the safety order size, since the deviation field is disabled.
            if (algorithm.trailingProfit) {
                profitPercentInput.setNextFocusForwardId(R.id.edt_profit_price_deviation_percent);
            } else {
                profitPercentInput.setNextFocusForwardId(R.id.edt_safety_order_size);
            }
            profitPercentInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            profitPercent = algorithm.profitPercent;
            profitCurrency = algorithm.profitCurrency;
            profitType = algorithm.profitType;
            profitPriceDeviationInput.setText(algorithm.profitPriceDeviation.toPlainString());
            // The deviation input stays editable only while trailing profit is on;
            // onTrailingProfitChanged keeps this in step.
            profitPriceDeviationInput.setEnabled(algorithm.trailingProfit);
            trailingProfitSwitch.setChecked(algorithm.trailingProfit);
        }

        // Both branches fill profitPercent above, so the percent text is set once for either
        // source.
        profitPercentInput.setText(profitPercent.toPlainString());
        // A currency or type value outside the two known constants leaves the label's layout text
        // unchanged.
        if (profitCurrency == Quote.PROFIT_CURRENCY_BASE) {
            profitCurrencyLabel.setText("Base Currency");
        } else if (profitCurrency == Quote.PROFIT_CURRENCY_QUOTE) {
            profitCurrencyLabel.setText("Quote Currency");
        }
        if (profitType == Quote.PROFIT_TYPE_START_ORDER) {
            profitTypeLabel.setText("Percentage from start order");
        } else if (profitType == Quote.PROFIT_TYPE_TOTAL_VOLUME) {
            profitTypeLabel.setText("Percentage from total volume");
        }
    }

    /**
     * Fixes the IME "next" chain for the safety fields: size, step percent, size multiplier, step
     * multiplier, max count, then active count. In auto mode the active-count link is not set.
     */
    private void bindSafetySettings() {
        safetyOrderSizeInput.setNextFocusForwardId(R.id.edt_safety_order_step_percent);
        safetyOrderSizeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        safetyOrderStepPercentInput.setNextFocusForwardId(R.id.edt_safety_order_size_multiplier);
        safetyOrderStepPercentInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        safetyOrderSizeMultiplierInput.setNextFocusForwardId(R.id.edt_safety_order_step_multiplier);
        safetyOrderSizeMultiplierInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        safetyOrderStepMultiplierInput.setNextFocusForwardId(R.id.edt_safety_orders_count);
        safetyOrderStepMultiplierInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        maxSafetyOrdersInput.setNextFocusForwardId(R.id.edt_active_safety_orders_count);
        maxSafetyOrdersInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // The size unit label stays null unless a branch picks an asset. In auto mode only
        // UNIT_QUOTE names one.
        BigDecimal safetyOrderSize = new BigDecimal(0);
        String safetyOrderSizeUnit = null;
        if (algorithm.isAutoMod) {
            safetySizeUnit = quote.safetySizeUnit;
            safetyOrderSize = quote.safetyOrderSize;
            if (safetySizeUnit == Algorithm.UNIT_QUOTE) {
                safetyOrderSizeUnit = quote.quoteAsset;
            }
            safetyOrderStepPercent = quote.safetyOrderStepPercent;
            safetyOrderStepMultiplier = quote.safetyOrderStepMultiplier;
            safetyOrderSizeMultiplier = quote.safetyOrderSizeMultiplier;
            maxSafetyOrderCount = quote.maxSafetyOrderCount;
            activeSafetyOrdersCount = quote.activeSafetyOrdersCount;
            // In auto mode the unit toggle button is hidden, so the unit cannot change.
            safetyToggleButton.setVisibility(View.GONE);
            safetyPriceDeviationInput.setText(quote.safetyPriceDeviation.toPlainString());
            trailingSafetySwitch.setChecked(quote.trailingSafety);

            setEnabledRecursive(safetyContainer, false);
        } else {
            // Manual mode picks the base or quote asset name from the algorithm for the unit
            // label.
            safetySizeUnit = algorithm.safetySizeUnit;
            safetyOrderSize = algorithm.safetyOrderSize;
            if (safetySizeUnit == Algorithm.UNIT_BASE) {
                safetyOrderSizeUnit = algorithm.baseAsset;
            }
            if (safetySizeUnit == Algorithm.UNIT_QUOTE) {
                safetyOrderSizeUnit = algorithm.quoteAsset;
            }
            safetyOrderStepPercent = algorithm.safetyOrderStepPercent;
            safetyOrderStepMultiplier = algorithm.safetyOrderStepMultiplier;
            safetyOrderSizeMultiplier = algorithm.safetyOrderSizeMultiplier;
            maxSafetyOrderCount = algorithm.maxSafetyOrderCount;
            activeSafetyOrdersCount = algorithm.activeSafetyOrdersCount;
            // The active-count field leads to the safety deviation field while trailing safety is
            // on, otherwise to the stop-loss percent.
            if (algorithm.trailingSafety) {
                activeSafetyOrdersInput.setNextFocusForwardId(R.id.edt_safety_price_deviation_percent);
            } else {
                activeSafetyOrdersInput.setNextFocusForwardId(R.id.edt_stop_loss_percent);
            }
            activeSafetyOrdersInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            safetyUnitLabel.setEnabled(true);
            safetyPriceDeviationInput.setText(algorithm.safetyPriceDeviation.toPlainString());
            safetyPriceDeviationInput.setEnabled(algorithm.trailingSafety);
            trailingSafetySwitch.setChecked(algorithm.trailingSafety);
        }

        // A null unit leaves the label with no text.
        safetyUnitLabel.setText(safetyOrderSizeUnit);

        AppUtils.logDebug(" > safetyOrderSize: " + safetyOrderSize.toPlainString());
        // The counts are shown as plain integers and the decimals with toPlainString, so no
        // exponent notation reaches the inputs.
        safetyOrderSizeInput.setText(safetyOrderSize.toPlainString());
        safetyOrderStepPercentInput.setText(safetyOrderStepPercent.toPlainString());
        safetyOrderStepMultiplierInput.setText(safetyOrderStepMultiplier.toPlainString());
        safetyOrderSizeMultiplierInput.setText(safetyOrderSizeMultiplier.toPlainString());
        maxSafetyOrdersInput.setText(String.valueOf(maxSafetyOrderCount));
        activeSafetyOrdersInput.setText(String.valueOf(activeSafetyOrdersCount));
    }

    /**
     * In auto mode the switch shows the quote's CQS flag inside a locked container;
     * onCqsCheckedChanged ignores changes in auto mode.
     */
    private void bindCqsSettings() {
        if (algorithm.isAutoMod) {
            setEnabledRecursive(cqsContainer, false);
            cqsSwitch.setChecked(quote.enabledCQS);
        } else {
            cqsSwitch.setChecked(algorithm.enabledCQS);
        }
    }

    /**
     * Mirrors bindSafetySettings for the start order. In auto mode the unit label gets the quote
     * asset only for UNIT_QUOTE.
     */
    private void bindStartSettings() {
        BigDecimal startOrderSize = new BigDecimal(0);
        String startOrderSizeUnit = null;
        if (algorithm.isAutoMod) {
            startSizeUnit = quote.startSizeUnit;
            startOrderSize = quote.startOrderSize;
            if (startSizeUnit == Algorithm.UNIT_QUOTE) {
                startOrderSizeUnit = quote.quoteAsset;
            }
            startPriceDeviationInput.setText(quote.startPriceDeviation.toPlainString());
            trailingStartSwitch.setChecked(quote.trailingStart);

            setEnabledRecursive(startContainer, false);
        } else {
            startSizeUnit = algorithm.startSizeUnit;
            startOrderSize = algorithm.startOrderSize;
            if (startSizeUnit == Algorithm.UNIT_QUOTE) {
                startOrderSizeUnit = algorithm.quoteAsset;
            }
            if (startSizeUnit == Algorithm.UNIT_BASE) {
                startOrderSizeUnit = algorithm.baseAsset;
            }
            // The start size field leads to the start deviation field while trailing start is on,
            // otherwise straight to the profit percent.
            if (algorithm.trailingStart) {
                startOrderSizeInput.setNextFocusForwardId(R.id.edt_start_price_deviation_percent);
            } else {
                startOrderSizeInput.setNextFocusForwardId(R.id.edt_profit_percent);
            }
            startOrderSizeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            startUnitLabel.setEnabled(true);
            startPriceDeviationInput.setText(algorithm.startPriceDeviation.toPlainString());
            startPriceDeviationInput.setEnabled(algorithm.trailingStart);
            trailingStartSwitch.setChecked(algorithm.trailingStart);
        }
        // Set after both branches so the size field always shows the source's value in plain
        // notation.
        startOrderSizeInput.setText(startOrderSize.toPlainString());
        startUnitLabel.setText(startOrderSizeUnit);
    }

    private void bindVolumeSettings() {
        // Chain: min volume, then deals timeout, then min price. The min-to-max price link is
        // added only in manual mode.
        minVolumeInput.setNextFocusForwardId(R.id.edt_deals_timeout);
        minVolumeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        dealsTimeoutInput.setNextFocusForwardId(R.id.edt_min_price);
        dealsTimeoutInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        if (algorithm.isAutoMod) {
            // A null min volume or price shows as an empty field, which the handlers read back as
            // "not set".
            minVolumeInput.setText(quote.minVolume == null ? "" : quote.minVolume.toPlainString());
            volumeUnitLabel.setText(quote.quoteAsset);
            dealsTimeoutInput.setText(String.valueOf(quote.dealsTimeOut));

            minPriceInput.setText(quote.minPrice == null ? "" : quote.minPrice.toPlainString());
            maxPriceInput.setText(quote.maxPrice == null ? "" : quote.maxPrice.toPlainString());

            // The whole volume section is locked in auto mode.
            setEnabledRecursive(volumeContainer, false);
        } else {
            minPriceInput.setNextFocusForwardId(R.id.edt_max_price);
            minPriceInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            minVolumeInput.setText(algorithm.minVolume == null ? "" : algorithm.minVolume.toPlainString());
            volumeUnitLabel.setText(algorithm.quoteAsset);
            dealsTimeoutInput.setText(String.valueOf(algorithm.dealsTimeOut));

            minPriceInput.setText(algorithm.minPrice == null ? "" : algorithm.minPrice.toPlainString());
            maxPriceInput.setText(algorithm.maxPrice == null ? "" : algorithm.maxPrice.toPlainString());
        }
    }

    /**
     * Fills the stop-loss percent, the global price and the trailing switch, then labels the stop
     * action. The global price field leads to the daily volume field.
     */
    private void bindStopLossSettings() {
        globalStopLossPriceInput.setNextFocusForwardId(R.id.edt_daily_volume);
        globalStopLossPriceInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        if (algorithm.isAutoMod) {
            // In auto mode trailingStopLoss is not copied from the quote, and the global price is
            // always shown empty.
            stopAction = quote.stopAction;

            setEnabledRecursive(stopLossContainer, false);

            stopLossPercentInput.setText(quote.stopLossPercent == null ? "" : quote.stopLossPercent.toPlainString());
            globalStopLossPriceInput.setText("");
            trailingStopLossSwitch.setChecked(quote.trailingStopLoss);
        } else {
            stopAction = algorithm.stopAction;
            // Seeds the remembered trailing choice so that onStopLossPercentChanged can restore it
            // later.
            trailingStopLoss = algorithm.trailingStopLoss;

            stopLossPercentInput.setText(algorithm.stopLossPercent == null ? "" : algorithm.stopLossPercent.toPlainString());
            globalStopLossPriceInput.setText(algorithm.globalStopLossPrice == null ? "" : algorithm.globalStopLossPrice.toPlainString());
            trailingStopLossSwitch.setChecked(algorithm.trailingStopLoss);
        }

        // An action value with no branch here keeps the label's current text.
        if (stopAction == Algorithm.ACTION_STOP_LOSS) {
            stopActionLabel.setText("Stop Loss");
        } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
            stopActionLabel.setText("Stop Deal");
        } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
            stopActionLabel.setText("Cancel Deal");
        } else if (stopAction == Algorithm.ACTION_ACTIVATE_SHORT) {
            stopActionLabel.setText("Activate Short");
        } else if (stopAction == Algorithm.ACTION_ACTIVATE_LONG) {
            stopActionLabel.setText("Activate Long");
        } else if (stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
            stopActionLabel.setText("Switch to Short");
        } else if (stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
            stopActionLabel.setText("Switch to Long");
        }
    }

    /**
     * Builds the filter editor for this algorithm and places it in chartContainer; applyStyles
     * calls it last.
     */
    private void addChartView() {
        filterEditor = BoundFilterEditorView.createForAlgorithm(context, this, algorithm);
        chartContainer.addView(filterEditor);
    }

    /**
     * Counts the integer digits of the max quantity for the given unit by the position of the dot
     * in its plain string. For example, 9000000.5 gives 7, and 1000 with no dot gives its length,
     * 4. An unknown unit gives 0.
     */
    private int getIntegerDigits(int sizeUnit) {
        int integerDigits;
        String maxQty = "";
        if (sizeUnit == Algorithm.UNIT_QUOTE) {
            maxQty = maxQuoteQty.toPlainString();
        }
        if (sizeUnit == Algorithm.UNIT_BASE) {
            maxQty = maxBaseQty.toPlainString();
        }
        integerDigits = maxQty.indexOf(".");
        if (integerDigits == -1) {
            integerDigits = maxQty.length();
        }
        return integerDigits;
    }

    /**
     * Returns the decimal scale allowed for the unit, or 0 for an unknown unit, which makes
     * sanitizeNumericInput drop any decimal part.
     */
    private int getScaleForUnit(int sizeUnit) {
        int scale = 0;
        if (sizeUnit == Algorithm.UNIT_QUOTE) {
            scale = scaleQuote;
        }
        if (sizeUnit == Algorithm.UNIT_BASE) {
            scale = scaleBase;
        }
        return scale;
    }

    private void scrollContentTo(int direction) {
        scrollView.fullScroll(direction);
    }

    /**
     * The timer's tick value is ignored; the current settings of algorithm are sent at the moment
     * the timer fires.
     */
    private void saveSettings(Long timer) {
        session.sendAlgorithmUpdate(algorithm.getSettings());
    }

    private void scheduleSave() {
        // Auto-mode algorithms are never saved from this screen.
        if (algorithm.isAutoMod) {
            return;
        }
        // A pending save is cancelled and rescheduled three seconds from now.
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }
        // Observable.timer runs on RxJava's computation scheduler by default, so the send happens
        // off the main thread. For example, edits at 0 s and 2 s produce one save at about 5 s.
        saveDisposable = io.reactivex.Observable.timer(3L, TimeUnit.SECONDS)
                .doOnNext(this::saveSettings)
                .subscribe();
    }

    /**
     * Every clear method follows this pattern: it nulls the error text, restores normalTextColors
     * on the input, and empties and hides the label. Handlers call it first on each change.
     */
    private void clearMinVolumeError() {
        minVolumeErrorText = null;
        minVolumeInput.setTextColor(normalTextColors);
        minVolumeError.setText("");
        minVolumeError.setVisibility(GONE);
    }

    private void clearDealsTimeoutError() {
        dealsTimeoutErrorText = null;
        dealsTimeoutInput.setTextColor(normalTextColors);
        dealsTimeoutError.setText("");
        dealsTimeoutError.setVisibility(GONE);
    }

    private void clearMaxPriceError() {
        maxPriceErrorText = null;
        maxPriceInput.setTextColor(normalTextColors);
        maxPriceError.setText("");
        maxPriceError.setVisibility(GONE);
    }

    private void clearMinPriceError() {
        minPriceErrorText = null;
        minPriceInput.setTextColor(normalTextColors);
        minPriceError.setText("");
        minPriceError.setVisibility(GONE);
    }

    private void clearProfitPercentError() {
        profitPercentErrorText = null;
        profitPercentInput.setTextColor(normalTextColors);
        profitPercentError.setText("");
        profitPercentError.setVisibility(GONE);
    }

    /**
     * Converts the last accepted safety size stored in algorithm, not the text in the field, to
     * the other unit, then flips the unit. For example, 0.5 base at bid 100 becomes 50 quote, and
     * 50 quote at ask 101 with scaleBase 3 becomes 0.495 base.
     */
    private void toggleSafetyUnit() {
        BigDecimal safetyOrderSize = new BigDecimal(0);
        if (safetySizeUnit == Algorithm.UNIT_BASE) {
            // Base to quote multiplies by the bid and rounds up to scaleQuote, so the converted
            // value is never below the exact product; it is then raised to minQuoteQty if smaller.
            safetyOrderSize = bidPrice.multiply(algorithm.safetyOrderSize)
                    .setScale(scaleQuote, RoundingMode.CEILING)
                    .stripTrailingZeros();

            if (safetyOrderSize.compareTo(minQuoteQty) < 0) {
                safetyOrderSize = minQuoteQty;
            }
        } else if (safetySizeUnit == Algorithm.UNIT_QUOTE) {
            // Quote to base divides by the ask and rounds down to scaleBase; it is raised to
            // minBaseQty if the division falls below it.
            safetyOrderSize = algorithm.safetyOrderSize
                    .divide(askPrice, scaleBase, RoundingMode.FLOOR)
                    .stripTrailingZeros();

            if (safetyOrderSize.compareTo(minBaseQty) < 0) {
                safetyOrderSize = minBaseQty;
            }
        }

        // The label shows the asset of the new unit: a base unit becomes quote and vice versa.
        String currentUnit = null;
        if (safetySizeUnit == Algorithm.UNIT_BASE) {
            currentUnit = algorithm.quoteAsset;
            safetySizeUnit = Algorithm.UNIT_QUOTE;
        } else if (safetySizeUnit == Algorithm.UNIT_QUOTE) {
            currentUnit = algorithm.baseAsset;
            safetySizeUnit = Algorithm.UNIT_BASE;
        }
        algorithm.safetySizeUnit = safetySizeUnit;

        // makeInAnimation slides the label in from the left when the new unit is base, and from
        // the right otherwise.
        boolean isFlipUp = safetySizeUnit == Algorithm.UNIT_BASE;
        Animation animation = AnimationUtils.makeInAnimation(context, isFlipUp);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(250);
        safetyUnitLabel.startAnimation(animation);

        safetyUnitLabel.setText(currentUnit);
        // The size is stored before the text is replaced, so the size handler finds the value
        // equal to the stored one and does not apply it again. An out-of-range result shows an
        // error instead.
        setAlgorithmSafetyOrderSize(safetyOrderSize);
        safetyOrderSizeInput.setText(safetyOrderSize.toPlainString());
    }

    private void clearActiveSafetyOrdersError() {
        activeSafetyOrdersErrorText = null;
        activeSafetyOrdersInput.setTextColor(normalTextColors);
        activeSafetyOrdersError.setText("");
        activeSafetyOrdersError.setVisibility(GONE);
    }

    /**
     * Same conversion as toggleSafetyUnit, applied to the start order. For example, 2 base at bid
     * 10 and scaleQuote 2 becomes 20 quote, and 20 quote at ask 10.5 with scaleBase 4 becomes
     * 1.9047 base.
     */
    private void toggleStartUnit() {
        BigDecimal startOrderSizeQty = new BigDecimal(0);
        if (startSizeUnit == Algorithm.UNIT_BASE) {
            startOrderSizeQty = bidPrice.multiply(algorithm.startOrderSize)
                    .setScale(scaleQuote, RoundingMode.CEILING)
                    .stripTrailingZeros();

            if (startOrderSizeQty.compareTo(minQuoteQty) < 0) {
                startOrderSizeQty = minQuoteQty;
            }
        } else if (startSizeUnit == Algorithm.UNIT_QUOTE) {
            startOrderSizeQty = algorithm.startOrderSize
                    .divide(askPrice, scaleBase, RoundingMode.FLOOR)
                    .stripTrailingZeros();

            if (startOrderSizeQty.compareTo(minBaseQty) < 0) {
                startOrderSizeQty = minBaseQty;
            }
        }

        String currentUnit = null;
        if (startSizeUnit == Algorithm.UNIT_BASE) {
            currentUnit = algorithm.quoteAsset;
            startSizeUnit = Algorithm.UNIT_QUOTE;
        } else if (startSizeUnit == Algorithm.UNIT_QUOTE) {
            currentUnit = algorithm.baseAsset;
            startSizeUnit = Algorithm.UNIT_BASE;
        }
        algorithm.startSizeUnit = startSizeUnit;

        boolean isFlipUp = startSizeUnit == Algorithm.UNIT_BASE;
        Animation animation = AnimationUtils.makeInAnimation(context, isFlipUp);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(250);
        startUnitLabel.startAnimation(animation);

        startUnitLabel.setText(currentUnit);
        setAlgorithmStartOrderSize(startOrderSizeQty);
        startOrderSizeInput.setText(startOrderSizeQty.toPlainString());
    }

    private void clearSafetyOrderSizeError() {
        safetyOrderSizeErrorText = null;
        safetyOrderSizeInput.setTextColor(normalTextColors);
        safetyOrderSizeError.setText("");
        safetyOrderSizeError.setVisibility(GONE);
    }

    /**
     * Skips an empty field by reading the input itself. A value inside [downPrice, upPrice] is
     * stored; one outside it shows an error and leaves the old maxPrice in algorithm.
     */
    private void validateMaxPrice(BigDecimal max) {
        if (maxPriceInput.getText().toString().equals("")) {
            return;
        }

        // Both band ends are inclusive. For example, with a band of 10 to 20, 20 is accepted and
        // 20.01 is rejected.
        if (max.compareTo(upPrice) > 0) {
            maxPriceErrorText = "must be less than or equal to " + upPrice.toPlainString();
            showMaxPriceError();
        } else if (max.compareTo(downPrice) < 0) {
            maxPriceErrorText = "must be greater than or equal to " + downPrice.toPlainString();
            showMaxPriceError();
        } else {
            algorithm.maxPrice = max.stripTrailingZeros();
        }
    }

    private void clearSizeMultiplierError() {
        safetyOrderSizeMultiplierErrorText = null;
        safetyOrderSizeMultiplierInput.setTextColor(normalTextColors);
        safetyOrderSizeMultiplierError.setText("");
        safetyOrderSizeMultiplierError.setVisibility(GONE);
    }

    /**
     * Same band check as validateMaxPrice, for the minimum price.
     */
    private void validateMinPrice(BigDecimal min) {
        if (minPriceInput.getText().toString().equals("")){
            return;
        }

        if (min.compareTo(upPrice) > 0) {
            minPriceErrorText = "must be less than or equal to " + upPrice.toPlainString();
            showMinPriceError();
        } else if (min.compareTo(downPrice) < 0) {
            minPriceErrorText = "must be greater than or equal to " + downPrice.toPlainString();
            showMinPriceError();
        } else {
            algorithm.minPrice = min.stripTrailingZeros();
        }
    }

    private void clearStepMultiplierError() {
        safetyOrderStepMultiplierErrorText = null;
        safetyOrderStepMultiplierInput.setTextColor(normalTextColors);
        safetyOrderStepMultiplierError.setText("");
        safetyOrderStepMultiplierError.setVisibility(GONE);
    }

    /**
     * Besides storing the price, a valid value enables the stop-action controls, which
     * onGlobalStopLossPriceChanged may otherwise have disabled.
     */
    private void validateGlobalStopLossPrice(BigDecimal globalStopLoss) {
        if (globalStopLossPriceInput.getText().toString().equals("")) {
            return;
        }

        if (globalStopLoss.compareTo(upPrice) > 0) {
            globalStopLossErrorText = "must be less than or equal to " + upPrice.toPlainString();
            showGlobalStopLossError();
        } else if (globalStopLoss.compareTo(downPrice) < 0) {
            globalStopLossErrorText = "must be greater than or equal to " + downPrice.toPlainString();
            showGlobalStopLossError();
        } else {
            algorithm.globalStopLossPrice = globalStopLoss.stripTrailingZeros();
            stopOptionsFrame.setEnabled(true);
            stopActionLabel.setEnabled(true);
        }
    }

    /**
     * Colors the digits from the startingFrom-th decimal onward with highlightColor. If there are
     * at least rollOffTo decimals, it cuts the text to rollOffTo minus 1 decimals and returns
     * true. For example, with 3 and 4, "1.23456" is highlighted from "4" and becomes "1.234".
     */
    private boolean trimDecimals(Editable s, int startingFrom, int rollOffTo) {
        boolean changed = false;
        String value = s.toString();
        int length = value.length();
        // Matches only plain "digits.dot.digits" text with at least startingFrom decimals, so
        // integers and partial input such as "1." pass through untouched.
        String matchPattern = "\\d+\\.\\d{" + startingFrom + ",}";
        if (value.matches(matchPattern)) {
            int integerLength = value.indexOf(".");
            int errorSpanFrom = integerLength + startingFrom;
            // dotIndex plus startingFrom is the position of the startingFrom-th decimal, because
            // decimals start one character after the dot.
            s.setSpan(new ForegroundColorSpan(highlightColor), errorSpanFrom, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            matchPattern = "\\d+\\.\\d{" + rollOffTo + ",}";
            if (value.matches(matchPattern)) {
                // The number of trailing digits to drop is the length beyond the dot plus
                // rollOffTo minus 1 decimals. It is at least 1 because the previous match required
                // rollOffTo decimals.
                matchPattern = "\\d{" + (length - (integerLength + rollOffTo)) + "}$";
                String newValue = value.replaceFirst(matchPattern, "");
                s.replace(0, length, newValue);
                changed = true;
            }
        }
        return changed;
    }

    private void clearStepPercentError() {
        stepPercentErrorText = null;
        safetyOrderStepPercentInput.setTextColor(normalTextColors);
        stepPercentError.setText("");
        stepPercentError.setVisibility(GONE);
    }

    private void clearMaxSafetyOrdersError() {
        maxSafetyOrdersErrorText = null;
        maxSafetyOrdersInput.setTextColor(normalTextColors);
        maxSafetyOrdersError.setText("");
        maxSafetyOrdersError.setVisibility(GONE);
    }

    private void clearSafetyPriceDeviationError() {
        safetyPriceDeviationErrorText = null;
        safetyPriceDeviationInput.setTextColor(normalTextColors);
        safetyPriceDeviationError.setText("");
        safetyPriceDeviationError.setVisibility(GONE);
    }

    private void clearStartOrderSizeError() {
        startOrderSizeErrorText = null;
        startOrderSizeInput.setTextColor(normalTextColors);
        startOrderSizeError.setText("");
        startOrderSizeError.setVisibility(GONE);
    }

    private void clearStartPriceDeviationError() {
        startPriceDeviationErrorText = null;
        startPriceDeviationInput.setTextColor(normalTextColors);
        startPriceDeviationError.setText("");
        startPriceDeviationError.setVisibility(GONE);
    }

    private void clearStopLossPercentError() {
        stopLossPercentErrorText = null;
        stopLossPercentInput.setTextColor(normalTextColors);
        stopLossPercentError.setText("");
        stopLossPercentError.setVisibility(GONE);
    }

    private void clearGlobalStopLossError() {
        globalStopLossErrorText = null;
        globalStopLossPriceInput.setTextColor(normalTextColors);
        globalStopLossError.setText("");
        globalStopLossError.setVisibility(GONE);
    }

    /**
     * Checks the size against the limits of the current safety unit. Out of range shows a message
     * naming the limit and asset and leaves the stored size unchanged; in range stores it and
     * schedules a save.
     */
    private void setAlgorithmSafetyOrderSize(BigDecimal orderSize) {
        BigDecimal qtyMax = new BigDecimal(0);
        BigDecimal qtyMin = new BigDecimal(0);
        String unitAsset = null;
        // An unknown unit keeps both limits at 0, so only a size of exactly 0 would pass.
        if (safetySizeUnit == Algorithm.UNIT_BASE) {
            qtyMax = this.maxBaseQty;
            qtyMin = this.minBaseQty;
            unitAsset = algorithm.baseAsset;
        } else if (safetySizeUnit == Algorithm.UNIT_QUOTE) {
            qtyMax = this.maxQuoteQty;
            qtyMin = this.minQuoteQty;
            unitAsset = algorithm.quoteAsset;
        }

        if (orderSize.compareTo(qtyMax) > 0) {
            safetyOrderSizeErrorText = "Safety order size is too large.\nMax: " + qtyMax.toPlainString() + " " + unitAsset;

            showSafetyOrderSizeError();
        } else if (orderSize.compareTo(qtyMin) < 0) {
            safetyOrderSizeErrorText = "Safety order size is too small.\nMin: " + qtyMin.toPlainString() + " " + unitAsset;

            showSafetyOrderSizeError();
        } else {
            algorithm.safetyOrderSize = orderSize;
            scheduleSave();
        }
    }

    /**
     * Same range check and save as setAlgorithmSafetyOrderSize, using the start unit's limits.
     */
    private void setAlgorithmStartOrderSize(BigDecimal orderSize) {
        BigDecimal max = new BigDecimal("0");
        BigDecimal min = new BigDecimal("0");
        String unitAsset = null;
        if (startSizeUnit == Algorithm.UNIT_BASE) {
            max = this.maxBaseQty;
            min = this.minBaseQty;
            unitAsset = algorithm.baseAsset;
        } else if (startSizeUnit == Algorithm.UNIT_QUOTE) {
            max = this.maxQuoteQty;
            min = this.minQuoteQty;
            unitAsset = algorithm.quoteAsset;
        }
        if (orderSize.compareTo(max) > 0) {
            startOrderSizeErrorText = "Start order size is too large.\nMax: " + max.toPlainString() + " " + unitAsset;
            showStartOrderSizeError();
        } else if (orderSize.compareTo(min) < 0) {
            startOrderSizeErrorText = "Start order size is too small.\nMin: " + min.toPlainString() + " " + unitAsset;
            showStartOrderSizeError();
        } else {
            algorithm.startOrderSize = orderSize;
            scheduleSave();
        }
    }

    private void clearProfitPriceDeviationError() {
        profitPriceDeviationErrorText = null;
        profitPriceDeviationInput.setTextColor(normalTextColors);
        profitPriceDeviationError.setText("");
        profitPriceDeviationError.setVisibility(GONE);
    }

    /**
     * Rewrites the Editable in place and returns true if it changed anything; callers then stop,
     * because their captured string is stale. Only the first matching branch applies. Empty text
     * matches none of them and returns false.
     */
    private boolean sanitizeNumericInput(Editable s, int integerDigits, int scale) {
        boolean changed = false;
        String value = s.toString();
        int length = value.length();
        String matchPattern = "\\..*";
        // A leading dot gets a zero: ".5" becomes "0.5".
        if (value.matches(matchPattern)) {
            s.replace(0, 1, "0.");
            changed = true;
        } else if (value.matches("^0{2,}")) {
            s.replace(0, length, "0");
            changed = true;
        } else if (value.matches("^0{2,}\\..*")) {
            String newValue = value.replaceFirst("^0+", "0");
            s.replace(0, length, newValue);
            changed = true;
        } else if (value.matches("^0+[1-9]+.*")) {
            String newValue = value.replaceFirst("^0+", "");
            s.replace(0, length, newValue);
            changed = true;
        } else if (value.matches("^\\d{" + integerDigits + "}\\d+.*")) {
            String newValue = value.replaceFirst(".{" + (value.length() - integerDigits) + "}$", "");
            s.replace(0, length, newValue);
            changed = true;
        } else if (value.matches("^\\d+\\.\\d*")) {
            if (scale == 0) {
                int integerIndex = value.indexOf(".");
                String newValue = value.replaceFirst(".{" + (value.length() - integerIndex) + "}$", "");
                s.replace(0, length, newValue);
                changed = true;
            } else if (value.matches("^\\d+\\.\\d{"+scale+"}\\d+")) {
                int decimalIndex = value.indexOf(".") + 1;
                int severedLength = value.length() - decimalIndex - scale;
                String newValue = value.replaceFirst(".{" + severedLength + "}$", "");
                s.replace(0, length, newValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Empty or zero-like text ("0", "0.", "0.00") means no minimum and stores null. Other values
     * must lie in [0, maxQuoteVolume] with at most 2 decimals. The accepted value is stored
     * without scheduling a save.
     */
    void onMinVolumeChanged(Editable s) {
        clearMinVolumeError();
        if (algorithm.isAutoMod) {
            return;
        }
        String minVolumeTxt = s.toString();
        // The allowed integer digits come from maxQuoteVolume: for example, 5000000 allows 7
        // integer digits.
        String maxQuoteVolume = this.maxQuoteVolume.toPlainString();
        int integerDigits = maxQuoteVolume.indexOf(".");
        if (integerDigits == -1) {
            integerDigits = maxQuoteVolume.length();
        }
        int scale = 2;
        if (sanitizeNumericInput(s, integerDigits, scale)) {
            return;
        }
        if (!minVolumeTxt.equals("") && !minVolumeTxt.matches("^0\\.?0*")) {
            BigDecimal minVolume = new BigDecimal(minVolumeTxt).stripTrailingZeros();
            BigDecimal max = this.maxQuoteVolume;
            BigDecimal min = new BigDecimal("0");

            if (minVolume.compareTo(max) > 0) {
                minVolumeErrorText = "must be less than or equal to " + max.toPlainString();
                showMinVolumeError();
            } else if (minVolume.compareTo(min) < 0) {
                minVolumeErrorText = "must be greater than or equal to " + min.toPlainString();
                showMinVolumeError();
            } else {
                algorithm.minVolume = minVolume;
            }
        } else {
            algorithm.minVolume = null;
        }
    }

    /**
     * Each focus handler moves the cursor to the end of the text when its field gains focus, so
     * typing appends rather than inserting at the tap point.
     */
    void onMinVolumeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Blank is an error. Otherwise the text is cut to 7 integer digits with no decimals, and
     * values in [0, 2592000] are stored as a long. For example, 9999999 passes sanitizing but
     * fails the upper bound.
     */
    void onDealsTimeoutChanged(Editable s) {
        clearDealsTimeoutError();
        if (algorithm.isAutoMod) {
            return;
        }
        String dealsTimeOutTxt = s.toString();
        if (dealsTimeOutTxt.equals("")) {
            dealsTimeoutErrorText = "can't be blank";
            showDealsTimeoutError();
        } else {
            if (sanitizeNumericInput(s, 7, 0)) {
                return;
            }
            // stripTrailingZeros may give a negative scale, as for 100 becoming 1E+2, but
            // longValue still yields 100.
            BigDecimal dealsTimeOut = new BigDecimal(dealsTimeOutTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("2592000");
            BigDecimal min = new BigDecimal("0");

            if (dealsTimeOut.compareTo(max) > 0) {
                dealsTimeoutErrorText = "must be less than or equal to " + max.toPlainString();
                showDealsTimeoutError();
            } else if (dealsTimeOut.compareTo(min) < 0) {
                dealsTimeoutErrorText = "must be greater than or equal to " + min.toPlainString();
                showDealsTimeoutError();
            } else {
                algorithm.dealsTimeOut = dealsTimeOut.longValue();
            }
        }
    }

    void onDealsTimeoutFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Empty text clears the max price. Otherwise the integer part is capped at upPrice's digit
     * count and the decimals at scaleQuote before the band check.
     */
    void onMaxPriceChanged(Editable s) {
        clearMaxPriceError();
        if (algorithm.isAutoMod) {
            return;
        }
        String maxPriceTxt = s.toString();
        if (!maxPriceTxt.equals("")) {
            String upPriceText = upPrice.toPlainString();
            int integerDigits = upPriceText.indexOf(".");
            if (integerDigits == -1) {
                integerDigits = upPriceText.length();
            }
            // For example, if upPrice is 69000.5 it allows 5 integer digits, so "123456" is cut to
            // "12345" and handled on the rewritten text.
            if (sanitizeNumericInput(s, integerDigits, scaleQuote)) {
                return;
            }
            BigDecimal maxPrice = new BigDecimal(maxPriceTxt).stripTrailingZeros();
            validateMaxPrice(maxPrice);
        } else {
            algorithm.maxPrice = null;
        }
    }

    void onMaxPriceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Empty input clears the min price. Otherwise the integer part is capped at the digit count of
     * upPrice, as for the max price, and decimals at scaleQuote.
     */
    void onMinPriceChanged(Editable s) {
        clearMinPriceError();
        if (algorithm.isAutoMod) {
            return;
        }
        String minPriceTxt = s.toString();
        if (!minPriceTxt.equals("")) {
            String upPriceText = upPrice.toPlainString();
            int integerDigits = upPriceText.indexOf(".");
            if (integerDigits == -1) {
                integerDigits = upPriceText.length();
            }
            if (sanitizeNumericInput(s, integerDigits, scaleQuote)) {
                return;
            }
            BigDecimal minPrice = new BigDecimal(minPriceTxt).stripTrailingZeros();
            // validateMinPrice re-reads the input; the band check and storing happen there.
            validateMinPrice(minPrice);
        } else {
            algorithm.minPrice = null;
        }
    }

    void onMinPriceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Blank is an error. Otherwise up to 4 integer digits and 2 decimals are allowed, and the
     * percent must be in (0, 100]. For example, 0 is rejected as "must be greater than 0", while
     * 100 is accepted and saved.
     */
    void onProfitPercentChanged(Editable s) {
        clearProfitPercentError();
        if (algorithm.isAutoMod) {
            return;
        }
        String percentTxt = s.toString();
        if (percentTxt.equals("")) {
            profitPercentErrorText = "can't be blank";
            showProfitPercentError();
        } else {
            if (sanitizeNumericInput(s, 4, 2)) {
                return;
            }
            BigDecimal percent = new BigDecimal(percentTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("100");
            BigDecimal min = new BigDecimal(0);

            if (percent.compareTo(max) > 0) {
                profitPercentErrorText = "must be less than or equal to " + max.toPlainString();
                showProfitPercentError();
            } else if (percent.compareTo(min) <= 0) {
                profitPercentErrorText = "must be greater than " + min.toPlainString();
                showProfitPercentError();
            } else {
                algorithm.profitPercent = percent;
                scheduleSave();
            }
        }
    }

    void onProfitPercentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * The deviation must lie strictly between 0 and 50 with at most 2 decimals; 50 and 0 are both
     * rejected. An accepted value is stored without scheduling a save.
     */
    void onProfitPriceDeviationChanged(Editable s) {
        clearProfitPriceDeviationError();
        if (algorithm.isAutoMod) {
            return;
        }
        String priceDeviationTxt = s.toString();
        if (priceDeviationTxt.equals("")) {
            profitPriceDeviationErrorText = "can't be blank";
            showProfitPriceDeviationError();
        } else {
            if (sanitizeNumericInput(s, 3, 2)) {
                return;
            }
            BigDecimal priceDeviation = new BigDecimal(priceDeviationTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("50");
            BigDecimal min = new BigDecimal("0");

            // The upper bound is exclusive here, unlike the profit percent: 49.99 passes and 50
            // fails.
            if (priceDeviation.compareTo(max) >= 0) {
                profitPriceDeviationErrorText = "must be less than " + max.toPlainString();

                showProfitPriceDeviationError();
            } else if (priceDeviation.compareTo(min) > 0) {
                if (algorithm != null) {
                    algorithm.profitPriceDeviation = priceDeviation;
                }
            } else {
                profitPriceDeviationErrorText = "must be greater than " + min.toPlainString();
                showProfitPriceDeviationError();
            }
        }
    }

    void onProfitPriceDeviationFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Blank is an error. Otherwise the integer part is capped by the unit's max quantity and
     * decimals by the unit's scale, then excess decimals are highlighted and trimmed. A value
     * equal to the stored size is ignored; any other goes to setAlgorithmSafetyOrderSize.
     */
    void onSafetyOrderSizeChanged(Editable s) {
        clearSafetyOrderSizeError();
        if (algorithm.isAutoMod) {
            return;
        }
        int integerDigits;
        int scale;
        String safetyOrderSizeTxt = s.toString();
        if (safetyOrderSizeTxt.equals("")) {
            safetyOrderSizeErrorText = "can't be blank";
            showSafetyOrderSizeError();
        } else {
            // The limits depend on the current safety unit, so toggling units changes what can be
            // typed.
            integerDigits = getIntegerDigits(safetySizeUnit);
            scale = getScaleForUnit(safetySizeUnit);
            if (sanitizeNumericInput(s, integerDigits, scale)) {
                return;
            }
            int rollOffTo;
            // integerDigits is reused here as the startingFrom argument for trimDecimals: the
            // first decimal past the unit's price scale.
            integerDigits = 0;
            rollOffTo = 0;
            if (safetySizeUnit == Algorithm.UNIT_BASE) {
                integerDigits = scaleBase + 1;
                rollOffTo = baseQtyScale + 1;
            } else if (safetySizeUnit == Algorithm.UNIT_QUOTE) {
                integerDigits = scaleQuote + 1;
                rollOffTo = quoteQtyScale + 1;
            }
            // This runs after sanitizeNumericInput has already capped the decimals at the unit's
            // scale.
            if (trimDecimals(s, integerDigits, rollOffTo)) {
                return;
            }
            BigDecimal orderSize = new BigDecimal(safetyOrderSizeTxt).stripTrailingZeros();
            // compareTo ignores scale, so "0.50" equals a stored 0.5 and nothing is re-applied or
            // saved.
            if (orderSize.compareTo(algorithm.safetyOrderSize) == 0) {
                return;
            }
            setAlgorithmSafetyOrderSize(orderSize);
        }
    }

    void onSafetyOrderSizeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Blank is an error. Otherwise 2 integer digits and 2 decimals are allowed, and the multiplier
     * must be in [0.1, 10]. For example, "0.05" is rejected, and "10" is stored and saved.
     */
    void onSafetyOrderSizeMultiplierChanged(Editable s) {
        clearSizeMultiplierError();
        if (algorithm.isAutoMod) {
            return;
        }
        String sizeMultTxt = s.toString();
        if (sizeMultTxt.equals("")) {
            safetyOrderSizeMultiplierErrorText = "can't be blank";
            showSizeMultiplierError();
        } else {
            if (sanitizeNumericInput(s, 2, 2)) {
                return;
            }
            BigDecimal sizeMult = new BigDecimal(sizeMultTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("10");
            // The lower bound is inclusive: 0.1 itself is accepted.
            BigDecimal min = new BigDecimal("0.1");

            if (sizeMult.compareTo(max) > 0) {
                safetyOrderSizeMultiplierErrorText = "must be less than or equal to " + max.toPlainString();
                showSizeMultiplierError();
            } else if (sizeMult.compareTo(min) < 0) {
                safetyOrderSizeMultiplierErrorText = "must be greater than or equal to " + min.toPlainString();
                showSizeMultiplierError();
            } else {
                algorithm.safetyOrderSizeMultiplier = sizeMult;
                scheduleSave();
            }
        }
    }

    void onSafetyOrderSizeMultiplierFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Same digit limits and [0.1, 10] range as the size multiplier, stored as the step multiplier
     * and saved.
     */
    void onSafetyOrderStepMultiplierChanged(Editable s) {
        clearStepMultiplierError();
        if (algorithm.isAutoMod) {
            return;
        }
        String stepMultTxt = s.toString();
        if (stepMultTxt.equals("")) {
            safetyOrderStepMultiplierErrorText = "can't be blank";
            showStepMultiplierError();
        } else {
            if (sanitizeNumericInput(s, 2, 2)) {
                return;
            }
            BigDecimal stepMult = new BigDecimal(stepMultTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("10");
            BigDecimal min = new BigDecimal("0.1");

            if (stepMult.compareTo(max) > 0) {
                safetyOrderStepMultiplierErrorText = "must be less than or equal to " + max.toPlainString();
                showStepMultiplierError();
            } else if (stepMult.compareTo(min) < 0) {
                safetyOrderStepMultiplierErrorText = "must be greater than or equal to " + min.toPlainString();
                showStepMultiplierError();
            } else {
                algorithm.safetyOrderStepMultiplier = stepMult;
                scheduleSave();
            }
        }
    }

    void onSafetyOrderStepMultiplierFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Copies the current ticker and quote ticker values into the fields used for validation and
     * conversion. The constructor calls it, and later calls pick up newer limits and prices for
     * the next check.
     */
    public void refreshTickers() {
        QuoteTicker quoteTicker = bot.getQuoteTicker(algorithm.quoteAsset);
        Ticker ticker = bot.getTicker(algorithm.symbol);

        askPrice = ticker.askPrice;
        bidPrice = ticker.bidPrice;
        scaleBase = ticker.scaleBase;
        scaleQuote = ticker.scaleQuote;
        // The B and Q scales are kept separate from scaleBase and scaleQuote; they only set where
        // trimDecimals cuts the digits.
        baseQtyScale = ticker.scaleB;
        quoteQtyScale = ticker.scaleQ;
        maxBaseQty = ticker.maxBaseQty;

        minBaseQty = ticker.minBaseQty;

        maxQuoteQty = ticker.maxQuoteQty;

        minQuoteQty = ticker.minQuoteQty;

        maxQuoteVolume = quoteTicker.max_quoteVolume;
        upPrice = ticker.upPrice;
        downPrice = ticker.downPrice;
    }

    /**
     * Blank is an error. Otherwise 3 integer digits and 2 decimals are allowed, and the step must
     * be in (0, 100]. For example, "0" is rejected, and "2.5" is stored and saved.
     */
    void onSafetyOrderStepPercentChanged(Editable s) {
        clearStepPercentError();
        if (algorithm.isAutoMod) {
            return;
        }
        String stepPercentTxt = s.toString();
        if (stepPercentTxt.equals("")) {
            stepPercentErrorText = "can't be blank";
            showStepPercentError();
        } else {
            if (sanitizeNumericInput(s, 3, 2)) {
                return;
            }
            BigDecimal stepPercent = new BigDecimal(stepPercentTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("100");
            BigDecimal min = new BigDecimal(0);

            if (stepPercent.compareTo(max) > 0) {
                stepPercentErrorText = "must be less than or equal to " + max.toPlainString();
                showStepPercentError();
            } else if (stepPercent.compareTo(min) <= 0) {
                stepPercentErrorText = "must be greater than " + min.toPlainString();
                showStepPercentError();
            } else {
                algorithm.safetyOrderStepPercent = stepPercent;
                scheduleSave();
            }
        }
    }

    void onSafetyOrderStepPercentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Blank is an error. Otherwise 3 integer digits are allowed, any decimal part is dropped, and
     * the count must be in [0, 100]. For example, "150" passes sanitizing but fails the bound;
     * "12.7" is first rewritten to "12".
     */
    void onMaxSafetyOrdersChanged(Editable s) {
        clearMaxSafetyOrdersError();
        if (algorithm.isAutoMod) {
            return;
        }
        String maxSafetyOrdersTxt = s.toString();
        if (maxSafetyOrdersTxt.equals("")) {
            maxSafetyOrdersErrorText = "can't be blank";
            showMaxSafetyOrdersError();
        } else {
            if (sanitizeNumericInput(s, 3, 0)) {
                return;
            }
            BigDecimal maxSafetyOrders = new BigDecimal(maxSafetyOrdersTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("100");
            BigDecimal min = new BigDecimal("0");

            if (maxSafetyOrders.compareTo(max) > 0) {
                maxSafetyOrdersErrorText = "must be less than or equal to " + max.toPlainString();
                showMaxSafetyOrdersError();
            } else if (maxSafetyOrders.compareTo(min) < 0) {
                maxSafetyOrdersErrorText = "must be greater than or equal to " + min.toPlainString();
                showMaxSafetyOrdersError();
            } else {
                // The value has no decimals after sanitizing, so intValue loses nothing within the
                // 0 to 100 range.
                algorithm.maxSafetyOrderCount = maxSafetyOrders.intValue();
                scheduleSave();
            }
        }
    }

    void onMaxSafetyOrdersFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Same (0, 50) exclusive range and 2-decimal limit as the profit deviation, applied to the
     * safety deviation without scheduling a save.
     */
    void onSafetyPriceDeviationChanged(Editable s) {
        clearSafetyPriceDeviationError();
        if (algorithm.isAutoMod) {
            return;
        }
        String priceDeviationTxt = s.toString();
        if (priceDeviationTxt.equals("")) {
            safetyPriceDeviationErrorText = "can't be blank";
            showSafetyPriceDeviationError();
        } else {
            if (sanitizeNumericInput(s, 3, 2)) {
                return;
            }
            BigDecimal priceDeviation = new BigDecimal(priceDeviationTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("50");
            BigDecimal min = new BigDecimal("0");

            if (priceDeviation.compareTo(max) >= 0) {
                safetyPriceDeviationErrorText = "must be less than " + max.toPlainString();
                showSafetyPriceDeviationError();
            } else if (priceDeviation.compareTo(min) > 0) {
                if (algorithm != null) {
                    algorithm.safetyPriceDeviation = priceDeviation;
                }
            } else {
                safetyPriceDeviationErrorText = "must be greater than " + min.toPlainString();
                showSafetyPriceDeviationError();
            }
        }
    }

    /**
     * Same flow as onSafetyOrderSizeChanged, using the start unit's limits and scales.
     */
    void onStartOrderSizeChanged(Editable s) {
        clearStartOrderSizeError();
        if (algorithm.isAutoMod) {
            return;
        }
        BigDecimal startOrderSize;
        int integerDigits;
        int scale;
        String startOrderSizeTxt = s.toString();
        if (startOrderSizeTxt.equals("")) {
            startOrderSizeErrorText = "can't be blank";
            showStartOrderSizeError();
        } else {
            integerDigits = getIntegerDigits(startSizeUnit);
            scale = getScaleForUnit(startSizeUnit);
            if (sanitizeNumericInput(s, integerDigits, scale)) {
                return;
            }
            int rollOffTo;
            integerDigits = 0;
            rollOffTo = 0;
            if (startSizeUnit == Algorithm.UNIT_BASE) {
                integerDigits = scaleBase + 1;
                rollOffTo = baseQtyScale + 1;
            } else if (startSizeUnit == Algorithm.UNIT_QUOTE) {
                integerDigits = scaleQuote + 1;
                rollOffTo = quoteQtyScale + 1;
            }
            if (trimDecimals(s, integerDigits, rollOffTo)) {
                return;
            }
            // Parsed without stripTrailingZeros, so a value such as "1.50" is stored with its
            // typed scale; the equality check still treats it as equal to 1.5.
            startOrderSize = new BigDecimal(startOrderSizeTxt);
            if (startOrderSize.compareTo(algorithm.startOrderSize) == 0) {
                return;
            }
            setAlgorithmStartOrderSize(startOrderSize);
        }
    }

    void onStartOrderSizeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Same (0, 50) exclusive range and 2-decimal limit as the other deviations, stored as the
     * start deviation without scheduling a save.
     */
    void onStartPriceDeviationChanged(Editable s) {
        clearStartPriceDeviationError();
        if (algorithm.isAutoMod) {
            return;
        }
        String priceDeviationTxt = s.toString();
        if (priceDeviationTxt.equals("")) {
            startPriceDeviationErrorText = "can't be blank";
            showStartPriceDeviationError();
        } else {
            if (sanitizeNumericInput(s, 3, 2)) {
                return;
            }
            BigDecimal priceDeviation = new BigDecimal(priceDeviationTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("50");
            BigDecimal min = new BigDecimal("0");

            if (priceDeviation.compareTo(max) >= 0) {
                startPriceDeviationErrorText = "must be less than " + max.toPlainString();
                showStartPriceDeviationError();
            } else if (priceDeviation.compareTo(min) > 0) {
                if (algorithm != null) {
                    algorithm.startPriceDeviation = priceDeviation;
                }
            } else {
                startPriceDeviationErrorText = "must be greater than " + min.toPlainString();
                showStartPriceDeviationError();
            }
        }
    }

    @Override
    public void requestScroll(int direction) {
        // The 250 ms delay lets pending layout changes settle before fullScroll runs; the
        // direction is passed on unchanged.
        scrollView.postDelayed(() -> scrollContentTo(direction), 250);
    }

    /**
     * The stop-loss percent and the global price are mutually exclusive. A percent empties and
     * locks the price field; an empty or zero percent unlocks it and turns the trailing switch and
     * stop-action controls off.
     */
    void onStopLossPercentChanged(Editable s) {
        clearStopLossPercentError();
        if (algorithm.isAutoMod) {
            return;
        }
        String stopLossTxt = s.toString();
        int integerDigits = 3;
        int scale = 2;
        // Sanitizing runs even on empty text, which it leaves untouched, so the empty case below
        // is still reached.
        if (sanitizeNumericInput(s, integerDigits, scale)) {
            return;
        }
        if (stopLossTxt.equals("") || stopLossTxt.matches("^0\\.?0*")) {
            // The percent is nulled before the switch is unchecked, so onTrailingStopLossChanged,
            // if it fires, sees no percent and keeps the remembered trailingStopLoss.
            algorithm.stopLossPercent = null;
            globalStopLossPriceInput.setEnabled(true);
            stopLossPercentInput.setNextFocusForwardId(R.id.edt_stop_loss_price);
            stopLossPercentInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            trailingStopLossSwitch.setEnabled(false);
            trailingStopLossSwitch.setChecked(false);
            stopOptionsFrame.setEnabled(false);
            stopActionLabel.setEnabled(false);
        } else {
            // Clearing and locking the price field keeps only one stop-loss mode active while a
            // percent is being typed.
            globalStopLossPriceInput.setText(null);
            globalStopLossPriceInput.setEnabled(false);
            stopLossPercentInput.setNextFocusForwardId(R.id.edt_daily_volume);
            stopLossPercentInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            BigDecimal stopLoss = new BigDecimal(stopLossTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("100");
            BigDecimal min = new BigDecimal("0");

            if (stopLoss.compareTo(max) > 0) {
                stopLossPercentErrorText = "must be less than or equal to " + max.toPlainString();
                showStopLossPercentError();
                // An out-of-range percent returns without saving and leaves the old
                // stopLossPercent in algorithm.
                return;
            } else if (stopLoss.compareTo(min) < 0) {
                stopLossPercentErrorText = "must be greater than or equal to " + min.toPlainString();
                showStopLossPercentError();
                return;
            } else {
                algorithm.stopLossPercent = stopLoss;
                trailingStopLossSwitch.setEnabled(true);
                // Restores the trailing choice remembered from before the percent was cleared.
                trailingStopLossSwitch.setChecked(trailingStopLoss);
                stopOptionsFrame.setEnabled(true);
                stopActionLabel.setEnabled(true);
            }
        }
        // Reached for both the cleared and the accepted percent, so either change is saved.
        scheduleSave();
    }

    /**
     * Stores the CQS flag in algorithm only, with no save scheduled here; repeated or auto-mode
     * changes are ignored.
     */
    void onCqsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (algorithm.isAutoMod) {
            return;
        }
        if (algorithm.enabledCQS == isChecked) {
            return;
        }
        algorithm.enabledCQS = isChecked;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    void onStopLossPercentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }

    void onTrailingProfitChanged(CompoundButton buttonView, boolean isChecked) {
        if (algorithm.isAutoMod) {
            return;
        }
        // Ignoring an unchanged value keeps the focus chain and the enabled state of the deviation
        // input from being rewritten when the switch is set to the stored value.
        if (algorithm.trailingProfit == isChecked) {
            return;
        }
        algorithm.trailingProfit = isChecked;
        profitPriceDeviationInput.setEnabled(isChecked);
        if (isChecked) {
            profitPercentInput.setNextFocusForwardId(R.id.edt_profit_price_deviation_percent);
        } else {
            profitPercentInput.setNextFocusForwardId(R.id.edt_safety_order_size);
            // The deviation field is disabled now, so any error on it is cleared rather than left
            // visible.
            clearProfitPriceDeviationError();
        }
    }

    /**
     * The integer part is capped by the digit count of upPrice, as for the min price. Empty or
     * zero clears the global price and unlocks the percent field. The stop-action controls are
     * disabled only if no percent is set either.
     */
    void onGlobalStopLossPriceChanged(Editable s) {
        clearGlobalStopLossError();
        if (algorithm.isAutoMod) {
            return;
        }
        String globalStopLossTxt = s.toString();
        // Sanitizing is skipped for empty text, which goes straight to the clearing branch below.
        if (!globalStopLossTxt.equals("")) {
            String upPriceText = upPrice.toPlainString();
            int integerDigits = upPriceText.indexOf(".");
            if (integerDigits == -1) {
                integerDigits = upPriceText.length();
            }
            if (sanitizeNumericInput(s, integerDigits, scaleQuote)) {
                return;
            }
        }
        // Zero-like text such as "0.00" counts as no global price, just like empty text.
        if (globalStopLossTxt.equals("") || globalStopLossTxt.matches("^0\\.?0*")) {
            algorithm.globalStopLossPrice = null;
            if (algorithm.stopLossPercent == null) {
                stopOptionsFrame.setEnabled(false);
                stopActionLabel.setEnabled(false);
            }
            stopLossPercentInput.setEnabled(true);
        } else {
            // Typing a price empties and locks the percent field; the band check and storing
            // happen in validateGlobalStopLossPrice.
            stopLossPercentInput.setText(null);
            stopLossPercentInput.setEnabled(false);

            BigDecimal globalStopLoss = new BigDecimal(globalStopLossTxt).stripTrailingZeros();
            validateGlobalStopLossPrice(globalStopLoss);
        }
    }

    /**
     * Enables the safety deviation input only while trailing safety is on and reroutes the
     * active-count field's next focus to match; turning it off clears any deviation error.
     */
    void onTrailingSafetyChanged(CompoundButton buttonView, boolean isChecked) {
        if (algorithm.isAutoMod) {
            return;
        }
        if (algorithm.trailingSafety == isChecked) {
            return;
        }
        algorithm.trailingSafety = isChecked;
        safetyPriceDeviationInput.setEnabled(isChecked);
        if (isChecked) {
            activeSafetyOrdersInput.setNextFocusForwardId(R.id.edt_safety_price_deviation_percent);
        } else {
            activeSafetyOrdersInput.setNextFocusForwardId(R.id.edt_stop_loss_percent);
            clearSafetyPriceDeviationError();
        }
    }

    @Override
    public void onAttached() {

    }

    /**
     * Same as onTrailingProfitChanged for the start order: it enables the start deviation input
     * and sets the size field's next focus.
     */
    void onTrailingStartChanged(CompoundButton buttonView, boolean isChecked) {
        if (algorithm.isAutoMod) {
            return;
        }
        if (algorithm.trailingStart == isChecked) {
            return;
        }
        algorithm.trailingStart = isChecked;
        startPriceDeviationInput.setEnabled(isChecked);
        if (isChecked) {
            startOrderSizeInput.setNextFocusForwardId(R.id.edt_start_price_deviation_percent);
        } else {
            startOrderSizeInput.setNextFocusForwardId(R.id.edt_profit_percent);
            clearStartPriceDeviationError();
        }
    }

    /**
     * The algorithm flag follows the switch. The remembered choice changes only while a percent is
     * set, so the forced uncheck when the percent is cleared does not overwrite it.
     */
    void onTrailingStopLossChanged(CompoundButton buttonView, boolean isChecked) {
        if (algorithm.isAutoMod) {
            return;
        }
        if (algorithm.stopLossPercent != null) {
            trailingStopLoss = isChecked;
        }
        algorithm.trailingStopLoss = isChecked;
    }

    @Override
    public void setup() {

    }

    /**
     * Focuses the size field before converting, so the converted value appears in the active field
     * with the cursor placed by its focus handler.
     */
    void switchSafetyUnit() {
        safetyOrderSizeInput.requestFocus();
        toggleSafetyUnit();
    }

    /**
     * Same as switchSafetyUnit for the start order size.
     */
    void switchStartUnit() {
        startOrderSizeInput.requestFocus();
        toggleStartUnit();
    }

    @Override
    public void onRelease() {
        // Cancelling drops any edit made within the last three seconds that had not been sent yet.
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }
    }

    /**
     * Colors are resolved before any binding, because binding sets input text and the change
     * handlers then use normalTextColors and errorColor. The filter editor is added after all
     * sections are filled.
     */
    public void applyStyles() {
        // Resolves the theme's control-highlight attribute to a color resource, then to a color
        // used for highlighting and for the disabled text state.
        int highlight = AppUtils.resolveThemeAttr(context, android.R.attr.colorControlHighlight).resourceId;
        highlightColor = AppUtils.getColorRes(context, highlight);
        errorColor = AppUtils.getColorRes(context, R.color.error);
        // State lists match in order: the first entry applies to enabled views and the second, the
        // negated state, to disabled ones.
        normalTextColors = new ColorStateList(
                new int[][] {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}},
                new int[] {context.getResources().getColor(R.color.textPrimary), context.getResources().getColor(highlight)}
        );

        bindCqsSettings();
        bindStartSettings();
        bindProfitSettings();
        bindSafetySettings();
        bindStopLossSettings();
        bindVolumeSettings();

        addChartView();
    }

    /**
     * Shows nothing while algorithm has no martingale result. Otherwise it opens a dialog with a
     * chart built from that result and a close button.
     */
    void showMartingaleDiagram() {
        MartingaleUtil.Result martingaleResult = algorithm.martingaleResult;
        if (martingaleResult == null) {
            return;
        }
        MartingaleChartLayout diagram = MartingaleChartView.create(context, this, martingaleResult);
        BaseActivity.showDialog(new DialogView.Builder(context)
                .setTitle("Diagram")
                .setContent(diagram)
                .setNegativeButton("CLOSE", null)
                .getDialog());
    }

    /**
     * Flips between base and quote currency, updates the label, stores the value on algorithm and
     * schedules a save. The slide direction is taken from the value before the flip, so base to
     * quote slides in from the left.
     */
    void toggleProfitCurrency() {
        String currentCurrency;
        boolean isFlipUp = profitCurrency == Quote.PROFIT_CURRENCY_BASE;
        Animation animation = AnimationUtils.makeInAnimation(context, isFlipUp);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(250);
        profitCurrencyLabel.startAnimation(animation);

        // An unknown currency value stays as it is and the label is not changed, but it is still
        // written back and saved.
        if (profitCurrency == Quote.PROFIT_CURRENCY_BASE) {
            profitCurrency = Quote.PROFIT_CURRENCY_QUOTE;
        } else if (profitCurrency == Quote.PROFIT_CURRENCY_QUOTE) {
            profitCurrency = Quote.PROFIT_CURRENCY_BASE;
        }

        if (profitCurrency == Quote.PROFIT_CURRENCY_BASE) {
            currentCurrency = "Base Currency";
            profitCurrencyLabel.setText(currentCurrency);
        } else if (profitCurrency == Quote.PROFIT_CURRENCY_QUOTE) {
            currentCurrency = "Quote Currency";
            profitCurrencyLabel.setText(currentCurrency);
        }
        algorithm.profitCurrency = profitCurrency;
        scheduleSave();
    }

    /**
     * Flips between the start-order and total-volume profit types the same way as
     * toggleProfitCurrency, storing and saving the result.
     */
    void toggleProfitType() {
        String currentType;
        boolean isFlipUp = profitType == Quote.PROFIT_TYPE_START_ORDER;
        Animation animation = AnimationUtils.makeInAnimation(context, isFlipUp);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(250);
        profitTypeLabel.startAnimation(animation);

        if (profitType == Quote.PROFIT_TYPE_START_ORDER) {
            profitType = Quote.PROFIT_TYPE_TOTAL_VOLUME;
        } else if (profitType == Quote.PROFIT_TYPE_TOTAL_VOLUME) {
            profitType = Quote.PROFIT_TYPE_START_ORDER;
        }

        if (profitType == Quote.PROFIT_TYPE_START_ORDER) {
            currentType = "Percentage from start order";
            profitTypeLabel.setText(currentType);
        } else if (profitType == Quote.PROFIT_TYPE_TOTAL_VOLUME) {
            currentType = "Percentage from total volume";
            profitTypeLabel.setText(currentType);
        }
        algorithm.profitType = profitType;
        scheduleSave();
    }

    /**
     * Cycles the stop action through the actions allowed for the trade mode. Long mode cycles Stop
     * Loss, Stop Deal, Cancel Deal, Activate Short, Switch to Short and back to Stop Loss; short
     * mode uses the Long counterparts. A value outside the mode's cycle is left unchanged.
     */
    void toggleStopAction() {
        // The label slides in from the left only when wrapping from the last action of the cycle
        // back to Stop Loss.
        boolean isFlipUp = algorithm.tradeMode == Quote.TRADE_MODE_LONG && stopAction == Algorithm.ACTION_SWITCH_TO_SHORT;
        isFlipUp = algorithm.tradeMode == Quote.TRADE_MODE_SHORT ? stopAction == Algorithm.ACTION_SWITCH_TO_LONG : isFlipUp;
        Animation animation = AnimationUtils.makeInAnimation(context, isFlipUp);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(250);
        stopActionLabel.startAnimation(animation);

        // The two mode blocks are separate ifs. After the long block advances the action, the
        // short block does not run unless the trade mode is short.
        if (algorithm.tradeMode == Quote.TRADE_MODE_LONG) {
            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                stopAction = Algorithm.ACTION_STOP_DEAL;
                stopActionLabel.setText("Stop Deal");
            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                stopAction = Algorithm.ACTION_CANCEL_DEAL;
                stopActionLabel.setText("Cancel Deal");
            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                stopAction = Algorithm.ACTION_ACTIVATE_SHORT;
                stopActionLabel.setText("Activate Short");
            } else if (stopAction == Algorithm.ACTION_ACTIVATE_SHORT) {
                stopAction = Algorithm.ACTION_SWITCH_TO_SHORT;
                stopActionLabel.setText("Switch to Short");
            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
                stopAction = Algorithm.ACTION_STOP_LOSS;
                stopActionLabel.setText("Stop Loss");
            }
        }
        if (algorithm.tradeMode == Quote.TRADE_MODE_SHORT) {
            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                stopAction = Algorithm.ACTION_STOP_DEAL;
                stopActionLabel.setText("Stop Deal");
            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                stopAction = Algorithm.ACTION_CANCEL_DEAL;
                stopActionLabel.setText("Cancel Deal");
            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                stopAction = Algorithm.ACTION_ACTIVATE_LONG;
                stopActionLabel.setText("Activate Long");
            } else if (stopAction == Algorithm.ACTION_ACTIVATE_LONG) {
                stopAction = Algorithm.ACTION_SWITCH_TO_LONG;
                stopActionLabel.setText("Switch to Long");
            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
                stopAction = Algorithm.ACTION_STOP_LOSS;
                stopActionLabel.setText("Stop Loss");
            }
        }
        // The new action is stored on algorithm without scheduling a save.
        algorithm.stopAction = stopAction;
    }

    /**
     * Blank is an error. Otherwise 2 integer digits are allowed, any decimal part is dropped, and
     * the count must be in [0, 10]. For example, "15" passes sanitizing but is rejected; an
     * accepted count is stored without scheduling a save.
     */
    void onActiveSafetyOrdersChanged(Editable s) {
        clearActiveSafetyOrdersError();
        if (algorithm.isAutoMod) {
            return;
        }
        String activeSafetyOrdersTxt = s.toString();
        if (activeSafetyOrdersTxt.equals("")) {
            activeSafetyOrdersErrorText = "can't be blank";
            showActiveSafetyOrdersError();
        } else {
            if (sanitizeNumericInput(s, 2, 0)) {
                return;
            }
            BigDecimal activeSafetyOrders = new BigDecimal(activeSafetyOrdersTxt).stripTrailingZeros();
            BigDecimal max = new BigDecimal("10");
            BigDecimal min = new BigDecimal("0");

            if (activeSafetyOrders.compareTo(max) > 0) {
                activeSafetyOrdersErrorText = "must be less than or equal to " + max.toPlainString();
                showActiveSafetyOrdersError();
            } else if (activeSafetyOrders.compareTo(min) < 0) {
                activeSafetyOrdersErrorText = "must be greater than or equal to " + min.toPlainString();
                showActiveSafetyOrdersError();
            } else {
                algorithm.activeSafetyOrdersCount = activeSafetyOrders.intValue();
            }
        }
    }

    void onActiveSafetyOrdersFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
    }
}
