/*
 * Base pager adapter for BrowseEntry lists, with create choosing the subclass. For each page,
 * instantiateItem inflates the layout, hides the movie icon and lets the subclass load the image
 * through bindImage. It then rotates the view by baseRotation plus the subclass's getOffset.
 * Because getItemPosition returns POSITION_NONE, pages are rebuilt on every data change.
 */
package kr.co.obbelix.udlink.viewer.pager

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.CloudItem as ListingCloudFileInfo
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.ui.PinchZoomImageView
import kr.co.obbelix.udlink.util.VoidCallback
import kr.co.obbelix.udlink.viewer.adapter.ImageAdapter

abstract class ImagePagerAdapter(private val fragment: Fragment, val imageList: List<BrowseEntry>, private val explorer: VoidCallback?)
    : ImageAdapter() {

    companion object {
        /**
         * Chooses by the first entry alone, so an empty list throws. Cloud items are checked first
         * and win even when they also have a path; null means no subclass fits.
         */
        fun create(fragment: Fragment, imageList: List<BrowseEntry>, explorer: VoidCallback?): ImagePagerAdapter? {
            return when {
                imageList[0] is ListingCloudFileInfo -> CloudImagePagerAdapter(fragment, imageList, explorer)
                imageList[0].path != null -> UrlImagePagerAdapter(fragment, imageList, explorer)
                imageList[0].document != null -> FileImagePagerAdapter(fragment, imageList, explorer)
                else -> null
            }
        }
    }

    override fun getCount(): Int {
        return imageList.size
    }

    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = fragment.layoutInflater.inflate(R.layout.explorer_imageview, null)
        (container as ViewPager).addView(itemView, 0)
        val ivPinchZoomView = itemView.findViewById<View>(R.id.ivPinchZoomView) as PinchZoomImageView
        val movieOverride = itemView.findViewById<ImageView>(R.id.icon_movie_override)!!
        // Image pages never show the movie icon.
        movieOverride.visibility = View.GONE
        val browseEntry = imageList[position]
        // The image is bound before the click listener and the rotation are set.
        bindImage(ivPinchZoomView, browseEntry, position)
        ivPinchZoomView.setOnClickListener {
            explorer?.onComplete()
        }
        // For example, baseRotation 90 plus offset 0 gives 90, which goes to rotateAfterLayout;
        // only a total of 0 makes the view visible here.
        val rotationDegree = baseRotation + getOffset(browseEntry)
        if (rotationDegree == 0F) {
            ivPinchZoomView.visibility = View.VISIBLE
        } else {
            ivPinchZoomView.rotateAfterLayout(rotationDegree)
        }
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity check, since instantiateItem returns the page view itself.
        return view === obj
    }

    /**
     * Extra degrees for an entry, added to baseRotation.
     */
    abstract fun getOffset(info: BrowseEntry): Int

    /**
     * Called once for each page that instantiateItem creates, with the page's view, entry and
     * position.
     */
    abstract fun bindImage(ivPinchZoomView: PinchZoomImageView, info: BrowseEntry, position: Int)

}
