/*
 * A navigation drawer view that lists documentation topics in a one-group expandable list and
 * sends drawer menu actions to the inherited drawer controller, session and hosts.
 * populateDocumentation builds a fixed list of code/title pairs and wraps them in
 * DocumentationAdapter. A tap on a topic closes the drawer and passes that topic's code to
 * drawerController.onMessage. Each menu method closes the start drawer, fires one action and folds
 * the list back up. documentationList must already be assigned before showDocumentation or any
 * menu method runs. openTelegram waits on the session's subscription event before it decides
 * whether to open the chat.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class DocumentationScreen extends BaseFrameView {
  /**
   * Not set here; DrawerScreen's view binding assigns it. populateDocumentation and
   * collapseAllGroups dereference it, so it must be set before either runs.
   */
  ExpandableListView documentationList;

  public DocumentationScreen(Context context, BaseActivity activity) {
    super(context, activity);
  }

  /**
   * List order is display order, and a tapped child's position indexes straight into this list.
   * "3.1" sits before "2.2" here, and reordering entries changes which code a given row sends.
   */
  private void populateDocumentation() {
    List<DocItem> docs = new ArrayList<>();
    docs.add(new DocItem("1.1", "Long and Short"));
    docs.add(new DocItem("1.2", "Deals and Pairs"));
    docs.add(new DocItem("1.3", "Start"));
    docs.add(new DocItem("1.4", "Profit"));
    docs.add(new DocItem("1.5", "Safety"));
    docs.add(new DocItem("1.6", "Stop Loss"));
    docs.add(new DocItem("2.1", "Start conditions"));
    docs.add(new DocItem("3.1", "Scalping Signals"));
    docs.add(new DocItem("2.2", "Technical Analysis"));
    docs.add(new DocItem("4.1", "Add Safety"));
    docs.add(new DocItem("4.2", "Set Stop Loss"));

    // "Documentation" becomes the header text of the single group.
    DocumentationAdapter adapter = new DocumentationAdapter(
        context, "Documentation", docs
    );
    documentationList.setAdapter(adapter);
    // The lambda captures this adapter so the click handler can turn a child position back into
    // its DocItem.
    documentationList.setOnChildClickListener(
        (parent, v, groupPosition, childPosition, id) -> onDocChildClick(
            adapter, parent, v, groupPosition, childPosition, id
        )
    );
  }

  /**
   * Folds any expanded group so the list is collapsed again after a menu action; the loop bound
   * comes from the list's ListAdapter count.
   */
  private void collapseAllGroups() {
    ListAdapter adapter = documentationList.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (documentationList.isGroupExpanded(i)) {
        documentationList.collapseGroup(i);
      }
    }
  }

  /**
   * Receives the subscription check result. A non-null errorMessage means the lookup failed and is
   * shown as a long message. Otherwise subscriptionTimestamp is compared with the current epoch
   * milliseconds as an expiry time.
   */
  private void openTelegramChat(
      String appPackage,
      EventProtocol protocol
  ) {
    String errorMessage = protocol.errorMessage;
    if (errorMessage == null) {
      // Only an active subscription may open the chat
      if (session.subscriptionTimestamp > System.currentTimeMillis()) {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW);
          Uri uri = Uri.parse("https://t.me/joinchat/INVITE_CODE_PLACEHOLDER");
          // Pinning the package limits the VIEW intent to that app. If it is not installed,
          // startActivity throws and the catch shows the toast instead.
          i.setPackage(appPackage);
          i.setData(uri);
          activity.startActivity(i);
        } catch (Exception ex) {
          AppUtils.showToast(context, "Telegram app not found", Toast.LENGTH_LONG);
        }
      } else {
        // An expired subscription goes to status 104, the same status that openSubscription sends.
        drawerController.onStatus(104);
      }
    } else {
      BaseActivity.showLongMessage(errorMessage);
    }
  }

  /**
   * Only childPosition is used, which works because the adapter has exactly one group. Returning
   * false leaves the click unconsumed.
   */
  private boolean onDocChildClick(
      DocumentationAdapter adapter,
      ExpandableListView parent,
      View v,
      int groupPosition,
      int childPosition,
      long id
  ) {
    contentHost.closeDrawer(Gravity.START);
    DocItem item = adapter.getItem(childPosition);
    drawerController.onMessage(item.code);
    return false;
  }

  /**
   * Every lifecycle hook here is a no-op, and isReady always reports false.
   */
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
   * Each call builds a new adapter and replaces the child-click listener.
   */
  public void showDocumentation() {
    populateDocumentation();
  }

  void openHistory() {
    contentHost.closeDrawer(Gravity.START);
    drawerController.onStatus(101);
    collapseAllGroups();
  }

  void initApi() {
    contentHost.closeDrawer(Gravity.START);
    drawerController.onStatus(0);
    collapseAllGroups();
  }

  void openPrivacyPolicy() {
    contentHost.closeDrawer(Gravity.START);
    // The privacy policy goes through onMessage with its own code, the same channel that topic
    // taps use.
    drawerController.onMessage("0.1");
    collapseAllGroups();
  }

  void resetApi() {
    contentHost.closeDrawer(Gravity.START);
    // Unlike the other menu actions, this one notifies the navigation host instead of the drawer
    // controller.
    navigationHost.onStateChanged();
    collapseAllGroups();
  }

  void signOut() {
    contentHost.closeDrawer(Gravity.START);
    session.signOut();
    collapseAllGroups();
  }

  void openStatistics() {
    contentHost.closeDrawer(Gravity.START);
    drawerController.onStatus(100);
    collapseAllGroups();
  }

  void openSubscription() {
    contentHost.closeDrawer(Gravity.START);
    drawerController.onStatus(104);
    collapseAllGroups();
  }

  /**
   * The drawer closes and the list folds at once; the chat opens later, when the subscription
   * observable emits. The cast picks the Consumer-typed subscribe overload.
   */
  void openTelegram() {
    contentHost.closeDrawer(Gravity.START);
    collapseAllGroups();
    subscribe(
        session.observeSubscription(), (Consumer<EventProtocol>) protocol -> openTelegramChat("org.telegram.messenger", protocol)
    );
  }

  /**
   * code is what a tap sends to the drawer controller; text is the row label.
   */
  private static class DocItem {
    String code, text;

    DocItem(String code, String text) {
      this.code = code;
      this.text = text;
    }
  }

  /**
   * Exposes exactly one group whose children are all the items. Group positions are ignored when
   * looking up children, and ids are plain positions.
   */
  private static class DocumentationAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<DocItem> items;
    private String title;

    DocumentationAdapter(Context context, String title, List<DocItem> items) {
      this.context = context;
      this.title = title;
      this.items = items;
    }

    DocItem getItem(int position) {
      return items.get(position);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      // Ignores groupPosition, consistent with the single group.
      return items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent) {
      View view = convertView;
      // Inflates only when no recycled row is offered; otherwise the given view is reused and only
      // its text is rewritten.
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.expandable_child_view, parent, false);
      }

      DocItem item = items.get(childPosition);
      TextView textView = view.findViewById(R.id.tv_child);
      textView.setText(item.text);
      return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      // The whole item list stands in as the single group's object.
      return items;
    }

    @Override
    public int getGroupCount() {
      return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.expandable_documentation_group, parent,
            false);
        // The title is set only when the header is first inflated. This is enough because the
        // adapter has a single fixed title.
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(title);
      }

      // Runs on every group bind, so the arrow turns to 180° when expanded and back to 0° when
      // collapsed, with a 250 ms overshoot.
      ImageView indicator = view.findViewById(R.id.iv_indicator);
      ViewPropertyAnimator animator = indicator.animate();
      if (isExpanded) {
        animator
            .setInterpolator(new OvershootInterpolator()).setDuration(250).rotation(180f)
            .start();
      } else {
        animator
            .setInterpolator(new OvershootInterpolator()).setDuration(250).rotation(0f)
            .start();
      }
      return view;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
  }
}
