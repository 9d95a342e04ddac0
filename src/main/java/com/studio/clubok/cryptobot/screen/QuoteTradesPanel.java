package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Quote;

import f.a.a.a.a_2;
import f.a.a.a.b_2;
import f.a.a.a.c_2;

/**
 * Trade list panel inflated in code. Obtain it through create(), so recyclerView exists before
 * setupRecycler runs.
 */
@SuppressLint("ViewConstructor")
public final class QuoteTradesPanel extends TradeEventPanel implements a_2, b_2 {

    private boolean inflated = false;
    private final c_2 binder;

    public QuoteTradesPanel(Context context, BaseFrameView parent, Quote quote) {
        super(context, parent, quote);
        binder = new c_2();
        initBinder();
    }

    public static TradeEventPanel create(Context context, BaseFrameView parent, Quote quote) {
        QuoteTradesPanel result = new QuoteTradesPanel(context, parent, quote);
        result.onFinishInflate();
        return result;
    }

    // Registers this view for the view-changed callback, then restores the previous notifier
    private void initBinder() {
        c_2 oldbinder = c_2.c(binder);
        c_2.b(this);
        c_2.c(oldbinder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T h(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void m(a_2 viewFinder) {
        // Must be assigned before initViews, which sets the adapter and listeners on it.
        this.recyclerView = (RecyclerView) viewFinder.h(R.id.recycler);
        initViews();
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout twice if onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            FrameLayout.inflate(getContext(), R.layout.container_quote_trades, this);
            binder.a(this);
        }
        super.onFinishInflate();
    }
}
