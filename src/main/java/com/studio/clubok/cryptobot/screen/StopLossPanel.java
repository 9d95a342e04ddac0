/*
 * Edits the stop loss of one algorithm through a 0 to 10 percent slider in 0.01 steps, the
 * resulting stop price, a trailing switch and a stop action that cycles through the trade mode's
 * options. applyThemeColors resolves colors and then loadAlgorithm fills the views from the
 * algorithm's stored values, so it must run after the views exist. Slider moves made by the user
 * go through setStepProgress and updateStopPrice, which keep stopLossPercent, stopLossPrice and
 * the enabled state of the other controls in step. Event-bus updates for the same algorithm
 * recompute the price or dismiss the dialog when the algorithm stops, and saveStopLoss sends the
 * result to the session.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.DealParams;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.Ticker;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.TextSeekBar;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.math.RoundingMode;

@SuppressLint("ViewConstructor")
public class StopLossPanel extends BaseFrameView {

    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;
    private int greenColor;
    private int redColor;

    /**
     * Null means no stop loss is set; updateStopPrice turns a zero percent into null for both
     * fields.
     */
    private BigDecimal stopLossPercent;
    private BigDecimal stopLossPrice;

    /**
     * The action and trailing values read in loadAlgorithm; saveStopLoss compares the action
     * against this to tell whether the user changed it.
     */
    private int temporaryStopAction;
    private boolean temporaryTrailingStop;

    private int stopAction;
    private boolean trailingStopLoss;

    private boolean globalStopLoss;

    /**
     * Decimal scale of the quote asset, taken from the ticker and passed to getStopLossPrice when
     * computing prices.
     */
    private int scaleQuote;

    private Ticker ticker;
    private Algorithm algorithm;

    Switch trailingSwitch;

    FrameLayout actionContainer;

    TextView actionText;

    TextView safetyPriceText;

    TextView stopPriceText;

    TextSeekBar percentSeekBar;

    public StopLossPanel(Context context, BaseFrameView parent, Algorithm algorithm) {
        super(context, parent);
        this.algorithm = algorithm;

        // The ticker is looked up once here, so the price scale stays fixed while the panel is
        // open.
        ticker = bot.getTicker(algorithm.symbol);
        scaleQuote = ticker.scaleQuote;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttached() {
        subscribeEvents();
    }

    @Override
    public void setup() {

    }

    @Override
    public void onRelease() {

    }

    private void subscribeEvents() {
        subscribe(eventBus, (Consumer<EventProtocol>) (EventProtocol event) -> {
            onAlgorithmEvent(event);
        });
    }

    /**
     * Events for other algorithms are ignored. A stopped algorithm closes the dialog, and a
     * running one gets its stop price recomputed when a percent is set.
     */
    private void onAlgorithmEvent(EventProtocol event) {
        Algorithm eventAlgorithm = event.algorithm;

        if (eventAlgorithm == null || !eventAlgorithm.equals(algorithm)) {
            return;
        }

        if (!eventAlgorithm.isStart) {
            BaseActivity.dismissDialog();
        } else if (stopLossPercent != null) {
            updateStopPrice();
        }
    }

    public void applyThemeColors() {
        int textSecondaryAttr = AppUtils.resolveThemeAttr(context, android.R.attr.textColorSecondary).resourceId;
        int textPrimaryAttr = AppUtils.resolveThemeAttr(context, android.R.attr.textColorPrimary).resourceId;

        secondaryTextColor = AppUtils.getColorRes(context, textSecondaryAttr);
        primaryTextColor = AppUtils.getColorRes(context, textPrimaryAttr);
        accentColor = AppUtils.getColorRes(context, R.color.colorAccent);
        greenColor = AppUtils.getColorRes(context, R.color.green);
        redColor = AppUtils.getColorRes(context, R.color.red);

        loadAlgorithm();

    }

    // Cycles the stop action: stop loss -> stop deal -> cancel deal -> activate opposite side
    // -> switch to opposite side -> stop loss.
    void switchAction() {
        boolean fromLeft = false;

        // Only the step that wraps back to Stop Loss slides in from the left; every other step
        // slides in from the right.
        if (algorithm.tradeMode == Quote.TRADE_MODE_LONG && stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
            fromLeft = true;
        } else if (algorithm.tradeMode == Quote.TRADE_MODE_SHORT && stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
            fromLeft = true;
        }

        Animation animation = AnimationUtils.makeInAnimation(context, fromLeft);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(250);
        actionText.startAnimation(animation);

        // A stored action outside the current mode's cycle, such as Activate Long in long mode, is
        // left unchanged while the animation still plays.
        if (algorithm.tradeMode == Quote.TRADE_MODE_LONG) {
            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                stopAction = Algorithm.ACTION_STOP_DEAL;
                actionText.setText("Stop Deal");
            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                stopAction = Algorithm.ACTION_CANCEL_DEAL;
                actionText.setText("Cancel Deal");
            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                stopAction = Algorithm.ACTION_ACTIVATE_SHORT;
                actionText.setText("Activate Short");
            } else if (stopAction == Algorithm.ACTION_ACTIVATE_SHORT) {
                stopAction = Algorithm.ACTION_SWITCH_TO_SHORT;
                actionText.setText("Switch to Short");
            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
                stopAction = Algorithm.ACTION_STOP_LOSS;
                actionText.setText("Stop Loss");
            }
        }

        if (algorithm.tradeMode == Quote.TRADE_MODE_SHORT) {
            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                stopAction = Algorithm.ACTION_STOP_DEAL;
                actionText.setText("Stop Deal");
            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                stopAction = Algorithm.ACTION_CANCEL_DEAL;
                actionText.setText("Cancel Deal");
            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                stopAction = Algorithm.ACTION_ACTIVATE_LONG;
                actionText.setText("Activate Long");
            } else if (stopAction == Algorithm.ACTION_ACTIVATE_LONG) {
                stopAction = Algorithm.ACTION_SWITCH_TO_LONG;
                actionText.setText("Switch to Long");
            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
                stopAction = Algorithm.ACTION_STOP_LOSS;
                actionText.setText("Stop Loss");
            }
        }

    }


    private void setStepProgress(int progress) {
        // Progress counts hundredths of a percent: 250 becomes 2.50, stripped to 2.5, and 0
        // becomes zero, which clears the stop loss in updateStopPrice.
        stopLossPercent = new BigDecimal(progress)
                .divide(new BigDecimal(100), 2, RoundingMode.CEILING)
                .stripTrailingZeros();

        updateStopPrice();
    }

    private void updateStopPrice() {
        try {

            // Expects a non-null percent, which both callers ensure. Zero disables the switch and
            // the action and shows the placeholder price.
            if (stopLossPercent.compareTo(BigDecimal.ZERO) == 0) {
                stopLossPercent = null;
                stopLossPrice = null;

                trailingSwitch.setEnabled(false);
                // Disabling first makes this forced uncheck a change on a disabled switch.
                trailingSwitch.setChecked(false);
                actionContainer.setEnabled(false);
                actionText.setEnabled(false);

            } else {
                stopLossPrice = algorithm.getStopLossPrice(stopLossPercent, scaleQuote);

                trailingSwitch.setEnabled(true);
                // Re-enabling restores the remembered trailing choice.
                trailingSwitch.setChecked(trailingStopLoss);
                actionContainer.setEnabled(true);
                actionText.setEnabled(true);
            }

            stopPriceText.setText(stopLossPrice == null ? "--.--" : stopLossPrice.toPlainString());

        } catch (Exception error) {
            // Any failure, including one from getStopLossPrice, is logged and closes the dialog.
            AppUtils.printError(error);
            BaseActivity.dismissDialog();
        }
    }

    void onPercentChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves recompute, so setProgress in loadAlgorithm does not reset the values it
        // loaded.
        if (fromUser) {
            setStepProgress(progress);
        }
    }

    void onTrailingChanged(CompoundButton compoundButton, boolean checked) {
        // A change while the button is disabled is ignored, which keeps the trailing choice across
        // updateStopPrice's forced uncheck.
        if (!compoundButton.isEnabled()) {
            return;
        }

        trailingStopLoss = checked;
    }


    private void loadAlgorithm() {
        int percent = 0;

        try {

            globalStopLoss = algorithm.isGlobalStopLoss;
            stopLossPrice = algorithm.stopLossPrice;
            stopLossPercent = algorithm.temporaryStopLossPercent;

            float maxPercent = 10f;

            // The current and temporary copies start from the same stored value, so saveStopLoss
            // sees a change only after switchAction has run.
            stopAction = temporaryStopAction = algorithm.temporaryStopAction;
            trailingStopLoss = temporaryTrailingStop = algorithm.temporaryTrailingStopLoss;

            // A stored percent takes precedence over the algorithm's stop price. The seek bar
            // position is the percent times 100, so 2.5 gives 250.
            if (stopLossPercent != null) {
                stopLossPrice = algorithm.getStopLossPrice(stopLossPercent, scaleQuote);
                percent = stopLossPercent.multiply(new BigDecimal(100)).intValue();
            }

            percentSeekBar.divisor = 100;
            percentSeekBar.decimalPlaces = 2;
            // 10 percent at 100 steps per percent gives a maximum of 1000.
            percentSeekBar.setMax((int) (maxPercent * 100));
            percentSeekBar.setProgress(percent);

            // A global stop loss only locks the trailing switch. Otherwise, with no percent, the
            // action and the switch stay disabled until a percent is chosen.
            if (globalStopLoss) {
                trailingSwitch.setEnabled(false);
            } else {
                if (stopLossPercent != null) {
                    trailingSwitch.setChecked(temporaryTrailingStop);
                } else {
                    actionContainer.setEnabled(false);
                    actionText.setEnabled(false);
                    trailingSwitch.setEnabled(false);
                }
            }

            if (stopAction == Algorithm.ACTION_STOP_LOSS) {
                actionText.setText("Stop Loss");
            } else if (stopAction == Algorithm.ACTION_STOP_DEAL) {
                actionText.setText("Stop Deal");
            } else if (stopAction == Algorithm.ACTION_CANCEL_DEAL) {
                actionText.setText("Cancel Deal");
            } else if (stopAction == Algorithm.ACTION_ACTIVATE_SHORT) {
                actionText.setText("Activate Short");
            } else if (stopAction == Algorithm.ACTION_ACTIVATE_LONG) {
                actionText.setText("Activate Long");
            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_SHORT) {
                actionText.setText("Switch to Short");
            } else if (stopAction == Algorithm.ACTION_SWITCH_TO_LONG) {
                actionText.setText("Switch to Long");
            }

            // A null lastSafetyPrice throws here and ends in the catch, which closes the dialog.
            safetyPriceText.setText(algorithm.lastSafetyPrice.toPlainString());
            stopPriceText.setText(stopLossPrice == null ? "--.--" : stopLossPrice.toPlainString());

        } catch (Exception error) {
            AppUtils.printError(error);
            BaseActivity.dismissDialog();
        }

    }

    public void saveStopLoss() {
        // A null price, for example after sliding to zero, removes the stop loss. With a percent
        // the full setting is sent; a price kept from the algorithm without a percent sends only
        // the action, and only if it changed.
        if (stopLossPrice == null) {
            session.removeStopLoss(algorithm.algorithmId);
        } else if (stopLossPercent != null) {
            DealParams params = new DealParams();
            params.algorithmId = algorithm.algorithmId;
            params.stopLossPercent = stopLossPercent;
            params.stopAction = stopAction;
            params.trailingStopLoss = trailingStopLoss;
            session.setStopLoss(params);
        } else if (stopAction != temporaryStopAction) {
            DealParams params = new DealParams();
            params.algorithmId = algorithm.algorithmId;
            params.stopAction = stopAction;
            session.setStopAction(params);
        }
    }
}
