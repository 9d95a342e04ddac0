/*
 * Shows one static help document chosen by a string id. The id maps to a title and a body string
 * resource, and the screen offers copying the body and opening a related video guide. titleView,
 * docView and youtubeButton are package-visible so a subclass can assign them after inflation, and
 * showDocument() dereferences them. The video flow subscribes to session.observeGuide() for this
 * id's guide. Each event then opens the guide's URL in an external viewer or shows a message.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.Guide;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.functions.Consumer;

@SuppressLint("ViewConstructor")
public class DocumentView extends BaseFrameView {
  /**
   * Assigned by the subclass during view binding, and still null before that.
   */
  TextView titleView;
  TextView docView;
  View youtubeButton;

  /**
   * A key such as "1.3" that selects the text in showDocument() and the guide in onYoutubeClick().
   */
  private String documentId;

  public DocumentView(Context context, BaseActivity activity, String documentId) {
    super(context, activity);
    this.documentId = documentId;
  }

  /**
   * Clears the activity's action view as a side effect and always returns false, so a caller's
   * early return never fires.
   */
  @Override
  public boolean isReady() {
    BaseActivity.clearActionView();
    return false;
  }

  @Override
  public void onAttached() {}

  @Override
  public void setup() {}

  @Override
  public void onRelease() {}

  public void showDocument() {
    int titleRes = 0;
    int docRes = 0;

    // Each case sets a pair of resource ids. For example, "1.4" gives doc_profit_title and
    // doc_profit_content. Only "0.1", the privacy policy, also hides the video button.
    switch (documentId) {
      case "0.1": titleRes = R.string.privacy_policy_title;   docRes = R.string.privacy_policy_content; youtubeButton.setVisibility(View.GONE); break;
      case "1.1": titleRes = R.string.doc_long_short_title;   docRes = R.string.doc_long_short_content; break;
      case "1.2": titleRes = R.string.doc_deals_pairs_title;  docRes = R.string.doc_deals_pairs_content; break;
      case "1.3": titleRes = R.string.doc_start_title;        docRes = R.string.doc_start_content; break;
      case "1.4": titleRes = R.string.doc_profit_title;       docRes = R.string.doc_profit_content; break;
      case "1.5": titleRes = R.string.doc_safety_title;       docRes = R.string.doc_safety_content; break;
      case "1.6": titleRes = R.string.doc_stop_loss_title;    docRes = R.string.doc_stop_loss_content; break;

      case "2.1": titleRes = R.string.doc_start_conditions_title; docRes = R.string.doc_start_conditions_content; break;
      case "2.2": titleRes = R.string.doc_technical_analysis_title; docRes = R.string.doc_technical_analysis_content; break;
      case "3.1": {titleRes = R.string.doc_scalping_signals_title; docRes = R.string.doc_scalping_signals_content; break;}
      case "4.1": {titleRes = R.string.doc_add_safety_title; docRes = R.string.doc_add_safety_content; break;}
      case "4.2": {titleRes = R.string.doc_set_stop_loss_title; docRes = R.string.doc_set_stop_loss_content; break;}

      default: System.out.println("no match");
    }
    titleView.setText(titleRes);
    // Set doc
    docView.setText(docRes);

  }

  /**
   * Its only effect is the clearActionView() call made inside isReady().
   */
  void onHomeClick() {
    if (isReady()) return;
  }

  void onYoutubeClick() {
    // The cast gives the lambda its Consumer<EventProtocol> type. Each event emitted for this
    // document's guide is handed to openGuide().
    subscribe(session.observeGuide(Guide.getGuide(documentId)), (Consumer<EventProtocol>) protocol -> openGuide(protocol));
  }

  /**
   * An error message takes priority and is shown as a long message. Without one, a present guide
   * launches an ACTION_VIEW intent on its youtubeUrl, and an absent guide only shows a short
   * toast.
   */
  private void openGuide(EventProtocol protocol) {
    String error = protocol.errorMessage;
    if (error == null) {
      Guide guide = protocol.guide;
      if (guide != null) {
        String youtubeUrl = guide.youtubeUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
        activity.startActivity(intent);
      }
      else {
        AppUtils.showToast(context, "there will be a video guide", Toast.LENGTH_SHORT);
      }
    }
    else {
      BaseActivity.showLongMessage(error);
    }
  }

  /**
   * Copies the text docView shows at the time of the click, which is the body resolved by
   * showDocument().
   */
  void copyContent() {
    AppUtils.copyToClipboard(
        context,
        docView.getText().toString(),
        AppUtils.getStringRes(context, R.string.toast_clipboard_clip_text)
    );
  }
}
