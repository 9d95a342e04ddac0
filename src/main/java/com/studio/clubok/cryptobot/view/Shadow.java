/*
 * Fills its whole area with one linear gradient built at construction from styled attributes: a
 * color, a size, and a direction that is compared against Gravity.TOP and Gravity.BOTTOM.
 */
package com.studio.clubok.cryptobot.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.studio.clubok.cryptobot.R;

/**
 * Frame layout that paints a vertical gradient shadow.
 */
public class Shadow extends FrameLayout {
    private Paint shadowPaint;
    //Shadow
    private int shadowDirection;
    private float shadowSize;
    private int shadowColor;

    public Shadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * The gradient runs vertically from shadowStart to height and is clamped past that range. For
     * TOP it fades from the color at 0 to transparent at height, and BOTTOM reverses this. Any
     * other direction, including the default 0, starts at 10% of height, e.g. 2 to 20 for a size
     * of 20.
     */
    private Shader createGradient(int direction, float height) {
        int topColor = shadowColor;
        int bottomColor = 0;
        float shadowStart = (float) (height * 0.1);
        float shadowEnd = height;
        Shader.TileMode tileMode;

        if(direction == Gravity.TOP) {
            shadowStart = 0;
        } else if(direction == Gravity.BOTTOM) {
            bottomColor = shadowColor;
            topColor = 0;
            shadowStart = 0;
        }

        tileMode = Shader.TileMode.CLAMP;

        LinearGradient gradient = new LinearGradient(0, shadowStart, 0, shadowEnd, topColor,
                bottomColor, tileMode);

        return gradient;

    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A FrameLayout skips onDraw by default, so drawing has to be switched back on here.
        setWillNotDraw(false);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Shadow, defStyle, 0);
        // Size falls back to -2 when unset.
        this.shadowSize = array.getDimension(R.styleable.Shadow_shadowSize, -2);
        this.shadowDirection = array.getInteger(R.styleable.Shadow_shadowDirection, 0);
        this.shadowColor = array.getColor(R.styleable.Shadow_shadowColor, Color.BLUE);
        array.recycle();

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader shader = createGradient(this.shadowDirection, this.shadowSize);
        shadowPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient is sized by shadowSize, not by the view, so with CLAMP any area beyond that
        // size gets the end color.
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
    }
}
