/*
 * Builds a balance panel for one asset by inflating the container_balance layout into this view
 * and binding its text fields. Each constructor registers this view with its own private notifier,
 * and the factory methods then call onFinishInflate. That call inflates the layout once and fires
 * the notifier, which calls back onViewChanged to look up the child text views and set up colors.
 * A view built with a constructor alone stays uninflated until onFinishInflate runs.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class BalanceView extends BalanceInfoView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public BalanceView(Context context, BaseFrameView frameView, Algorithm algorithm, String asset) {
        super(context, frameView, algorithm, asset);
        setUpBinder();
    }

    public BalanceView(Context context, BaseFrameView frameView, Quote quote, String asset) {
        super(context, frameView, quote, asset);
        setUpBinder();
    }

    public static BalanceInfoView createWithAlgorithm(Context context, BaseFrameView frameView, Algorithm algorithm, String asset) {
        BalanceView view = new BalanceView(context, frameView, algorithm, asset);
        // Construction alone leaves the text fields unset, and this call inflates the layout and
        // binds them.
        view.onFinishInflate();
        return view;
    }

    public static BalanceInfoView createWithQuote(Context context, BaseFrameView frameView, Quote quote, String asset) {
        BalanceView view = new BalanceView(context, frameView, quote, asset);
        view.onFinishInflate();
        return view;
    }

    // Registers this view with its own notifier, then restores the previous one.
    private void setUpBinder() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Putting the previous notifier back leaves later registrations on it, so only viewBinder
        // calls back this view.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        assetText = finder.internalFindViewById(R.id.tv_asset);
        totalText = finder.internalFindViewById(R.id.tv_total_balance);
        totalDecimalsText = finder.internalFindViewById(R.id.tv_total_dust);
        freeText = finder.internalFindViewById(R.id.tv_free_balance);
        freeDecimalsText = finder.internalFindViewById(R.id.tv_free_dust);
        lockedText = finder.internalFindViewById(R.id.tv_lock_balance);
        lockedDecimalsText = finder.internalFindViewById(R.id.tv_lock_dust);
        // Runs last, once all seven fields hold their views.
        initColors();
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a repeat call from inflating the layout a second time and adding
        // duplicate children.
        if (!inflated) {
            inflated = true;
            FrameLayout.inflate(getContext(), R.layout.container_balance, this);
            viewBinder.notifyViewChanged(this);
        }
        // The parent hook still runs on every call, including repeats.
        super.onFinishInflate();
    }
}
