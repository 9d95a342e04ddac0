/*
 * Inflates the stop-loss dialog layout into a StopLossPanel built for a parent view and an
 * Algorithm, then binds its widgets. The constructor registers this object with a private
 * notifier, and create() calls onFinishInflate(), which inflates once and fires that notifier.
 * onViewChanged() assigns the price labels, trailing switch, percent seek bar and action row. It
 * forwards row clicks, switch toggles and seek-bar progress to panel methods, then applies theme
 * colors after every field is set.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class StopLossView extends StopLossPanel implements HasViews, OnViewChangedListener {

  /**
   * Guards the one-time inflation, so a later onFinishInflate() call only reaches the superclass.
   */
  private boolean inflated = false;
  /**
   * A private notifier, so notifyViewChanged() calls back only this view's registered listener.
   */
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  /**
   * @param context context
   * @param parent parent view
   * @param algorithm bot
   */
  public StopLossView(Context context, BaseFrameView parent, Algorithm algorithm) {
    super(context, parent, algorithm);
    attachBinder();
  }

  /**
   * Creates an instance and inflates its layout.
   */
  public static StopLossPanel create(
          Context context,
          BaseFrameView parent,
          Algorithm algorithm
  ) {
    StopLossView view = new StopLossView(context, parent, algorithm);
    view.onFinishInflate();
    return view;
  }

  private void attachBinder() {
    // Registers this listener against binder only, by swapping it in as the static current
    // notifier and then restoring the previous one.
    OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousBinder);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // Lookups can return null for ids missing from dialog_stop_loss, so the listeners below are
    // attached only when their widget exists.
    safetyPriceText = finder.internalFindViewById(R.id.tv_last_order_price);
    trailingSwitch = finder.internalFindViewById(R.id.sw_trailing_stop_loss);
    stopPriceText = finder.internalFindViewById(R.id.tv_stop_loss_price);
    percentSeekBar = finder.internalFindViewById(R.id.seekBar_step_percent);
    actionContainer = finder.internalFindViewById(R.id.container_stop_loss_action);
    actionText = finder.internalFindViewById(R.id.tv_stop_loss_action);

    if (actionContainer != null) {
      actionContainer.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          switchAction();
        }
      });
    }
    if (trailingSwitch != null) {
      // Forwards both the switch and its new checked state, so the panel knows which widget
      // changed.
      trailingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          onTrailingChanged(buttonView, isChecked);
        }
      });
    }
    if (percentSeekBar != null) {
      // Only progress changes are forwarded. They carry fromUser, which Android sets to true for
      // user drags and to false for programmatic setProgress calls. The touch start and stop
      // callbacks are required by the interface and do nothing here.
      percentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int percent,
            boolean fromUser) {
          onPercentChanged(seekBar, percent, fromUser);
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }
    // Called last, because it can rely on every widget field having been looked up.
    applyThemeColors();
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      // Makes this view the parent of the inflated children, so findViewById can locate them
      // during binding.
      inflate(getContext(), R.layout.dialog_stop_loss, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
