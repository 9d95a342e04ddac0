/*
 * Binds the asset tabs screen to its multibot layout. create builds it and calls onFinishInflate,
 * which inflates the layout once and notifies onViewChanged. That callback assigns the inherited
 * content container and tabs fields and then calls start, so start runs only after both views are
 * bound.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class MultiBotScreen extends AssetTabsScreen implements HasViews, OnViewChangedListener {
  private boolean inflated = false;
  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public MultiBotScreen(Context context, BaseActivity activity) {
    super(context,activity);
    setupInjection();
  }

  public static AssetTabsScreen create(Context context,BaseActivity activity) {
    MultiBotScreen multibotview = new MultiBotScreen(context ,activity);
    multibotview.onFinishInflate();
    return multibotview;
  }

  private void setupInjection() {
    // The notifier is swapped in only while registering, so only this view's own notifier triggers
    // the binding.
    OnViewChangedNotifier orig = OnViewChangedNotifier.replaceNotifier(viewInjector);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(orig);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    contentContainer = finder.internalFindViewById(R.id.scene_root);
    tabs = finder.internalFindViewById(R.id.tabs);
    start();
  }

  @Override
  public void onFinishInflate() {
    // Keeps a second onFinishInflate call from inflating the layout again and binding the views a
    // second time.
    if (!inflated) {
      inflated = true;
      FrameLayout.inflate(getContext(), R.layout.container_multibot,this);
      viewInjector.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
