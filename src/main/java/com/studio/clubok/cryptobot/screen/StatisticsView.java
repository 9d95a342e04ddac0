/*
 * Inflates the statistics layout into a StatisticsPanel and connects its views to the panel's
 * behavior. The constructor ties this object to a private notifier, and create() triggers
 * onFinishInflate(). The single inflation fires onViewChanged(), which stores the home button,
 * title, sort label, period value, sort arrow, list and scroll button into the panel's fields. It
 * then attaches handlers for going back, resetting, switching sort mode, choosing a period,
 * flipping sort direction and scrolling. Finally it calls setupViews(), once every field is
 * assigned.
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
public final class StatisticsView extends StatisticsPanel implements HasViews, OnViewChangedListener {

  /**
   * Lets inflation and binding happen only once, even if onFinishInflate() is called a second
   * time.
   */
  private boolean inflated = false;
  /**
   * Only listeners registered while this notifier is current receive its notifyViewChanged() call.
   */
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public StatisticsView(Context context, BaseActivity activity) {
    super(context, activity);
    attachBinder();
  }

  /**
   * Creates an instance and inflates its layout.
   */
  public static StatisticsPanel create(
          Context context,
          BaseActivity activity
  ) {
    StatisticsView view = new StatisticsView(context, activity);
    view.onFinishInflate();
    return view;
  }

  private void attachBinder() {
    // Makes binder the current notifier just long enough to register this listener, then restores
    // the previous notifier.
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
    // Any lookup may return null if the id is absent from container_statistics, and each listener
    // below is guarded for that case.
    homeButton = finder.internalFindViewById(R.id.btn_home);
    titleText = finder.internalFindViewById(R.id.tv_title);
    headerLabel = finder.internalFindViewById(R.id.tv_sort_symbol);
    periodText = finder.internalFindViewById(R.id.tv_sort_value);
    sortArrow = finder.internalFindViewById(R.id.btn_sort_direction);
    recyclerView = finder.internalFindViewById(R.id.recycler);
    scrollButton = finder.internalFindViewById(R.id.btn_scroll);
    // Kept in a local variable because only its click handler is needed and the panel stores no
    // reference to it.
    final View resetButton = finder.internalFindViewById(R.id.btn_reset);
    if (homeButton != null) {
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          goBack();
        }
      });
    }
    if (resetButton != null) {
      resetButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onResetClicked();
        }
      });
    }
    // Tapping the sort label changes the sort mode, while tapping the value beside it opens the
    // period menu.
    if (headerLabel != null) {
      headerLabel.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          toggleSortMode();
        }
      });
    }
    if (periodText != null) {
      periodText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          showPeriodMenu();
        }
      });
    }
    if (sortArrow != null) {
      sortArrow.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          toggleSortDirection();
        }
      });
    }
    if (scrollButton != null) {
      scrollButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          scrollToEdge();
        }
      });
    }
    // Runs last, so it sees every field assigned above and every listener already attached.
    setupViews();
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      // Adds the layout's children to this view before notifyViewChanged() triggers the lookups.
      inflate(getContext(), R.layout.container_statistics, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
