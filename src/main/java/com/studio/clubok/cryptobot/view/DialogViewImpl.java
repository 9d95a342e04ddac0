/*
 * Inflates the dialog layout into the view and binds its children. create builds the view and
 * calls onFinishInflate directly, which inflates the layout once and notifies the binder, where
 * this view is the only registered listener. onViewChanged then looks up each child, wires the
 * three buttons to DialogView's click handlers and runs updateViews, so the views are ready when
 * create returns.
 */
package com.studio.clubok.cryptobot.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Dialog view that inflates its layout and binds its child views.
 */
@SuppressLint("ViewConstructor")
public final class DialogViewImpl extends DialogView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * The view is made in code rather than inflated from XML, so the framework never calls
     * onFinishInflate on it; calling it here is what triggers inflation and binding.
     */
    public static DialogView create(Context context, Dialog dialog) {
        DialogViewImpl view = new DialogViewImpl(context, dialog);
        view.onFinishInflate();
        return view;
    }

    public DialogViewImpl(Context context, Dialog dialog) {
        super(context, dialog);
        initBinder();
    }

    private void initBinder() {
        // The value that replaceNotifier returns is passed back to it afterwards, so whatever it
        // held before is restored once registerOnViewChangedListener has run.
        OnViewChangedNotifier oldBind = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldBind);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews provider) {
        // Each lookup yields null if the layout has no view with that id, which is why the
        // listeners below are attached only to buttons that were found.
        this.closeButton = provider.internalFindViewById(R.id.btn_close);
        this.titleView = provider.internalFindViewById(R.id.tv_title);
        this.messageView = provider.internalFindViewById(R.id.tv_message);
        this.contentContainer = provider.internalFindViewById(R.id.container_content);
        this.bottomDivider = provider.internalFindViewById(R.id.bottom_divider);
        this.buttonDivider = provider.internalFindViewById(R.id.button_divider);
        this.negativeButton = provider.internalFindViewById(R.id.btn_negative);
        this.positiveButton = provider.internalFindViewById(R.id.btn_positive);

        if (this.closeButton != null){
            this.closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogViewImpl.this.onCloseClick(view);
                }
            });
        }

        if (this.negativeButton != null){
            this.negativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogViewImpl.this.onNegativeClick(view);
                }
            });
        }

        if (this.positiveButton != null){
            this.positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogViewImpl.this.onPositiveClick(view);
                }
            });
        }

        // updateViews comes last, after every field it touches has been assigned.
        updateViews();
    }

    @Override
    public void onFinishInflate() {
        // The flag stops the layout from being inflated and bound a second time if onFinishInflate
        // runs again.
        if (!this.inflated) {
            this.inflated = true;
            FrameLayout.inflate(this.getContext(), R.layout.dialog_container, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
