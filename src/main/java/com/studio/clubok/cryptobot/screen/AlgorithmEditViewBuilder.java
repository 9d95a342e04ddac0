/*
 * Builds the algorithm edit form in code and wires it to the handlers of AlgorithmEditView.
 * build() runs the constructor, which registers the view with its own notifier. It then calls
 * onFinishInflate, which inflates the layout into the view and fires that notifier, so
 * onViewChanged runs with the view itself as finder. onViewChanged looks up every field by id,
 * attaches click, check, text and focus listeners through helpers that skip missing views, and
 * finishes with applyStyles. The inflated flag and the binder notifier are the only state this
 * class adds, and the order constructor, inflate, notify must hold or the lookups find nothing.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates container_algorithm_edit into itself, binds the inherited form fields and their
 * handlers, then calls applyStyles. Built in code only, through build().
 */
@SuppressLint("ViewConstructor")
public final class AlgorithmEditViewBuilder extends AlgorithmEditView implements HasViews, OnViewChangedListener {
    /**
     * Set on the first onFinishInflate; a second pass would add the layout's children again and
     * attach a second set of text watchers, so each handler would run twice per edit.
     */
    private boolean inflated = false;
    /**
     * Per-instance notifier whose only listener is this view, registered in the constructor;
     * onFinishInflate notifies it with this view as the finder.
     */
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public AlgorithmEditViewBuilder(Context context, BaseFrameView parent, Algorithm algorithm) {
        super(context, parent, algorithm);
        // registerOnViewChangedListener adds to whichever notifier is current, so binder is
        // swapped in around the call and the previous one is put back, leaving the global current
        // notifier as it was before this view was constructed.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * The constructor inflates nothing, so a view made with new and never given onFinishInflate
     * has no children and all its view fields stay null; build does both steps and hands back the
     * base type.
     */
    public static AlgorithmEditView build(Context context, BaseFrameView parent, Algorithm algorithm) {
        AlgorithmEditViewBuilder view = new AlgorithmEditViewBuilder(context, parent, algorithm);
        view.onFinishInflate();
        return view;
    }

    /**
     * onViewChanged receives this view as finder, so each lookup is findViewById over the inflated
     * children. It gives null for an id the layout lacks, and the generic result is cast to the
     * field's declared type, so a view of another class there would throw ClassCastException at
     * the assignment.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Listeners go only on views found, and before applyStyles, so the texts it writes run
     * through the handlers.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        // A field whose id is absent from container_algorithm_edit stays null; the bind helpers
        // below skip such fields instead of throwing.
        scrollView = finder.internalFindViewById(R.id.scroll_view);
        startContainer = finder.internalFindViewById(R.id.container_start);
        profitContainer = finder.internalFindViewById(R.id.container_profit);
        safetyContainer = finder.internalFindViewById(R.id.container_safety);
        stopLossContainer = finder.internalFindViewById(R.id.container_stop_loss);
        volumeContainer = finder.internalFindViewById(R.id.container_volume);
        priceContainer = finder.internalFindViewById(R.id.container_price);
        cqsContainer = finder.internalFindViewById(R.id.container_cqs);
        chartContainer = finder.internalFindViewById(R.id.container_chart);
        stopOptionsFrame = finder.internalFindViewById(R.id.container_stop_loss_action);
        safetyToggleButton = finder.internalFindViewById(R.id.btn_diagram);

        startOrderSizeInput = finder.internalFindViewById(R.id.edt_start_order_size);
        startPriceDeviationInput = finder.internalFindViewById(R.id.edt_start_price_deviation_percent);
        profitPercentInput = finder.internalFindViewById(R.id.edt_profit_percent);
        profitPriceDeviationInput = finder.internalFindViewById(R.id.edt_profit_price_deviation_percent);
        safetyOrderSizeInput = finder.internalFindViewById(R.id.edt_safety_order_size);
        safetyOrderStepPercentInput = finder.internalFindViewById(R.id.edt_safety_order_step_percent);
        safetyOrderSizeMultiplierInput = finder.internalFindViewById(R.id.edt_safety_order_size_multiplier);
        safetyOrderStepMultiplierInput = finder.internalFindViewById(R.id.edt_safety_order_step_multiplier);
        maxSafetyOrdersInput = finder.internalFindViewById(R.id.edt_safety_orders_count);
        activeSafetyOrdersInput = finder.internalFindViewById(R.id.edt_active_safety_orders_count);
        safetyPriceDeviationInput = finder.internalFindViewById(R.id.edt_safety_price_deviation_percent);
        stopLossPercentInput = finder.internalFindViewById(R.id.edt_stop_loss_percent);
        globalStopLossPriceInput = finder.internalFindViewById(R.id.edt_stop_loss_price);
        minVolumeInput = finder.internalFindViewById(R.id.edt_daily_volume);
        dealsTimeoutInput = finder.internalFindViewById(R.id.edt_deals_timeout);
        minPriceInput = finder.internalFindViewById(R.id.edt_min_price);
        maxPriceInput = finder.internalFindViewById(R.id.edt_max_price);

        startOrderSizeError = finder.internalFindViewById(R.id.tv_start_order_size_error);
        startPriceDeviationError = finder.internalFindViewById(R.id.tv_start_price_deviation_error);
        profitPercentError = finder.internalFindViewById(R.id.tv_profit_percent_error);
        profitPriceDeviationError = finder.internalFindViewById(R.id.tv_profit_price_deviation_error);
        safetyOrderSizeError = finder.internalFindViewById(R.id.tv_safety_order_size_error);
        stepPercentError = finder.internalFindViewById(R.id.tv_safety_order_step_percent_error);
        safetyOrderSizeMultiplierError = finder.internalFindViewById(R.id.tv_safety_order_size_multiplier_error);
        safetyOrderStepMultiplierError = finder.internalFindViewById(R.id.tv_safety_order_step_multiplier_error);
        maxSafetyOrdersError = finder.internalFindViewById(R.id.tv_safety_orders_count_error);
        activeSafetyOrdersError = finder.internalFindViewById(R.id.tv_active_safety_orders_count_error);
        safetyPriceDeviationError = finder.internalFindViewById(R.id.tv_safety_price_deviation_error);
        stopLossPercentError = finder.internalFindViewById(R.id.tv_stop_loss_percent_error);
        globalStopLossError = finder.internalFindViewById(R.id.tv_stop_loss_price_error);
        minVolumeError = finder.internalFindViewById(R.id.tv_daily_volume_error);
        dealsTimeoutError = finder.internalFindViewById(R.id.tv_deals_timeout_error);
        minPriceError = finder.internalFindViewById(R.id.tv_min_price_error);
        maxPriceError = finder.internalFindViewById(R.id.tv_max_price_error);

        startUnitLabel = finder.internalFindViewById(R.id.tv_start_unit);
        profitCurrencyLabel = finder.internalFindViewById(R.id.tv_profit_currency);
        profitTypeLabel = finder.internalFindViewById(R.id.tv_profit_type);
        safetyUnitLabel = finder.internalFindViewById(R.id.tv_safety_unit);
        stopActionLabel = finder.internalFindViewById(R.id.tv_stop_loss_action);
        volumeUnitLabel = finder.internalFindViewById(R.id.tv_min_volume_quote_asset);

        trailingStartSwitch = finder.internalFindViewById(R.id.sw_trailing_start);
        trailingProfitSwitch = finder.internalFindViewById(R.id.sw_trailing_profit);
        trailingSafetySwitch = finder.internalFindViewById(R.id.sw_trailing_safety);
        trailingStopLossSwitch = finder.internalFindViewById(R.id.sw_trailing_stop_loss);
        cqsSwitch = finder.internalFindViewById(R.id.sw_cqs);

        // The unit, currency and type labels take the tap themselves, but for the stop action it
        // is the whole stopOptionsFrame rather than stopActionLabel, so a tap anywhere in that
        // frame toggles it.
        bindClick(startUnitLabel, v -> switchStartUnit());
        bindClick(safetyUnitLabel, v -> switchSafetyUnit());
        bindClick(profitCurrencyLabel, v -> toggleProfitCurrency());
        bindClick(profitTypeLabel, v -> toggleProfitType());
        bindClick(stopOptionsFrame, v -> toggleStopAction());
        bindClick(safetyToggleButton, v -> showMartingaleDiagram());

        // setChecked from applyStyles reaches these handlers only when it changes a switch's
        // checked state; a switch already in the wanted state triggers nothing.
        bindChecked(cqsSwitch, this::onCqsCheckedChanged);
        bindChecked(trailingStartSwitch, this::onTrailingStartChanged);
        bindChecked(trailingProfitSwitch, this::onTrailingProfitChanged);
        bindChecked(trailingSafetySwitch, this::onTrailingSafetyChanged);
        bindChecked(trailingStopLossSwitch, this::onTrailingStopLossChanged);

        // Three inputs, startPriceDeviationInput, safetyPriceDeviationInput and
        // globalStopLossPriceInput, pass null for focus and so get a text handler only.
        bindText(startOrderSizeInput, this::onStartOrderSizeChanged, this::onStartOrderSizeFocusChanged);
        bindText(startPriceDeviationInput, this::onStartPriceDeviationChanged, null);
        bindText(profitPercentInput, this::onProfitPercentChanged, this::onProfitPercentFocusChanged);
        bindText(profitPriceDeviationInput, this::onProfitPriceDeviationChanged, this::onProfitPriceDeviationFocusChanged);
        bindText(safetyOrderSizeInput, this::onSafetyOrderSizeChanged, this::onSafetyOrderSizeFocusChanged);
        bindText(safetyOrderStepPercentInput, this::onSafetyOrderStepPercentChanged, this::onSafetyOrderStepPercentFocusChanged);
        bindText(safetyOrderSizeMultiplierInput, this::onSafetyOrderSizeMultiplierChanged, this::onSafetyOrderSizeMultiplierFocusChanged);
        bindText(safetyOrderStepMultiplierInput, this::onSafetyOrderStepMultiplierChanged, this::onSafetyOrderStepMultiplierFocusChanged);
        bindText(maxSafetyOrdersInput, this::onMaxSafetyOrdersChanged, this::onMaxSafetyOrdersFocusChanged);
        bindText(activeSafetyOrdersInput, this::onActiveSafetyOrdersChanged, this::onActiveSafetyOrdersFocusChanged);
        bindText(safetyPriceDeviationInput, this::onSafetyPriceDeviationChanged, null);
        bindText(stopLossPercentInput, this::onStopLossPercentChanged, this::onStopLossPercentFocusChanged);
        bindText(globalStopLossPriceInput, this::onGlobalStopLossPriceChanged, null);
        bindText(minVolumeInput, this::onMinVolumeChanged, this::onMinVolumeFocusChanged);
        bindText(dealsTimeoutInput, this::onDealsTimeoutChanged, this::onDealsTimeoutFocusChanged);
        bindText(minPriceInput, this::onMinPriceChanged, this::onMinPriceFocusChanged);
        bindText(maxPriceInput, this::onMaxPriceChanged, this::onMaxPriceFocusChanged);

        applyStyles();
    }

    /**
     * One-method interface, so each handler can be passed as a method reference such as
     * this::onStartOrderSizeChanged instead of a full TextWatcher.
     */
    private interface AfterTextChanged {
        void afterTextChanged(Editable s);
    }

    /**
     * Null-tolerant, like bindChecked: a view missing from the layout is left unbound rather than
     * raising NullPointerException inside onViewChanged.
     */
    private static void bindClick(View view, View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
    }

    private static void bindChecked(CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
        if (button != null) button.setOnCheckedChangeListener(listener);
    }

    /**
     * Wraps the handler in a TextWatcher that forwards only afterTextChanged, so the handler sees
     * the whole Editable after each change, whether typed or set by setText.
     * addTextChangedListener adds rather than replaces, which is why the inflated guard must keep
     * this from running twice for one view.
     */
    private static void bindText(TextView view, AfterTextChanged handler, View.OnFocusChangeListener focusListener) {
        if (view == null) return;
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.afterTextChanged(s);
            }
        });
        // setOnFocusChangeListener replaces the view's focus listener, so null skips the call and
        // leaves whatever listener the view already has.
        if (focusListener != null) view.setOnFocusChangeListener(focusListener);
    }

    @Override
    public void onFinishInflate() {
        // Inflate and bind once; the lookups in onViewChanged need the inflated children.
        if (!inflated) {
            inflated = true;
            // Passing this as root attaches the layout's views as children of this view;
            // internalFindViewById finds them only after this step.
            FrameLayout.inflate(getContext(), R.layout.container_algorithm_edit, this);
            // Calls onViewChanged(this) on the listener registered in the constructor, so it must
            // come after the inflate above.
            binder.notifyViewChanged(this);
        }
        // Runs on every call, guarded or not, and after binding, so the superclass's
        // onFinishInflate sees the fields already set.
        super.onFinishInflate();
    }
}
