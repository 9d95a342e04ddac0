package com.journeyapps.barcodescanner.r;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.o;

/**
 * Picks a crop where the preview covers the whole view, centring it and cutting off the overflow
 * on each side.
 */
public class g extends l {
    private static final String b = g.class.getSimpleName();

    /**
     * A size with zero or negative width or height scores 0, so it sorts after every usable size.
     */
    @Override
    protected float c(o size, o rotated) {
        int i = size.c;
        if ((i <= 0 || size.d <= 0) ? false : true) {
            o wallSize = size.c(rotated);
            float widthRatio = (wallSize.c * 1.0f) / i;
            if (widthRatio > 1.0f) {
                // A width ratio above 1 is penalised: a ratio of 2 becomes 0.5^1.1, about 0.47.
                widthRatio = (float) Math.pow(1.0f / widthRatio, 1.1d);
            }
            float scale = (wallSize.c * 1.0f) / rotated.c + (wallSize.d * 1.0f) / rotated.d;
            return widthRatio * (1.0f / scale / scale);
        }
        return 0.0f;
    }

    @Override
    public Rect d(o size, o rotated) {
        o wallSize = size.c(rotated);
        Log.i(b, "Preview: " + size + "; Scaled: " + wallSize + "; Want: " + rotated);
        int dx = (wallSize.c - rotated.c) / 2;
        int dy = (wallSize.d - rotated.d) / 2;
        // Negative offsets cut half the overflow from each side. A width of 1200 in a 1000 view
        // gives left -100 and right 1100.
        return new Rect(-dx, -dy, wallSize.c - dx, wallSize.d - dy);
    }
}
