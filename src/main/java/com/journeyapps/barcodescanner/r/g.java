package com.journeyapps.barcodescanner.r;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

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
    protected float c(Size size, Size rotated) {
        int i = size.width;
        if ((i <= 0 || size.height <= 0) ? false : true) {
            Size wallSize = size.scaleCrop(rotated);
            float widthRatio = (wallSize.width * 1.0f) / i;
            if (widthRatio > 1.0f) {
                // A width ratio above 1 is penalised: a ratio of 2 becomes 0.5^1.1, about 0.47.
                widthRatio = (float) Math.pow(1.0f / widthRatio, 1.1d);
            }
            float scale = (wallSize.width * 1.0f) / rotated.width + (wallSize.height * 1.0f) / rotated.height;
            return widthRatio * (1.0f / scale / scale);
        }
        return 0.0f;
    }

    @Override
    public Rect d(Size size, Size rotated) {
        Size wallSize = size.scaleCrop(rotated);
        Log.i(b, "Preview: " + size + "; Scaled: " + wallSize + "; Want: " + rotated);
        int dx = (wallSize.width - rotated.width) / 2;
        int dy = (wallSize.height - rotated.height) / 2;
        // Negative offsets cut half the overflow from each side. A width of 1200 in a 1000 view
        // gives left -100 and right 1100.
        return new Rect(-dx, -dy, wallSize.width - dx, wallSize.height - dy);
    }
}
