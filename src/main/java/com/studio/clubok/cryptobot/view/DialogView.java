/*
 * Builds and drives a dialog whose whole content is this custom view. Builder creates the Dialog,
 * gets the view from DialogViewImpl.create and installs it as the content, then writes the title,
 * message, extra content and button labels straight into the bound child views. The close,
 * negative and positive buttons each run their listener and then dismiss the dialog. The view also
 * dismisses the dialog when it leaves its window.
 */
package com.studio.clubok.cryptobot.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Content view of a custom dialog with title, message, content and two buttons.
 */
@SuppressLint("ViewConstructor")
public class DialogView extends FrameLayout {

    /**
     * Keeps one dialog and its view from construction on; every setter returns this so calls can
     * be chained, and getDialog hands out the dialog for showing.
     */
    public static class Builder {
        private DialogView dialogView;
        private Dialog dialog;

        public Builder(Context context) {
            dialog = new Dialog(context);
            dialogView = DialogViewImpl.create(context, dialog);
            // The no-title feature must be requested before setContentView, because a window
            // rejects feature requests once its content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
        }

        public Dialog getDialog() {
            return dialog;
        }

        public Builder setTitle(String title) {
            dialogView.titleView.setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            dialogView.messageView.setText(message);
            return this;
        }

        public Builder setContent(View contentView) {
            dialogView.contentContainer.addView(contentView);
            return this;
        }

        public Builder setNegativeButton(String negativeText, View.OnClickListener listener) {
            dialogView.negativeButton.setText(negativeText);
            dialogView.negativeListener = listener;
            dialogView.negativeButton.setVisibility(VISIBLE);
            dialogView.bottomDivider.setVisibility(VISIBLE);

            // The divider between the buttons shows only when the other button is already visible,
            // and setPositiveButton mirrors this, so both buttons end up with it whichever is set
            // first.
            if (dialogView.positiveButton.getVisibility() == View.VISIBLE) {
                dialogView.buttonDivider.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public Builder setPositiveButton(String positiveText, View.OnClickListener listener) {
            dialogView.positiveButton.setText(positiveText);
            dialogView.positiveListener = listener;
            dialogView.positiveButton.setVisibility(VISIBLE);
            dialogView.bottomDivider.setVisibility(VISIBLE);

            if (dialogView.negativeButton.getVisibility() == View.VISIBLE) {
                dialogView.buttonDivider.setVisibility(View.VISIBLE);
            }
            return this;
        }
    }

    private Dialog dialog;
    private String title;
    private View contentView;
    private String negativeText;
    private String positiveText;
    private OnClickListener closeListener;
    private OnClickListener negativeListener;
    private OnClickListener positiveListener;

    ImageView closeButton;

    TextView titleView;

    TextView messageView;

    FrameLayout contentContainer;

    View bottomDivider;

    View buttonDivider;

    TextView negativeButton;

    TextView positiveButton;

    public DialogView(Context context, Dialog dialog) {
        super(context);
        this.dialog = dialog;
    }

    /**
     * Runs during binding, before any Builder setter, so with the text fields still null it hides
     * both buttons, the button divider and the bottom divider; the setters make the needed ones
     * visible again.
     */
    public void updateViews() {
        titleView.setText(title);

        if (negativeText == null) {
            negativeButton.setVisibility(GONE);
            buttonDivider.setVisibility(GONE);
        }

        if (positiveText == null) {
            negativeButton.setVisibility(GONE);
            positiveButton.setVisibility(GONE);
        }

        if (positiveText == null && negativeText == null) {
            bottomDivider.setVisibility(GONE);
        }

        if (contentView != null) {
            contentContainer.addView(contentView);
        }
    }

    public void onDialogAttached() {

    }

    void onCloseClick(View button) {
        if (closeListener != null) {
            closeListener.onClick(button);
        }

        dialog.dismiss();
    }

    void onNegativeClick(View button) {
        if (negativeListener != null) {
            negativeListener.onClick(button);
        }

        dialog.dismiss();
    }

    void onPositiveClick(View button) {
        if (positiveListener != null) {
            positiveListener.onClick(button);
        }

        // Clearing the dismiss listener means a listener set on the dialog does not run when the
        // positive button closes it; the close and negative paths leave it in place.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onDialogAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching while the dialog still shows dismisses it; the isShowing check makes this a
        // no-op when a button already closed the dialog.
        super.onDetachedFromWindow();
        dismissDialog();
    }
}
