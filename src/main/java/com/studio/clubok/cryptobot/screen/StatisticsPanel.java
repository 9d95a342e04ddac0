/*
 * Shows profit per asset over a chosen day, week, 30-day or 365-day window ending now, with
 * sorting, a reset and a floating scroll button. loadStatistics turns the period into a time
 * window and runs session.observeHistory through buildStatistics on the stream. onStatisticsLoaded
 * then swaps in the new list and calls sortStatistics, which reorders it and refreshes the
 * adapter. The statistics list is shared by the adapter, the sort toggles, the reset and the row
 * click, and each change to it is followed by notifyDataSetChanged. setupViews must run before the
 * first result arrives, since sorting uses the adapter and colors it creates. A scroll listener
 * drives updateToggleBar, whose animator field blocks new button animations until the current one
 * ends.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.GravityCompat;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseViewHolder;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.bot.Statistics;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.sort.StatisticsAssetComparator;
import com.studio.clubok.cryptobot.sort.StatisticsPercentComparator;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class StatisticsPanel extends BaseFrameView {

    private int secondaryTextColor;
    private int primaryTextColor;
    private int accentColor;
    private int greenColor;
    private int redColor;

    private List<Statistics> statistics;

    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * True when the scroll button shows the down arrow and scrollToEdge jumps to the last row;
     * false means the up arrow and the first row. Only updateToggleBar changes it.
     */
    private boolean menuExpanded = true;
    /**
     * Chooses the comparator in sortStatistics; reset to false on every period change, so a reload
     * sorts by percent.
     */
    private boolean sortByAsset = false;
    /**
     * Mirrors the sort arrow: true shows action_up, false shows action_down.
     */
    private boolean sortDescending = false;
    /**
     * Non-null while a scroll-button animation runs; updateToggleBar ignores calls until
     * clearAnimator runs at the end of the chain.
     */
    private ViewPropertyAnimator animator;

    /**
     * These values are both the periodType codes and the popup menu item ids, so onPeriodSelected
     * can store the clicked id directly.
     */
    private final int periodDay = 1;
    private final int periodWeek = 2;
    private final int periodMonth = 3;
    private final int periodYear = 4;

    private int periodType;

    TextView titleText;

    TextView periodText;

    TextView headerLabel;

    ImageView sortArrow;

    ImageView homeButton;

    RecyclerView recyclerView;

    ImageView scrollButton;

    public StatisticsPanel(Context context, BaseActivity baseActivity) {
        super(context, baseActivity);
    }

    // Groups the profit of the loaded deals by asset, for both the base and the quote side.
    static EventProtocol buildStatistics(EventProtocol event) {
        List<Statistics> statisticsList = new ArrayList<>();
        List<Deal> deals = event.dealList;

        if (deals != null) {
            long timeStart = event.timeStart;
            long timeEnd = event.timeEnd;
            Map<String, Statistics> statisticsByAsset = new HashMap<>();

            for (Deal deal : deals) {
                String baseAsset = deal.baseAsset;
                BigDecimal totalBaseQuantity = deal.totalBaseQuantity;
                BigDecimal profitBaseQuantity = deal.profitBaseQuantity;

                // An entry is created only by the first deal for the asset that has a positive
                // total and a profit. Its total becomes the starting quantity, and the list keeps
                // first-appearance order. Earlier deals for that asset that failed these checks
                // are not counted.
                if (!statisticsByAsset.containsKey(baseAsset) && totalBaseQuantity != null
                        && totalBaseQuantity.compareTo(BigDecimal.ZERO) > 0 && profitBaseQuantity != null) {
                    Statistics baseStatistics = new Statistics(baseAsset, timeStart, timeEnd, totalBaseQuantity);
                    statisticsByAsset.put(baseAsset, baseStatistics);
                    statisticsList.add(baseStatistics);
                }

                // Runs for the creating deal and for every later deal of the asset. Example: two
                // BTC-base deals with totals 1 and 2 and profits 0.1 and 0.2 give one BTC entry
                // that starts at 1 and receives both profits.
                if (statisticsByAsset.containsKey(baseAsset)) {
                    statisticsByAsset.get(baseAsset).addQuantity(profitBaseQuantity, deal);
                }

                String quoteAsset = deal.quoteAsset;
                BigDecimal totalQuoteQuantity = deal.totalQuoteQuantity;
                BigDecimal profitQuoteQuantity = deal.profitQuoteQuantity;

                if (!statisticsByAsset.containsKey(quoteAsset) && totalQuoteQuantity != null
                        && totalQuoteQuantity.compareTo(BigDecimal.ZERO) > 0 && profitQuoteQuantity != null) {
                    Statistics quoteStatistics = new Statistics(quoteAsset, timeStart, timeEnd, totalQuoteQuantity);
                    statisticsByAsset.put(quoteAsset, quoteStatistics);
                    statisticsList.add(quoteStatistics);
                }

                if (statisticsByAsset.containsKey(quoteAsset)) {
                    statisticsByAsset.get(quoteAsset).addQuantity(profitQuoteQuantity, deal);
                }
            }
        }

        // Always set, so a null deal list yields an empty list rather than null.
        event.statisticsList = statisticsList;
        return event;
    }

    @Override
    public boolean isReady() {
        // Returns false after clearing the action view; goBack reuses this.
        BaseActivity.clearActionView();
        return false;
    }

    @Override
    public void onAttached() {
        loadStatistics();
    }

    @Override
    public void setup() {
        // Week is the default window; the list starts empty so the adapter and scrollToEdge have
        // something to read before the first load.
        periodType = periodWeek;
        statistics = new ArrayList<>();
    }

    @Override
    public void onRelease() {

    }

    public void setupViews() {
        int textSecondaryAttr = AppUtils.resolveThemeAttr(context, android.R.attr.textColorSecondary).resourceId;

        secondaryTextColor = AppUtils.getColorRes(context, textSecondaryAttr);
        primaryTextColor = AppUtils.getColorRes(context, R.color.textPrimary);
        accentColor = AppUtils.getColorRes(context, R.color.colorAccent);
        greenColor = AppUtils.getColorRes(context, R.color.green);
        redColor = AppUtils.getColorRes(context, R.color.red);

        titleText.setText("Statistics");
        periodText.setTextColor(AppUtils.getColorRes(context, R.color.textPrimary));

        setupRecyclerView();
    }

    void goBack() {
        isReady();
    }

    void onResetClicked() {
        showResetDialog();
    }

    private void showResetDialog() {
        BaseActivity.showDialog(new DialogView.Builder(context)
                .setTitle("Reset statistics")
                .setMessage("Information about deals for the selected period will be deleted.\nDelete information?")
                .setPositiveButton("YES", this::onResetConfirmed)
                .getDialog());
    }

    private void onResetConfirmed(View view) {

        long periodStartTime = 0;
        long currentTime = System.currentTimeMillis();

        // Same window as loadStatistics: for a week, now minus 604,800,000 ms. An unknown period
        // leaves the start at 0, so the range runs from the epoch.
        if (periodType == periodDay) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(1);
        } else if (periodType == periodWeek) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(7);
        } else if (periodType == periodMonth) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(30);
        } else if (periodType == periodYear) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(365);
        }

        // The list is cleared locally instead of reloading, and the scroll button is hidden since
        // nothing is left to scroll.
        session.deleteDeals(periodStartTime, currentTime);
        statistics.clear();

        updateToggleBar(true, false);
        adapter.notifyDataSetChanged();
    }

    void scrollToEdge() {
        if (menuExpanded) {
            // The down arrow (expanded) means jump to the last row; the up arrow means jump to the
            // first.
            recyclerView.smoothScrollToPosition(statistics.size() - 1);
        } else {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * The first tap switches to asset sorting. Later taps only flip the direction.
     */
    void toggleSortMode() {
        if (sortByAsset) {
            toggleSortDirection();
        } else {
            sortByAsset = true;
            sortStatistics();
        }
    }

    void toggleSortDirection() {
        // Reversing the already sorted list flips the order without sorting again; the arrow is
        // updated to match.
        if (sortDescending) {
            sortDescending = false;
            sortArrow.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_down));
        } else {
            sortDescending = true;
            sortArrow.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_up));
        }

        Collections.reverse(statistics);
        adapter.notifyDataSetChanged();
    }

    void showPeriodMenu() {
        // Anchored to the period label, so the menu opens at it.
        PopupMenu popupMenu = new PopupMenu(periodText.getContext(), periodText);
        Menu menu = popupMenu.getMenu();
        menu.add(0, periodDay, 0, "DAY");
        menu.add(0, periodWeek, 0, "WEEK");
        menu.add(0, periodMonth, 0, "MONTH");
        menu.add(0, periodYear, 0, "YEAR");

        popupMenu.setOnMenuItemClickListener(this::onPeriodSelected);
        popupMenu.show();
    }

    private boolean onPeriodSelected(MenuItem item) {
        // A new period always starts in percent mode; returning false leaves the click unconsumed.
        sortByAsset = false;
        periodType = item.getItemId();
        loadStatistics();

        return false;
    }

    private void loadStatistics() {

        long periodStartTime = 0;
        long currentTime = System.currentTimeMillis();

        // Windows are fixed lengths back from now: 1, 7, 30 or 365 days; an unknown period keeps
        // the start at 0.
        if (periodType == periodDay) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(1);
        } else if (periodType == periodWeek) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(7);
        } else if (periodType == periodMonth) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(30);
        } else if (periodType == periodYear) {
            periodStartTime = currentTime - TimeUnit.DAYS.toMillis(365);
        }

        // buildStatistics runs as a map step on the history stream, so the callback receives the
        // event with statisticsList already filled.
        subscribe(session.observeHistory(periodStartTime, currentTime)
                .map(StatisticsPanel::buildStatistics), (Consumer<EventProtocol>) (EventProtocol event) -> {
            onStatisticsLoaded(event);
        });
    }

    private void onStatisticsLoaded(EventProtocol event) {

        String error = event.errorMessage;

        // The list reference is replaced, not copied, and then sorted in place in the current
        // mode; on error the old rows stay shown.
        if (error == null) {
            statistics.clear();
            statistics = event.statisticsList;
            sortStatistics();
        } else {
            BaseActivity.showLongMessage(error);
        }
    }

    private void setupRecyclerView() {
        adapter = new StatisticsAdapter();
        // A one-span grid, giving a single column. Item animations are turned off so the full
        // refreshes after a sort or reset do not animate.
        layoutManager = new GridLayoutManager(context, 1);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int viewHeight = StatisticsPanel.this.recyclerView.computeVerticalScrollExtent();
                int childrenHeight = StatisticsPanel.this.recyclerView.computeVerticalScrollRange();
                int scrollPosition = StatisticsPanel.this.recyclerView.computeVerticalScrollOffset();

                // The button logic works only when the content exceeds 1.25 times the visible
                // height: for a 1000 px view a range of 1300 qualifies and 1200 does not. A call
                // with zero dy shows the button with the down arrow.
                if (dy == 0) {
                    boolean scrollAllowed = viewHeight * 1.25 < childrenHeight;
                    if (scrollAllowed) {
                        updateToggleBar(false, true);
                    }
                    return;
                }

                // Scrolling up: at the very top the button shows the down arrow (jump to the end);
                // elsewhere it shows the up arrow (jump to the start).
                if (dy < 0) {
                    boolean scrollAllowed = viewHeight * 1.25 < childrenHeight;
                    if (scrollAllowed && scrollPosition == 0) {
                        updateToggleBar(false, true);
                    } else if (viewHeight * 1.25 < childrenHeight) {
                        updateToggleBar(false, false);
                    }
                    return;
                }

                // Scrolling down hides the button only once the bottom is reached, when extent
                // plus offset covers the range; between the two ends nothing changes.
                boolean scrollAllowed = viewHeight * 1.25 < childrenHeight;
                if (scrollAllowed && (viewHeight + scrollPosition) >= childrenHeight) {
                    updateToggleBar(true, false);
                }
            }
        });

    }

    private void animateShow() {
        // Slides back to its resting position after a 150 ms delay. The start action makes it
        // visible and picks the arrow, and the end action releases the animator lock.
        animator = scrollButton.animate();
        animator.translationY(0);
        animator.setDuration(150);
        animator.setStartDelay(150);
        animator.withStartAction(this::showToggleArrow);
        animator.withEndAction(this::clearAnimator);
        animator.start();
    }

    private void animateHide(Runnable afterAction) {
        animator = scrollButton.animate();
        // Slides down by its own height; onHideEnd then hides it and either chains afterAction or
        // releases the lock.
        animator.translationY(scrollButton.getHeight());
        animator.setDuration(150);
        animator.withEndAction(() -> onHideEnd(afterAction));
        animator.start();
    }

    private void onHideEnd(Runnable afterAction) {
        scrollButton.setVisibility(View.GONE);

        // When afterAction is animateShow, the lock is not cleared here, because animateShow
        // replaces the animator and clears it at its own end.
        if (afterAction != null) {
            afterAction.run();
        } else {
            clearAnimator();
        }
    }

    private void clearAnimator() {
        animator = null;
    }

    private void showToggleArrow() {
        scrollButton.setVisibility(View.VISIBLE);
        // Down arrow when expanded, matching scrollToEdge's jump to the last row.
        int arrowRes = menuExpanded ? R.drawable.action_down : R.drawable.action_up;
        scrollButton.setImageResource(arrowRes);
    }

    private void updateToggleBar(boolean hide, boolean scrollingUp) {
        // Calls made during a running animation are dropped, not queued.
        if (animator != null) {
            return;
        }

        if (hide) {
            animateHide(null);
            return;
        }

        // A hidden button adopts the requested direction and slides in.
        if (scrollButton.getVisibility() != View.VISIBLE) {
            menuExpanded = scrollingUp;
            animateShow();
            return;
        }

        // If the button is visible and the direction is the same, nothing happens. A different
        // direction hides the button and shows it again, so the arrow swaps while it is off
        // screen.
        if (scrollingUp == menuExpanded) {
            return;
        }

        menuExpanded = scrollingUp;
        animateHide(this::animateShow);
    }

    /**
     * In asset mode the sorted order is kept and the arrow points up. In period mode the list is
     * reversed and the arrow points down. The active header is drawn in the accent color, and the
     * period label is refreshed only in period mode.
     */
    private void sortStatistics() {
        Comparator<Statistics> comparator;

        if (sortByAsset) {
            comparator = new StatisticsAssetComparator();
            sortDescending = true;
            headerLabel.setTextColor(primaryTextColor);
            periodText.setTextColor(accentColor);
        } else {
            comparator = new StatisticsPercentComparator();

            // Stays null, which clears the label, if periodType matches no known period.
            String periodLabel = null;
            if (periodType == periodDay) {
                periodLabel = "DAY";
            } else if (periodType == periodWeek) {
                periodLabel = "WEEK";
            } else if (periodType == periodMonth) {
                periodLabel = "MONTH";
            } else if (periodType == periodYear) {
                periodLabel = "YEAR";
            }

            sortDescending = false;
            periodText.setText(periodLabel);
            headerLabel.setTextColor(accentColor);
            periodText.setTextColor(primaryTextColor);
        }

        // The list is sorted in comparator order; only percent mode reverses it afterwards.
        Collections.sort(statistics, comparator);

        if (!sortDescending) {
            sortArrow.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_down));
            Collections.reverse(statistics);
        } else {
            sortArrow.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_up));
        }

        adapter.notifyDataSetChanged();
    }


    private class StatisticsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemCount() {
            // Returns 0 when the list is null.
            return statistics == null ? 0 : statistics.size();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            StatisticsHolder statisticsHolder = (StatisticsHolder) holder;
            bindHolder(statisticsHolder, position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View holderView = inflater.inflate(R.layout.holder_statstics, parent, false);
            return new StatisticsHolder(holderView);
        }

        class StatisticsHolder extends BaseViewHolder implements View.OnClickListener {

            public StatisticsHolder(View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.root);
                symbolText = itemView.findViewById(R.id.tv_symbol);
                startText = itemView.findViewById(R.id.tv_start);
                profitText = itemView.findViewById(R.id.tv_profit);
                tradesCountText = itemView.findViewById(R.id.tv_trades_count);
                percentText = itemView.findViewById(R.id.tv_percent);

                rootView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();

                // NO_POSITION means the row is no longer tied to adapter data, such as during a
                // pending refresh, so the click is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // The position indexes the panel's current list, which the adapter also reads.
                Statistics statistics = StatisticsPanel.this.statistics.get(position);

                switch (view.getId()) {
                    case R.id.root:
                        openDetails(statistics);
                        break;
                }
            }
        }

    }

    private void bindHolder(StatisticsAdapter.StatisticsHolder holder, int position) {
        Statistics statistics = this.statistics.get(position);
        String asset = statistics.asset;

        holder.symbolText.setText(asset);
        // The trade count is the number of deals added to this asset in buildStatistics.
        holder.tradesCountText.setText(String.valueOf(statistics.deals.size()));
        holder.startText.setText(statistics.startQuantity.toPlainString());

        BigDecimal profit = statistics.profitQuantity;
        String profitString;

        // Positive values get a leading plus and zero is shown plain, both in green; negatives
        // keep their own minus and are red. Example: 0.5 gives +0.5 in green, and -0.5 gives -0.5
        // in red.
        if (profit.compareTo(BigDecimal.ZERO) >= 0) {
            if (profit.compareTo(BigDecimal.ZERO) > 0) {
                profitString = "+" + profit.toPlainString();
            } else {
                profitString = profit.toPlainString();
            }

            holder.profitText.setTextColor(greenColor);
        } else {
            profitString = profit.toPlainString();
            holder.profitText.setTextColor(redColor);
        }

        holder.profitText.setText(profitString);

        BigDecimal percent = statistics.percent;
        String percentString;

        // Same rule with a percent suffix: 12.3 gives +12.3 %, and 0 gives 0 %.
        if (percent.compareTo(BigDecimal.ZERO) >= 0) {
            if (percent.compareTo(BigDecimal.ZERO) > 0) {
                percentString = "+" + percent.toPlainString() + " %";
            } else {
                percentString = percent.toPlainString() + " %";
            }

            holder.percentText.setTextColor(greenColor);
        } else {
            percentString = percent.toPlainString() + " %";
            holder.percentText.setTextColor(redColor);
        }

        holder.percentText.setText(percentString);
    }

    private void openDetails(Statistics statistics) {
        TradeLogView historyDealsView = TradeLogScreen.createDealsScreen(context, this, statistics);
        // END is resolved to an absolute side from the layout direction, so the details slide in
        // from the right in left-to-right layouts and from the left in right-to-left ones.
        Transition slideTransition = new Slide(GravityCompat.getAbsoluteGravity(
                Gravity.END, getResources().getConfiguration().getLayoutDirection()));
        // Only the details view is animated by this transition.
        slideTransition.addTarget(historyDealsView);
        BaseActivity.showActionView(historyDealsView, slideTransition);
    }
}
