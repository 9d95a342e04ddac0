/*
 * Displays one technical-analysis filter as a title, a time frame and a value. A tap on remove is
 * reported to the host, but only when the host is a FilterEditorView.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.ta.TechnicalAnalysis;

@SuppressLint("ViewConstructor")
public class FilterView extends BaseFrameView {

  private TechnicalAnalysis.Filter filter;
  private boolean readOnly;
  /**
   * Null when the host is not a FilterEditorView; notifyRemove then does nothing.
   */
  FilterEditorView listener;
  TextView titleText, timeFrameText, valueText;
  Button removeButton;

  public FilterView(Context context, BaseFrameView host, TechnicalAnalysis.Filter filter, boolean readOnly) {
    super(context, host);
    this.filter = filter;
    this.readOnly = readOnly;
    if (host instanceof FilterEditorView) {
      this.listener = (FilterEditorView) host;
    }
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public void onAttached() {

  }

  @Override
  public void setup() {

  }

  @Override
  public void onRelease() {

  }

  /**
   * The value text depends on the filter type: action filters show the action's title, and other
   * types apart from indicators leave it empty. For indicator filters, LESS_THAN with value 30
   * gives "< 30", MORE_THAN gives "> 30", and any other action gives " 30".
   */
  public void bindFilter() {
    int id = filter.id;
    int group = TechnicalAnalysis.getFilterType(id);
    int timeFrame = filter.timeFrame;
    int action = filter.action;
    String title = TechnicalAnalysis.getTitle(id);
    String timeFrameTitle = TechnicalAnalysis.TimeFrame.getTitle(timeFrame);

    String value = "";
    if (group == TechnicalAnalysis.TYPE_ACTION) {
      value = TechnicalAnalysis.Action.getTitle(action);
    }
    // Value filters show a comparison sign before the threshold
    if (group == TechnicalAnalysis.TYPE_INDICATOR) {
      String sign = "";
      if (this.filter.action == TechnicalAnalysis.Action.LESS_THAN) {
        sign = "<";
      } else if (this.filter.action == TechnicalAnalysis.Action.MORE_THAN) {
        sign = ">";
      }
      value = sign + " " + this.filter.value;
    }

    titleText.setText(title);
    timeFrameText.setText(timeFrameTitle);
    valueText.setText(value);

    // Read-only rows get a disabled remove button; nothing here enables it again.
    if (readOnly) {
      removeButton.setEnabled(false);
    }
  }

  void notifyRemove() {
    if (this.listener != null) {
      this.listener.onFilterRemoved(this, this.filter);
    }
  }
}
