/*
 * A concrete filter row built with the same one-time inflate-and-bind pattern. create constructs
 * it and calls onFinishInflate, which inflates container_filter into this view and notifies the
 * binder. onViewChanged then assigns the title, time-frame and value texts and the remove button,
 * and wires the remove click. Last, bindFilter fills the views from the filter passed to the
 * constructor.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.ta.TechnicalAnalysis;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final
class FilterScreen extends FilterView implements HasViews, OnViewChangedListener {

  /**
   * Keeps a repeated onFinishInflate from inflating and binding a second time.
   */
  private boolean initialized = false;
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public FilterScreen(Context context, BaseFrameView host, TechnicalAnalysis.Filter filter,
      boolean readOnly) {
    super(context, host, filter, readOnly);
    setupBinding();
  }

  public static FilterView create(Context context, BaseFrameView host, TechnicalAnalysis.Filter filter, boolean readOnly) {
    FilterScreen view = new FilterScreen(context, host, filter, readOnly);
    view.onFinishInflate();
    return view;
  }

  /**
   * Registers this view on its own binder while that binder is briefly the global notifier, then
   * restores the previous one.
   */
  private void setupBinding() {
    OnViewChangedNotifier oldViewBinder = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(oldViewBinder);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews viewFinder) {
    titleText = viewFinder.internalFindViewById(R.id.tv_technical_analysis);
    timeFrameText = viewFinder.internalFindViewById(R.id.tv_time_frame);
    valueText = viewFinder.internalFindViewById(R.id.tv_value);
    removeButton = viewFinder.internalFindViewById(R.id.btn_remove);

    if (removeButton != null) {
      removeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          notifyRemove();
        }
      });
    }
    // Runs last because bindFilter writes to all four views assigned above.
    bindFilter();
  }

  @Override
  public void onFinishInflate() {
    if (!initialized) {
      initialized = true;
      inflate(getContext(), R.layout.container_filter, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
