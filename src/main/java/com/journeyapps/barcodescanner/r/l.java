package com.journeyapps.barcodescanner.r;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.o;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class l {
    private static final String a = l.class.getSimpleName();

    protected abstract float c(o size, o rotated);

    public abstract Rect d(o size, o rotated);

    /**
     * Sorts the caller's list in place, highest score first, and returns that same list. A null
     * view size leaves the order unchanged.
     */
    public List<o> a(List<o> sizes, final o rotated) {
        if (rotated == null) {
            return sizes;
        }
        // Highest score first
        Collections.sort(sizes, new Comparator<o>() {
            @Override
            public int compare(o a, o b) {
                // Scores are recomputed on every comparison, so c must give the same value for the
                // same inputs.
                float scoreA = l.this.c(a, rotated);
                float scoreB = l.this.c(b, rotated);
                return Float.compare(scoreB, scoreA);
            }
        });
        return sizes;
    }

    public o b(List<o> sizes, o rotated) {
        List<o> sorted = a(sizes, rotated);
        Log.i(a, "Viewfinder size: " + rotated);
        Log.i(a, "Preview in order of preference: " + sorted);
        // An empty list throws here, because the best entry is read by index.
        return sorted.get(0);
    }
}
