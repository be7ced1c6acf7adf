/*
 * Pages through the image entries of the folder at the end of depthArray. Each page shows a
 * spinning icon while a ThumbnailTask on the shared ThumbnailLoader loads the image. The task
 * reports back to the main-thread handler, which applies the result only if its path lies in the
 * current folder or its cache folder. The page list and the cache directory under the app's files
 * directory are both set up once at construction. Because getItemPosition returns POSITION_NONE,
 * pages are rebuilt on every data change.
 */
package kr.co.obbelix.udlink.viewer.disc

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.io.File
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.explorer.FileExplorer
import kr.co.obbelix.udlink.media.FileEntry
import kr.co.obbelix.udlink.ui.PinchZoomImageView
import kr.co.obbelix.udlink.util.ThumbnailLoader
import kr.co.obbelix.udlink.util.ThumbnailTask
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback
import kr.co.obbelix.udlink.viewer.adapter.ImageAdapter

/**
 * depthArray must not be empty: its last entry is the folder shown, and its full chain of names
 * builds both the folder path and the cache path.
 */
class DiscImagePagerAdapter(val activity: Activity, val explorer: FileExplorer, private val depthArray: ArrayList<FileEntry>, private val clickListener: VoidCallback?) : ImageAdapter() {

    /**
     * Serves as the log tag and, through its hashCode, as part of the cache path, so renaming it
     * moves the cache folder.
     */
    private val TAG = "ACMEImageDiscViewerPageAdapter"

    // Shows a loaded thumbnail only if its task still belongs to the current folder
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Only reacts to message code 105, the code this adapter passes to every ThumbnailTask
            // it creates.
            if(msg.what == 105) {
                val thumbTask = msg.obj as? ThumbnailTask
                if(thumbTask != null) {
                    // Keeps the directory part up to and including the last slash, e.g.
                    // "/UDLink/A/B/x.jpg" gives "/UDLink/A/B/".
                    val path = thumbTask.path.substring(0, thumbTask.path.lastIndexOf("/") + 1)
                    // A result from another folder only stops the spinner: the icon stays visible
                    // and the image is not set.
                    if(path != buildDepthPath() && path != buildCachePath()) {
                        thumbTask.movieOverride.clearAnimation();
                        return
                    }
                    thumbTask.movieOverride.clearAnimation();
                    thumbTask.movieOverride.visibility = View.INVISIBLE
                    // A null bitmap leaves the page without an image but still hides the spinner.
                    if (thumbTask.bitmap != null) {
                        val bitmap = thumbTask.bitmap
                        thumbTask.imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    /**
     * The last depth entry is the folder on screen.
     */
    private val currentFolder = depthArray[depthArray.size - 1]
    val list = ArrayList<FileEntry>()
    /**
     * Begins with a slash, but File(parent, child) still resolves it under filesDir.
     */
    private var folderPath = buildCachePath()
    private val cacheDir = File(activity.filesDir, folderPath)

    init {
        if(!cacheDir.exists()) cacheDir.mkdirs()
        for(item in currentFolder.children) {
            val fileName = item.name
            val fileType = Utils.getFileType(fileName)
            // Only children for which Utils.getFileType returns 502 become pages, in the order of
            // currentFolder.children.
            if(fileType == 502) {
                list.add(item)
            }
        }
    }

    /**
     * Adds each depth name and a slash to "/UDLink/", e.g. entries A and B give "/UDLink/A/B/".
     */
    private fun buildDepthPath(): String {
        var folderName = "/UDLink/"
        for(depthItem in depthArray){
            folderName = "${folderName}${depthItem.name}/"
        }
        return folderName
    }

    private fun buildCachePath(): String {
        // Adds a subfolder named from TAG's hash code followed by "img/".
        return buildDepthPath() + "${TAG.hashCode()}img/"
    }

    /**
     * Spins the view forever around its centre, one turn per second, until the handler calls
     * clearAnimation.
     */
    private fun startSpinAnimation(spinView: View) {
        val rotation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.duration = 1000L
        rotation.repeatCount = Animation.INFINITE
        spinView.startAnimation(rotation)
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = activity.layoutInflater.inflate(R.layout.explorer_imageview, null)
        (container as ViewPager).addView(itemView, 0)
        val ivPinchZoomView = itemView.findViewById<PinchZoomImageView>(R.id.ivPinchZoomView)!!
        val movieOverride = itemView.findViewById<ImageView>(R.id.icon_movie_override)!!
        startSpinAnimation(movieOverride)
        ivPinchZoomView.setOnClickListener({
            clickListener?.onComplete()
        })
        // Waits for the first layout so that the view's width is known; the listener removes
        // itself, so it runs once per page.
        val vto = ivPinchZoomView.getViewTreeObserver()
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ivPinchZoomView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                val imageWideSize = ivPinchZoomView.getWidth()
                // This is the FileEntry for the page, not a task.
                var thumbTask = list.get(position)
                var imageUrl = buildCachePath() + thumbTask.name
                HLDS.logDebug(TAG, "path : $imageUrl")
                // Passes the view width, the page position and message code 105; the result
                // arrives in the handler.
                val loader = ThumbnailTask(activity, imageUrl, ivPinchZoomView, movieOverride, handler, position, 105, explorer, thumbTask, imageWideSize)
                ThumbnailLoader.getInstance().enqueue(loader)
                // baseRotation comes from ImageAdapter: at zero the image is shown at once,
                // otherwise rotateAfterLayout handles it.
                if (baseRotation == 0F) {
                    ivPinchZoomView.visibility = View.VISIBLE
                } else {
                    ivPinchZoomView.rotateAfterLayout(baseRotation)
                }
            }
        })
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // == calls equals, unlike the === identity check in ImagePagerAdapter.
        return view == obj
    }
}
