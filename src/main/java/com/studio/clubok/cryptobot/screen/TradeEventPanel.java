/*
 * Shows a quote's running algorithms as a list, newest event first, with each row's locked
 * balances, prices, safety-order count and stop-loss state, plus buttons that open confirmation
 * dialogs and send commands through the session. initViews must run before onAttached, since
 * onAttached rebuilds the list from quote.algorithmList, refreshes the adapter and subscribes to
 * the event bus, whose events then add, move or remove rows. The scroll listener slides the parent
 * screen's add button in and out through updatePanel, and the animator field marks a running slide
 * so slides never overlap. onRelease cancels any slide and leaves the button hidden.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseViewHolder;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("ViewConstructor")
public class TradeEventPanel extends BaseFrameView {

    /**
     * Assigned by the subclass from its inflated layout before initViews; setupRecycler needs it
     * non-null.
     */
    RecyclerView recyclerView;

    /**
     * The add button of the parent QuoteScreen, a view this panel moves and hides but does not
     * own.
     */
    ImageView panelImage;

    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Non-null from the start of a slide until its end action clears it; updatePanel does nothing
     * while it is set.
     */
    private ViewPropertyAnimator animator;

    private Quote quote;
    /**
     * Last state requested through updatePanel; it only decides whether a request replays the
     * hide-and-show, since both states show the button at translation 0.
     */
    private boolean collapsed = true;
    /**
     * Rows of the adapter, in display order; every change to it is followed by an adapter notify
     * call.
     */
    private ArrayList<Algorithm> algorithms;

    public TradeEventPanel(Context context, BaseFrameView parent, Quote quote) {
        super(context, parent);
        this.quote = quote;
        // The parent must be a QuoteScreen, otherwise this cast throws ClassCastException.
        this.panelImage = ((QuoteScreen) parent).addButton;
        algorithms = new ArrayList<>();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttached() {
        // Rebuilt from scratch on every attach, so only algorithms started at this moment are
        // listed.
        if (!algorithms.isEmpty()) {
            algorithms.clear();
        }
        for (Algorithm algorithm : quote.algorithmList) {
            if (algorithm.isStart) {
                algorithms.add(algorithm);
            }
        }
        Collections.sort(algorithms, new AlgorithmTimeComparator());
        // Throws if initViews has not run, because the adapter is created there.
        adapter.notifyDataSetChanged();

        // Requests the collapsed state; when the button is not visible, as after onRelease, this
        // slides it in after the show delay.
        updatePanel(false, true);
        // Subscribed after the list is filled so incoming events work on the current rows.
        subscribeEvents();
    }

    @Override
    public void setup() {
    }

    @Override
    public void onRelease() {
        resetPanel();
    }

    public void initViews() {
        setupRecycler();
    }

    /**
     * Fills one row from algorithms.get(i); any exception is logged, and views not yet set by then
     * keep what the recycled holder showed before.
     */
    private void bindRow(TradeEventAdapter.TradeEventHolder holder, int i) {
        try {
            Algorithm algorithm = algorithms.get(i);

            holder.symbolView.setText(algorithm.pair);
            if (algorithm.currentBaseLockedQuantity != null) {
                // toPlainString avoids exponent notation: a quantity of 1.00E-6 prints as
                // 0.00000100 before the asset name is appended.
                String baseLockedBalance = algorithm.currentBaseLockedQuantity.toPlainString() + " " + algorithm.baseAsset;
                holder.lockBaseView.setText(baseLockedBalance);
            } else {
                holder.lockBaseView.setText("--");
            }
            if (algorithm.currentQuoteLockedQuantity != null) {
                String quoteLockedBalance = algorithm.currentQuoteLockedQuantity.toPlainString() + " " + algorithm.quoteAsset;
                holder.lockQuoteView.setText(quoteLockedBalance);
            } else {
                holder.lockQuoteView.setText("--");
            }

            // Start, profit and safety prices follow one rule: a trailing level wins over the
            // fixed price and also shows the trailing label; with neither set the row shows -- and
            // hides the label.
            if (algorithm.trailingStartLevel != null) {
                holder.startPriceView.setText(algorithm.trailingStartLevel.toPlainString());
                holder.trailingStartView.setVisibility(View.VISIBLE);
            } else if (algorithm.startPrice != null) {
                holder.startPriceView.setText(algorithm.startPrice.toPlainString());
                holder.trailingStartView.setVisibility(View.GONE);
            } else {
                holder.startPriceView.setText("--");
                holder.trailingStartView.setVisibility(View.GONE);
            }

            if (algorithm.trailingProfitLevel != null) {
                holder.profitPriceView.setText(algorithm.trailingProfitLevel.toPlainString());
                holder.trailingProfitView.setVisibility(View.VISIBLE);
            } else if (algorithm.profitPrice != null) {
                holder.profitPriceView.setText(algorithm.profitPrice.toPlainString());
                holder.trailingProfitView.setVisibility(View.GONE);
            } else {
                holder.profitPriceView.setText("--");
                holder.trailingProfitView.setVisibility(View.GONE);
            }

            if (algorithm.trailingSafetyLevel != null) {
                holder.safetyPriceView.setText(algorithm.trailingSafetyLevel.toPlainString());
                holder.trailingSafetyView.setVisibility(View.VISIBLE);
            } else if (algorithm.safetyPrice != null) {
                holder.safetyPriceView.setText(algorithm.safetyPrice.toPlainString());
                holder.trailingSafetyView.setVisibility(View.GONE);
            } else {
                holder.safetyPriceView.setText("--");
                holder.trailingSafetyView.setVisibility(View.GONE);
            }

            // State 2 is the state the dialogs treat as a deal not yet started, so no safety count
            // is shown.
            if (algorithm.state == 2) {
                holder.safetyCountView.setText("--");
            } else {
                // In auto mode the limit comes from the quote: with 2 filled and a quote limit of
                // 5 the row shows 2/5.
                int maxSafetyCount = algorithm.isAutoMod ? quote.maxSafetyOrderCount : algorithm.maxSafetyOrderCount;
                String safetyCount = algorithm.filledSafetyOrdersCount + "/" + maxSafetyCount;
                holder.safetyCountView.setText(safetyCount);
            }

            // When both stop-loss values are set, stopLossPrice wins, because its block runs
            // second and hides the trailing label again.
            if (algorithm.trailingStopLossLevel != null || algorithm.stopLossPrice != null) {
                if (algorithm.trailingStopLossLevel != null) {
                    holder.trailingStopLossView.setVisibility(View.VISIBLE);
                    holder.stopLossPriceView.setText(algorithm.trailingStopLossLevel.toPlainString());
                }
                if (algorithm.stopLossPrice != null) {
                    holder.trailingStopLossView.setVisibility(View.GONE);
                    holder.stopLossPriceView.setText(algorithm.stopLossPrice.toPlainString());
                }
                // Only the label matching the temporary stop action is shown
                if (algorithm.temporaryStopAction == 0) {
                    holder.stopActionView.setVisibility(View.GONE);
                    holder.cancelActionView.setVisibility(View.GONE);
                    holder.switchActionView.setVisibility(View.GONE);
                    holder.activateActionView.setVisibility(View.GONE);
                } else if (algorithm.temporaryStopAction == 1) {
                    holder.stopActionView.setVisibility(View.VISIBLE);
                    holder.cancelActionView.setVisibility(View.GONE);
                    holder.switchActionView.setVisibility(View.GONE);
                    holder.activateActionView.setVisibility(View.GONE);
                } else if (algorithm.temporaryStopAction == 2) {
                    holder.stopActionView.setVisibility(View.GONE);
                    holder.cancelActionView.setVisibility(View.VISIBLE);
                    holder.switchActionView.setVisibility(View.GONE);
                    holder.activateActionView.setVisibility(View.GONE);
                } else if (algorithm.temporaryStopAction == 11 || algorithm.temporaryStopAction == 12) {
                    holder.stopActionView.setVisibility(View.GONE);
                    holder.cancelActionView.setVisibility(View.GONE);
                    holder.switchActionView.setVisibility(View.VISIBLE);
                    holder.activateActionView.setVisibility(View.GONE);
                } else if (algorithm.temporaryStopAction == 21 || algorithm.temporaryStopAction == 22) {
                    holder.stopActionView.setVisibility(View.GONE);
                    holder.cancelActionView.setVisibility(View.GONE);
                    holder.switchActionView.setVisibility(View.GONE);
                    holder.activateActionView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.stopLossPriceView.setText("--");
                holder.trailingStopLossView.setVisibility(View.GONE);
                holder.stopActionView.setVisibility(View.GONE);
                holder.cancelActionView.setVisibility(View.GONE);
                holder.switchActionView.setVisibility(View.GONE);
                holder.activateActionView.setVisibility(View.GONE);
            }
            // Trade modes other than long and short leave the button text unchanged.
            if (algorithm.state == 2) {
                holder.panicButton.setText("PANIC START");
            } else if (algorithm.tradeMode == Quote.TRADE_MODE_LONG) {
                holder.panicButton.setText("PANIC SELL");
            } else if (algorithm.tradeMode == Quote.TRADE_MODE_SHORT) {
                holder.panicButton.setText("PANIC BUY");
            }
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    /**
     * Nothing is sent unless the user presses PANIC START, which calls session.panicStart.
     */
    private void showPanicStartDialog(Algorithm algorithm) {
        try {
            Dialog confirmDialog = new DialogView.Builder(context)
                  .setTitle("Panic Start")
                  .setMessage("This action will open START ORDER.")
                  .setPositiveButton("PANIC START", v -> onPanicStartClick(algorithm, v))
                  .getDialog();
            BaseActivity.showDialog(confirmDialog);
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    /**
     * Offers two actions for a started deal: the negative button sends panicStop and the positive
     * one switchStrategy; the hint and the negative label are chosen by trade mode.
     */
    private void showPanicStopDialog(Algorithm algorithm) {
        try {
            String hint = "";
            String actionName = "";
            if (algorithm.tradeMode == Quote.TRADE_MODE_LONG) {
                hint = "PANIC SELL"
                      + " - cancel all pending orders and place a market sell order.\n"
                      + "SWITCHING" + " - will switch the pair to SHORT strategy?";

                actionName = "PANIC SELL";
            }
            if (algorithm.tradeMode == Quote.TRADE_MODE_SHORT) {
                hint = "PANIC BUY"
                      + " - cancel all pending orders and place a market buy order.\n"
                      + "SWITCHING" + " - will switch the pair to LONG strategy";

                actionName = "PANIC BUY";
            }

            Dialog panicDialog = new DialogView.Builder(context)
                  .setTitle("Panic Stop")
                  .setMessage(hint)
                  .setNegativeButton(actionName, v -> onPanicSellClick(algorithm, v))
                  .setPositiveButton("SWITCHING", v -> onSwitchStrategyClick(algorithm, v))
                  .getDialog();
            BaseActivity.showDialog(panicDialog);
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    /**
     * Refused with a toast in state 2; otherwise the form is created already bound, and ADD calls
     * its submitParams.
     */
    private void showAddSafetyDialog(Algorithm algorithm) {
        if (algorithm.state == 2) {
            AppUtils.showToast(context, "DEAL IS NOT STARTED YET", Toast.LENGTH_SHORT);
            return;
        }
        try {
            SafetyOrderView addSafetyView = AddSafetyDialog.create(context, this, algorithm);
            Dialog dialog = new DialogView.Builder(context)
                  .setTitle("Add Safety")
                  .setContent(addSafetyView)
                  .setPositiveButton("ADD", v -> addSafetyView.submitParams())
                  .getDialog();
            BaseActivity.showDialog(dialog);
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    private void showDealCancelDialog(Algorithm algorithm) {
        try {
            String cancelHint = "The deal will be stopped, but the PROFIT ORDER will not be canceled.\n" +
                  "Stop deal?";
            // In state 2 the message drops the profit-order sentence.
            if (algorithm.state == 2) {
                cancelHint = "The deal will be stopped.\nStop deal?";
            }
            Dialog dialog = new DialogView.Builder(context)
                  .setTitle("Deal Cancel")
                  .setMessage(cancelHint)
                  .setPositiveButton("STOP", v -> onStopDealClick(algorithm, v))
                  .getDialog();
            BaseActivity.showDialog(dialog);
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    /**
     * Refused in state 2 like add-safety; APPLY calls saveStopLoss on the stop-loss view placed in
     * the dialog.
     */
    private void setupStopLoss(Algorithm algorithm) {
        if (algorithm.state == 2) {
            AppUtils.showToast(context, "DEAL IS NOT STARTED YET", Toast.LENGTH_SHORT);
            return;
        }
        try {
            StopLossPanel stopLossView = StopLossView.create(context, this, algorithm);
            Dialog dialog = new DialogView.Builder(context)
                  .setTitle("Set Stop Loss")
                  .setContent(stopLossView)
                  .setPositiveButton("APPLY", (view) -> stopLossView.saveStopLoss())
                  .getDialog();
            BaseActivity.showDialog(dialog);
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    // Hides the panel; unless forced to stay hidden, shows it again when the requested state changed
    private void updatePanel(boolean force, boolean collapse) {
        if (animator != null) {
            return;
        }
        Runnable postHide = null;
        if (force) {
            postHide = null;
        } else {
            if (panelImage.getVisibility() != View.VISIBLE) {
                collapsed = collapse;
                showPanel();
                return;
            }
            if (collapse == collapsed) {
                return;
            }
            collapsed = collapse;
            postHide = this::showPanel;
        }

        animateHide(postHide);
    }

    private void animateHide(Runnable postHide) {
        // Slides down by the button's own height; the end action then sets it GONE.
        animator = panelImage.animate();
        animator.translationY(panelImage.getHeight());
        animator.setDuration(150);
        // onHideFinished either chains showPanel, which sets animator again, or clears animator.
        animator.withEndAction(() -> onHideFinished(postHide));
        animator.start();
    }

    private void showPanel() {
        animator = panelImage.animate();
        animator.translationY(0f);
        animator.setDuration(150);
        // The 150 ms delay keeps the button off screen and GONE between a hide and the next show,
        // because onShowStart sets it visible only when the slide actually begins.
        animator.setStartDelay(150);
        animator.withStartAction(this::onShowStart);
        animator.withEndAction(this::onShowEnd);
        animator.start();
    }

    private void resetPanel() {
        if (animator != null) {
            // cancel() skips the end actions that would clear animator, so it is cleared here.
            animator.cancel();
            animator = null;
        }
        // Leaves the button below its resting place and GONE, so the next non-forced updatePanel
        // takes the hidden branch and slides it in.
        panelImage.setTranslationY(panelImage.getHeight());
        panelImage.setVisibility(View.GONE);
    }

    private void setupRecycler() {
        adapter = new TradeEventAdapter();
        // One span, so rows stack in a single column.
        layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator: inserts, moves and removals redraw at once without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These three values are pixel measures, not item counts: the viewport height, the
                // full content height and the distance already scrolled from the top.
                int visibleItemCount = TradeEventPanel.this.recyclerView.computeVerticalScrollExtent();
                int totalItemCount = TradeEventPanel.this.recyclerView.computeVerticalScrollRange();
                int pastVisibleItems = TradeEventPanel.this.recyclerView.computeVerticalScrollOffset();

                // Only lists noticeably longer than the viewport move the panel
                if (dy != 0) {
                    // Example with a 1000 px viewport and 1300 px of content, over 1.25 times:
                    // scrolling up at offset 0 requests collapsed, scrolling up elsewhere requests
                    // expanded, and scrolling down to offset 300, where 1000 + 300 reaches 1300,
                    // forces a hide. With 1200 px of content only the zero-delta case acts.
                    if (dy < 0) {
                        if (totalItemCount > visibleItemCount * 1.25 && pastVisibleItems == 0) {
                            updatePanel(false, true);
                        } else if (totalItemCount > visibleItemCount * 1.25) {
                            updatePanel(false, false);
                        }
                    } else if (dy > 0) {
                        if (totalItemCount > visibleItemCount * 1.25 && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            updatePanel(true, false);
                        }
                    }
                } else {
                    // RecyclerView also calls onScrolled with zero deltas after a layout pass,
                    // which requests the collapsed state whatever the list length.
                    updatePanel(false, true);
                }
            }
        });
    }

    private void onShowStart() {
        // Made visible when the delayed slide starts, not when it is scheduled.
        panelImage.setVisibility(View.VISIBLE);
    }

    private void onShowEnd() {
        animator = null;
    }

    /**
     * While a show is chained, animator stays set, so updatePanel treats the hide and the
     * following show as one slide.
     */
    private void onHideFinished(Runnable postHide) {
        panelImage.setVisibility(View.GONE);
        if (postHide != null) {
            postHide.run();
        } else {
            animator = null;
        }
    }

    private void onRowClick(Algorithm algorithm) {
    }

    private void onPanicStartClick(Algorithm algorithm, View view) {
        // Commands go through the inherited session, identified by algorithmId; the list itself
        // changes only when a matching event arrives.
        session.panicStart(algorithm.algorithmId);
    }

    private void onPanicSellClick(Algorithm algorithm, View view) {
        session.panicStop(algorithm.algorithmId);
    }

    private void onSwitchStrategyClick(Algorithm algorithm, View view) {
        session.switchStrategy(algorithm.algorithmId);
    }

    private void onStopDealClick(Algorithm algorithm, View view) {
        session.sendAlgorithmStop(algorithm.algorithmId);
    }

    /**
     * Only events whose algorithm matches this quote's quote asset and trade mode change the list,
     * matched by equals. A listed algorithm still started moves to the top unsorted, for example
     * [A, B, C] becomes [C, A, B] for C, and the list scrolls there; if already first only row 0
     * is rebound. A listed one that stopped is removed; an unlisted started one is added and the
     * list re-sorted by event time; an unlisted stopped one is ignored.
     */
    private void onEventProtocol(EventProtocol event) {
        Algorithm algorithm = event.algorithm;
        // quote.quoteAsset is dereferenced, so it must not be null; the algorithm's quote asset
        // may be.
        if (algorithm != null && quote.quoteAsset.equals(algorithm.quoteAsset) && quote.tradeMode == algorithm.tradeMode) {
            if (algorithms.contains(algorithm)) {
                int origin = algorithms.lastIndexOf(algorithm);
                if (algorithm.isStart) {
                    if (origin == 0) {
                        adapter.notifyItemChanged(0);
                    } else {
                        algorithms.remove(origin);
                        algorithms.add(0, algorithm);
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    algorithms.remove(origin);
                    adapter.notifyItemRemoved(origin);
                }
            } else if (algorithm.isStart) {
                algorithms.add(algorithm);
                Collections.sort(algorithms, new AlgorithmTimeComparator());
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void subscribeEvents() {
        // The cast fixes the method reference's target type for the inherited subscribe call on
        // the inherited eventBus.
        subscribe(eventBus, (Consumer<EventProtocol>) this::onEventProtocol);
    }

    // Newest events first
    public static class AlgorithmTimeComparator implements Comparator<Algorithm> {
        @Override
        public int compare(Algorithm algorithm, Algorithm algorithm2) {
            // Arguments are compared in reverse to sort descending: event times 100 and 200 put
            // 200 first; Long.compareTo also avoids the overflow a subtraction could hit.
            return Long.valueOf(algorithm2.eventTime).compareTo(algorithm.eventTime);
        }
    }

    /**
     * Reads algorithms directly, so its row count is the list size at each call.
     */
    private class TradeEventAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        @Override
        public int getItemCount() {
            return algorithms.size();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates TradeEventHolder instances.
            bindRow((TradeEventHolder) holder, position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                  .from(parent.getContext())
                  .inflate(R.layout.holder_trade_event, parent, false);
            return new TradeEventHolder(view);
        }

        class TradeEventHolder extends BaseViewHolder implements View.OnClickListener {

            View rootView;

            TextView symbolView;

            TextView lockBaseView;

            TextView lockQuoteView;

            TextView safetyCountView;

            TextView startPriceView;

            TextView trailingStartView;

            TextView profitPriceView;

            TextView trailingProfitView;

            TextView safetyPriceView;

            TextView trailingSafetyView;

            TextView stopLossPriceView;

            TextView trailingStopLossView;

            TextView stopActionView;

            TextView cancelActionView;

            TextView switchActionView;

            TextView activateActionView;

            TextView stopButton;

            TextView panicButton;

            TextView stopLossButton;

            TextView addSafetyButton;

            public TradeEventHolder(View view) {
                super(view);
                rootView = view.findViewById(R.id.root);
                symbolView = view.findViewById(R.id.tv_symbol);
                lockBaseView = view.findViewById(R.id.tv_lock_base);
                lockQuoteView = view.findViewById(R.id.tv_lock_quote);
                safetyCountView = view.findViewById(R.id.tv_safety_count);
                startPriceView = view.findViewById(R.id.tv_start_price);
                trailingStartView = view.findViewById(R.id.tv_trailing_start);
                profitPriceView = view.findViewById(R.id.tv_profit_price);
                trailingProfitView = view.findViewById(R.id.tv_trailing_profit);
                safetyPriceView = view.findViewById(R.id.tv_safety_price);
                trailingSafetyView = view.findViewById(R.id.tv_trailing_safety);
                stopLossPriceView = view.findViewById(R.id.tv_stop_loss_price);
                trailingStopLossView = view.findViewById(R.id.tv_trailing_stop_loss);
                stopActionView = view.findViewById(R.id.tv_action_stop);
                cancelActionView = view.findViewById(R.id.tv_action_cancel);
                switchActionView = view.findViewById(R.id.tv_action_switch_strategy);
                activateActionView = view.findViewById(R.id.tv_action_activate_strategy);
                stopButton = view.findViewById(R.id.btn_stop);
                panicButton = view.findViewById(R.id.btn_panic_stop);
                stopLossButton = view.findViewById(R.id.btn_stop_loss);
                addSafetyButton = view.findViewById(R.id.btn_add_safety);

                // One listener serves all five views; onClick dispatches by view id.
                rootView.setOnClickListener(this);
                stopButton.setOnClickListener(this);
                panicButton.setOnClickListener(this);
                stopLossButton.setOnClickListener(this);
                addSafetyButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A row being removed or waiting for a layout pass has no adapter position, so the
                // click is dropped rather than indexing algorithms with it.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Algorithm algorithm = algorithms.get(position);
                switch (v.getId()) {
                    case R.id.root:
                        onRowClick(algorithm);
                        break;

                    case R.id.btn_stop:
                        showDealCancelDialog(algorithm);
                        break;

                    case R.id.btn_panic_stop:
                        // State 2 turns the panic button into PANIC START, matching the label set
                        // in bindRow.
                        if (algorithm.state == 2) {
                            showPanicStartDialog(algorithm);
                        } else {
                            showPanicStopDialog(algorithm);
                        }
                        break;

                    case R.id.btn_stop_loss:
                        setupStopLoss(algorithm);
                        break;

                    case R.id.btn_add_safety:
                        showAddSafetyDialog(algorithm);
                        break;
                }
            }
        }
    }
}
