package kr.co.obbelix.udlink.viewer.pager

import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.ui.PinchZoomImageView
import kr.co.obbelix.udlink.util.VoidCallback

/**
 * Pages images that have a path: a local file path or a URL, both of which Glide loads directly.
 */
class UrlImagePagerAdapter(fragment: Fragment, imageList: List<BrowseEntry>, explorer: VoidCallback?) : ImagePagerAdapter(fragment, imageList, explorer) {

    /**
     * Glide already turns the decoded image by its EXIF orientation, so no extra turn is needed.
     */
    override fun getOffset(info: BrowseEntry): Int {
        return 0
    }

    override fun bindImage(ivPinchZoomView: PinchZoomImageView, info: BrowseEntry, position: Int) {
        Glide.with(ivPinchZoomView).load(info.path).into(ivPinchZoomView)
    }
}
