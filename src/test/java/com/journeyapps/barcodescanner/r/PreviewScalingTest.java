package com.journeyapps.barcodescanner.r;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviewScalingTest {

    private final Size view = new Size(1000, 500);

    @Test
    public void bestSizeIsTheHighestScoredOne() {
        Size exact = new Size(1000, 500);
        Size unusable = new Size(0, 500);
        Size squashed = new Size(400, 400);
        assertEquals(exact, new j().b(new ArrayList<>(Arrays.asList(unusable, squashed, exact)), view));
        assertEquals(exact, new g().b(new ArrayList<>(Arrays.asList(unusable, exact, squashed)), view));
    }

    @Test
    public void centreCropCutsHalfTheOverflowFromEachSide() {
        // 800x600 scaled to cover 1000x500 becomes 1000x750: 125 cut off at the top and bottom
        assertEquals(new Rect(0, -125, 1000, 625), new g().d(new Size(800, 600), view));
    }

    @Test
    public void fitUsesTheWholeView() {
        assertEquals(new Rect(0, 0, 1000, 500), new j().d(new Size(800, 600), view));
    }
}
