package kr.co.obbelix.udlink.viewer.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Plain side-by-side paging. It puts back the properties ZoomTransformer changes, so swapping the
 * transformer while pages are on screen leaves no page shrunk or faded.
 */
public final class DefaultTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setAlpha(1f);
    }
}
