package com.journeyapps.barcodescanner.r;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class j extends l {
    /**
     * Folds a ratio onto 1 or above, so 0.5 and 2 both give 2 and a mismatch in either direction
     * costs the same.
     */
    private static float e(float ratio) {
        return ratio < 1.0f ? 1.0f / ratio : ratio;
    }

    @Override
    protected float c(Size size, Size rotated) {
        int i = size.width;
        if ((i <= 0 || size.height <= 0) ? false : true) {
            float widthRatio = e((i * 1.0f) / rotated.width);
            float heightRatio = e((size.height * 1.0f) / rotated.height);
            float invert = 1.0f / widthRatio / heightRatio;
            float aspectRatio = e((size.width * 1.0f) / size.height / ((rotated.width * 1.0f) / rotated.height));
            // Aspect mismatch weighs cubed: aspect ratios that differ by a factor of 2 cut the
            // score to 1/8.
            float match = ((1.0f / aspectRatio) / aspectRatio) / aspectRatio;
            return invert * match;
        }
        return 0.0f;
    }

    @Override
    public Rect d(Size size, Size rotated) {
        // The whole view is used with no offset and no crop.
        return new Rect(0, 0, rotated.width, rotated.height);
    }
}
