package kr.co.obbelix.udlink.viewer.adapter

import androidx.viewpager.widget.PagerAdapter

/**
 * Pager of full-screen images that all turn by one shared rotation. Pages read baseRotation when
 * they are built, so the owner calls notifyDataSetChanged after rotate to rebuild them.
 */
abstract class ImageAdapter : PagerAdapter() {

    /**
     * Degrees clockwise: 0, 90, 180 or 270.
     */
    var baseRotation: Float = 0F

    /**
     * Turns every page a quarter clockwise, from 270 back to 0.
     */
    fun rotate() {
        baseRotation = (baseRotation + 90F) % 360F
    }
}
