/*
 * Seek bar that draws its progress value above the thumb in bold, centered text, with the value
 * scaled by divisor and rounded to decimalPlaces; top and bottom padding equal to the text height
 * leave room for it.
 */
package com.studio.clubok.cryptobot.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;

@SuppressLint("AppCompatCustomView")
public class TextSeekBar extends SeekBar{
    private TextPaint textPaint;
    private Rect textBounds;
    private int textWidth;
    private int textHeight;
    private int thumbWidth;
    private int thumbHeight;

    public int divisor = 1;
    public int decimalPlaces = 1;

    public TextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initTextPaint();
    }

    private void initTextPaint() {
        this.thumbWidth = this.getThumb().getMinimumWidth();
        this.thumbHeight = this.getThumb().getMinimumHeight();

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(
                android.R.attr.textColorPrimary, typedValue, true);
        int colorRes = typedValue.resourceId;

        int color = ContextCompat.getColor(getContext(), colorRes);

        textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setTextSize(spToPx(10));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textBounds = new Rect();

        // don't need this text. Just using it for calculate text width and height
        String templateText = "AAA";
        textPaint.getTextBounds(templateText, 0, templateText.length(), textBounds);
        this.textWidth = textBounds.width();
        this.textHeight = textBounds.height();
        // The padding uses the height measured for the sample text, so it is fixed at construction
        // and does not follow the real label.
        this.setPadding(getPaddingLeft(), this.textHeight, getPaddingRight(), this.textHeight);
    }

    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Progress is divided by divisor, rounded HALF_DOWN to decimalPlaces, and stripped of
        // trailing zeros. For example, 25/10 gives "2.5", 20/10 gives "2", and 20/1 gives "20"
        // because toPlainString expands 2E+1. A divisor of 0 makes divide throw
        // ArithmeticException.
        String text = new BigDecimal(getProgress()).divide(new BigDecimal(divisor),
                decimalPlaces, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int left = getPaddingLeft() - getThumbOffset();
        int right = getPaddingRight() - getThumbOffset();
        // be aware about right value next time!!!
        int width = getWidth() - left - right;
        // The x position follows the progress fraction across the track and is pulled in by half a
        // thumb width at each end: fraction 0 gives left + thumbWidth/2, and fraction 1 gives
        // getWidth() - right - thumbWidth/2.
        float dx = left +
                ((float) getProgress() / getMax()) * width +
                (thumbWidth * (0.5f - (float) getProgress() / getMax()));
        // Putting the baseline at the label's own height places the text at the top, inside the
        // padding.
        float dy = textBounds.height();

        canvas.drawText(text, dx, dy, textPaint);
    }
}
