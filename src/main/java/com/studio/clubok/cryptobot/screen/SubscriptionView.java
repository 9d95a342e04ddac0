/*
 * Shows subscription status: a QR code and copy action for the session wallet address, deposit and
 * price figures in the session token, a trial button, and a countdown to the subscription end.
 * refreshContent() reads everything from session and builds a fresh CountDownTimer without
 * starting it. restartTimer() cancels the old timer, rebuilds the content and starts the new
 * timer. The subclass calls loadColors() during inflation, which creates the first timer.
 * Attaching and event-bus updates carrying a subscription timestamp restart it, and onRelease()
 * cancels the current timer.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.convert.Denomination;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class SubscriptionView extends BaseFrameView {
  /**
   * Package-visible so the subclass can assign them during view binding.
   */
  TextView titleView;
  Button trialButton;
  TextView timerView;
  TextView depositView;
  TextView priceView;
  TextView minDepositView;
  TextView guideView;
  ImageView qrView;

  /**
   * Re-read from session on every refreshContent(), and it is the value onAddressClick() copies.
   */
  private String walletAddress;
  private Denomination converter;

  private String tokenSymbol;
  /**
   * Set by loadColors() before refreshContent() uses them to color the deposit line.
   */
  private int textPrimaryColor;
  private int errorColor;

  /**
   * Replaced on every refreshContent(). restartTimer() cancels the previous instance first, so no
   * two timers write to timerView.
   */
  private CountDownTimer timer;

  public SubscriptionView(Context context, BaseActivity activity) {
    super(context, activity);
  }

  @Override
  public boolean isReady() {
    BaseActivity.clearActionView();
    return false;
  }

  /**
   * timer is created by refreshContent(), which runs during inflation through loadColors(). Each
   * attach rebuilds it, so a view attached again counts down from the time left now.
   */
  @Override
  public void onAttached() {
    restartTimer();
    loadSubscription();
  }

  @Override
  public void setup() {}

  @Override
  public void onRelease() {
    timer.cancel();
  }

  /**
   * The colors must be loaded before refreshContent() runs, because it reads them for the deposit
   * text color.
   */
  public void loadColors() {
    // Load colors
    textPrimaryColor = AppUtils.getColorRes(context, R.color.textPrimary);
    errorColor = AppUtils.getColorRes(context, R.color.error);

    refreshContent();
  }

  private void loadSubscription() {
    // Every event from eventBus is passed to onSubscriptionUpdated().
    subscribe(eventBus, (Consumer<EventProtocol>) protocol -> onSubscriptionUpdated(protocol));
  }

  private void onSubscriptionUpdated(EventProtocol protocol) {
    // Only events that carry a subscription timestamp restart the countdown, and restartTimer()
    // re-reads all figures from session.
    if (protocol.subscriptionTimestamp != null) {
      restartTimer();
    }
  }

  private void refreshContent() {
    walletAddress = session.walletAddress;
    converter = session.token;
    boolean isDebug = AppUtils.getBooleanRes(context, R.bool.isDebug);
    tokenSymbol = session.tokenSymbol;

    // Any exception is printed. The steps after the failing one are skipped, including creation of
    // the new timer.
    try {
      // Set QR code
      Configuration configuration = context.getResources().getConfiguration();
      final float screenWidthDp = configuration.screenWidthDp;
      final float screenHeightDp = configuration.screenHeightDp;

      // Converts dp to pixels. For example, a width of 360 dp at density 3.0 gives 1080 px.
      int portraitSideSize = (int)(screenWidthDp * getResources().getDisplayMetrics().density);
      int landscapeSideSize = (int)(screenHeightDp * getResources().getDisplayMetrics().density);

      int screenOrientation = configuration.orientation;
      int qrSize = 0;

      // Orientation.
      if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
        qrSize = portraitSideSize;
      }
      else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
        qrSize = landscapeSideSize;
      }
      Bitmap bitmap = AppUtils.createQrBitmap(walletAddress, qrSize, Color.WHITE, Color.BLACK);
      qrView.setImageBitmap(bitmap);

      // Set timer text
      long timestamp = session.subscriptionTimestamp;
      // A timestamp of 0 shows the trial button, and any other value hides it.
      if (timestamp == 0) {
        trialButton.setVisibility(View.VISIBLE);
      }
      else {
        trialButton.setVisibility(View.GONE);
      }

      // Remaining milliseconds, clamped at 0 once the end time has passed. For example, 90,500 ms
      // becomes 90 seconds, which formatElapsedTime() shows as "01:30".
      long timerInterval = timestamp - System.currentTimeMillis();
      if (timerInterval < 0) {
        timerInterval = 0;
      }
      timerView.setText(DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(timerInterval)));

      // Set your deposit
      BigDecimal yourDeposit = converter.toMajorUnits(session.tokenDeposit);
      // toPlainString() writes the BigDecimal without exponent notation, so small or large amounts
      // read as ordinary decimals.
      depositView.setText("Your deposit = " + yourDeposit.toPlainString() + " " + tokenSymbol);

      // Wallet prices
      BigDecimal walletPrice = converter.toMajorUnits(session.pricePerDay);
      priceView.setText(walletPrice.toPlainString() + " " + tokenSymbol + " = 1 DAY");

      BigDecimal walletDeposit = converter.toMajorUnits(session.minDeposit);
      minDepositView.setText("Min deposit = " + walletDeposit.toPlainString() + " " + tokenSymbol);

      // Set guide text
      String guideText = AppUtils.getStringRes(context, R.string.subscription_guide);
      // Replaces every occurrence of "TOKEN" in the guide text with the session's token symbol.
      guideText = guideText.replace("TOKEN", tokenSymbol);
      guideView.setText(guideText);
      // Deposit
      TextView depositTextView = ((yourDeposit.compareTo(walletDeposit) >= 0) ? depositView : depositView);
      // compareTo ignores scale, so a deposit of 5.0 against a minimum of 5 counts as enough and
      // uses the primary color. Anything below the minimum uses the error color.
      int depositTextColor = ((yourDeposit.compareTo(walletDeposit) >= 0) ? textPrimaryColor : errorColor);
      depositTextView.setTextColor(depositTextColor);

      // Set timer
      final long timerDuration = timerInterval;
      final long timerStep = TimeUnit.SECONDS.toMillis(1);
      // Ticks once a second with the time left and shows zero on finish. The timer is created
      // unstarted and only runs once restartTimer() starts it.
      timer = new CountDownTimer(timerDuration, timerStep) {
        public void onTick(long millisUntilFinished) {
          timerView.setText(DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
        }
        public void onFinish() {
          timerView.setText(DateUtils.formatElapsedTime(0));
        }
      };
    }
    catch (Exception e) {
      AppUtils.printError(e);
    }
  }

  private void restartTimer() {
    // Stops the running countdown before refreshContent() replaces the timer field with a new one.
    timer.cancel();
    refreshContent();
    timer.start();
  }

  void onHomeClick() {
    if (isReady()) return;
  }

  /**
   * Opens a confirmation dialog whose positive button leads to onTrialConfirm().
   */
  void onTrialClick() {
    BaseActivity.showDialog(new DialogView.Builder(context)
        .setTitle("TRIAL")
        .setMessage("Activate ONE day trial?")
        .setPositiveButton("ACTIVATE", view -> onTrialConfirm(view))
        .getDialog()
    );
  }

  void onAddressClick() {
    // Copies the address captured by the latest refreshContent(), not a fresh read from session.
    AppUtils.copyToClipboard(context, walletAddress, AppUtils.getStringRes(context, R.string.toast_clipboard_clip_address));
  }

  private void onTrialConfirm(View v) {
    session.sendLogout();
  }
}
