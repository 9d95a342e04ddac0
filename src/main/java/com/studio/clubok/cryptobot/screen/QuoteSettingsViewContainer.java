/*
 * Builds the quote settings form in code for QuoteSettingsView. create() runs the constructor,
 * which attaches this view to its own notifier. It then calls onFinishInflate, which inflates the
 * layout into the view and fires the notifier, so onViewChanged runs once with the view as finder.
 * onViewChanged assigns every field by id, attaches text and focus watchers and switch and click
 * listeners, and ends with bindViews. No check for null is made, so every view that gets a
 * listener must exist in container_quote_settings, or onViewChanged throws NullPointerException.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Quote;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates container_quote_settings, binds the fields QuoteSettingsView reads and wires its text,
 * focus, switch and click handlers, then fills the fields through bindViews.
 */
@SuppressLint("ViewConstructor")
public final class QuoteSettingsViewContainer extends QuoteSettingsView implements HasViews, OnViewChangedListener {
  /**
   * Set by the first onFinishInflate, so the layout is inflated and the watchers added only once;
   * addTextChangedListener adds rather than replaces, so a second pass would run each handler
   * twice per edit.
   */
  private boolean inflated = false;
  /**
   * Own notifier, whose only listener is this view; onFinishInflate calls it with this view as
   * finder.
   */
  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  /**
   * Lets handlers such as this::onStartOrderSizeChanged be passed to watch as method references.
   */
  private interface EditHandler { void onChanged(Editable s); }

  public QuoteSettingsViewContainer(Context context, BaseFrameView parent, Quote quote) {
    super(context, parent, quote);
    // The static registration goes to the current notifier, so viewInjector is made current for
    // that one call and the earlier notifier is restored right after.
    OnViewChangedNotifier orig = OnViewChangedNotifier.replaceNotifier(viewInjector);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(orig);
  }

  /**
   * Returned already inflated and bound, because onFinishInflate runs before return.
   */
  public static QuoteSettingsView create(Context context, BaseFrameView parent, Quote quote) {
    QuoteSettingsViewContainer container = new QuoteSettingsViewContainer(context, parent, quote);
    container.onFinishInflate();
    return container;
  }

  /**
   * Finder used by onViewChanged: findViewById over the inflated children, null for an id the
   * layout lacks, and cast to the receiving field's type at the assignment.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // Error views and labels such as checkedAlgorithmCountView are only assigned, not bound, so a
    // missing id among them leaves a null field without failing here.
    scrollView = finder.internalFindViewById(R.id.scroll_view);
    infoIcon = finder.internalFindViewById(R.id.iv_info);
    pairsButton = finder.internalFindViewById(R.id.btn_pairs);
    chartContainer = finder.internalFindViewById(R.id.container_chart);
    stopLossContainer = finder.internalFindViewById(R.id.container_stop_loss_action);
    actionButton = finder.internalFindViewById(R.id.tv_stop_loss_action);
    profitCurrencyLabel = finder.internalFindViewById(R.id.tv_profit_currency);
    profitTypeLabel = finder.internalFindViewById(R.id.tv_profit_type);
    safetyQuoteAssetLabel = finder.internalFindViewById(R.id.tv_safety_quote_asset);
    startQuoteAssetLabel = finder.internalFindViewById(R.id.tv_start_quote_asset);
    minVolumeQuoteAssetLabel = finder.internalFindViewById(R.id.tv_min_volume_quote_asset);
    checkedAlgorithmCountView = finder.internalFindViewById(R.id.tv_checked_count);
    enabledCqsSwitch = finder.internalFindViewById(R.id.sw_cqs);
    trailingStartSwitch = finder.internalFindViewById(R.id.sw_trailing_start);
    trailingProfitSwitch = finder.internalFindViewById(R.id.sw_trailing_profit);
    trailingSafetySwitch = finder.internalFindViewById(R.id.sw_trailing_safety);
    trailingStopLossSwitch = finder.internalFindViewById(R.id.sw_trailing_stop_loss);
    startOrderSizeEdit = finder.internalFindViewById(R.id.edt_start_order_size);
    startOrderSizeError = finder.internalFindViewById(R.id.tv_start_order_size_error);
    startPriceDeviationEdit = finder.internalFindViewById(R.id.edt_start_price_deviation_percent);
    startPriceDeviationError = finder.internalFindViewById(R.id.tv_start_price_deviation_error);
    profitPercentEdit = finder.internalFindViewById(R.id.edt_profit_percent);
    profitPercentError = finder.internalFindViewById(R.id.tv_profit_percent_error);
    profitPriceDeviationEdit = finder.internalFindViewById(R.id.edt_profit_price_deviation_percent);
    profitPriceDeviationError = finder.internalFindViewById(R.id.tv_profit_price_deviation_error);
    safetyOrderSizeEdit = finder.internalFindViewById(R.id.edt_safety_order_size);
    safetyOrderSizeError = finder.internalFindViewById(R.id.tv_safety_order_size_error);
    safetyOrderStepPercentEdit = finder.internalFindViewById(R.id.edt_safety_order_step_percent);
    safetyOrderStepPercentError = finder.internalFindViewById(R.id.tv_safety_order_step_percent_error);
    safetyOrderSizeMultiplierEdit = finder.internalFindViewById(R.id.edt_safety_order_size_multiplier);
    safetyOrderSizeMultiplierError = finder.internalFindViewById(R.id.tv_safety_order_size_multiplier_error);
    safetyOrderStepMultiplierEdit = finder.internalFindViewById(R.id.edt_safety_order_step_multiplier);
    safetyOrderStepMultiplierError = finder.internalFindViewById(R.id.tv_safety_order_step_multiplier_error);
    maxSafetyOrdersCountEdit = finder.internalFindViewById(R.id.edt_safety_orders_count);
    maxSafetyOrderCountError = finder.internalFindViewById(R.id.tv_safety_orders_count_error);
    activeSafetyOrdersEdit = finder.internalFindViewById(R.id.edt_active_safety_orders_count);
    activeSafetyOrdersError = finder.internalFindViewById(R.id.tv_active_safety_orders_count_error);
    safetyPriceDeviationEdit = finder.internalFindViewById(R.id.edt_safety_price_deviation_percent);
    safetyPriceDeviationError = finder.internalFindViewById(R.id.tv_safety_price_deviation_error);
    stopLossPercentEdit = finder.internalFindViewById(R.id.edt_stop_loss_percent);
    stopLossPercentError = finder.internalFindViewById(R.id.tv_stop_loss_percent_error);
    minVolumeEdit = finder.internalFindViewById(R.id.edt_daily_volume);
    minVolumeError = finder.internalFindViewById(R.id.tv_daily_volume_error);
    dealsTimeoutEdit = finder.internalFindViewById(R.id.edt_deals_timeout);
    dealsTimeoutError = finder.internalFindViewById(R.id.tv_deals_timeout_error);
    minPriceEdit = finder.internalFindViewById(R.id.edt_min_price);
    minPriceError = finder.internalFindViewById(R.id.tv_min_price_error);
    maxPriceEdit = finder.internalFindViewById(R.id.edt_max_price);
    maxPriceError = finder.internalFindViewById(R.id.tv_max_price_error);
    dealsCountEdit = finder.internalFindViewById(R.id.edt_deals_count);
    dealsCountError = finder.internalFindViewById(R.id.tv_deals_count_error);

    // The fields given null for focus, startPriceDeviationEdit, safetyPriceDeviationEdit and
    // dealsCountEdit, get a text handler only.
    watch(startOrderSizeEdit, this::onStartOrderSizeChanged, this::onStartOrderSizeFocusChanged);
    watch(startPriceDeviationEdit, this::onStartPriceDeviationChanged, null);
    watch(profitPercentEdit, this::onProfitPercentChanged, this::onProfitPercentFocusChanged);
    watch(profitPriceDeviationEdit, this::onProfitPriceDeviationChanged, this::onProfitPriceDeviationFocusChanged);
    watch(safetyOrderSizeEdit, this::onSafetyOrderSizeChanged, this::onSafetyOrderSizeFocusChanged);
    watch(safetyOrderStepPercentEdit, this::onSafetyOrderStepPercentChanged, this::onSafetyOrderStepPercentFocusChanged);
    watch(safetyOrderSizeMultiplierEdit, this::onSafetyOrderSizeMultiplierChanged, this::onSafetyOrderSizeMultiplierFocusChanged);
    watch(safetyOrderStepMultiplierEdit, this::onSafetyOrderStepMultiplierChanged, this::onSafetyOrderStepMultiplierFocusChanged);
    watch(maxSafetyOrdersCountEdit, this::onMaxSafetyOrderCountChanged, this::onMaxSafetyOrderCountFocusChanged);
    watch(activeSafetyOrdersEdit, this::onActiveSafetyOrdersChanged, this::onActiveSafetyOrdersFocusChanged);
    watch(safetyPriceDeviationEdit, this::onSafetyPriceDeviationChanged, null);
    watch(stopLossPercentEdit, this::onStopLossPercentChanged, this::onStopLossPercentFocusChanged);
    watch(minVolumeEdit, this::onMinVolumeChanged, this::onMinVolumeFocusChanged);
    watch(dealsTimeoutEdit, this::onDealsTimeoutChanged, this::onDealsTimeoutFocusChanged);
    watch(minPriceEdit, this::onMinPriceChanged, this::onMinPriceFocusChanged);
    watch(maxPriceEdit, this::onMaxPriceChanged, this::onMaxPriceFocusChanged);
    watch(dealsCountEdit, this::onDealsCountChanged, null);

    // Each call replaces any earlier listener. Because bindViews runs after these calls, if it
    // changes a switch's state with setChecked, these handlers run.
    enabledCqsSwitch.setOnCheckedChangeListener(this::onCqsEnabledChanged);
    trailingStartSwitch.setOnCheckedChangeListener(this::onTrailingStartChanged);
    trailingProfitSwitch.setOnCheckedChangeListener(this::onTrailingProfitChanged);
    trailingSafetySwitch.setOnCheckedChangeListener(this::onTrailingSafetyChanged);
    trailingStopLossSwitch.setOnCheckedChangeListener(this::onTrailingStopLossChanged);

    // stopLossContainer takes the stop-action tap; actionButton, looked up above, is given no
    // click listener here.
    infoIcon.setOnClickListener(v -> showMartingaleDiagram());
    pairsButton.setOnClickListener(v -> showDealsView());
    profitCurrencyLabel.setOnClickListener(v -> toggleProfitCurrency());
    profitTypeLabel.setOnClickListener(v -> toggleProfitType());
    stopLossContainer.setOnClickListener(v -> toggleStopAction());
    // Last, because it fills the fields bound above and their handlers run on each setText.
    bindViews();
  }

  /**
   * Adds a TextWatcher that forwards only afterTextChanged, so the handler gets the whole Editable
   * after every change, from typing and from bindViews's setText alike. edit must be non-null.
   */
  private void watch(EditText edit, final EditHandler handler, View.OnFocusChangeListener onFocus) {
    edit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        handler.onChanged(s);
      }
    });
    // Null leaves the view's focus listener as it is, since setOnFocusChangeListener replaces
    // rather than adds.
    if (onFocus != null) edit.setOnFocusChangeListener(onFocus);
  }

  @Override
  public void onFinishInflate() {
    // Guard so inflation and binding happen once per instance.
    if (!inflated) {
      inflated = true;
      // Inflating with this as root makes the layout's views children of this view, so
      // internalFindViewById can find them.
      FrameLayout.inflate(getContext(), R.layout.container_quote_settings, this);
      // Fires onViewChanged(this), which needs both the children inflated just above and the
      // registration made in the constructor.
      viewInjector.notifyViewChanged(this);
    }
    // Called on every pass and after the binding, so the superclass sees bound fields.
    super.onFinishInflate();
  }
}
