/*
 * A concrete error-list screen using the same one-time inflate-and-bind pattern. create builds it
 * and calls onFinishInflate, which inflates container_error_list once and notifies the binder.
 * onViewChanged then assigns the inherited view fields and wires the home, reset and scroll
 * buttons. It finishes with showErrorList, which needs titleView and recyclerView already set.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final
class ErrorListScreen extends ErrorListView implements HasViews, OnViewChangedListener {

  /**
   * Stops a second onFinishInflate from inflating the layout again.
   */
  private boolean initialized = false;
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public ErrorListScreen(Context context, BaseActivity activity) {
    super(context, activity);
    setupBinding();
  }

  public static ErrorListView create(Context context, BaseActivity activity) {
    ErrorListScreen view = new ErrorListScreen(context, activity);
    view.onFinishInflate();
    return view;
  }

  /**
   * Swaps in binder just long enough to register this view on it, then restores the previous
   * global notifier.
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
    homeButton = viewFinder.internalFindViewById(R.id.btn_home);
    titleView = viewFinder.internalFindViewById(R.id.tv_title);
    recyclerView = viewFinder.internalFindViewById(R.id.recycler);
    scrollButton = viewFinder.internalFindViewById(R.id.btn_scroll);
    // Kept local because only its click listener is needed.
    View reset = viewFinder.internalFindViewById(R.id.btn_reset);
    if (homeButton != null) {
      homeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackClick();
        }
      });
    }
    if (reset != null) {
      reset.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onResetClick();
        }
      });
    }
    if (scrollButton != null) {
      scrollButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          scrollToEdge();
        }
      });
    }

    // Runs after the field assignments because showErrorList writes to titleView and recyclerView.
    showErrorList();
  }

  @Override
  public void onFinishInflate() {
    if (!initialized) {
      initialized = true;
      inflate(getContext(), R.layout.container_error_list, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
