/*
 * Shows the session's error logs in a RecyclerView, with a floating button that jumps to the first
 * or last entry. onAttached subscribes to the logs; a successful result replaces errorLogs and
 * refreshes the adapter, and binding shows or hides each optional field. A scroll listener uses
 * extent, range and offset to decide whether the button points down, points up or hides.
 * setScrollButtonState runs the slide animations and treats a non-null animator as busy. The view
 * fields must be bound before showErrorList.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseViewHolder;
import com.studio.clubok.cryptobot.bot.ErrorLog;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.functions.Consumer;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ErrorListView extends BaseFrameView {

  private RecyclerView.Adapter logAdapter;
  private List<ErrorLog> errorLogs;
  private RecyclerView.LayoutManager layoutManager;
  /**
   * Non-null while a show or hide slide is running; setScrollButtonState ignores every request
   * until it is cleared.
   */
  private ViewPropertyAnimator animator;
  /**
   * Direction the button points and scrollToEdge follows: true jumps to the last entry, false to
   * the first.
   */
  private boolean scrollDown = true;
  ImageView homeButton, scrollButton;
  TextView titleView;
  RecyclerView recyclerView;

  public ErrorListView(Context context, BaseActivity activity) {
    super(context, activity);
  }

  /**
   * Used as the show animation's start action, so the icon matches scrollDown when the slide
   * begins.
   */
  private void updateScrollButton() {
    scrollButton.setVisibility(View.VISIBLE);
    final int drawable = scrollDown ? R.drawable.action_down : R.drawable.action_up;
    scrollButton.setImageResource(drawable);
  }

  private void clearAnimator() { animator = null; }

  private void loadErrorLogs() {
    subscribe(session.observeErrorLogs(), (Consumer<EventProtocol>) this::onErrorLogsLoaded);
  }

  /**
   * Needs setupRecycler to have run, because logAdapter is dereferenced. The button is asked to
   * hide because an empty list has nothing to scroll.
   */
  private void resetErrorLogs() {
    session.clearErrorLogs();
    if (errorLogs != null) {
      errorLogs.clear();
    }
    setScrollButtonState(true, false);
    logAdapter.notifyDataSetChanged();
  }

  private void setupRecycler() {
    logAdapter = new ErrorLogAdapter();
    // A one-column grid lays the rows out as a plain vertical list.
    layoutManager = new GridLayoutManager(context, 1);
    recyclerView.setAdapter(logAdapter);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(null);
    recyclerView.addItemDecoration(
        new DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
    );
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Extent is the visible height, range is the total content height, and offset is how far
        // the list is scrolled, all in the same scroll units.
        int currentHeight = ErrorListView.this.recyclerView.computeVerticalScrollExtent();
        int totalHeight = ErrorListView.this.recyclerView.computeVerticalScrollRange();
        int progress = ErrorListView.this.recyclerView.computeVerticalScrollOffset();
        // The button is only used when the list is clearly taller than the screen
        if (dy == 0) {
          if (currentHeight * 1.25D < totalHeight) {
            setScrollButtonState(false, true);
          }
        } else if (dy < 0) {
          if (currentHeight * 1.25D < totalHeight) {
            if (progress == 0) {
              setScrollButtonState(false, true);
            } else {
              setScrollButtonState(false, false);
            }
          }
        } else if (currentHeight * 1.25D < totalHeight) {
          // Scrolling down hides the button only at the bottom. Example: extent 1000 plus offset
          // 300 reaches range 1300.
          if (currentHeight + progress >= totalHeight) {
            setScrollButtonState(true, false);
          }
        }
      }
    });
  }

  private void showScrollButton() {
    // Slides the button back to translationY 0 after a 150 ms delay. The end action clears
    // animator so later requests are accepted.
    animator = scrollButton.animate();
    animator.translationY(0f);
    animator.setDuration(150);
    animator.setStartDelay(150);
    animator.withStartAction(this::updateScrollButton);
    animator.withEndAction(this::clearAnimator);
    animator.start();
  }

  /**
   * hide true slides the button out and leaves it hidden. Otherwise, a hidden button gets the new
   * direction and slides in, and a visible button with the same direction is left alone. A visible
   * button with the other direction slides out and then back in with the new icon. The early
   * returns leave animator null when nothing animates.
   */
  private void setScrollButtonState(boolean hide, boolean scrollDown) {
    if (animator != null) {
      return;
    }
    Runnable onHidden;
    if (hide) {
      onHidden = null;
    } else {
      if (scrollButton.getVisibility() != View.VISIBLE) {
        this.scrollDown = scrollDown;
        showScrollButton();
        return;
      }
      if (scrollDown == this.scrollDown) {
        return;
      }
      this.scrollDown = scrollDown;
      // Hide first, then show again with the new direction
      onHidden = () -> showScrollButton();
    }
    hideScrollButton(onHidden);
  }

  /**
   * Pair and trade mode are shown together only when pair is set. Any tradeMode other than
   * TRADE_MODE_LONG reads SHORT. Code, location and cause are each hidden when null, and setting
   * visibility both ways keeps recycled rows from showing stale fields.
   */
  private void bindErrorLog(ErrorLogAdapter.ErrorLogHolder holder, int position) {
    ErrorLog errorLog = errorLogs.get(position);
    if (errorLog.pair != null) {
      holder.pairContainer.setVisibility(View.VISIBLE);
      holder.tradeModeContainer.setVisibility(View.VISIBLE);
      String tradeMode = errorLog.tradeMode == Quote.TRADE_MODE_LONG ? "LONG" : "SHORT";
      holder.pairText.setText(errorLog.pair);
      holder.tradeModeText.setText(tradeMode);
    } else {
      holder.pairContainer.setVisibility(View.GONE);
      holder.tradeModeContainer.setVisibility(View.GONE);
    }
    String errorTime = AppUtils.formatDate("HH:mm MMMM d", errorLog.errorTime);
    holder.errorTimeText.setText(errorTime);
    if (errorLog.errorCode != null) {
      holder.errorCodeContainer.setVisibility(View.VISIBLE);
      holder.errorCodeText.setText(errorLog.errorCode);
    } else {
      holder.errorCodeContainer.setVisibility(View.GONE);
    }
    if (errorLog.location != null) {
      holder.locationContainer.setVisibility(View.VISIBLE);
      holder.locationText.setText(errorLog.location);
    } else {
      holder.locationContainer.setVisibility(View.GONE);
    }
    if (errorLog.errorCause != null) {
      holder.errorCauseContainer.setVisibility(View.VISIBLE);
      holder.errorCauseText.setText(errorLog.errorCause);
    } else {
      holder.errorCauseContainer.setVisibility(View.GONE);
    }
  }

  private void hideScrollButton(Runnable onHidden) {
    animator = scrollButton.animate();
    // Slides the button down by its own height.
    animator.translationY(scrollButton.getHeight());
    animator.setDuration(150);
    animator.withEndAction(() -> onHideEnd(onHidden));
    animator.start();
  }

  /**
   * The button becomes GONE at the end of the hide. When a show is chained, animator is not
   * cleared, because showScrollButton reassigns it and releases it later. Without a chained show,
   * animator is cleared here.
   */
  private void onHideEnd(Runnable onDone) {
    scrollButton.setVisibility(View.GONE);
    if (onDone != null) {
      onDone.run();
    } else {
      animator = null;
    }
  }

  /**
   * On success the list is replaced and the adapter refreshed. On failure the message is shown and
   * the current list stays as it was.
   */
  private void onErrorLogsLoaded(EventProtocol protocol) {
    String errorMessage = protocol.errorMessage;
    if (errorMessage == null) {
      errorLogs = protocol.errorLogList;
      logAdapter.notifyDataSetChanged();
    } else {
      BaseActivity.showLongMessage(errorMessage);
    }
  }

  /**
   * Clears the action view and reports false; onBackClick calls it only for that side effect.
   */
  @Override
  public boolean isReady() {
    BaseActivity.clearActionView();
    return false;
  }

  @Override
  public void onAttached() {
    loadErrorLogs();
  }

  @Override
  public void setup() {

  }

  @Override
  public void onRelease() {

  }

  public void showErrorList() {
    titleView.setText("ERROR LIST");
    setupRecycler();
  }

  void onBackClick() {
    isReady();
  }

  void onResetClick() {
    resetErrorLogs();
  }

  void scrollToEdge() {
    // Example: with 20 logs and scrollDown true, the target is index 19; with scrollDown false it
    // is 0.
    int position = scrollDown ? errorLogs.size() - 1 : 0;
    recyclerView.smoothScrollToPosition(position);
  }

  private class ErrorLogAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    @Override
    public int getItemCount() {
      // Reports 0 until the first successful load assigns errorLogs.
      return errorLogs == null ? 0 : errorLogs.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
      bindErrorLog((ErrorLogHolder) holder, position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View itemView = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.holder_error_log,
          parent,
          false);
      return new ErrorLogHolder(itemView);
    }

    class ErrorLogHolder extends BaseViewHolder {
      View root, pairContainer, tradeModeContainer, errorTimeContainer, errorCodeContainer, locationContainer, errorCauseContainer;
      TextView pairText, tradeModeText, errorTimeText, errorCodeText;
      TextView locationText, errorCauseText;
      public ErrorLogHolder(View view) {
        super(view);
        root = view.findViewById(R.id.root);
        pairContainer = view.findViewById(R.id.container_pair);
        tradeModeContainer = view.findViewById(R.id.container_trade_mode);
        errorTimeContainer = view.findViewById(R.id.container_error_time);
        errorCodeContainer = view.findViewById(R.id.container_error_code);
        locationContainer = view.findViewById(R.id.container_location);
        errorCauseContainer = view.findViewById(R.id.container_error_cause);
        pairText = view.findViewById(R.id.tv_pair);
        tradeModeText = view.findViewById(R.id.tv_trade_mode);
        errorTimeText = view.findViewById(R.id.tv_error_time);
        errorCodeText = view.findViewById(R.id.tv_error_code);
        locationText = view.findViewById(R.id.tv_location);
        errorCauseText = view.findViewById(R.id.tv_error_cause);
      }
    }
  }
}
