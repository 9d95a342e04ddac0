/*
 * A concrete drawer wired with the AndroidAnnotations view-binding API. create constructs the view
 * and calls onFinishInflate, which inflates drawer_start into it once and notifies the binder. The
 * binder then calls onViewChanged, which looks up the list and menu views and attaches click
 * listeners that call the inherited menu actions. Finally it populates the documentation list. The
 * constructor's registration has to happen before onFinishInflate notifies the binder.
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
class DrawerScreen extends DocumentationScreen implements HasViews, OnViewChangedListener {

  /**
   * Makes repeated onFinishInflate calls skip inflation and rebinding, so the layout is added only
   * once.
   */
  private boolean initialized = false;
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public DrawerScreen(Context context, BaseActivity activity) {
    super(context, activity);
    // Registration happens here so this view is already listening on binder when onFinishInflate
    // fires the notification.
    setupBinding();
  }

  public static DocumentationScreen create(Context context, BaseActivity activity) {
    DrawerScreen view = new DrawerScreen(context, activity);
    view.onFinishInflate();
    return view;
  }

  /**
   * Temporarily makes binder the process-wide current notifier so the static register call
   * attaches this view to it. It then restores the previous notifier so registrations made
   * elsewhere are not redirected.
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
    // A lookup returns null when the layout lacks that id, and each listener is attached only when
    // its view exists. documentationList gets no such check.
    documentationList = viewFinder.internalFindViewById(R.id.expanded_documentation);
    View statistics = viewFinder.internalFindViewById(R.id.menu_statistics);
    View history = viewFinder.internalFindViewById(R.id.menu_history);
    View telegram = viewFinder.internalFindViewById(R.id.menu_telegram);
    View privacyPolicy = viewFinder.internalFindViewById(R.id.menu_privacy_policy);
    View initApi = viewFinder.internalFindViewById(R.id.menu_init_api);
    View resetApi = viewFinder.internalFindViewById(R.id.menu_reset_api);
    View subscription = viewFinder.internalFindViewById(R.id.menu_subscription);
    View signOut = viewFinder.internalFindViewById(R.id.menu_sign_out);

    if (statistics != null) {
      statistics.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openStatistics();
        }
      });
    }

    if (history != null) {
      history.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openHistory();
        }
      });
    }
    if (telegram != null) {
      telegram.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openTelegram();
        }
      });
    }

    if (privacyPolicy != null) {
      privacyPolicy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openPrivacyPolicy();
        }
      });
    }
    if (initApi != null) {
      initApi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          initApi();
        }
      });
    }
    if (resetApi != null) {
      resetApi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          resetApi();
        }
      });
    }

    if (subscription != null) {
      subscription.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openSubscription();
        }
      });
    }

    if (signOut != null) {
      signOut.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          signOut();
        }
      });
    }
    // Runs last, after documentationList has been assigned above.
    showDocumentation();
  }

  @Override
  public void onFinishInflate() {
    if (!initialized) {
      initialized = true;
      // With this view as root, the layout's children are attached here before
      // binder.notifyViewChanged looks them up.
      inflate(getContext(), R.layout.drawer_start, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
