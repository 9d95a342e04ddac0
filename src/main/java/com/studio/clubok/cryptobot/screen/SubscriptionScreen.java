/*
 * Inflates the subscription layout into a SubscriptionView and binds its widgets through the
 * AndroidAnnotations notifier flow. The constructor registers with a private notifier, and
 * create() calls onFinishInflate(), which inflates once and fires onViewChanged(). That callback
 * stores the title, trial button, timer, deposit, price, minimum-deposit, guide and QR views, and
 * attaches handlers for home, trial and address copy. It then calls loadColors(), which builds the
 * first countdown timer.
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
public final class SubscriptionScreen extends SubscriptionView implements HasViews, OnViewChangedListener {

  /**
   * Ensures inflate() and notifyViewChanged() run only on the first onFinishInflate() call.
   */
  private boolean inflated = false;

  /**
   * Receives only this view's registration, so firing it binds this instance alone.
   */
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public SubscriptionScreen(Context context,
      BaseActivity activity) {
    super(context, activity);
    attachBinder();
  }

  /**
   * Creates an instance and inflates its layout.
   */
  public static SubscriptionView create(Context context, BaseActivity activity) {
    SubscriptionScreen view = new SubscriptionScreen(context, activity);
    view.onFinishInflate();
    return view;
  }

  private void attachBinder() {
    // Temporarily installs binder as the static current notifier so that registration targets it,
    // then puts the previous notifier back.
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
    // Each lookup may be null if the layout lacks the id, which is why every listener is wrapped
    // in a null check.
    titleView = finder.internalFindViewById(R.id.tv_title);
    trialButton = finder.internalFindViewById(R.id.btn_trial);
    timerView = finder.internalFindViewById(R.id.tv_timer);
    depositView = finder.internalFindViewById(R.id.tv_deposit);
    priceView = finder.internalFindViewById(R.id.tv_price);
    minDepositView = finder.internalFindViewById(R.id.tv_min_deposit);
    guideView = finder.internalFindViewById(R.id.tv_guide);
    qrView = finder.internalFindViewById(R.id.iv_qr_wallet_address);
    final View homeButton = finder.internalFindViewById(R.id.btn_home);
    if (homeButton != null) {
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onHomeClick();
        }
      });
    }
    if (trialButton != null) {
      trialButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onTrialClick();
        }
      });
    }
    // Tapping the QR image copies the wallet address, so this view needs the click listener as
    // well as the image.
    if (qrView != null) {
      qrView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onAddressClick();
        }
      });
    }
    // Runs after every field is assigned, because the content it fills writes to all of these
    // views.
    loadColors();
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      inflate(getContext(), R.layout.container_subscription, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
