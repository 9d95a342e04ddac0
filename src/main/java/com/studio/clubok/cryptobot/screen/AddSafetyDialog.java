package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.view.TextSeekBar;

import f.a.a.a.a_2;
import f.a.a.a.b_2;
import f.a.a.a.c_2;

/**
 * Add-safety form built in code. Use create(), so the layout is inflated and the seek bars are
 * wired before a dialog shows it.
 */
@SuppressLint("ViewConstructor")
public final class AddSafetyDialog extends SafetyOrderView implements a_2, b_2 {

    private boolean inflated = false;
    private final c_2 binder;

    public AddSafetyDialog(Context context, BaseFrameView parent, Algorithm algorithm) {
        super(context, parent, algorithm);
        binder = new c_2();
        initBinder();
    }

    public static SafetyOrderView create(Context context, BaseFrameView parent, Algorithm algorithm) {
        AddSafetyDialog dialog = new AddSafetyDialog(context, parent, algorithm);
        // Built in code rather than from XML, so the framework never calls onFinishInflate; it is
        // called here by hand.
        dialog.onFinishInflate();
        return dialog;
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
        // Any lookup returns null if the layout lacks that id, and only the seek bars are checked
        // before use.
        this.baseAssetText = (TextView) viewFinder.h(R.id.tv_base_size);
        this.quoteAssetText = (TextView) viewFinder.h(R.id.tv_quote_size);
        this.priceText = (TextView) viewFinder.h(R.id.tv_order_price);
        this.stepText = (TextView) viewFinder.h(R.id.tv_total_step);
        this.profitText = (TextView) viewFinder.h(R.id.tv_profit_price);
        this.stepSeekBar = (TextSeekBar) viewFinder.h(R.id.seekBar_step_percent);
        this.scaleSeekBar = (TextSeekBar) viewFinder.h(R.id.seekBar_size_scale);

        if (stepSeekBar != null) {
            stepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    AddSafetyDialog.this.onStepProgressChanged(seekBar, progress, fromUser);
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
                    AddSafetyDialog.this.onStepTouchStop(seekBar);
                }
            });
        }
        onClose();
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a second onFinishInflate call from inflating the layout twice.
        if (!inflated) {
            inflated = true;
            // Passing this as the root attaches the layout's children directly to this view.
            FrameLayout.inflate(getContext(), R.layout.dialog_add_safety, this);
            binder.a(this);
        }
        super.onFinishInflate();
    }
}
