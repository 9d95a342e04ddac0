package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.base.BaseFrameView;

import f.a.a.a.a_2;
import f.a.a.a.b_2;
import f.a.a.a.c_2;

/**
 * Inflates container_algorithm into itself once and wires the inherited settings views and their
 * buttons.
 */
@SuppressLint("ViewConstructor")
public final class AlgorithmStartContainer extends AlgorithmSettingsView implements a_2, b_2 {
    private boolean inflated;
    private final c_2 delegate;

    /**
     * Built in code, not from XML, so onFinishInflate is called here by hand.
     */
    public static AlgorithmSettingsView create(Context context, BaseFrameView parent, Algorithm algorithm) {

        AlgorithmStartContainer view = new AlgorithmStartContainer(context, parent, algorithm);
        view.onFinishInflate();
        return view;
    }

    public AlgorithmStartContainer(Context context, BaseFrameView root, Algorithm algorithm) {
        super(context, root, algorithm);
        this.inflated = false;
        this.delegate = new c_2();
        bindDelegate();
    }

    private void bindDelegate() {
        c_2 prev = c_2.c(delegate);
        c_2.b(this);
        c_2.c(prev);
    }

    @Override
    public <T extends View> T h(int id) {
        return findViewById(id);
    }

    /**
     * Any view may be absent from the layout; listeners go only on views found. updateButtons runs
     * after every field is assigned.
     */
    @Override
    public void m(a_2 finder) {
        this.homeButton = finder.h(R.id.btn_home);
        this.saveButton = finder.h(R.id.btn_save);
        this.switchModeContainer = finder.h(R.id.container_switch_mode);
        this.autoButton = finder.h(R.id.btn_auto);
        this.manualButton = finder.h(R.id.btn_manual);
        this.topContentContainer = finder.h(R.id.container_top_content);
        this.contentContainer = finder.h(R.id.container_content);
        if (this.homeButton != null) {
            this.homeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.saveAndClose();
                }
            });
        }
        if (this.saveButton != null) {
            this.saveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.submit();
                }
            });
        }
        if (this.autoButton != null) {
            this.autoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.enableAutoMod();
                }
            });
        }
        if (this.manualButton != null) {
            this.manualButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.disableAutoMod();
                }
            });
        }
        updateButtons();
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second inflate if onFinishInflate runs again; delegate.a runs after the
        // layout is inflated.
        if (!this.inflated) {
            this.inflated = true;
            FrameLayout.inflate(getContext(), R.layout.container_algorithm, this);
            this.delegate.a(this);
        }
        super.onFinishInflate();
    }
}
