/*
 * Builds the add-safety form as a SafetyOrderView: it inflates the dialog_add_safety layout into
 * itself once, binds the child views to inherited fields and routes both seek bars to inherited
 * handlers. The constructor registers this view with its own notifier; onFinishInflate then
 * inflates the layout and fires that notifier, which calls onViewChanged to do the binding. create
 * runs both steps, so the view it returns is fully bound.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class AddSafetyDialog extends SafetyOrderView implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so later calls skip inflating and binding and only run the
     * superclass method.
     */
    private boolean inflated = false;
    private final OnViewChangedNotifier binder;

    public AddSafetyDialog(Context context, BaseFrameView parent, Algorithm algorithm) {
        super(context, parent, algorithm);
        binder = new OnViewChangedNotifier();
        initBinder();
    }

    /**
     * Calls onFinishInflate itself because the view is built in code; a view made with plain new
     * keeps null fields until that call.
     */
    public static SafetyOrderView create(Context context, BaseFrameView parent, Algorithm algorithm) {
        AddSafetyDialog dialog = new AddSafetyDialog(context, parent, algorithm);
        dialog.onFinishInflate();
        return dialog;
    }

    // Registers this view for the view-changed callback, then restores the previous notifier
    private void initBinder() {
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own children, so it finds views only after the layout has been
        // inflated into it; the result type is inferred from the assignment target.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // A missing id yields null; only the two seek bars are null-checked before use.
        this.baseAssetText = viewFinder.internalFindViewById(R.id.tv_base_size);
        this.quoteAssetText = viewFinder.internalFindViewById(R.id.tv_quote_size);
        this.priceText = viewFinder.internalFindViewById(R.id.tv_order_price);
        this.stepText = viewFinder.internalFindViewById(R.id.tv_total_step);
        this.profitText = viewFinder.internalFindViewById(R.id.tv_profit_price);
        this.stepSeekBar = viewFinder.internalFindViewById(R.id.seekBar_step_percent);
        this.scaleSeekBar = viewFinder.internalFindViewById(R.id.seekBar_size_scale);

        if (stepSeekBar != null) {
            stepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser flag is passed on so the handler can tell a drag from a
                    // programmatic setProgress.
                    AddSafetyDialog.this.onStepProgressChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    AddSafetyDialog.this.onStepTouchStop(seekBar);
                }
            });
        }
        if (scaleSeekBar != null) {
            scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    AddSafetyDialog.this.onScaleProgressChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    AddSafetyDialog.this.onScaleTouchStop(seekBar);
                }
            });
        }
        // Called last, once every field is bound and both listeners are set.
        onClose();
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            FrameLayout.inflate(getContext(), R.layout.dialog_add_safety, this);
            // Calls onViewChanged on this view, the listener registered in initBinder.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
