package com.calrania.fakebook.android.fragments;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * An implementation of {@link ViewPager.PageTransformer PageTransformer} that gives a depth
 * effect to the default sliding transition. Pages coming in from the right fade in and
 * grow from a smaller scale, while the other visible pages keep the default slide.
 *
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	
    /**
     * Incoming pages shrink to no less than 80% of full size.
     */
    private static final float MIN_SCALE = 0.8f;
    @SuppressWarnings("unused") // used only on API levels 21 and above
	private static final float CARD_ELEVATION = 20f;
    
    /**
     * Sets where the fade band starts: positions above 1 - mPageWidth fade. Must be nonzero,
     * because alpha divides by it.
     */
    private final float mPageWidth;

    public DepthPageTransformer(final float pPageWidth) {
        mPageWidth = pPageWidth;
    }

    @Override
    public void transformPage(final View view, final float position) {
        final int pageWidth = view.getWidth();

        if (position < -1.0f) { // [-Infinity, -1.0) // This page is way off-screen to the left
            view.setAlpha(0.0f);
        }
        else if (position <= 1.0f - mPageWidth) { // [-1.0f, 1.0f - mPageWidth]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1.0f);
            // Pages in the slide band get full elevation and fading pages get none, so the sliding
            // page is drawn above the incoming one.
            setShadow(view,1f);
            view.setTranslationX(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);

        } else if (position <= 1.0f) { // (1.0f - mPageWidth, 1.0f]
            // Fade the page as it goes off the screen.
            final float alpha = (1.0f-position)/mPageWidth;
            // Alpha runs from 1 at the band start to 0 at position 1. For example, mPageWidth 0.5
            // and position 0.75 give alpha 0.5, a shift left by half the width and scale 0.9.
            view.setAlpha(alpha);
            setShadow(view,0f);
            view.setTranslationX(pageWidth * -(1.0f-alpha));
            // Scale the page down throughout the whole pager width.
            float scaleFactor = MIN_SCALE + ((1f-MIN_SCALE) * alpha);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1.0f, +Infinity] // This page is way off-screen to the right.
            view.setAlpha(0.0f);
        }
    }

    private void setShadow(View v, float a) {
    	// setElevation exists only from API 21, so older devices get no shadow.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		v.setElevation(CARD_ELEVATION*a);
    	}
    }
}
