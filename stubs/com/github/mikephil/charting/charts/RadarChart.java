// A stand-in for MPAndroidChart's RadarChart, written for this project, with only the members it
// calls: a plain View that keeps its data and draws a web with one polygon per visible data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

public class RadarChart extends View {
    /**
     * This stub never draws the description, whereas the library's chart draws its description
     * text while it is enabled.
     */
    private final Description description = new Description();
    /**
     * This stub keeps the legend but never draws it, whereas the library draws a legend for the
     * data sets while it is enabled.
     */
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private RadarData data;
    /**
     * Both web colors default to 0, which is fully transparent, so the web stays invisible until a
     * color is set; the library's RadarChart defaults both to a grey.
     */
    private int webColor, webColorInner;
    private float webLineWidth = 1.5f, webLineWidthInner = 0.75f, minOffset = 30f;

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getYAxis() { return yAxis; }
    public void setWebColor(int color) { webColor = color; }
    public void setWebColorInner(int color) { webColorInner = color; }
    public void setWebLineWidth(float width) { webLineWidth = width; }
    public void setWebLineWidthInner(float width) { webLineWidthInner = width; }
    public void setMinOffset(float offset) { minOffset = offset; }

    public void setData(RadarData data) {
        this.data = data;
        invalidate();
    }

    /** Draws the final state at once; the stand-in does not animate. */
    public void animateXY(int durationX, int durationY, Easing.EasingFunction easingX, Easing.EasingFunction easingY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        int count = 0;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (RadarDataSet set : data.dataSets) {
            count = Math.max(count, set.entries.size());
            for (RadarEntry e : set.entries) { min = Math.min(min, e.getY()); max = Math.max(max, e.getY()); }
        }
        if (yAxis.axisMinimum != null) min = yAxis.axisMinimum;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - minOffset * density;
        if (count == 0 || radius <= 0) return;
        float range = max > min ? max - min : 1f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(webColorInner);
        paint.setStrokeWidth(webLineWidthInner * density);
        for (int ring = 1; ring <= yAxis.labelCount; ring++) {
            float r = radius * ring / yAxis.labelCount;
            Path path = new Path();
            for (int i = 0; i < count; i++) lineOrMove(path, i == 0, cx, cy, r, i, count);
            path.close();
            canvas.drawPath(path, paint);
        }
        paint.setColor(webColor);
        paint.setStrokeWidth(webLineWidth * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            double a = angle(i, count);
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(a)), cy + (float) (radius * Math.sin(a)), paint);
            if (xAxis.enabled && xAxis.drawLabels && xAxis.valueFormatter != null) {
                text(canvas, xAxis.valueFormatter.getFormattedValue(i), xAxis.textColor, xAxis.textSize,
                        cx + (float) ((radius + 8 * density) * Math.cos(a)), cy + (float) ((radius + 8 * density) * Math.sin(a)));
            }
        }
        for (RadarDataSet set : data.dataSets) {
            if (!set.visible) continue;
            Path path = new Path();
            for (int i = 0; i < set.entries.size(); i++) {
                lineOrMove(path, i == 0, cx, cy, radius * (set.entries.get(i).getY() - min) / range, i, count);
            }
            path.close();
            if (set.drawFilled) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.fillColor);
                paint.setAlpha(set.fillAlpha);
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.color);
            paint.setStrokeWidth(set.lineWidth * density);
            canvas.drawPath(path, paint);
            for (int i = 0; i < set.entries.size() && set.valueFormatter != null; i++) {
                RadarEntry e = set.entries.get(i);
                float r = radius * (e.getY() - min) / range;
                double a = angle(i, count);
                text(canvas, set.valueFormatter.getRadarLabel(e), set.valueTextColor, set.valueTextSize,
                        cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)));
            }
        }
    }

    /** Spoke i of count, starting at the top and going clockwise. */
    private static double angle(int i, int count) {
        return Math.toRadians(-90 + 360.0 * i / count);
    }

    private static void lineOrMove(Path path, boolean first, float cx, float cy, float r, int i, int count) {
        float x = cx + (float) (r * Math.cos(angle(i, count))), y = cy + (float) (r * Math.sin(angle(i, count)));
        if (first) path.moveTo(x, y); else path.lineTo(x, y);
    }

    private void text(Canvas canvas, String text, int color, float sizeDp, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(sizeDp * density);
        canvas.drawText(text, x, y, paint);
    }
}
