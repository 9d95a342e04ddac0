/*
 * Shows a scrollable list of deals and lets the user update or delete single deals, or reset the
 * whole history. The deals constructor takes its list from a Statistics object and shows a back
 * arrow over a parent view. The history constructor starts with no list and fetches one from the
 * session once attached. bindViews must run after the view fields are set; it builds the adapter,
 * whose rows are filled by bindDealRow. Row clicks call the session and patch the list when it
 * answers, while a scroll listener shows, flips or hides a button that jumps to either end of the
 * list.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.transition.Slide;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.GravityCompat;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Deal;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.bot.Statistics;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseViewHolder;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.List;

@SuppressLint("ViewConstructor")
public class TradeLogView extends BaseFrameView {
	private String titleText;
	private Statistics statistics;
	/**
	 * Null in history mode until onDealsLoaded delivers a list; the adapter reports zero rows
	 * meanwhile.
	 */
	private List<Deal> deals;
	private int secondaryTextColor;
	private int greenColor;
	private int redColor;
	/**
	 * Non-null while a show or hide animation of the scroll button is running; updateScroll
	 * ignores new requests during that time.
	 */
	private ViewPropertyAnimator scrollAnimator;
	private boolean debugMode;
	private boolean historyMode = false;
	private boolean dealsMode = false;
	/**
	 * Chooses the icon and the target of the scroll button: true jumps to the last row, false to
	 * the first.
	 */
	private boolean scrollDown = true;

	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;

	TextView titleView;
	ImageView homeButton;
	ImageView scrollButton;
	View resetButton;
	RecyclerView recyclerView;

	public TradeLogView(
		Context context,
		BaseFrameView parent,
		Statistics statistics
	) {
		super(context, parent);

		this.statistics = statistics;
		// Keeps a reference to the same list object as statistics.deals, so later set, remove and
		// clear calls act on that list.
		this.deals = statistics.deals;
		this.dealsMode = true;
		this.titleText = "Deals";
	}

	public TradeLogView(
		Context context,
		BaseActivity activity
	) {
		super(context, activity);
		this.titleText = "History";
		this.historyMode = true;
	}

	@Override
	public boolean isReady() {
		if (parent != null) {
			// Slides the parent back in from the start edge of the current layout direction, which
			// is left or right depending on RTL.
			Transition slide = new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
			slide.addTarget(parent);
			BaseActivity.showActionView(parent, slide);
		} else {
			BaseActivity.clearActionView();
		}

		// Both branches return false.
		return false;
	}

	@Override
	public void onAttached() {
		// Deals mode already has its list from the constructor, so only history mode fetches one.
		if (historyMode) {
			loadDeals();
		}
	}

	@Override
	public void setup() {
		debugMode = AppUtils.getBooleanRes(context, R.bool.isDebug);
	}

	@Override
	public void onRelease() {

	}

	public void bindViews() {
		// Resolves the theme's secondary text color through its resource id; it is used for zero
		// profit values.
		TypedValue value = AppUtils.resolveThemeAttr(context, android.R.attr.textColorSecondary);
		secondaryTextColor = AppUtils.getColorRes(context, value.resourceId);
		greenColor = AppUtils.getColorRes(context, R.color.green);
		redColor = AppUtils.getColorRes(context, R.color.red);

		// In deals mode the home button turns into a back arrow and reset is hidden, so only
		// history can be reset.
		if (parent != null) {
			homeButton.setImageResource(R.drawable.action_back);
			resetButton.setVisibility(GONE);
		}

		titleView.setText(titleText);
		setupRecycler();
	}

	private void setupRecycler() {
		adapter = new TradeLogAdapter();
		// Uses a grid with one span, which lays rows out as a plain vertical list. Item animations
		// are switched off.
		layoutManager = new GridLayoutManager(context, 1);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(null);
		recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Worked numbers: with extent 800 and range 1200, 800 * 1.25 = 1000 < 1200, so the
				// button is managed; with range 900 nothing changes. A zero dy comes from a layout
				// pass and shows a down button. Scrolling up shows down at the top (offset 0) and
				// up elsewhere. Scrolling down only hides the button at the bottom: for example
				// extent 800 + offset 1200 >= range 2000.
				int extent = recyclerView.computeVerticalScrollExtent();
				int range = recyclerView.computeVerticalScrollRange();
				int offset = recyclerView.computeVerticalScrollOffset();

				// the scroll button is only used when the list is clearly longer than the visible area
				if (dy == 0) {
					if (extent * 1.25 < range) {
						updateScroll(false, true);
					}
				} else if (dy < 0) {
					if (extent * 1.25 < range && offset == 0) {
						updateScroll(false, true);
					} else if (extent * 1.25 < range) {
						updateScroll(false, false);
					}
				} else {
					if (extent * 1.25 < range && extent + offset >= range) {
						updateScroll(true, false);
					}
				}
			}
		});
	}

	private class TradeLogAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		@Override
		public int getItemCount() {
			// A null list yields zero rows instead of throwing.
			return deals == null ? 0 : deals.size();
		}

		@Override
		public void onBindViewHolder(BaseViewHolder baseHolder, int position) {
			// The cast holds because onCreateViewHolder only ever creates DealViewHolder.
			bindDealRow((DealViewHolder) baseHolder, position);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.holder_trade_log, parent, false);

			return new DealViewHolder(view);
		}

		class DealViewHolder extends BaseViewHolder implements View.OnClickListener {
			public DealViewHolder(View view) {
				super(view);

				this.rootView = view.findViewById(R.id.root);
				this.pairText = view.findViewById(R.id.tv_pair);
				this.tradeModeText = view.findViewById(R.id.tv_trade_mode);
				this.startTimeText = view.findViewById(R.id.tv_start_time);
				this.finishTimeText = view.findViewById(R.id.tv_finish_time);
				this.finishStatusText = view.findViewById(R.id.tv_finish_status);
				this.basePnlText = view.findViewById(R.id.tv_profit_base);
				this.quotePnlText = view.findViewById(R.id.tv_profit_quote);
				this.updateButton = view.findViewById(R.id.btn_update);
				this.deleteButton = view.findViewById(R.id.btn_delete);

				// One listener serves the row and both buttons; onClick tells them apart by view
				// id.
				rootView.setOnClickListener(this);
				updateButton.setOnClickListener(this);
				deleteButton.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				int position = getAdapterPosition();

				// NO_POSITION arrives while the row is being removed or rebound, and then there is
				// no deal to act on.
				if (position == RecyclerView.NO_POSITION) {
					return;
				}

				Deal deal = deals.get(position);

				switch (view.getId()) {
					case R.id.btn_delete:
						deleteDeal(deal);
						break;

					case R.id.btn_update:
						updateDeal(deal);
						break;

					case R.id.root:
						onDealClicked(deal);
						break;
				}
			}
		}
	}

	private void bindDealRow(TradeLogAdapter.DealViewHolder holder, int position) {
		Deal deal = deals.get(position);
		// Any tradeMode other than TRADE_MODE_LONG is shown as SHORT.
		String tradeModeText = deal.tradeMode == Quote.TRADE_MODE_LONG ? "LONG" : "SHORT";
		int finishStatusColor;
		String finishStatusText = null;

		String baseAsset = deal.baseAsset;
		String quoteAsset = deal.quoteAsset;

		holder.pairText.setText(deal.pair);
		holder.tradeModeText.setText(tradeModeText);
		holder.startTimeText.setText(AppUtils.formatDate("HH:mm MMMM d", deal.startTime));
		holder.finishTimeText.setText(AppUtils.formatDate("HH:mm MMMM d", deal.finishTime));

		// Holders are recycled, so each known status sets both button visibilities explicitly.
		// CANCELED (9), ERROR (6) and both STRATEGY statuses (7, 8) hide the update button.
		if (deal.finishStatus == 1) { // PROFIT
			finishStatusText = "PROFIT";
			finishStatusColor = greenColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.VISIBLE);
		} else if (deal.finishStatus == 2) { // STOP LOSS
			finishStatusText = "STOP LOSS";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.VISIBLE);
		} else if (deal.finishStatus == 3) { // STOPPED
			finishStatusText = "STOPPED";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.VISIBLE);
		} else if (deal.finishStatus == 9) { // CANCELED
			finishStatusText = "CANCELED";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.GONE);
		} else if (deal.finishStatus == 4) { // PANIC SELL
			finishStatusText = "PANIC SELL";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.VISIBLE);
		} else if (deal.finishStatus == 5) { // PANIC BUY
			finishStatusText = "PANIC BUY";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.VISIBLE);
		} else if (deal.finishStatus == 6) { // ERROR
			finishStatusText = "ERROR";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.GONE);
		} else if (deal.finishStatus == 7) { // STRATEGY SWITCHED
			finishStatusText = "STRATEGY SWITCHED";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.GONE);
		} else if (deal.finishStatus == 8) { // STRATEGY ACTIVATED
			finishStatusText = "STRATEGY ACTIVATED";
			finishStatusColor = redColor;
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.updateButton.setVisibility(View.GONE);
		} else {
			// An unknown status leaves the text null in red and keeps whatever button visibility
			// the recycled holder had.
			finishStatusColor = redColor;
		}

		holder.finishStatusText.setText(finishStatusText);
		holder.finishStatusText.setTextColor(finishStatusColor);

		// compareTo ignores scale, so 0.00 counts as zero and shows "0" in the secondary color.
		// toPlainString writes 1E-8 as "0.00000001". A positive value gets a "+" prefix and green,
		// for example "+0.5" followed by the base asset.
		String profitBaseText = "0";
		if (deal.profitBaseQuantity.compareTo(BigDecimal.ZERO) != 0) {
			if (deal.profitBaseQuantity.compareTo(BigDecimal.ZERO) > 0) {
				profitBaseText = "+" + deal.profitBaseQuantity.toPlainString() + " " + baseAsset;
				holder.basePnlText.setTextColor(greenColor);
			} else {
				profitBaseText = deal.profitBaseQuantity.toPlainString() + " " + baseAsset;
				holder.basePnlText.setTextColor(redColor);
			}
		} else {
			holder.basePnlText.setTextColor(secondaryTextColor);
		}
		holder.basePnlText.setText(profitBaseText);

		String profitQuoteText = "0";
		if (deal.profitQuoteQuantity.compareTo(BigDecimal.ZERO) == 0) {
			holder.quotePnlText.setTextColor(secondaryTextColor);
		} else if (deal.profitQuoteQuantity.compareTo(BigDecimal.ZERO) > 0) {
			profitQuoteText = "+" + deal.profitQuoteQuantity.toPlainString() + " " + quoteAsset;
			holder.quotePnlText.setTextColor(greenColor);
		} else if (deal.profitQuoteQuantity.compareTo(BigDecimal.ZERO) < 0) {
			profitQuoteText = deal.profitQuoteQuantity.toPlainString() + " " + quoteAsset;
			holder.quotePnlText.setTextColor(redColor);
		}
		holder.quotePnlText.setText(profitQuoteText);
	}

	private void updateDeal(Deal deal) {
		AppUtils.logDebug("updateDeal");
		// On success the old deal is replaced by the copy the session returns.
		subscribe(session.observeDealUpdate(deal), (Consumer<EventProtocol>) protocol -> onDealUpdated(deal, protocol));
	}

	private void deleteDeal(Deal deal) {
		AppUtils.logDebug("deleteDeal");
		// The row is removed locally only after the session reports success.
		subscribe(session.deleteDeal(deal), (Consumer<EventProtocol>) protocol -> removeDeal(deal, protocol));
	}

	private void onDealClicked(Deal deal) {
		// tapping a row has no action
	}

	private void clearScrollAnimator() {
		scrollAnimator = null;
	}

	private void updateScroll(boolean hide, boolean down) {
		// A request arriving mid-animation is dropped, and a later scroll event brings the state
		// up to date.
		if (scrollAnimator != null) {
			return;
		}

		if (hide) {
			hideScrollButtonAnimated(null);
		} else {
			if (scrollButton.getVisibility() != VISIBLE) {
				scrollDown = down;
				showScrollButtonAnimated();
			} else {
				// A visible button that already points the right way is left alone. Otherwise it
				// is hidden and shown again, and scrollDown is set first so that showScrollButton
				// picks the new icon.
				if (down == scrollDown) {
					return;
				}

				scrollDown = down;

				hideScrollButtonAnimated(this::showScrollButtonAnimated);
			}
		}
	}

	private void showResetDialog() {
		Dialog dialog = new DialogView.Builder(context)
			.setTitle("Reset History")
			.setMessage("Information about all deals will be deleted.\nDelete information?")
			.setPositiveButton("YES", this::onResetConfirmed)
			.getDialog();

		BaseActivity.showDialog(dialog);
	}

	private void loadDeals() {
		// The reply lands in onDealsLoaded, which replaces the list.
		subscribe(session.observeDeals(), (Consumer<EventProtocol>) this::onDealsLoaded);
	}

	private void hideScrollButton(Runnable onHidden) {
		scrollButton.setVisibility(GONE);

		// When a show animation is chained, the animator is not cleared here, because the show
		// animation replaces it and clears it when it ends.
		if (onHidden != null) {
			onHidden.run();
		} else {
			clearScrollAnimator();
		}
	}

	private void showScrollButtonAnimated() {
		// The button starts pushed down by its height from the last hide and slides back to zero
		// after a 150 ms delay. The start action makes it visible and sets its icon.
		scrollAnimator = scrollButton.animate();
		scrollAnimator.translationY(0);
		scrollAnimator.setDuration(150);
		scrollAnimator.setStartDelay(150);
		scrollAnimator.withStartAction(this::showScrollButton);
		scrollAnimator.withEndAction(this::clearScrollAnimator);
		scrollAnimator.start();
	}

	private void hideScrollButtonAnimated(Runnable onHidden) {
		scrollAnimator = scrollButton.animate();
		// Moves the button down by its own height; visibility becomes GONE only when the animation
		// ends.
		scrollAnimator.translationY(scrollButton.getHeight());
		scrollAnimator.setDuration(150);
		scrollAnimator.withEndAction(() -> hideScrollButton(onHidden));
		scrollAnimator.start();
	}

	private void onDealsLoaded(EventProtocol protocol) {
		if (protocol.errorMessage == null) {
			try {
				// A null dealList keeps the current list.
				if (protocol.dealList != null) {
					deals = protocol.dealList;
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			BaseActivity.showLongMessage(protocol.errorMessage);
		}
	}

	private void onDealUpdated(Deal deal, EventProtocol protocol) {
		if (protocol.errorMessage == null) {
			try {
				// lastIndexOf matches by equals. If the deal is absent, the index is -1, and set
				// throws into the catch that logs it.
				int index = deals.lastIndexOf(deal);

				deals.set(index, protocol.deal);
				adapter.notifyItemChanged(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			BaseActivity.showLongMessage(protocol.errorMessage);
		}
	}

	private void removeDeal(Deal deal, EventProtocol protocol) {
		if (protocol.errorMessage == null) {
			try {
				// The same -1 case applies here: remove throws and the catch logs it.
				int index = deals.lastIndexOf(deal);
				deals.remove(index);

				adapter.notifyItemRemoved(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			BaseActivity.showLongMessage(protocol.errorMessage);
		}
	}

	private void onResetConfirmed(View view) {
		try {
			// Deletes every deal between time 0 and now, then empties the local list and hides the
			// scroll button.
			session.deleteDeals(0, System.currentTimeMillis());

			if (deals != null) {
				deals.clear();
			}

			updateScroll(true, false);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showScrollButton() {
		scrollButton.setVisibility(VISIBLE);
		scrollButton.setImageResource(scrollDown ? R.drawable.action_down : R.drawable.action_up);
	}

	void onBackClick() {
		// Called only for its navigation effect; the return value is ignored.
		isReady();
	}

	void onResetClick() {
		showResetDialog();
	}

	void onScrollClick() {
		if (scrollDown) {
			// Jumps to the last row when the button points down and to the first row otherwise.
			recyclerView.smoothScrollToPosition(deals.size() - 1);
		} else {
			recyclerView.smoothScrollToPosition(0);
		}
	}
}
