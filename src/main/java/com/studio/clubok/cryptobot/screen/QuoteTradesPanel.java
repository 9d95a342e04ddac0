/*
 * Supplies the layout for TradeEventPanel: it inflates container_quote_trades into itself once,
 * binds the recycler view and calls initViews, which builds the adapter. create runs this before
 * returning, so the adapter exists by the time onAttached refreshes it.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Quote;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class QuoteTradesPanel extends TradeEventPanel implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating and binding twice; later calls only run the superclass method.
     */
    private boolean inflated = false;
    private final OnViewChangedNotifier binder;

    public QuoteTradesPanel(Context context, BaseFrameView parent, Quote quote) {
        super(context, parent, quote);
        binder = new OnViewChangedNotifier();
        initBinder();
    }

    /**
     * Use this rather than new: without the onFinishInflate call the recycler is never bound and
     * the adapter stays null.
     */
    public static TradeEventPanel create(Context context, BaseFrameView parent, Quote quote) {
        QuoteTradesPanel result = new QuoteTradesPanel(context, parent, quote);
        result.onFinishInflate();
        return result;
    }

    // Registers this view for the view-changed callback, then restores the previous notifier
    private void initBinder() {
        OnViewChangedNotifier oldbinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldbinder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.recyclerView = viewFinder.internalFindViewById(R.id.recycler);
        // Must follow the recyclerView assignment, since setupRecycler calls methods on it.
        initViews();
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            FrameLayout.inflate(getContext(), R.layout.container_quote_trades, this);
            // Triggers onViewChanged through the notifier registered in initBinder.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
