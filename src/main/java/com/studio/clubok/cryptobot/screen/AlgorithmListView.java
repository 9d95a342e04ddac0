/*
 * Shows the trading algorithms of one quote asset as a searchable, sortable list in which each row
 * can be switched on or off or opened for its settings. On first attach the list is requested from
 * the session for the quote, and then change and volume figures are requested for the chosen
 * periods. Each successful reply re-sorts the list and rebinds the rows through the adapter.
 * Sorting, reversing and checking act in place on quote.algorithmList, while the adapter keeps its
 * own copy that the search filter narrows. A select-all control sends one batched settings request
 * after a one-second wait, and a bottom panel slides in and out as the scroll position changes.
 * initViews must run before onAttached, because it creates the adapter that the later steps use.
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

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseViewHolder;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.bot.ta.TechnicalAnalysis;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.protocol.Settings;
import com.studio.clubok.cryptobot.sort.AlgorithmCheckedSymbolComparator;
import com.studio.clubok.cryptobot.sort.AlgorithmPriceChangeComparator;
import com.studio.clubok.cryptobot.sort.AlgorithmSymbolComparator;
import com.studio.clubok.cryptobot.sort.AlgorithmVolumeComparator;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.graphics.PorterDuff.Mode.SRC_ATOP;

/**
 * Screen for one Quote; the sort mode, the period indices and the panel state live here, and the
 * adapter renders from them.
 */
@SuppressLint("ViewConstructor")
public class AlgorithmListView extends BaseFrameView {

    ConstraintLayout toolbar;
    ImageView backIcon;
    TextView titleText;
    SearchView searchView;
    ImageView selectAllIcon;
    RecyclerView listView;
    ImageView bottomPanel;
    ImageView sortIcon;
    TextView sortLabel;
    ImageView periodButton;
    ImageView sortDirectionIcon;
    TextView periodText;
    TextView changeLabel;

    private Quote quote;

    /**
     * The same list object as quote.algorithmList, assigned in updateAnyChecked, so every in-place
     * sort or reverse also reorders the quote's list.
     */
    private List<Algorithm> algorithms;

    private int iconColor;
    private int primaryTextColor;
    private int accentColor;
    private int greenColor;
    private int redColor;
    @SuppressWarnings("unused")
    private int secondaryColor;

    /**
     * True when at least one algorithm is checked; the select-all icon and toggleAllAlgorithms
     * both read it.
     */
    private boolean anyChecked = false;
    /**
     * True while the panel arrow points down; scrollToEdge then scrolls to the last row, otherwise
     * to the first.
     */
    private boolean panelExpanded = true;
    private boolean ascending = false;

    /**
     * Stays 0 until initViews selects name sort.
     */
    private int sortMode = 0;
    private final int sortModeName = 1;
    private final int sortModePair = 2;
    /**
     * sortModeChangePeriod and sortModeVolumePeriod also serve as the ids of the two submenu
     * headers in showPeriodMenu.
     */
    private final int sortModeChangePeriod = 3;
    private final int sortModeVolumePeriod = 4;

    /**
     * Period index from 1 to 6, meaning 1M, 5M, 15M, 1H, 4H and 1D; menu ids 10 to 15 map to 1 to
     * 6 in order.
     */
    private int changePeriod = 0;
    private final int changePeriodMenuId1 = 10;
    private final int changePeriodMenuId2 = 11;
    private final int changePeriodMenuId3 = 12;
    private final int changePeriodMenuId4 = 13;
    private final int changePeriodMenuId5 = 14;
    private final int changePeriodMenuId6 = 15;

    /**
     * Same 1 to 6 scale as changePeriod, set by menu ids 20 to 25.
     */
    private int volumePeriod = 0;
    private final int volumePeriodMenuId1 = 20;
    private final int volumePeriodMenuId2 = 21;
    private final int volumePeriodMenuId3 = 22;
    private final int volumePeriodMenuId4 = 23;
    private final int volumePeriodMenuId5 = 24;
    private final int volumePeriodMenuId6 = 25;

    private AlgorithmAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Holds only the select-all request; single toggles and loads go through subscribe() instead.
     */
    private io.reactivex.disposables.Disposable subscription;

    /**
     * Non-null while a panel animation runs, including the whole hide-then-show chain;
     * animatePanelScroll drops calls until it is cleared.
     */
    private ViewPropertyAnimator panelAnimator;

    /**
     * updateAnyChecked binds algorithms here, before any view exists, so anyChecked starts from
     * the flags already stored on the quote.
     */
    public AlgorithmListView(Context context, BaseFrameView parent, Quote quote) {
        super(context, parent);
        this.quote = quote;
        updateAnyChecked();
    }

    @Override
    public boolean isReady() {
        // While search is open, back only collapses it, and the view stays.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            return false;
        }

        // GravityCompat turns START into LEFT or RIGHT, so the view slides out to the left in
        // left-to-right layouts and to the right in right-to-left ones.
        Transition transition = new Slide(androidx.core.view.GravityCompat.getAbsoluteGravity(Gravity.START, getResources()
                .getConfiguration().getLayoutDirection()));

        transition.addTarget(root);

        BaseActivity.showBackwardView(root, transition);

        // Always false, so the caller never closes the view itself; the backward transition above
        // does that.
        return false;
    }

    @Override
    public void setup() {}

    @Override
    public void onAttached() {
        // The loaded flag lives on the Quote, so reopening the view for the same quote skips the
        // list request and only refreshes rows and figures.
        if (!quote.isAlgorithmListLoaded) {
            loadAlgorithms();
        } else {
            adapter.notifyDataSetChanged();
            loadChangeAndVolume();
        }
    }

    @Override
    public void onRelease() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    void onBackRequest() {
        isReady();
    }

    public void initViews() {
        // Uses the resource id that the theme attribute points to, not the raw attribute value.
        int selectableBackground = AppUtils.resolveThemeAttr(context, android.R.attr.colorControlHighlight).resourceId;
        iconColor = AppUtils.getColorRes(context, selectableBackground);

        @SuppressLint("PrivateResource") int textColorSecondary = AppUtils.resolveThemeAttr(context, android.R.attr.textColorSecondary).resourceId;
        secondaryColor = AppUtils.getColorRes(context, textColorSecondary);

        primaryTextColor = AppUtils.getColorRes(context, R.color.textPrimary);
        accentColor = AppUtils.getColorRes(context, R.color.colorAccent);
        greenColor = AppUtils.getColorRes(context,R.color.green);
        redColor = AppUtils.getColorRes(context, R.color.red);

        titleText.setText(quote.quoteAsset);

        // setupRecyclerView has to run before applySortMode below, because applySortMode calls
        // adapter.replaceItems.
        setupSearch();
        refreshSelectAllIcon();
        setupRecyclerView();

        sortMode = sortModeName;

        // Indices 4 and 6 are 1H and 1D, which matches the two labels set just below.
        changePeriod = 4;
        volumePeriod = 6;

        changeLabel.setText("1H ch.");
        periodText.setText("1D vol.");

        applySortMode();
    }

    @SuppressWarnings("ConstantConditions")
    void toggleAllAlgorithms() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();

        // Taken from the icon state and not from anyChecked, because the icon changes only after a
        // successful reply; a second tap within the second cancels the pending request and
        // restarts the wait with the same value.
        anyChecked = !selectAllIcon.isActivated();

        List<Settings> payload = new ArrayList<>();

        for (Algorithm algorithm: algorithms) {
            Settings settings = new Settings();

            settings.algorithmId = algorithm.algorithmId;
            settings.isChecked = anyChecked;

            payload.add(settings);
        }

        // With no algorithms nothing is sent and the icon stays as it is.
        if (payload.isEmpty())
            return;

        // RxJava's delay emits on its computation scheduler by default, so the reply arrives off
        // the UI thread.
        subscription = io.reactivex.Observable.just(payload)
                .delay(1, TimeUnit.SECONDS)
                .flatMap(this::buildToggleRequest)
                .subscribe(this::onAllToggleResult);
    }

    private io.reactivex.ObservableSource<EventProtocol> buildToggleRequest(List<Settings> req) {
        return session.observeAlgorithmSettingsList(req);
    }

    private void onAllToggleResult(@NonNull final EventProtocol data) {
        // Moves the UI update onto the view's thread.
        post(() -> onAllToggled(data));
    }

    private void onAllToggled(@NonNull EventProtocol data) {
        String errorMsg = data.errorMessage;

        if (errorMsg == null) {
            // anyChecked still holds the target value chosen when the icon was tapped.
            if (!anyChecked) {
                selectAllIcon.setActivated(false);
                selectAllIcon.setColorFilter(iconColor, SRC_ATOP);
            } else {
                selectAllIcon.setActivated(true);
                selectAllIcon.setColorFilter(accentColor, SRC_ATOP);
            }

            for (Algorithm algorithm: algorithms) {
                algorithm.isChecked = anyChecked;
            }

            // replaceItems copies the full list, which also drops any search filter that was
            // applied.
            adapter.replaceItems(algorithms);
        } else {
            BaseActivity.showLongMessage(errorMsg);
        }
    }

    private void toggleAlgorithm(Algorithm algorithm) {
        // Sends the negated flag; the local flag changes only once the server confirms, in
        // onAlgorithmToggled.
        boolean checked = !algorithm.isChecked;

        Settings settings = new Settings();

        settings.algorithmId = algorithm.algorithmId;
        settings.isChecked = checked;

        subscribe(session.observeAlgorithmSettings(settings), (Consumer<EventProtocol>) protocol -> onAlgorithmToggled(algorithm, protocol));
    }

    private void onAlgorithmToggled(Algorithm algorithm, @NonNull EventProtocol data) {
        String errorMsg = data.errorMessage;

        if (errorMsg == null) {
            // Flips the stored flag on success, which gives the value that was sent.
            algorithm.isChecked = !algorithm.isChecked;

            adapter.notifyDataSetChanged();
            // Re-derives the select-all icon, e.g. unchecking the last checked algorithm turns it
            // off.
            refreshSelectAllIcon();
        } else {
            BaseActivity.showLongMessage(errorMsg);
        }
    }

    private void openAlgorithmSettings(Algorithm algorithm) {
        BaseActivity.showBackwardView(AlgorithmStartContainer.create(context, this, algorithm), null);
    }

    void scrollToEdge() {
        if (panelExpanded) {
            listView.smoothScrollToPosition(algorithms.size() - 1);
        } else {
            listView.smoothScrollToPosition(0);
        }
    }

    void showPeriodMenu() {
        @SuppressLint("RestrictedApi") PopupMenu popupMenu = new PopupMenu(periodButton.getContext(), periodButton);
        Menu menu = popupMenu.getMenu();

        // Header ids 4 and 3 fall to the default branch of onPeriodMenuItemClick and change
        // nothing.
        SubMenu volumeMenu = menu.addSubMenu(0, sortModeVolumePeriod, 0, "VOLUME");
        volumeMenu.add(0, volumePeriodMenuId1, 0, "1M");
        volumeMenu.add(0, volumePeriodMenuId2, 0, "5M");
        volumeMenu.add(0, volumePeriodMenuId3, 0, "15M");
        volumeMenu.add(0, volumePeriodMenuId4, 0, "1H");
        volumeMenu.add(0, volumePeriodMenuId5, 0, "4H");
        volumeMenu.add(0, volumePeriodMenuId6, 0, "1D");

        SubMenu changeMenu = menu.addSubMenu(0, sortModeChangePeriod, 0, "CHANGE");
        changeMenu.add(0, changePeriodMenuId1, 0, "1M");
        changeMenu.add(0, changePeriodMenuId2, 0, "5M");
        changeMenu.add(0, changePeriodMenuId3, 0, "15M");
        changeMenu.add(0, changePeriodMenuId4, 0, "1H");
        changeMenu.add(0, changePeriodMenuId5, 0, "4H");
        changeMenu.add(0, changePeriodMenuId6, 0, "1D");

        popupMenu.setOnMenuItemClickListener(this::onPeriodMenuItemClick);
        popupMenu.show();
    }

    private boolean onPeriodMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Example: "15M" under CHANGE has id 12, so changePeriod becomes 3 and the mode
            // becomes change sort.
            case changePeriodMenuId1: changePeriod = 1; sortMode = sortModeChangePeriod; break;
            case changePeriodMenuId2: changePeriod = 2; sortMode = sortModeChangePeriod; break;
            case changePeriodMenuId3: changePeriod = 3; sortMode = sortModeChangePeriod; break;
            case changePeriodMenuId4: changePeriod = 4; sortMode = sortModeChangePeriod; break;
            case changePeriodMenuId5: changePeriod = 5; sortMode = sortModeChangePeriod; break;
            case changePeriodMenuId6: changePeriod = 6; sortMode = sortModeChangePeriod; break;
            case volumePeriodMenuId1: volumePeriod = 1; sortMode = sortModeVolumePeriod; break;
            case volumePeriodMenuId2: volumePeriod = 2; sortMode = sortModeVolumePeriod; break;
            case volumePeriodMenuId3: volumePeriod = 3; sortMode = sortModeVolumePeriod; break;
            case volumePeriodMenuId4: volumePeriod = 4; sortMode = sortModeVolumePeriod; break;
            case volumePeriodMenuId5: volumePeriod = 5; sortMode = sortModeVolumePeriod; break;
            case volumePeriodMenuId6: volumePeriod = 6; sortMode = sortModeVolumePeriod; break;
            default: return false;
        }

        // The new sort is not applied here; onChangeLoaded applies it once figures for the new
        // period arrive. Before the list has loaded, only the fields change.
        loadChangeAndVolume();

        // Returns false even for handled items.
        return false;
    }

    void toggleNameSort() {
        // Tapping the active mode only flips the direction; tapping the other mode re-sorts from
        // scratch with that mode's default direction.
        if (sortMode == sortModeName) {
            toggleSortDirection();
        } else {
            sortMode = sortModeName;

            applySortMode();
        }
    }

    void togglePairSort() {
        // Same pattern as toggleNameSort, for sortModePair.
        if (sortMode == sortModePair) {
            toggleSortDirection();
        } else {
            sortMode = sortModePair;

            applySortMode();
        }
    }

    void toggleSortDirection() {
        // Reverses the current order in place instead of sorting again. The icon shows action_down
        // while ascending is false, as in applySortMode.
        if (ascending) {
            ascending = false;
            sortDirectionIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_down));
        } else {
            ascending = true;
            sortDirectionIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_up));
        }

        Collections.reverse(algorithms);

        adapter.replaceItems(algorithms);
    }

    private void onPanelHidden(Runnable onAnimationEnd) {
        // When a follow-up show is chained, panelAnimator is not cleared here, because showPanel
        // replaces it and keeps later calls blocked until the show ends.
        bottomPanel.setVisibility(View.GONE);

        if (onAnimationEnd != null) {
            onAnimationEnd.run();
        } else {
            panelAnimator = null;
        }
    }

    private void onListLoaded(@NonNull EventProtocol data) {
        String errorMsg = data.errorMessage;

        if (errorMsg == null) {
            // Must be set before loadChangeAndVolume, which returns early while this flag is
            // false.
            quote.isAlgorithmListLoaded = true;

            // Rebinds algorithms to quote.algorithmList as it stands after the reply and
            // re-derives anyChecked.
            updateAnyChecked();

            adapter.replaceItems(algorithms);

            loadChangeAndVolume();
        } else {
            BaseActivity.showLongMessage(errorMsg);
        }
    }

    private void loadAlgorithms() {
        subscribe(session.observeAlgorithmList(quote.quoteId), (Consumer<EventProtocol>) this::onListLoaded);
    }

    private class AlgorithmAdapter extends RecyclerView.Adapter<BaseViewHolder>
            implements Filterable {

        /**
         * The rows actually displayed, a copy that the filter narrows; clicks index into this list
         * and not into algorithms.
         */
        List<Algorithm> items;
        /**
         * Snapshot that the filter reads; getFilter refreshes it.
         */
        private List<Algorithm> filterSource;

        public AlgorithmAdapter(List<Algorithm> items) {
            // Copies the list, so the adapter's order and filtering never touch the source list.
            this.items = new ArrayList<>(items);
        }

        private void replaceItems(List<Algorithm> newItems) {
            items = new ArrayList<>(newItems);

            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_algorithm, parent, false);

            return new AlgorithmHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Algorithm item = items.get(position);

            bindAlgorithmRow((AlgorithmHolder) holder, item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class AlgorithmHolder extends BaseViewHolder
                implements View.OnClickListener {

            public AlgorithmHolder(View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.root);
                checkButton = itemView.findViewById(R.id.btn_check);
                symbolText = itemView.findViewById(R.id.tv_symbol);
                volumeText = itemView.findViewById(R.id.tv_volume_value);
                changeText = itemView.findViewById(R.id.tv_change_value);
                modeText = itemView.findViewById(R.id.tv_settings_mode);

                checkButton.setOnClickListener(this);
                modeText.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION covers a holder whose row was removed or has not been laid out since
                // the last data change.
                int adapterPosition = getAdapterPosition();

                if (adapterPosition == RecyclerView.NO_POSITION)
                    return;

                // Reading from items keeps the index in line with the filtered rows on screen.
                Algorithm algo = items.get(adapterPosition);

                int id = v.getId();

                if (id == R.id.btn_check) {
                    // Failures from building or sending the request are logged, and the tap is
                    // dropped.
                    try {
                        toggleAlgorithm(algo);
                    } catch (Exception e) {
                        AppUtils.printError(e);
                    }
                    return;
                }

                if (id == R.id.tv_settings_mode) {
                    openAlgorithmSettings(algo);
                }
            }
        }

        @Override
        public Filter getFilter() {
            // The filter reads a copy taken here on the UI thread, where algorithms is sorted and
            // reversed in place.
            filterSource = new ArrayList<>(algorithms);
            return filter;
        }

        private Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android runs performFiltering on a worker thread, so it works only from
                // filterSource.
                List<Algorithm> filteredList = new ArrayList<>();

                if (constraint != null && constraint.length() != 0) {
                    // The pattern is trimmed after the length check, so a query of only spaces
                    // becomes "" and matches every algorithm.
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (Algorithm algorithm : filterSource) {
                        // Case-insensitive prefix match on symbol, while the rows display pair.
                        // Example: "bt" keeps a symbol "BTCUSDT".
                        if (algorithm.symbol.toLowerCase().startsWith(filterPattern)) {
                            filteredList.add(algorithm);
                        }
                    }
                } else {
                    filteredList.addAll(filterSource);
                }

                FilterResults results = new FilterResults();

                results.values = filteredList;

                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and refills the adapter's own list in place.
                items.clear();
                items.addAll((List<Algorithm>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private void setupRecyclerView() {
        adapter = new AlgorithmAdapter(algorithms);
        // A one-span grid gives a single column.
        layoutManager = new GridLayoutManager(context, 1);

        listView.setAdapter(adapter);
        listView.setLayoutManager(layoutManager);
        // Without an item animator, the frequent notifyDataSetChanged calls rebind rows with no
        // change animations.
        listView.setItemAnimator(null);

        listView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView v, int dx, int dy) {
                super.onScrolled(v, dx, dy);

                // Panel moves happen only when the content is over 1.25 times the visible height.
                // Example: with an extent of 1000, a range of 1300 qualifies (1300 > 1250) and a
                // range of 1200 never moves the panel.
                int scrollExtent = listView.computeVerticalScrollExtent();
                int scrollRange = listView.computeVerticalScrollRange();
                int scrollOffset = listView.computeVerticalScrollOffset();

                // scrolled without offset

                if (dy == 0) {

                    // RecyclerView calls onScrolled with 0, 0 when the visible range changes after
                    // a layout, so a fresh or refreshed list shows the panel expanded.
                    if (scrollRange > scrollExtent * 1.25) {
                        animatePanelScroll(false, true);
                    }

                    return;
                }

                // scrolled down

                if (dy >= 0) {
                    if (dy > 0) {

                        if (scrollRange > scrollExtent * 1.25) {
                            // Example: extent 1000 plus offset 1500 gives 2500, which reaches a
                            // range of 2500, so the bottom has been hit and the panel hides.
                            int end = scrollExtent + scrollOffset;

                            if (end >= scrollRange) {
                                animatePanelScroll(true, false);
                            }
                        }

                    }

                    return;
                }

                // scrolled up

                if (scrollRange > scrollExtent * 1.25 && scrollOffset == 0) {
                    animatePanelScroll(false, true);

                    return;
                }

                // Scrolling up from the middle shows the panel with its up arrow.
                if (scrollRange > scrollExtent * 1.25) {
                    animatePanelScroll(false, false);
                }
            }
        });
    }

    private void setupSearch() {
        searchView.setOnSearchClickListener(this::onSearchOpened);
        searchView.setOnCloseListener(this::onSearchClosed);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // getFilter takes a fresh snapshot of algorithms on each keystroke, so the current
                // sort order carries into the results.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * Only one panel animation runs at a time; while panelAnimator is set, calls are dropped.
     * Passing hide as true only hides the panel and leaves it hidden. With hide false, a
     * hidden panel is shown. An unchanged expanded state is a no-op, and a changed one is hidden
     * and then shown again with the new arrow.
     */
    private void animatePanelScroll(boolean hide, boolean expanded) {
        if (panelAnimator != null)
            return;

        Runnable onAnimationEnd = null;

        if (!hide) {
            if (bottomPanel.getVisibility() != View.VISIBLE) {
                // Set before showPanel so that showPanelArrow, which runs when the animation
                // starts, picks the matching arrow.
                panelExpanded = expanded;
                showPanel();

                return;
            }

            if (expanded == panelExpanded)
                return;

            panelExpanded = expanded;
            // The show runs from onPanelHidden after the hide ends, so the arrow swaps while the
            // panel is off screen.
            onAnimationEnd = this::showPanel;
        }

        animatePanelHide(onAnimationEnd);
    }

    private void animatePanelHide(Runnable onAnimationEnd) {
        panelAnimator = bottomPanel.animate();
        // Slides the panel down by its own height.
        panelAnimator.translationY(bottomPanel.getHeight());
        panelAnimator.setDuration(150);
        panelAnimator.withEndAction(() -> onPanelHidden(onAnimationEnd));
        panelAnimator.start();
    }

    private void showPanel() {
        panelAnimator = bottomPanel.animate();
        panelAnimator.translationY(0);
        panelAnimator.setDuration(150);
        // When chained after a hide, this adds another 150 ms before the panel slides back.
        panelAnimator.setStartDelay(150);
        // Visibility and the arrow image are set at the start of the animation, after the delay,
        // not when showPanel is called.
        panelAnimator.withStartAction(this::showPanelArrow);
        panelAnimator.withEndAction(this::clearPanelAnimator);
        panelAnimator.start();
    }

    private void showPanelArrow() {
        bottomPanel.setVisibility(View.VISIBLE);

        // Down arrow when expanded, up arrow otherwise, matching the two branches of scrollToEdge.
        int arrowRes = panelExpanded ? R.drawable.action_down : R.drawable.action_up;

        bottomPanel.setImageResource(arrowRes);
    }

    private void clearPanelAnimator() {
        panelAnimator = null;
    }

    private void onSearchOpened(View v) {
        // Clears the toolbar so the expanded search field has the space.
        backIcon.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        selectAllIcon.setVisibility(View.GONE);
    }

    private boolean onSearchClosed() {
        backIcon.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        selectAllIcon.setVisibility(View.VISIBLE);

        // Re-sorting in name mode also replaces the adapter's filtered rows with the full list;
        // other modes leave the rows as they are here.
        if (sortMode == sortModeName) {
            applySortMode();
        }

        // Returning false lets SearchView run its default close behaviour.
        return false;
    }

    private void updateAnyChecked() {
        algorithms = quote.algorithmList;

        for (Algorithm algorithm: algorithms) {
            // Only ORs each flag in, so a true value is never reset to false here.
            anyChecked = algorithm.isChecked || anyChecked;
        }
    }

    private void refreshSelectAllIcon() {
        // Stops at the first checked item. Example: flags false, true, false give true after two
        // iterations. An empty list leaves the previous anyChecked.
        for (Algorithm algorithm: algorithms) {
            if (algorithm.isChecked) {
                anyChecked = true;
                break;
            } else {
                anyChecked = false;
            }
        }

        if (!anyChecked) {
            selectAllIcon.setActivated(false);
            selectAllIcon.setColorFilter(iconColor, SRC_ATOP);
        } else {
            selectAllIcon.setActivated(true);
            selectAllIcon.setColorFilter(accentColor, SRC_ATOP);
        }
    }

    private void applySortMode() {
        Comparator<Algorithm> comparator = null;

       // Both name-based modes keep the comparator order. The change and volume modes set
       // ascending to false, so their sorted list is reversed below.
       if (sortMode == sortModeName) {
            // primaryTextColor marks the active sort control: sortIcon in name mode, sortLabel in
            // pair mode, and the period labels in the two period modes.
            comparator = new AlgorithmCheckedSymbolComparator();
            ascending = true;
            sortIcon.setColorFilter(primaryTextColor, SRC_ATOP);
            sortLabel.setTextColor(accentColor);
            periodButton.setColorFilter(accentColor, SRC_ATOP);
            periodText.setTextColor(iconColor);
            changeLabel.setTextColor(iconColor);
        } else if (sortMode == sortModePair) {
            comparator = new AlgorithmSymbolComparator();
            ascending = true;
            sortIcon.setColorFilter(accentColor, SRC_ATOP);
            sortLabel.setTextColor(primaryTextColor);
            periodButton.setColorFilter(accentColor, SRC_ATOP);
            periodText.setTextColor(iconColor);
            changeLabel.setTextColor(iconColor);
       } else {
            // Both period modes start in descending order, with the largest value first when the
            // comparator sorts ascending.
            ascending = false;
            sortIcon.setColorFilter(accentColor, SRC_ATOP);
            sortLabel.setTextColor(accentColor);
            periodButton.setColorFilter(primaryTextColor, SRC_ATOP);
        }

        if (sortMode == sortModeChangePeriod) {
            comparator = new AlgorithmPriceChangeComparator();

            // Only indices 1 to 6 give a label; this mode updates changeLabel's text and leaves
            // periodText showing its last volume period.
            String label = null;

            if (changePeriod == 1) label = "1M ch.";
            if (changePeriod == 2) label = "5M ch.";
            if (changePeriod == 3) label = "15M ch.";
            if (changePeriod == 4) label = "1H ch.";
            if (changePeriod == 5) label = "4H ch.";
            if (changePeriod == 6) label = "1D ch.";

            periodText.setTextColor(iconColor);
            changeLabel.setTextColor(primaryTextColor);
            changeLabel.setText(label);
        }

        if (sortMode == sortModeVolumePeriod) {
            comparator = new AlgorithmVolumeComparator();

            String label = null;

            if (volumePeriod == 1) label = "1M vol.";
            if (volumePeriod == 2) label = "5M vol.";
            if (volumePeriod == 3) label = "15M vol.";
            if (volumePeriod == 4) label = "1H vol.";
            if (volumePeriod == 5) label = "4H vol.";
            if (volumePeriod == 6) label = "1D vol.";

            // Volume mode updates only periodText's text, so changeLabel keeps its last change
            // period.
            periodText.setText(label);
            periodText.setTextColor(primaryTextColor);
            changeLabel.setTextColor(iconColor);
        }

        // Sorts in place, which also reorders quote.algorithmList.
        Collections.sort(algorithms, comparator);

        // Direction comes from reversing the sorted list, which toggleSortDirection later undoes
        // by reversing again.
        if (!ascending) {
            sortDirectionIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_down));
            Collections.reverse(algorithms);
        } else {
            sortDirectionIcon.setImageDrawable(AppUtils.getDrawableRes(context, R.drawable.action_up));
        }

        // The copy sent to the adapter replaces any filtered rows.
        adapter.replaceItems(algorithms);
    }

    private void loadChangeAndVolume() {
        // Figures are requested only after the algorithm list exists; onListLoaded calls back here
        // once it does.
        if (!quote.isAlgorithmListLoaded) {
            return;
        }

        // Passes the period indices (1 to 6) with the quote's full list, not the filtered rows.
        subscribe(TechnicalAnalysis.getChangeAndVolume(changePeriod, volumePeriod, quote.algorithmList),
                (Consumer<EventProtocol>) this::onChangeLoaded);
    }

    @SuppressLint("SetTextI18n")
    private void bindAlgorithmRow(AlgorithmAdapter.AlgorithmHolder holder, Algorithm item) {
        if (item.isChecked) {
            holder.checkButton.setColorFilter(accentColor, SRC_ATOP);
        } else {
            holder.checkButton.setColorFilter(iconColor, SRC_ATOP);
        }

        holder.symbolText.setText(item.pair);

        if (!item.isAutoMod) {
            holder.modeText.setText("MANUAL");
        } else {
            holder.modeText.setText("MAIN");
        }

        if (item.priceChange == null) {
            holder.changeText.setText("--.--");
        } else {
            String text; int color;

            // Example: 1.50 shows "+1.50%" and -2.30 shows "-2.30%" in red.
            if (item.priceChange.compareTo(BigDecimal.ZERO) >= 0) {
                color = greenColor;

                if (item.priceChange.compareTo(BigDecimal.ZERO) > 0) {
                    text = "+" + item.priceChange.toPlainString() + "%";
                } else {
                    // A zero change shows its plain value, e.g. "0.00", in green with no sign and
                    // no percent sign.
                    text = item.priceChange.toPlainString();
                }
            } else {
                text = "-" + item.priceChange.abs().toPlainString() + "%";
                color = redColor;
            }

            holder.changeText.setTextColor(color);
            holder.changeText.setText(text);
        }

        if (item.volume == null) {
            holder.volumeText.setText("--.--");
        } else {
            // toPlainString avoids exponent notation, e.g. a volume of 1E+3 shows as "1000".
            holder.volumeText.setText(item.volume.toPlainString());
        }
    }

    private void onChangeLoaded(@NonNull EventProtocol data) {
        String errorMsg = data.errorMessage;

        if (errorMsg == null) {
            // Re-sorting also rebinds every row, which is how the row figures refresh after a
            // change-and-volume request.
            applySortMode();
        } else {
            BaseActivity.showLongMessage(errorMsg);
        }
    }

}
