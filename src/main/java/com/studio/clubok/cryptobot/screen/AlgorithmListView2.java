/*
 * Builds an algorithm list screen for one Quote by inflating the container_algorithm_list layout
 * into itself, finding the toolbar, sort controls, list and bottom panel, and sending their clicks
 * to the AlgorithmListView handlers it inherits. create builds the view and then calls
 * onFinishInflate, which inflates the layout once and fires this instance's own
 * OnViewChangedNotifier. That notifier calls back onViewChanged, which assigns the view fields,
 * attaches the listeners and ends with initViews. The constructor must register the view on its
 * notifier before onFinishInflate runs, or onViewChanged would never be called.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.base.BaseFrameView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class AlgorithmListView2 extends AlgorithmListView implements HasViews, OnViewChangedListener {


    /**
     * Set on the first onFinishInflate so the layout is inflated and the views bound only once;
     * later calls go straight to the superclass.
     */
    private boolean inflated = false;

    /**
     * Returns a view that is already bound: without the explicit onFinishInflate call, a view
     * built in code would not inflate its layout and onViewChanged would not run.
     */
    public static AlgorithmListView create(Context context, BaseFrameView rootLayout, Quote quote) {
        AlgorithmListView2 instance = new AlgorithmListView2(context, rootLayout, quote);
        instance.onFinishInflate();
        return instance;
    }

    

    @SuppressWarnings("unused")
    public AlgorithmListView2(Context context, BaseFrameView rootLayout, Quote quote) {
        super(context, rootLayout, quote);
        // Field initializers run before this line, so injector already exists when the listener is
        // registered on it.
        initInjector();
    }

    

    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private void initInjector() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this view's
        // notifier is swapped in for that one call and the previous one is put back afterwards,
        // leaving other views' registrations untouched.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(@IdRes int id) {
        // Searches this view's own children, which is where onFinishInflate placed the inflated
        // layout.
        return findViewById(id);
    }


    @CallSuper
    @Override
    public void onViewChanged(@NonNull HasViews finder) {
        // findViewById returns null when an id is absent from the layout, so each listener below
        // is attached only under a null check.
        toolbar = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.container_toolbar);
        backIcon = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.btn_home);
        titleText = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.tv_title);
        searchView = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.searchView);
        selectAllIcon = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.btn_check);
        sortIcon = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.btn_sort_checked);
        sortLabel = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.tv_sort_symbol);
        periodButton = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.btn_sort);
        periodText = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.tv_sort_volume);
        changeLabel = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.tv_sort_change);
        sortDirectionIcon = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.btn_sort_direction);
        listView = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.recycler);
        bottomPanel = finder.internalFindViewById(com.studio.clubok.cryptobot.R.id.btn_scroll);



        // 以下为View对象初始化
        if (backIcon != null) {
            // Each click is passed to an inherited handler that takes no arguments; the clicked
            // View itself is not used.
            backIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onBackRequest();
                }
            });
        }
        if (selectAllIcon != null) {
            selectAllIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    toggleAllAlgorithms();
                }
            });
        }
        if (sortIcon != null) {
            sortIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    toggleNameSort();
                }
            });
        }
        if (sortLabel != null) {
            sortLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    togglePairSort();
                }
            });
        }
        if (periodButton != null) {
            periodButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showPeriodMenu();
                }
            });
        }
        if (sortDirectionIcon != null) {
            sortDirectionIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    toggleSortDirection();
                }
            });
        }
        if (bottomPanel != null) {
            bottomPanel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    scrollToEdge();
                }
            });
        }
        // Called last, after every field is assigned and every listener attached, so initViews can
        // use the views found above.
        initViews();
    }



    @CallSuper
    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // Adds the layout's views as children of this view; notifyViewChanged then triggers
            // onViewChanged with this view as the finder.
            FrameLayout.inflate(getContext(), com.studio.clubok.cryptobot.R.layout.container_algorithm_list, this);
            injector.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, including repeated calls that skip inflation.
        super.onFinishInflate();
    }



}
