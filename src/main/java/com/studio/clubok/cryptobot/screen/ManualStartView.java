/*
 * Builds a manual-start screen on top of AlgorithmStartView by inflating its layout, looking up
 * the child views by id and connecting clicks to the parent's actions. The static create method
 * builds the view, and the constructor registers it as the only listener on its own notifier.
 * create then calls onFinishInflate, which inflates the layout once and notifies that notifier.
 * The notifier in turn calls onViewChanged, which fills the inherited view fields, sets the click
 * listeners and finally calls initView.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class ManualStartView extends com.studio.clubok.cryptobot.screen.AlgorithmStartView implements HasViews, OnViewChangedListener {

    /**
     * Set before inflating, so a repeated onFinishInflate call skips inflation and binding and
     * only reaches the super call.
     */
    private boolean inflated = false;


    /**
     * Owned by this view; injectDependencies registers this view on it, so notifyViewChanged
     * reaches only this instance.
     */
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Lets the notifier search this view's own hierarchy, so lookups in onViewChanged resolve
        // against the inflated layout.
        return super.findViewById(i);
    }

    public ManualStartView(Context context, BaseFrameView baseFrameView, Quote quote) {
        super(context, baseFrameView, quote);
        // Registration must come before onFinishInflate notifies the binder; otherwise
        // onViewChanged would never run and every view field would stay null.
        injectDependencies();
    }

    public static com.studio.clubok.cryptobot.screen.AlgorithmStartView create(Context context, BaseFrameView baseFrameView, Quote quote) {
        com.studio.clubok.cryptobot.screen.ManualStartView view = new com.studio.clubok.cryptobot.screen.ManualStartView(context,baseFrameView,quote);
        // The constructor does not inflate anything, so this direct call is what adds the children
        // and binds them before the view is returned.
        view.onFinishInflate();
        return view;
    }

    // Registers this view with its own notifier, then restores the previously active one.
    private void injectDependencies() {
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A lookup returns null when the layout has no view with that id; the null checks below
        // then skip the listener for that view. volumeValue, changeValue, titleText, toolbar,
        // searchView and recyclerView are assigned but get no listener here.
        super.toolbar = finder.internalFindViewById(R.id.container_toolbar);
        super.backIcon = finder.internalFindViewById(R.id.btn_home);
        super.titleText = finder.internalFindViewById(R.id.tv_title);
        super.searchView = finder.internalFindViewById(R.id.searchView);
        super.checkedSortIcon = finder.internalFindViewById(R.id.btn_sort_checked);
        super.pairSortLabel = finder.internalFindViewById(R.id.tv_sort_symbol);
        super.sortMenuIcon = finder.internalFindViewById(R.id.btn_sort);
        super.volumeValue = finder.internalFindViewById(R.id.tv_sort_volume);
        super.changeValue = finder.internalFindViewById(R.id.tv_sort_change);
        super.sortIcon = finder.internalFindViewById(R.id.btn_sort_direction);
        super.recyclerView = finder.internalFindViewById(R.id.recycler);
        super.expandIcon = finder.internalFindViewById(R.id.btn_scroll);

        if (super.backIcon != null) {
            super.backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ManualStartView.this.goBack();
                }
            });
        }

        if (super.checkedSortIcon != null) {
            super.checkedSortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ManualStartView.this.selectManualSort();
                }
            });
        }

        if (super.pairSortLabel != null) {
            super.pairSortLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ManualStartView.this.selectAutoSort();
                }
            });
        }

        if (super.sortMenuIcon != null) {
            super.sortMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ManualStartView.this.showSortMenu();
                }
            });
        }

        if (super.sortIcon != null) {
            super.sortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ManualStartView.this.reverseOrder();
                }
            });
        }

        if (super.expandIcon != null) {
            super.expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ManualStartView.this.scrollToEdge();
                }
            });
        }

        // Runs only after every field is assigned and every listener is attached, so initView sees
        // the bound views.
        initView();
    }


    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            // Adds the layout's children directly into this FrameLayout, which must happen before
            // the notification triggers the id lookups.
            FrameLayout.inflate(getContext(), R.layout.container_manual_start, this);
            // Calls onViewChanged on this view synchronously, with this view acting as the finder.
            this.binder.notifyViewChanged(this);
        }
        // Reached on every call, including repeats where the flag has already blocked inflation.
        super.onFinishInflate();
    }

}
