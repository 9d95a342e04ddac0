/*
 * Builds the settings view for one algorithm by inflating R.layout.container_algorithm into itself
 * and then binding its child views. The constructor registers the instance with its own
 * OnViewChangedNotifier. onFinishInflate inflates the layout and fires that notifier, which calls
 * onViewChanged to look up the controls and wire their clicks to saveAndClose, submit,
 * enableAutoMod and disableAutoMod. create runs construction and then onFinishInflate, so a view
 * built through it has its fields set before it is returned.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.base.BaseFrameView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class AlgorithmStartContainer extends AlgorithmSettingsView implements HasViews, OnViewChangedListener {
    /**
     * Set on the first onFinishInflate so the layout is inflated into this view only once.
     */
    private boolean inflated;
    /**
     * Per-instance notifier whose only registered listener is this view; calling notifyViewChanged
     * on it reaches onViewChanged.
     */
    private final OnViewChangedNotifier delegate;

    /**
     * The view is built in code, not from XML, so onFinishInflate is called here by hand; without
     * this call the layout is never inflated and the fields stay null.
     */
    public static AlgorithmSettingsView create(Context context, BaseFrameView parent, Algorithm algorithm) {

        AlgorithmStartContainer view = new AlgorithmStartContainer(context, parent, algorithm);
        view.onFinishInflate();
        return view;
    }

    public AlgorithmStartContainer(Context context, BaseFrameView root, Algorithm algorithm) {
        super(context, root, algorithm);
        this.inflated = false;
        this.delegate = new OnViewChangedNotifier();
        bindDelegate();
    }

    private void bindDelegate() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this instance's
        // notifier is swapped in for the call and the previous one restored afterwards.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(delegate);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup that onViewChanged uses through HasViews; it searches this view's own hierarchy,
        // which holds the inflated layout.
        return findViewById(id);
    }

    /**
     * Any view may be absent from the layout; listeners go only on views found. refresh runs
     * after every field is assigned.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        this.backIcon = finder.internalFindViewById(R.id.btn_home);
        this.startButton = finder.internalFindViewById(R.id.btn_save);
        this.divider = finder.internalFindViewById(R.id.container_switch_mode);
        this.autoModeLabel = finder.internalFindViewById(R.id.btn_auto);
        this.manualModeLabel = finder.internalFindViewById(R.id.btn_manual);
        this.modeContainer = finder.internalFindViewById(R.id.container_top_content);
        this.contentContainer = finder.internalFindViewById(R.id.container_content);
        if (this.backIcon != null) {
            this.backIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.saveAndClose();
                }
            });
        }
        if (this.startButton != null) {
            this.startButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.submit();
                }
            });
        }
        if (this.autoModeLabel != null) {
            this.autoModeLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.enableAutoMod();
                }
            });
        }
        if (this.manualModeLabel != null) {
            this.manualModeLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmStartContainer.this.disableAutoMod();
                }
            });
        }
        refresh();
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second inflate if onFinishInflate runs again; delegate.notifyViewChanged
        // runs after the layout is inflated.
        if (!this.inflated) {
            this.inflated = true;
            FrameLayout.inflate(getContext(), R.layout.container_algorithm, this);
            this.delegate.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, including repeats that skip inflation.
        super.onFinishInflate();
    }
}
