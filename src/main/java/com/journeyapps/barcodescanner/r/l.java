package com.journeyapps.barcodescanner.r;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class l {
    private static final String a = l.class.getSimpleName();

    protected abstract float c(Size size, Size rotated);

    public abstract Rect d(Size size, Size rotated);

    /**
     * Sorts the caller's list in place, highest score first, and returns that same list. A null
     * view size leaves the order unchanged.
     */
    public List<Size> a(List<Size> sizes, final Size rotated) {
        if (rotated == null) {
            return sizes;
        }
        // Highest score first
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // Scores are recomputed on every comparison, so c must give the same value for the
                // same inputs.
                float scoreA = l.this.c(a, rotated);
                float scoreB = l.this.c(b, rotated);
                return Float.compare(scoreB, scoreA);
            }
        });
        return sizes;
    }

    public Size b(List<Size> sizes, Size rotated) {
        List<Size> sorted = a(sizes, rotated);
        Log.i(a, "Viewfinder size: " + rotated);
        Log.i(a, "Preview in order of preference: " + sorted);
        // An empty list throws here, because the best entry is read by index.
        return sorted.get(0);
    }
}
