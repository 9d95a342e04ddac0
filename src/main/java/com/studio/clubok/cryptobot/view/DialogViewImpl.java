package com.studio.clubok.cryptobot.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;

import f.a.a.a.c_2;

/**
 * Dialog view that inflates its layout and binds its child views.
 */
@SuppressLint("ViewConstructor")
public final class DialogViewImpl extends DialogView implements f.a.a.a.a_2, f.a.a.a.b_2 {

    private boolean inflated = false;
    private final c_2 binder = new c_2();

    /**
     * Built in code rather than from XML, so onFinishInflate is called by hand to inflate the
     * layout and bind the views before the view is returned.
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
        // The value that c returns is passed back to c afterwards, so whatever c held before is
        // restored once b has run.
        c_2 oldBind = c_2.c(binder);
        c_2.b(this);
        c_2.c(oldBind);
    }

    @Override
    public <T extends View> T h(int id) {
        // Returns null for an id missing from the inflated layout.
        return findViewById(id);
    }

    @Override
    public void m(f.a.a.a.a_2 provider) {
        this.closeButton = (ImageView)provider.h(R.id.btn_close);
        this.titleView = (TextView)provider.h(R.id.tv_title);
        this.messageView = (TextView)provider.h(R.id.tv_message);
        this.contentContainer = (FrameLayout)provider.h(R.id.container_content);
        this.bottomDivider = provider.h(R.id.bottom_divider);
        this.buttonDivider = provider.h(R.id.button_divider);
        this.negativeButton = (TextView)provider.h(R.id.btn_negative);
        this.positiveButton = (TextView)provider.h(R.id.btn_positive);

        // Click handlers are attached only to buttons present in the layout.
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

        // Needs every field above bound before running.
        updateViews();
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating and binding twice if onFinishInflate runs again.
        if (!this.inflated) {
            this.inflated = true;
            FrameLayout.inflate(this.getContext(), R.layout.dialog_container, this);
            this.binder.a(this);
        }
        super.onFinishInflate();
    }
}
