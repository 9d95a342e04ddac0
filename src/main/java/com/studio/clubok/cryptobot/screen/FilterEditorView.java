/*
 * Edits the list of technical-analysis filters stored as JSON on an Algorithm or a Quote. A
 * constructor parses the filters, and reload then builds an ItemTracker of combinations not yet
 * used, adds one FilterView per filter and sets up three cascading spinners (main item, time
 * frame, action). Spinner listeners and the value watcher write the shared fields indicatorId,
 * timeFrame, action, value and selectedType, which addFilter reads to create a filter. Adding or
 * removing a filter re-serializes the whole list, updates the tracker and spinners, and hides the
 * creator when no combination is left. The view fields must be bound before reload runs.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.bot.ta.TechnicalAnalysis;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.util.AppUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class FilterEditorView extends BaseFrameView {

    /**
     * Set only by the algorithm constructor; saveFilters writes to quote first and falls back to
     * this.
     */
    private Algorithm algorithm;
    Button addButton;
    /**
     * Set by the action spinner when selectedType is 2, or from item.action when it is 3;
     * toggleOperator flips it between 12 and 13.
     */
    private int action;
    private ItemAdapter actionAdapter;
    private ItemAdapter mainAdapter;
    private ItemAdapter timeFrameAdapter;
    TextView title;
    LinearLayout currentFilters;
    LinearLayout filterCreator;
    LinearLayout indicatorContainer;
    Spinner mainSpinner;
    Spinner timeFrameSpinner;
    Spinner actionSpinner;
    ImageView operatorIcon;
    EditText indicatorValue;
    /**
     * indicatorId, timeFrame, action and value together describe the filter that addFilter will
     * create.
     */
    private int indicatorId;
    /**
     * Rebuilt on every reload from the current filters list.
     */
    private ItemTracker itemTracker;
    private int timeFrame;
    private double value;
    private List<TechnicalAnalysis.Filter> filters;
    /**
     * Type of the selected main item; the listeners branch on 2 (pick an action from a list) and 3
     * (operator plus numeric value).
     */
    private int selectedType;
    /**
     * True when the trade mode equals TRADE_MODE_LONG; passed to TechnicalAnalysis.getItems and
     * createItem, so it decides which items are offered.
     */
    private boolean isSimulated;
    private boolean isAutoMode;
    private boolean isCqsEnabled;
    private Quote quote;

    public FilterEditorView(Context context, BaseFrameView baseFrameView, Algorithm algorithm) {
        super(context, baseFrameView);

        setAlgorithmData(algorithm);
    }

    public FilterEditorView(Context context, BaseFrameView baseFrameView, Quote quote) {
        super(context, baseFrameView);

        setQuoteData(quote);
    }

    /**
     * Always false.
     */
    @Override
    public boolean isReady() { return false; }

    @Override
    public void setup() { }

    @Override
    public void onAttached() { }

    @Override
    public void onRelease() { }

    /**
     * Sorting before indexOf keeps the child order of currentFilters equal to the order of
     * filters, which addAllFilterViews sets up. The filter is then removed from the tracker, which
     * also prunes it from the spinners, and the creator is hidden if nothing is left to add.
     */
    private void addFilter() {
        TechnicalAnalysis.Filter filter = new TechnicalAnalysis.Filter(indicatorId, timeFrame, action, value);
        filters.add(filter);
        Collections.sort(filters, new TechnicalAnalysis.FilterComparator());
        saveFilters();
        int index = filters.indexOf(filter);
        addFilterView(filter, index);
        itemTracker.removeFilter(filter);
        updateCreatorVisibility();
        fragmentHost.requestScroll(View.FOCUS_DOWN);
    }

    private void addFilterView(TechnicalAnalysis.Filter filter, int index) {
        FilterView v = FilterScreen.create(context, this, filter, isAutoMode);
        currentFilters.addView(v, index);
    }

    // Normalizes leading zeros; returns true if the text was replaced
    private boolean fixLeadingZeros(final Editable s) {
        // String.matches needs a full match, so each pattern covers the whole text. Traces: ".5"
        // becomes "0.5", "000" becomes "0", "00.5" becomes "0.5", "007" becomes "7". "0" and "0.5"
        // match none and return false.
        final String value = s.toString();
        final int length = value.length();
        String pattern = "^";
        // Only the first character is replaced, so the rest of the text is kept after the inserted
        // "0.".
        if (value.matches("\\..*")) {
            s.replace(0, 1, "0.");
            return true;
        }
        pattern += "0{2,}";
        if (value.matches(pattern)) {
            s.replace(0, length, "0");
            return true;
        }
        // pattern is now ^0{2,}\..*, so a single leading zero before the point is left alone.
        pattern += "\\..*";
        if (value.matches(pattern)) {
            s.replace(0, length, value.replaceFirst("^0+", "0"));
            return true;
        }
        // Resets the pattern; at least one zero followed by a non-zero digit drops all the leading
        // zeros.
        pattern = "^0+[1-9]+.*";
        if (value.matches(pattern)) {
            s.replace(0, length, value.replaceFirst("^0+", ""));
            return true;
        }
        return false;
    }

    private void hideCreator() {
        filterCreator.setVisibility(GONE);
    }

    private void createTracker() {
        itemTracker = new ItemTracker();
    }

    private void reload() {
        // The tracker must come first: setupSpinners and updateCreatorVisibility both read it. It
        // is built while its loaded flag is false, so it does not touch the spinners yet.
        createTracker();
        addAllFilterViews();
        setupSpinners();
        updateCreatorVisibility();
    }

    private void saveFilters() {

        // The whole sorted list is serialized on every change, not just the changed filter.
        String filtersJSON = TechnicalAnalysis.Filter.toJSONArray(filters).toString();

        try {
            if (quote != null) {
                quote.filtersJSON = filtersJSON;
                // For a quote, the parent settings view is also asked to schedule a save; for an
                // algorithm only the field is updated. Exceptions are logged and swallowed.
                if (parent != null && parent instanceof QuoteSettingsView) {
                    ((QuoteSettingsView)parent).scheduleQuoteSave();
                }
            } else if (algorithm != null) {
                algorithm.filtersJSON = filtersJSON;
            }
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    private void setupActionSpinner() {

        actionSpinner.setAdapter(actionAdapter);
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adjustDropDownOffset(actionSpinner, position);
                TechnicalAnalysis.Item item = actionAdapter.getItemAt(position);
                // Each action change resets value to 0.0; for type 3 the value is set again
                // through the text watcher when the main item is chosen.
                value = 0.0;
                if (selectedType == 2) {
                    action = item.id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void updateCreatorVisibility() {
        if (itemTracker.hasNoItems()) {
            hideCreator();
        } else {
            showCreator();
        }
    }

    private void setupSpinners() {

        // All three adapters exist before any listener can fire, because the main listener fills
        // timeFrameAdapter and actionAdapter.
        mainAdapter = new ItemAdapter(context, R.layout.spinner_drop_down_text_view);
        timeFrameAdapter = new ItemAdapter(context, R.layout.spinner_drop_down_text_view);
        actionAdapter = new ItemAdapter(context, R.layout.spinner_drop_down_text_view);

        setupMainSpinner();
        setupTimeFrameSpinner();
        setupActionSpinner();

        // Filling the main adapter last lets the listeners above drive the rest of the cascade
        // from its selection.
        mainAdapter.replaceItems(itemTracker.getItemList());
    }

    private void setupTimeFrameSpinner() {
        timeFrameSpinner.setAdapter(timeFrameAdapter);
        timeFrameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adjustDropDownOffset(timeFrameSpinner, position);
                TechnicalAnalysis.Item item = timeFrameAdapter.getItemAt(position);
                // With type 2, the action list is refilled with the actions under the chosen time
                // frame.
                timeFrame = item.id;
                if (selectedType == 2) {
                    actionAdapter.replaceItems(item.getItems());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void setupMainSpinner() {
        mainSpinner.setAdapter(mainAdapter);
        mainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adjustDropDownOffset(mainSpinner, position);
                TechnicalAnalysis.Item item = mainAdapter.getItemAt(position);
                selectedType = item.type;
                // The time-frame list always follows the main item, and its selection goes back to
                // the first entry.
                timeFrameAdapter.replaceItems(item.getItems());
                timeFrameSpinner.setSelection(0);
                if (selectedType == 2) {
                    indicatorId = item.id;
                    indicatorContainer.setVisibility(GONE);
                    // Type 2 skips waiting for the time-frame listener and fills actions from the
                    // first time frame right away.
                    TechnicalAnalysis.Item timeFrameItem = timeFrameAdapter.getItemAt(0);
                    actionAdapter.replaceItems(timeFrameItem.getItems());
                    actionSpinner.setSelection(0);
                }
                if (selectedType == 3) {
                    indicatorId = item.id;
                    action = item.action;
                    setOperatorIcon(action);
                    indicatorContainer.setVisibility(VISIBLE);
                    actionAdapter.clear();
                    // setText fires the watcher, so onValueChanged parses item.value into the
                    // value field; the cursor is then moved to the end.
                    indicatorValue.setText(String.valueOf(item.value));
                    indicatorValue.setSelection(indicatorValue.getText().length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void showCreator() {
        if (filterCreator.getVisibility() == GONE) {
            filterCreator.setVisibility(VISIBLE);
        }
    }

    private void addAllFilterViews() {
        // Clearing first keeps reload from duplicating the filter rows.
        currentFilters.removeAllViews();
        for (int i = 0; i < filters.size(); i++) {
            TechnicalAnalysis.Filter filter = filters.get(i);
            addFilterView(filter, i);
        }
    }

    private void addSpinnerItem(Spinner spinner, TechnicalAnalysis.Item newItem) {
        // addItem re-sorts, so the selected item can change position. It is looked up again by
        // identity and reselected to keep the user's choice. An empty adapter has no selection to
        // keep.
        ItemAdapter adapter = (ItemAdapter)spinner.getAdapter();
        if (adapter.getCount() > 0) {
            TechnicalAnalysis.Item selectedItem = (TechnicalAnalysis.Item)spinner.getSelectedItem();
            adapter.addItem(newItem);
            spinner.setSelection(adapter.getPosition(selectedItem));
        } else {
            adapter.addItem(newItem);
        }
    }

    public void removeFilterView(FilterView filterView) {
        currentFilters.removeView(filterView);
    }

    private void removeSpinnerItem(Spinner spinner, TechnicalAnalysis.Item item) {
        ItemAdapter adapter = (ItemAdapter)spinner.getAdapter();
        // Position is taken before removal. Example: four items with the last (3) selected; after
        // removal count is 3, so selection moves to 2. Any other index is kept and now points to
        // the next item. With zero items left, no selection is set.
        int selected = spinner.getSelectedItemPosition();
        adapter.removeItem(item);
        int count = spinner.getCount();
        if (count > 0) {
            int position = selected == count ? selected - 1 : selected;
            spinner.setSelection(position);
        }

    }

    void onAddClicked() {
        addFilter();
    }

    void onValueChanged(Editable s) {

        // Each branch that edits s returns at once, because the edit makes the watcher call this
        // method again with the new text, and that later call stores the value.
        final String value = s.toString();
        final int length = value.length();

        final BigDecimal MAX_VALUE = new BigDecimal(100);
        final BigDecimal MIN_VALUE = new BigDecimal(0);

        // An empty field becomes "0" rather than leaving value unchanged.
        if (value.equals("")) {
            s.replace(0, length, "0");
            return;
        }

        if (fixLeadingZeros(s)) return;

        // The text must parse as a BigDecimal. The value is clamped to 0..100: "150" is replaced
        // with "100", and the following call stores 100.0.
        BigDecimal currentValue = new BigDecimal(value).stripTrailingZeros();
        int comparisonResult = currentValue.compareTo(MAX_VALUE);
        if (comparisonResult > 0) {
            s.replace(0, length, MAX_VALUE.toPlainString());
            return;
        }
        comparisonResult = currentValue.compareTo(MIN_VALUE);
        if (comparisonResult < 0) {
            s.replace(0, length, MIN_VALUE.toPlainString());
            return;
        }

        this.value = currentValue.doubleValue();
    }

    private void adjustDropDownOffset(Spinner spinner, int position) {
        // Shifts the drop-down up by position rows so the selected row opens over the spinner.
        // Example: position 3 with row height h pixels gives an offset of -3h.
        spinner.setDropDownVerticalOffset(-(position * AppUtils.getDimensionPixels(context, R.dimen.editable_height_mini)));
    }

    void onOperatorClicked() {
        toggleOperator();
    }

    private void toggleOperator() {
        // Swap between the "more" (12) and "less" (13) operators
        if (action == 12) action = 13;
        else if (action == 13) action = 12;
        // The drawable is not swapped here; the icon turns between 0 and 180 degrees over 250 ms
        // with an overshoot. Actions other than 12 and 13 are left as they are but still rotate.
        ViewPropertyAnimator animator = operatorIcon.getRotation() == 180 ? operatorIcon.animate()
                .setInterpolator(new OvershootInterpolator())
                .setDuration(250)
                .rotation(0)
                : operatorIcon.animate()
                .setInterpolator(new OvershootInterpolator())
                .setDuration(250)
                .rotation(180);
        animator.start();
    }

    private void setOperatorIcon(int action) {
        // Rotation is reset, so a new main item always starts unrotated with the drawable that
        // matches its action.
        operatorIcon.setRotation(0);
        switch (action) {
            case 12:
                operatorIcon.setImageResource(R.drawable.operator_more);
                break;
            case 13:
                operatorIcon.setImageResource(R.drawable.operator_less);
                break;
        }
    }


    /**
     * Reverse of addFilter: the list is re-saved, the row is removed and the combination is
     * restored to the tracker and spinners. Failures are logged, not thrown.
     */
    public void onFilterRemoved(FilterView filterView, TechnicalAnalysis.Filter filter) {
        try {
            filters.remove(filter);
            saveFilters();
            removeFilterView(filterView);
            itemTracker.restoreFilter(filter);
            updateCreatorVisibility();
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    private void setAlgorithmData(Algorithm algorithm) {
        this.algorithm = algorithm;
        isSimulated = algorithm.tradeMode == Quote.TRADE_MODE_LONG;
        String filtersJSON;
        // In auto mode the filters come from the bot's quote for this trade mode and quote asset,
        // and isCqsEnabled keeps its default.
        if (algorithm.isAutoMod) {
            isAutoMode = true;
            Quote quote = bot.getQuote(algorithm.tradeMode, algorithm.quoteAsset);
            filtersJSON = quote.filtersJSON;
        } else {
            isCqsEnabled = algorithm.enabledCQS;
            filtersJSON = algorithm.filtersJSON;
        }
        filters = TechnicalAnalysis.Filter.fromJSONArray(filtersJSON);
    }

    private void setQuoteData(Quote quote) {
        this.quote = quote;
        isSimulated = quote.tradeMode == Quote.TRADE_MODE_LONG;
        isCqsEnabled = quote.enabledCQS;
        filters = TechnicalAnalysis.Filter.fromJSONArray(quote.filtersJSON);
    }

    /**
     * Each add or replace re-sorts with ItemComparator, and notify-on-change is on, so every edit
     * refreshes the spinner.
     */
    public static class ItemAdapter extends ArrayAdapter<TechnicalAnalysis.Item> {

        ItemAdapter(Context context, int layout) {
            super(context, layout);
            super.setNotifyOnChange(true);
        }

        private void addItem(TechnicalAnalysis.Item newItem) {
            add(newItem);
            sort(new TechnicalAnalysis.ItemComparator());
        }

        private void replaceItems(Collection<TechnicalAnalysis.Item> items) {
            this.clear();
            addAll(items);
            sort(new TechnicalAnalysis.ItemComparator());
        }

        private void removeItem(TechnicalAnalysis.Item item) {
            remove(item);
        }

        TechnicalAnalysis.Item getItemAt(int position) {
            return getItem(position);
        }

        @Override
        public long getItemId(int position) {
            TechnicalAnalysis.Item item = getItemAt(position);
            return item.id;
        }

        /**
         * The closed spinner uses spinner_main_text_view and the open list uses the drop-down
         * layout; both reuse convertView when one is passed.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.spinner_main_text_view, parent, false);
            }
            TechnicalAnalysis.Item item = getItemAt(pos);
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(item.title);
            return convertView;
        }

        @Override
        public View getDropDownView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.spinner_drop_down_text_view, parent, false);
            }
            TechnicalAnalysis.Item item = getItemAt(pos);
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(item.title);
            return convertView;
        }
    }

    /**
     * Holds the combinations still available: indicator id mapped to an item tree of time frames
     * and their actions. Its constructor removes every existing filter while loaded is false, so
     * the spinners are left alone during construction.
     */
    @SuppressLint("UseSparseArrays")
    private class ItemTracker {

        public Map<Integer, TechnicalAnalysis.Item> items;
        private boolean loaded = false;

        ItemTracker() {
            items = TechnicalAnalysis.getItems(isSimulated);
            for (TechnicalAnalysis.Filter filter : filters) {
                removeFilter(filter);
            }
            loaded = true;
        }

        public void restoreFilter(TechnicalAnalysis.Filter filter) {

            int indicatorId = filter.id;
            TechnicalAnalysis.getFilterType(indicatorId);
            int timeFrame = filter.timeFrame;
            int action = filter.action;

            // If addItem returns true, the time-frame node is pushed to its spinner. Otherwise
            // only the action node is pushed, and only when the same indicator and time frame are
            // selected.
            if (items.containsKey(indicatorId)) {
                TechnicalAnalysis.Item indicatorItem = items.get(indicatorId);
                if (indicatorItem.addItem(timeFrame, action)) {
                    if (FilterEditorView.this.indicatorId == indicatorId) {
                        TechnicalAnalysis.Item timeFrameItem = indicatorItem.getItem(timeFrame);
                        addSpinnerItem(timeFrameSpinner, timeFrameItem);
                    }
                } else {
                    if (FilterEditorView.this.indicatorId == indicatorId &&
                            FilterEditorView.this.timeFrame == timeFrame) {
                        TechnicalAnalysis.Item actionItem = indicatorItem.getItem(timeFrame).getItem(action);
                        addSpinnerItem(actionSpinner, actionItem);
                    }
                }
            } else {
                // Indicator was fully used before, so it is rebuilt with just this combination and
                // returned to the main spinner.
                TechnicalAnalysis.Item newItem = TechnicalAnalysis.createItem(indicatorId, isSimulated);
                newItem.addItem(timeFrame, action);
                items.put(indicatorId, newItem);
                addSpinnerItem(mainSpinner, newItem);
            }

        }

        public Collection<TechnicalAnalysis.Item> getItemList() {
            return items.values();
        }

        public boolean hasNoItems() {
            return items.isEmpty();
        }

        /**
         * Expects the filter's indicator, time frame and action to be in the tree. Pruning goes
         * only as high as needed: the action goes if the time frame still has entries, the time
         * frame goes if the indicator still has entries, otherwise the indicator goes.
         * ArrayAdapter.remove leaves an adapter unchanged when it does not hold the item.
         */
        public void removeFilter(TechnicalAnalysis.Filter filter) {

            int indicatorId = filter.id;
            int timeFrame = filter.timeFrame;
            int action = filter.action;

            TechnicalAnalysis.Item indicatorItem = items.get(indicatorId);
            TechnicalAnalysis.Item timeFrameItem = indicatorItem.getItem(timeFrame);
            TechnicalAnalysis.Item actionItem = timeFrameItem.getItem(action);

            indicatorItem.removeItem(timeFrame, action);
            if (indicatorItem.isEmpty()) {
                items.remove(indicatorId);
                if (loaded) {
                    removeSpinnerItem(mainSpinner, indicatorItem);
                }
            } else {
                if (indicatorItem.hasItem(timeFrame)) {
                    if (loaded) {
                        removeSpinnerItem(actionSpinner, actionItem);
                    }
                } else {
                    if (loaded) {
                        removeSpinnerItem(timeFrameSpinner, timeFrameItem);
                    }
                }
            }
        }
    }

    public void scheduleReload() {
        // Runs reload on the UI thread 500 ms later through View.postDelayed.
        postDelayed(this::reload, 500);
    }
}
