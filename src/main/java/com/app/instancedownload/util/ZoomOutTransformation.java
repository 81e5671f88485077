package com.app.instancedownload.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomOutTransformation implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.65f;
    private static final float MIN_ALPHA = 0.3f;

    public void transformPage(View page, float position) {
        // Pages more than one width away are hidden.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(0f);
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            page.setScaleX(Math.max(MIN_SCALE, 1 - Math.abs(position)));
            // Shrinks with distance but never below 0.65. Position 0.2 gives 0.8; position 0.5
            // gives max(0.65, 0.5), which is 0.65.
            page.setScaleY(Math.max(MIN_SCALE, 1 - Math.abs(position)));
            // Fades with distance down to 0.3. Position 0.5 gives 0.5; position 0.9 gives max(0.3,
            // 0.1), which is 0.3.
            page.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));
        } else { // (1,+Infinity]
            page.setAlpha(0f);
        }
    }
}
