/*
 * Builds the trade log screen in code and connects its layout views to the fields and click
 * handlers of TradeLogView. Each factory constructs the screen and then calls onFinishInflate
 * itself. That call inflates the history layout once and fires the notifier. The notifier then
 * calls onViewChanged, which looks up the views, attaches listeners and runs bindViews. The
 * constructors register the screen on its own notifier.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Statistics;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class TradeLogScreen extends TradeLogView implements HasViews, OnViewChangedListener {
	/**
	 * Holds this screen's own listener registration; it is fired only from onFinishInflate.
	 */
	private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
	/**
	 * Keeps a second onFinishInflate call from inflating the layout and binding the views again.
	 */
	private boolean initialized = false;

	public static TradeLogView createDealsScreen(
		Context context,
		BaseFrameView parent,
		Statistics statistics
	) {
		TradeLogScreen screen = new TradeLogScreen(context, parent, statistics);
		// The view is built in code rather than inflated from XML, so nothing else would trigger
		// inflation and binding.
		screen.onFinishInflate();

		return screen;
	}

	public static TradeLogView createHistoryScreen(
		Context context,
		BaseActivity activity
	) {
		TradeLogScreen screen = new TradeLogScreen(context, activity);
		screen.onFinishInflate();

		return screen;
	}

	public TradeLogScreen(
		Context context,
		BaseFrameView parent,
		Statistics statistics
	) {
		super(context, parent, statistics);
		initViewBinder();
	}

	public TradeLogScreen(
		Context context,
		BaseActivity activity
	) {
		super(context, activity);
		initViewBinder();
	}

	private void initViewBinder() {
		// Swaps our notifier in as the static current one so that registerOnViewChangedListener
		// attaches to it. Restoring the previous notifier afterwards leaves other views'
		// registration untouched.
		OnViewChangedNotifier lastViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(lastViewBinder);
	}

	@Override
	public <T extends View> T internalFindViewById(int viewId) {
		return super.findViewById(viewId);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		// Fields are bound before setupListeners and bindViews run, because both use them.
		homeButton = finder.internalFindViewById(R.id.btn_home);
		titleView = finder.internalFindViewById(R.id.tv_title);
		resetButton = finder.internalFindViewById(R.id.btn_reset);
		recyclerView = finder.internalFindViewById(R.id.recycler);
		scrollButton = finder.internalFindViewById(R.id.btn_scroll);
		setupListeners();
		bindViews();
	}

	@Override
	public void onFinishInflate() {
		if (!initialized) {
			initialized = true;
			inflate(getContext(), R.layout.container_history, this);
			viewBinder.notifyViewChanged(this);
		}

		super.onFinishInflate();
	}

	private void setupListeners() {
		// A view whose id is absent from the layout leaves its field null, so each listener is
		// attached only when the view exists.
		if (homeButton != null) {
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TradeLogScreen.this.onBackClick();
				}
			});
		}
		if (resetButton != null) {
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TradeLogScreen.this.onResetClick();
				}
			});
		}
		if (scrollButton != null) {
			scrollButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TradeLogScreen.this.onScrollClick();
				}
			});
		}
	}
}
