/*
 * Lists the algorithms of one quote that are neither started nor out of the neutral state, and
 * lets the user sort, search, check or uncheck them and start a deal. The constructor filters
 * quote.algorithmList into algorithms. initView resolves colors, builds the search box and the
 * adapter, and applies the default manual sort, so it has to run before any load callback touches
 * the adapter. onAttached loads the list or its change and volume figures, and each result
 * re-sorts the shared algorithms list and hands the adapter a copy. sortMode, changeInterval,
 * volumeInterval and ascending are shared by the sort menu, sortAlgorithms and reverseOrder.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseViewHolder;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.bot.ta.TechnicalAnalysis;
import com.studio.clubok.cryptobot.sort.AlgorithmCheckedSymbolComparator;
import com.studio.clubok.cryptobot.sort.AlgorithmPriceChangeComparator;
import com.studio.clubok.cryptobot.sort.AlgorithmSymbolComparator;
import com.studio.clubok.cryptobot.sort.AlgorithmVolumeComparator;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.Settings;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class AlgorithmStartView extends BaseFrameView {

    /**
     * Once true it stays true, because filterAlgorithms only ORs each algorithm's isChecked into
     * it.
     */
    private boolean anyChecked = false;
    /**
     * Holds one of sortManual, sortAuto, sortChange or sortVolume; it is 0 until initView sets
     * manual.
     */
    private int sortMode = 0;
    /**
     * Values 1 to 6 stand for 1M, 5M, 15M, 1H, 4H and 1D, as set in onSortMenuItem; they are
     * passed to TechnicalAnalysis.getChangeAndVolume and pick the column labels.
     */
    private int changeInterval = 0;
    private int volumeInterval = 0;
    /**
     * Direction of algorithms after the last sort or reversal; it decides whether sortIcon shows
     * the up or down arrow.
     */
    private boolean ascending = false;
    /**
     * Edge the expand icon points to and scrollToEdge scrolls to: true means the last item, false
     * the first.
     */
    private boolean scrollDown = true;

    /**
     * Non-null while an expand-icon animation runs; updateExpandIcon drops every call until
     * clearAnimator resets it.
     */
    private ViewPropertyAnimator slideAnimator;

    /**
     * sortChange and sortVolume also serve as the ids of the CHANGE and VOLUME submenus in
     * showSortMenu.
     */
    private final int sortManual = 1;
    private final int sortAuto = 2;
    private final int sortChange = 3;
    private final int sortVolume = 4;

    /**
     * Change ids 10 to 15 and volume ids 20 to 25 do not overlap each other or the sort ids, so
     * one switch in onSortMenuItem can tell every item apart.
     */
    private final int changeOption1M = 10;
    private final int changeOption5M = 11;
    private final int changeOption15M = 12;
    private final int changeOption1H = 13;
    private final int changeOption4H = 14;
    private final int changeOption1D = 15;

    private final int volumeOption1M = 20;
    private final int volumeOption5M = 21;
    private final int volumeOption15M = 22;
    private final int volumeOption1H = 23;
    private final int volumeOption4H = 24;
    private final int volumeOption1D = 25;

    /**
     * Shared with the rest of the app; its isAlgorithmListLoaded flag and its algorithms'
     * isChecked values are written here.
     */
    private Quote quote;
    /**
     * Filtered working list that is sorted and reversed in place; the adapter only ever receives
     * copies of it.
     */
    private List<Algorithm> algorithms;
    private AlgorithmAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private int rippleColor;
    private int secondaryTextColor;
    private int primaryTextColor;
    private int accentColor;

    private int positiveColor;
    private int negativeColor;

    ConstraintLayout toolbar;

    ImageView backIcon;
    TextView titleText;
    SearchView searchView;

    ImageView checkedSortIcon;
    TextView pairSortLabel;

    ImageView sortMenuIcon;

    TextView volumeValue;
    TextView changeValue;

    ImageView sortIcon;

    RecyclerView recyclerView;
    ImageView expandIcon;

    /**
     * Filtering runs at once, so the list reflects whatever quote.algorithmList holds now,
     * possibly before it has loaded.
     */
    public AlgorithmStartView(Context context, BaseFrameView root, Quote quote) {
        super(context, root);
        this.quote = quote;

        filterAlgorithms();
    }

    /**
     * Rebuilds the list with a fresh ArrayList; for example, of three algorithms where one is
     * started and one is not neutral, only the third is kept.
     */
    private void filterAlgorithms() {

        algorithms = new ArrayList<>();

        for (Algorithm algorithm : quote.algorithmList) {
            if (algorithm.isStart || algorithm.state != Algorithm.STATE_NEUTRAL) continue;
            anyChecked = anyChecked || algorithm.isChecked;
            algorithms.add(algorithm);
        }
    }

    /**
     * The first back press with the search open only collapses the search. Otherwise root is
     * handed to BaseActivity.showBackwardView with a Slide toward the start edge, which is the
     * left in left-to-right layouts and the right in right-to-left ones. Both paths return false.
     */
    @Override
    public boolean isReady() {

        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            return false;
        }

        BaseFrameView view = root;
        Transition slide = new Slide(androidx.core.view.GravityCompat.getAbsoluteGravity(Gravity.START,
                getResources().getConfiguration().getLayoutDirection()));
        slide.addTarget(view);
        BaseActivity.showBackwardView(view, slide);

        return false;
    }

    /**
     * When the list is not loaded, its load callback requests change and volume afterwards; either
     * way, updates from eventBus are subscribed.
     */
    @Override
    public void onAttached() {

        if (!quote.isAlgorithmListLoaded) {
            requestAlgorithms();
        } else {
            requestChangeAndVolume();
        }
        subscribeAlgorithmUpdates();
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void setup() {

    }

    void goBack() {
        isReady();
    }

    /**
     * Choosing the active mode again reverses the current order instead of sorting again.
     */
    void selectManualSort() {
        if (sortMode == sortManual) {
            reverseOrder();
            return;
        }
        sortMode = sortManual;
        sortAlgorithms();
    }

    void selectAutoSort() {
        if (sortMode == sortAuto) {
            reverseOrder();
            return;
        }
        sortMode = sortAuto;
        sortAlgorithms();
    }

    void showSortMenu() {

        // Anchored at sortMenuIcon; each submenu item id is handled in onSortMenuItem.
        PopupMenu popupMenu = new PopupMenu(sortMenuIcon.getContext(), sortMenuIcon);
        Menu menu = popupMenu.getMenu();

        // The submenu headers use the ids sortVolume and sortChange; onSortMenuItem returns false
        // for them through its default case.
        SubMenu volumeMenu = menu.addSubMenu(0, sortVolume, 0, "VOLUME");
        volumeMenu.add(0, volumeOption1M, 0, "1M");
        volumeMenu.add(0, volumeOption5M, 0, "5M");
        volumeMenu.add(0, volumeOption15M, 0, "15M");
        volumeMenu.add(0, volumeOption1H, 0, "1H");
        volumeMenu.add(0, volumeOption4H, 0, "4H");
        volumeMenu.add(0, volumeOption1D, 0, "1D");

        SubMenu changeMenu = menu.addSubMenu(0, sortChange, 0, "CHANGE");
        changeMenu.add(0, changeOption1M, 0, "1M");
        changeMenu.add(0, changeOption5M, 0, "5M");
        changeMenu.add(0, changeOption15M, 0, "15M");
        changeMenu.add(0, changeOption1H, 0, "1H");
        changeMenu.add(0, changeOption4H, 0, "4H");
        changeMenu.add(0, changeOption1D, 0, "1D");

        popupMenu.setOnMenuItemClickListener(this::onSortMenuItem);

        popupMenu.show();
    }

    /**
     * smoothScrollToPosition takes an adapter position, and algorithms.size() - 1 is the last item
     * of the unfiltered list.
     */
    void scrollToEdge() {
        if (scrollDown) {
            recyclerView.smoothScrollToPosition(algorithms.size() - 1);
        } else {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Maps an item to a mode and interval; for example, changeOption15M sets sortChange with
     * changeInterval 3. It does not sort itself: the requestChangeAndVolume callback sorts once
     * fresh figures arrive. If the list is not loaded yet, that request does nothing, so the new
     * mode only takes effect at the next sort.
     */
    private boolean onSortMenuItem(MenuItem item) {

        switch (item.getItemId()) {

            case changeOption1M:
                sortMode = sortChange;
                changeInterval = 1;
                break;
            case changeOption5M:
                sortMode = sortChange;
                changeInterval = 2;
                break;
            case changeOption15M:
                sortMode = sortChange;
                changeInterval = 3;
                break;
            case changeOption1H:
                sortMode = sortChange;
                changeInterval = 4;
                break;
            case changeOption4H:
                sortMode = sortChange;
                changeInterval = 5;
                break;
            case changeOption1D:
                sortMode = sortChange;
                changeInterval = 6;
                break;

            case volumeOption1M:
                sortMode = sortVolume;
                volumeInterval = 1;
                break;
            case volumeOption5M:
                sortMode = sortVolume;
                volumeInterval = 2;
                break;
            case volumeOption15M:
                sortMode = sortVolume;
                volumeInterval = 3;
                break;
            case volumeOption1H:
                sortMode = sortVolume;
                volumeInterval = 4;
                break;
            case volumeOption4H:
                sortMode = sortVolume;
                volumeInterval = 5;
                break;
            case volumeOption1D:
                sortMode = sortVolume;
                volumeInterval = 6;
                break;

            default:
                return false;
        }
        requestChangeAndVolume();
        return false;
    }

    /**
     * The defaults are manual sort, changeInterval 4 (1H) and volumeInterval 6 (1D), and the two
     * labels are set to match them.
     */
    public void initView() {

        // The theme attribute is resolved to a resource id first, and then to a color through
        // AppUtils.getColorRes.
        int rippleAttr = AppUtils.resolveThemeAttr(context, android.R.attr.colorControlHighlight).resourceId;
        rippleColor = AppUtils.getColorRes(context, rippleAttr);

        int secondaryTextAttr = AppUtils.resolveThemeAttr(context, android.R.attr.textColorSecondary).resourceId;
        secondaryTextColor = AppUtils.getColorRes(context, secondaryTextAttr);

        primaryTextColor = AppUtils.getColorRes(context, R.color.textPrimary);
        accentColor = AppUtils.getColorRes(context, R.color.colorAccent);

        positiveColor = AppUtils.getColorRes(context, R.color.green);
        negativeColor = AppUtils.getColorRes(context, R.color.red);

        titleText.setText("MANUAL START");

        setupSearch();
        setupRecyclerView();

        sortMode = sortManual;

        changeInterval = 4;
        volumeInterval = 6;

        changeValue.setText("1H ch.");
        volumeValue.setText("1D vol.");

        sortAlgorithms();
    }

    private void requestAlgorithms() {

        subscribe(session.observeAlgorithmList(quote.quoteId), (Consumer<EventProtocol>) eventProtocol -> {

            onAlgorithmsLoaded(eventProtocol);
        });
    }

    /**
     * The whole quote.algorithmList is passed, not the filtered list, so figures are computed for
     * every algorithm of the quote.
     */
    private void requestChangeAndVolume() {

        if (!quote.isAlgorithmListLoaded) return;

        subscribe(TechnicalAnalysis.getChangeAndVolume(changeInterval,
                volumeInterval, quote.algorithmList),
                (Consumer<EventProtocol>) eventProtocol -> {
                    onChangeVolumeLoaded(eventProtocol);
                });
    }

    /**
     * Runs when YES is pressed in the dialog built by confirmStartDeal.
     */
    private void startDeal(Algorithm algorithm, View view) {
        session.sendAlgorithmStart(algorithm);
    }

    /**
     * The dialog is built but not shown here. The subscription is checked first, and
     * onDealStartResult decides whether to show it. The message reads START, then the pair, then
     * LONG or SHORT taken from quote.tradeMode, then a question mark.
     */
    private void confirmStartDeal(Algorithm algorithm) {

        String type = quote.tradeMode == Quote.TRADE_MODE_LONG ? "LONG" : "SHORT";

        String message = "START " + algorithm.pair + " " + type + " ?";

        DialogView.Builder builder = new DialogView.Builder(context).setTitle("START DEAL")
                .setMessage(message)
                .setPositiveButton("YES", view -> startDeal(algorithm, view));

        subscribe(session.observeSubscription(), (Consumer<EventProtocol>) eventProtocol -> {
            onDealStartResult(builder, eventProtocol);
        });
    }

    private void subscribeAlgorithmUpdates() {
        // Each event from eventBus goes to onAlgorithmUpdated, which filters it by quote asset and
        // trade mode.
        subscribe(eventBus, (Consumer<EventProtocol>) eventProtocol -> {
            onAlgorithmUpdated(eventProtocol);
        });
    }

    private void setupRecyclerView() {

        adapter = new AlgorithmAdapter(algorithms);

        // A single-column grid. The item animator is turned off, and every update here goes
        // through notifyDataSetChanged.
        layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int scrollExtent = recyclerView.computeVerticalScrollExtent();
                int scrollRange = recyclerView.computeVerticalScrollRange();
                int scrollOffset = recyclerView.computeVerticalScrollOffset();
                // The icon is handled only when the content range exceeds 1.25 times the visible
                // extent.
                float offset = 1.25F;

                // handle auto hide buttons
                // top
                if (dy == 0 && scrollRange > (double) scrollExtent * offset) {
                    updateExpandIcon(false, true);
                }
                // down
                else if (dy > 0) {
                    if (scrollRange > (double) scrollExtent * offset &&
                            scrollOffset + scrollExtent >= scrollRange) {
                        updateExpandIcon(true, false);
                    }
                }
                // up
                else if (dy < 0 && scrollRange > (double) scrollExtent * offset && scrollOffset == 0) {
                    updateExpandIcon(false, true);
                }
                // middle
                else if (scrollRange > (double) scrollExtent * offset) {
                    updateExpandIcon(false, false);
                }
            }
        });
    }

    private void setupSearch() {

        searchView.setOnSearchClickListener(this::onSearchOpened);

        searchView.setOnCloseListener(this::onSearchClosed);

        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String filter) {

                // getFilter first copies the current algorithms, so each keystroke filters the
                // list as it stands at that moment.
                adapter.getFilter().filter(filter);
                return false;
            }
        });
    }

    /**
     * Hiding slides the icon out. Showing a hidden icon sets the direction and slides it in. A
     * visible icon with the same direction is left alone, while a new direction hides it and then
     * slides it back in with the new arrow.
     */
    private void updateExpandIcon(boolean hide, boolean direction) {

        Runnable runnable;

        if (slideAnimator != null) return;

        if (!hide) {

            if (expandIcon.getVisibility() != View.VISIBLE) {
                scrollDown = direction;
                animateExpandIconIn();
                return;
            } else if (direction == scrollDown) {
                return;
            }

            scrollDown = direction;
            runnable = this::animateExpandIconIn;

        } else {
            runnable = null;
        }

        animateHide(runnable);
    }

    /**
     * Slides the icon back to its resting place after a 150 ms delay. showExpandIcon sets the
     * arrow from scrollDown at the start, and clearAnimator runs at the end.
     */
    private void animateExpandIconIn() {

        ViewPropertyAnimator animator = expandIcon.animate();
        slideAnimator = animator;

        animator.translationY(0);
        animator.setDuration(150);
        animator.setStartDelay(150);

        animator.withStartAction(this::showExpandIcon);
        animator.withEndAction(this::clearAnimator);
        animator.start();
    }

    /**
     * Slides the icon down by its own height, then onHideEnd marks it GONE.
     */
    private void animateHide(Runnable runnable) {

        ViewPropertyAnimator animator = expandIcon.animate();
        slideAnimator = animator;

        animator.translationY(expandIcon.getHeight());
        animator.setDuration(150);
        animator.withEndAction(() -> onHideEnd(runnable));
        animator.start();
    }

    private void showExpandIcon() {

        expandIcon.setVisibility(View.VISIBLE);

        int id;

        if (scrollDown) {
            id = R.drawable.action_down;
        } else {
            id = R.drawable.action_up;
        }

        expandIcon.setImageResource(id);
    }

    /**
     * When a runnable follows, animateExpandIconIn takes over slideAnimator, so clearAnimator runs
     * only when nothing follows.
     */
    private void onHideEnd(Runnable runnable) {

        expandIcon.setVisibility(View.GONE);

        if (runnable != null) {
            runnable.run();
        } else {
            clearAnimator();
        }
    }

    private void clearAnimator() {
        slideAnimator = null;
    }

    /**
     * Only manual mode sorts again here, which pushes the full list back to the adapter. Returning
     * false lets SearchView close as it normally does.
     */
    private boolean onSearchClosed() {

        backIcon.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);

        if (sortMode == sortManual) {
            sortAlgorithms();
        }

        return false;
    }

    private void onSearchOpened(View view) {

        backIcon.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
    }

    /**
     * Picks the comparator and the header colors for the mode: primaryTextColor marks the active
     * control, accentColor the other sort controls, and rippleColor the inactive change or volume
     * label. Change and volume sorts set ascending to false, so the comparator's order is
     * reversed. An interval outside 1 to 6 gives a null label.
     */
    private void sortAlgorithms() {

        Comparator comparator = null;

        if (sortMode == sortAuto) {
            comparator = new AlgorithmSymbolComparator();
            ascending = true;

            checkedSortIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            pairSortLabel.setTextColor(primaryTextColor);

            sortMenuIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            changeValue.setTextColor(rippleColor);
            volumeValue.setTextColor(rippleColor);

        } else if (sortMode == sortManual) {
            comparator = new AlgorithmCheckedSymbolComparator();
            ascending = true;

            checkedSortIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_ATOP);
            pairSortLabel.setTextColor(accentColor);

            sortMenuIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            changeValue.setTextColor(rippleColor);
            volumeValue.setTextColor(rippleColor);

        } else {

            ascending = false;

            checkedSortIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            pairSortLabel.setTextColor(accentColor);

            sortMenuIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_ATOP);

            if (sortMode == sortChange) {

                String text;

                comparator = new AlgorithmPriceChangeComparator();

                if (changeInterval == 1) {
                    text = "1M ch.";
                } else if (changeInterval == 2) {
                    text = "5M ch.";
                } else if (changeInterval == 3) {
                    text = "15M ch.";
                } else if (changeInterval == 4) {
                    text = "1H ch.";
                } else if (changeInterval == 5) {
                    text = "4H ch.";
                } else if (changeInterval == 6) {
                    text = "1D ch.";
                } else {
                    text = null;
                }

                volumeValue.setTextColor(rippleColor);
                changeValue.setTextColor(primaryTextColor);
                changeValue.setText(text);
            }

            if (sortMode == sortVolume) {

                String text;
                comparator = new AlgorithmVolumeComparator();

                if (volumeInterval == 1) {
                    text = "1M vol.";
                } else if (volumeInterval == 2) {
                    text = "5M vol.";
                } else if (volumeInterval == 3) {
                    text = "15M vol.";
                } else if (volumeInterval == 4) {
                    text = "1H vol.";
                } else if (volumeInterval == 5) {
                    text = "4H vol.";
                } else if (volumeInterval == 6) {
                    text = "1D vol.";
                } else {
                    text = null;
                }

                volumeValue.setText(text);
                volumeValue.setTextColor(primaryTextColor);

                changeValue.setTextColor(rippleColor);
            }
        }

        // Sorts the shared list in place, then the adapter gets a copy through replaceItems.
        Collections.sort(algorithms, comparator);

        if (!ascending) {
            sortIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_down));
            Collections.reverse(algorithms);

        } else {
            sortIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_up));
        }

        adapter.replaceItems(algorithms);
    }

    /**
     * Flips the list and the arrow without calling a comparator, so any order already set is kept
     * and mirrored.
     */
    void reverseOrder() {

        if (ascending) {
            ascending = false;
            sortIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_down));
        } else {
            ascending = true;
            sortIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_up));
        }

        Collections.reverse(algorithms);
        adapter.replaceItems(algorithms);
    }

    /**
     * On an error the message is shown and isAlgorithmListLoaded stays false. On success the list
     * is filtered again and shown unsorted until the change and volume callback calls
     * sortAlgorithms.
     */
    private void onAlgorithmsLoaded(EventProtocol eventProtocol) {

        if (eventProtocol.errorMessage != null) {
            BaseActivity.showLongMessage(eventProtocol.errorMessage);
            return;
        }

        quote.isAlgorithmListLoaded = true;
        filterAlgorithms();

        adapter.replaceItems(algorithms);
        requestChangeAndVolume();
    }

    /**
     * Sorting waits for these figures so the change and volume comparators see the new values.
     */
    private void onChangeVolumeLoaded(EventProtocol eventProtocol) {

        if (eventProtocol.errorMessage != null) {

            BaseActivity.showLongMessage(eventProtocol.errorMessage);

        } else {
            sortAlgorithms();
        }
    }

    /**
     * Events for another quote asset or trade mode are ignored. A listed algorithm is dropped only
     * once it is started, so a change of state alone leaves it in place. An unlisted one is added
     * and sorted in only if it is not started and is neutral. contains and remove rely on
     * Algorithm.equals.
     */
    private void onAlgorithmUpdated(EventProtocol eventProtocol) {

        Algorithm algorithm = eventProtocol.algorithm;

        if (algorithm == null) return;

        if (!quote.quoteAsset.equals(algorithm.quoteAsset)) return;

        if (quote.tradeMode != algorithm.tradeMode) return;

        if (algorithms.contains(algorithm)) {

            if (algorithm.isStart) {
                algorithms.remove(algorithm);
                adapter.replaceItems(algorithms);
            }
        } else {
            if (!algorithm.isStart && algorithm.state == Algorithm.STATE_NEUTRAL) {
                algorithms.add(algorithm);
                sortAlgorithms();
            }
        }
    }

    /**
     * The local flag flips only after the server accepts the request from toggleChecked.
     */
    private void onCheckResult(Algorithm algorithm, EventProtocol eventProtocol) {

        if (eventProtocol.errorMessage != null) {

            BaseActivity.showLongMessage(eventProtocol.errorMessage);
            return;
        }

        algorithm.isChecked = !algorithm.isChecked;
        adapter.notifyDataSetChanged();
    }

    /**
     * The confirmation dialog is shown only while session.subscriptionTimestamp lies in the
     * future; otherwise drawerController.onStatus is called with 104.
     */
    private void onDealStartResult(DialogView.Builder builder, EventProtocol eventProtocol) {

        if (eventProtocol.errorMessage != null) {

            BaseActivity.showLongMessage(eventProtocol.errorMessage);
            return;
        }

        if (session.subscriptionTimestamp > System.currentTimeMillis()) {
            BaseActivity.showDialog(builder.getDialog());
        } else {
            drawerController.onStatus(104);
        }
    }

    /**
     * For example, a change of -1.50 shows -1.50% in negativeColor and 2.3 shows +2.3% in
     * positiveColor. A zero change shows its plain digits, with no sign or percent, in
     * positiveColor. A null change or volume shows --.--.
     */
    private void bindHolder(AlgorithmAdapter.AlgorithmHolder holder, Algorithm algorithm) {

        int color = algorithm.isChecked ? accentColor : rippleColor;
        holder.checkIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        holder.symbolText.setText(algorithm.pair);

        BigDecimal change = algorithm.priceChange;

        if (change == null) {
            holder.changeText.setText("--.--");
        } else {

            String text;
            int textColor;

            if (change.compareTo(BigDecimal.ZERO) < 0) {
                text = "-" + change.abs().toPlainString() + "%";
                textColor = negativeColor;
            } else {

                if (algorithm.priceChange.compareTo(BigDecimal.ZERO) > 0) {
                    text = "+" + change.toPlainString() + "%";
                } else {
                    text = algorithm.priceChange.toPlainString();
                }
                textColor = positiveColor;
            }

            holder.changeText.setTextColor(textColor);
            holder.changeText.setText(text);
        }

        BigDecimal volume = algorithm.volume;

        if (volume == null) {
            holder.volumeText.setText("--.--");
        } else {
            holder.volumeText.setText(volume.toPlainString());
        }
    }

    /**
     * Unchecking is refused when fewer checked algorithms than dealsCount would remain. For
     * example, with dealsCount 3 and 3 checked, checkedCount is 2 and 3 > 2 refuses; with 4
     * checked, 3 > 3 fails and unchecking goes ahead. Checking is never blocked here.
     */
    private void toggleChecked(Algorithm algorithm) {

        int dealsCount = quote.dealsCount;
        int checkedCount = quote.getCheckedAlgorithmCount() - 1;

        if (algorithm.isChecked && dealsCount > checkedCount) {
            AppUtils.showToast(context, "can't uncheck, deals count = " + dealsCount, Toast.LENGTH_SHORT);
            return;
        }

        // The request carries only the id and the target flag; the local isChecked changes in
        // onCheckResult.
        Settings settings = new Settings();
        settings.algorithmId = algorithm.algorithmId;
        settings.isChecked = !algorithm.isChecked;

        subscribe(session.observeAlgorithmSettings(settings), (Consumer<EventProtocol>) eventProtocol -> {
            onCheckResult(algorithm, eventProtocol);
        });
    }

    /**
     * Keeps its own copy of the rows. replaceItems swaps that copy, and filter results overwrite
     * it in place. filterSource is the snapshot that getFilter takes.
     */
    private class AlgorithmAdapter extends RecyclerView.Adapter<BaseViewHolder>
            implements Filterable {

        List<Algorithm> items;
        private List<Algorithm> filterSource;

        public AlgorithmAdapter(List<Algorithm> items) {
            this.items = new ArrayList<>(items);
        }

        private void replaceItems(List<Algorithm> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_algorithm_start_deal, parent, false);

            return new AlgorithmHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // The filter reads a copy taken here on the UI thread, where algorithms is sorted and
            // changed in place.
            filterSource = new ArrayList<>(algorithms);
            return itemFilter;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            Algorithm algorithm = items.get(position);
            bindHolder((AlgorithmHolder) holder, algorithm);
        }

        /**
         * performFiltering reads only filterSource. It matches a trimmed, lower-cased prefix
         * against each symbol without regard to case, so eth matches a symbol ETHBTC but not
         * BTCETH. An empty or null query keeps everything. The rows display pair, while matching
         * uses symbol.
         */
        private Filter itemFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<Algorithm> list = new ArrayList<>();

                if (constraint == null || constraint.length() == 0) {

                    list.addAll(filterSource);

                } else {

                    String filter = constraint.toString().toLowerCase().trim();

                    for (Algorithm item : filterSource) {

                        if (item.symbol.toLowerCase().startsWith(filter)) {
                            list.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = list;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Overwrites the shown rows, so the view keeps the filtered subset until the next
                // replaceItems.
                items.clear();
                items.addAll((List<Algorithm>) results.values);
                notifyDataSetChanged();
            }
        };

        /**
         * The row is looked up in items, the list currently shown, which may be filtered.
         * NO_POSITION, which comes during pending layout changes, is skipped.
         */
        class AlgorithmHolder extends BaseViewHolder implements View.OnClickListener {

            public AlgorithmHolder(View itemView) {
                super(itemView);

                holderRoot = itemView.findViewById(R.id.root);
                checkIcon = itemView.findViewById(R.id.btn_check);
                symbolText = itemView.findViewById(R.id.tv_symbol);
                volumeText = itemView.findViewById(R.id.tv_volume_value);
                changeText = itemView.findViewById(R.id.tv_change_value);
                startDealText = itemView.findViewById(R.id.tv_start_deal);

                checkIcon.setOnClickListener(this);
                startDealText.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                Algorithm algorithm = items.get(position);

                switch (view.getId()) {

                    case R.id.btn_check:

                        // Exceptions from toggleChecked are logged through AppUtils.printError
                        // instead of escaping the click handler.
                        try {
                            toggleChecked(algorithm);
                        } catch (Exception e) {
                            AppUtils.printError(e);
                        }

                        break;

                    case R.id.tv_start_deal:

                        confirmStartDeal(algorithm);
                        break;
                }
            }
        }
    }
}
