/*
 * Binds QuoteScreen to its quote layout. create builds the screen and calls onFinishInflate, which
 * inflates the layout once and lets onViewChanged assign the buttons and containers. Five of the
 * bound views get click listeners that forward to the screen's handlers: add opens the algorithm
 * start view, home opens the drawer, start starts or stops, and long and short switch the trade
 * mode. Binding ends with initColorsAndState, so the screen first renders only after every view
 * field is set.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Quote;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class QuoteScreenContainer extends QuoteScreen implements HasViews, OnViewChangedListener {
  private boolean inflated = false;
  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public QuoteScreenContainer(Context context, BaseFrameView parent, Quote quote) {
    super(context,parent,quote);
    setupInjection();
  }

  /**
   * The screen is built in code, so onFinishInflate has to be called here before the screen is
   * used.
   */
  public static QuoteScreen create(Context context, BaseFrameView parent, Quote quote) {
    QuoteScreenContainer container = new QuoteScreenContainer(context, parent, quote);
    container.onFinishInflate();
    return container;
  }

  private void setupInjection() {
    // The global notifier is replaced only while registering, which ties this listener to
    // viewInjector alone.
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
    this.homeButton = finder.internalFindViewById(R.id.btn_home);
    this.startButton = finder.internalFindViewById(R.id.btn_start);
    this.switchAlgorithmContainer =  finder.internalFindViewById(R.id.container_switch_algorithm);
    this.longButton = finder.internalFindViewById(R.id.btn_long);
    this.shortButton = finder.internalFindViewById(R.id.btn_short);
    this.topContentContainer = finder.internalFindViewById(R.id.container_top_content);
    this.contentContainer = finder.internalFindViewById(R.id.container_content);
    this.addButton = finder.internalFindViewById(R.id.btn_add);
    // Each listener is attached only if the layout has that id; a missing view leaves its field
    // null.
    if (addButton != null) {
      addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QuoteScreenContainer.this.showAlgorithmStartView();
        }
      });
    }
    if (homeButton != null) {
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QuoteScreenContainer.this.openDrawer();
        }
      });
    }
    if (startButton != null) {
      startButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QuoteScreenContainer.this.onStartStopClicked();
        }
      });
    }
    if (longButton != null) {
      longButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QuoteScreenContainer.this.onLongButtonClicked();
        }
      });
    }
    if (shortButton != null) {
      shortButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QuoteScreenContainer.this.onShortButtonClicked();
        }
      });
    }
    // Must stay last: it draws the start button, balance panel and content panel, all of which use
    // the fields assigned above.
    initColorsAndState();
  }

  @Override
  public void onFinishInflate() {
    // Keeps a second onFinishInflate call from inflating the layout and binding the views again.
    if (!inflated) {
      inflated = true;
      FrameLayout.inflate(getContext(), R.layout.container_quote,this);
      viewInjector.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
