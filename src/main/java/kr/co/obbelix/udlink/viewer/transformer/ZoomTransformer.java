package kr.co.obbelix.udlink.viewer.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slideshow paging: the page leaving and the page coming in shrink to at most MIN_SCALE and fade
 * towards MIN_ALPHA while they slide, and pages further away are hidden.
 */
public final class ZoomTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1f || position > 1f) {
            // Off screen on either side.
            page.setAlpha(0f);
            return;
        }
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        // position is -1..1: 0 is the page in the middle, -1 one page to the left.
        float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
        float vertMargin = pageHeight * (1f - scale) / 2f;
        float horzMargin = pageWidth * (1f - scale) / 2f;
        // The shrunk page is pulled towards the middle so the gap between pages stays small.
        if (position < 0f) {
            page.setTranslationX(horzMargin - vertMargin / 2f);
        } else {
            page.setTranslationX(-horzMargin + vertMargin / 2f);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
    }
}
