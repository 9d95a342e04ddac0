/*
 * Binds ApiKeyScanScreen to its layout. create builds the screen and inflates it, and
 * onViewChanged then assigns the toolbar, buttons and barcode view and wires the three buttons to
 * the screen's click handlers. The inflated flag limits inflation and binding to one time, even if
 * onFinishInflate is called again.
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
public final class ApiKeyScanScreenContainer extends ApiKeyScanScreen implements HasViews, OnViewChangedListener {
  private boolean inflated = false;

  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public ApiKeyScanScreenContainer(Context context, BaseActivity activity) {
    super(context,activity);
    setupInjection();
  }

  /**
   * The view is built in code rather than from XML, so onFinishInflate is called here to inflate
   * the layout and bind the fields before the screen is returned.
   */
  public static ApiKeyScanScreen create(Context context,BaseActivity activity) {
    ApiKeyScanScreenContainer scanner = new ApiKeyScanScreenContainer(context ,activity);
    scanner.onFinishInflate();
    return scanner;
  }

  private void setupInjection() {
    // Swaps in this view's own notifier just long enough to register the listener on it, then
    // restores the previous one, so viewInjector alone will call onViewChanged.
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
    this.toolbar = finder.internalFindViewById(R.id.container_toolbar);
    this.homeButton = finder.internalFindViewById(R.id.btn_home);
    this.addButton = finder.internalFindViewById(R.id.btn_add);
    this.scannerButton = finder.internalFindViewById(R.id.iv_scanner);
    this.barcodeView = finder.internalFindViewById(R.id.qrCodeScannerView);
    // A listener is attached only when the layout contains that id; a missing view leaves its
    // field null.
    if (homeButton != null) {
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ApiKeyScanScreenContainer.this.onHomeClicked();
        }
      });
    }
    if (addButton != null) {
      addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ApiKeyScanScreenContainer.this.onAddClicked();
        }
      });
    }
    if (scannerButton != null) {
      scannerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ApiKeyScanScreenContainer.this.onScannerClicked();
        }
      });
    }
    onViewsBound();
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      // Inflates into this view itself, so the lookups in onViewChanged search the freshly
      // inflated children.
      FrameLayout.inflate(getContext(), R.layout.container_api_key_picker,this);
      viewInjector.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
