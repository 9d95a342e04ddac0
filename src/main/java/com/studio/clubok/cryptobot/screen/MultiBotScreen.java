package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.view.Tabs;

import f.a.a.a.a_2;
import f.a.a.a.b_2;
import f.a.a.a.c_2;

/**
 * The constructor takes an activity, not the standard view arguments, so the lint check for view
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class MultiBotScreen extends AssetTabsScreen implements a_2, b_2 {
  private boolean inflated = false;
  private final c_2 viewInjector = new c_2();

  public MultiBotScreen(Context context, BaseActivity activity) {
    super(context,activity);
    setupInjection();
  }

  /**
   * Calls onFinishInflate itself, so the returned screen is already inflated and its views are
   * bound.
   */
  public static AssetTabsScreen create(Context context,BaseActivity activity) {
    MultiBotScreen multibotview = new MultiBotScreen(context ,activity);
    multibotview.onFinishInflate();
    return multibotview;
  }

  private void setupInjection() {
    c_2 orig = c_2.c(viewInjector);
    c_2.b(this);
    c_2.c(orig);
  }

  @Override
  public <T extends View> T h(int id) {
    return findViewById(id);
  }

  @Override
  public void m(a_2 finder) {
    // start() is called only after contentContainer and tabs are both assigned.
    contentContainer = (android.widget.FrameLayout) finder.h(R.id.scene_root);
    tabs =(Tabs) finder.h(R.id.tabs);
    start();
  }

  @Override
  public void onFinishInflate() {
    // The flag makes inflation and binding run once, even if onFinishInflate is called again.
    if (!inflated) {
      inflated = true;
      FrameLayout.inflate(getContext(), R.layout.container_multibot,this);
      viewInjector.a(this);
    }
    super.onFinishInflate();
  }
}
