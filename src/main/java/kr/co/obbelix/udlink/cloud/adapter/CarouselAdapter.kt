/*
 * Pages through cloud images in a ViewPager, showing each item's remote thumbnail at once and
 * swapping in the full image when a local cache copy exists. instantiateItem names the cache file
 * under rootDir with getFileName and records the page's ImageView by position. It then either
 * shows a cached file or starts a DownloadTask on a new thread. The task writes the file from
 * Google Drive or Dropbox and posts MSG_IMAGE_LOADED to a main-looper handler, which finds the
 * ImageView for that index and loads item.path with Glide. The downloading set lives in the
 * companion object, so it is shared across adapter instances and stops a second download of a
 * cache path while one is running.
 */
package kr.co.obbelix.udlink.cloud.adapter

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.FileMetadata
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler
import kr.co.obbelix.udlink.cloud.fragment.CloudImageViewerItem
import kr.co.obbelix.udlink.util.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.HashMap

/**
 * Items in list are changed in place: their path is filled in when a cache file is found or a
 * download completes.
 */
class CarouselAdapter(
    private val list: ArrayList<CloudImageViewerItem>,
    private val rootDir: File
) : PagerAdapter() {
    companion object {
        private const val MSG_IMAGE_LOADED = 100

        /**
         * Paths of cache files whose download is still in progress.
         */
        private val downloading = Collections.synchronizedSet(HashSet<String>())
    }

    /**
     * Maps a page position to the ImageView last inflated for it, so a finished download can find
     * its page; instantiating the same position again overwrites the entry.
     */
    private val imageViews = HashMap<Int, ImageView>()

    /**
     * Bound to the main looper, so Glide calls started by a download thread run on the UI thread;
     * arg1 carries the page index and obj the item whose path is already set.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_IMAGE_LOADED -> {
                    val index = msg.arg1
                    val item = msg.obj as CloudImageViewerItem
                    showImage(item, index)
                }
            }
        }
    }

    /**
     * For a Drive file, the name is its first parent id followed by its name, so equal names in
     * different folders get different cache files. For a Dropbox file, the server-modified time in
     * milliseconds comes before the name, so a changed file gets a new cache entry; for example
     * a.jpg modified at 1000 maps to 1000a.jpg. Other items use the bare name.
     */
    private fun getFileName(item: CloudItem): String {
        return when (item) {
            is DriveFile -> item.gdFile?.parents?.get(0) + item.name
            is DbxFile -> {
                val data = item.metaData as FileMetadata
                "${data.serverModified.time}${item.name}"
            }
            else -> item.name
        }
    }

    /**
     * Inner class so it can reach rootDir, handler and getFileName; it rebuilds the same cache
     * path that instantiateItem added to downloading.
     */
    private inner class DownloadTask(
        private val item: CloudImageViewerItem,
        private val index: Int
    ) : Runnable {
        override fun run() {
            val file = File(rootDir, getFileName(item.info))
            val info = item.info

            // Items that are neither Drive nor Dropbox files download nothing, but their path
            // still leaves the downloading set in finally.
            try {
                when (info) {
                    is DriveFile -> downloadDriveFile(info, file)
                    is DbxFile -> downloadDbxFile(info, file)
                }
            } catch (e: Exception) {
                // A failure deletes the partial file, so the next instantiateItem finds no cache
                // file and downloads again instead of showing a truncated image.
                file.delete()
            } finally {
                // Removing the path on success and on failure lets the next instantiateItem for
                // this item either use the file or retry.
                downloading.remove(file.path)
            }
        }

        private fun downloadDriveFile(driveFile: DriveFile, file: File) {
            // The boolean from copyStream decides between showing the image and discarding the
            // file.
            if (FileUtils.copyStream(DriveServiceHelper.getInstance().downloadFile(driveFile.gdFile), file, null, 0)) {
                item.path = file.path
                // item.path is set before the message is sent because showImage reads it on the
                // main thread.
                val msg = Message.obtain(handler, MSG_IMAGE_LOADED, index, 0, item)
                msg.sendToTarget()
            } else {
                file.delete()
            }
        }

        private fun downloadDbxFile(dbxFile: DbxFile, file: File) {
            val fos = FileOutputStream(file)
            // The Dropbox SDK streams the file into fos and reports progress to DownloadListener;
            // the image message comes from the listener, not from the end of this call.
            DbxUserClient.getClient().files()
                .download(dbxFile.metaData.pathLower)
                .download(fos, DownloadListener(file))
        }

        private inner class DownloadListener(private val file: File) : IOUtil.ProgressListener {
            /**
             * For a 2048-byte item, a call reporting 1024 does nothing and the call reporting 2048
             * posts the message.
             */
            override fun onProgress(current: Long) {
                // the image is shown once every byte has been written
                if (item.info.size == current) {
                    item.path = file.path
                    val msg = Message.obtain(handler, MSG_IMAGE_LOADED, index, 0, item)
                    msg.sendToTarget()
                }
            }
        }
    }

    private fun downloadItem(item: CloudImageViewerItem, index: Int) {
        // Each download gets its own thread; nothing limits how many run at once.
        Thread(DownloadTask(item, index)).start()
    }

    private fun showImage(item: CloudImageViewerItem, index: Int) {
        // A position with no recorded view is skipped without error.
        val imageView = imageViews[index]
        imageView?.let {
            Glide.with(it)
                .load(item.path)
                .into(it)
        }
    }

    /**
     * Drive items load their thumbnail link through Glide; Dropbox items load a thumbnail URI
     * through Picasso and DbxPicassoRequestHandler; other item types leave the view unchanged.
     */
    private fun showThumbnail(item: CloudImageViewerItem, index: Int) {
        val imageView = imageViews[index]
        imageView?.let { iv ->
            when (val info = item.info) {
                is DriveFile -> {
                    val file = info.gdFile
                    Glide.with(iv)
                        .load(file.thumbnailLink)
                        .into(iv)
                }
                is DbxFile -> {
                    val metadata = info.metaData as FileMetadata
                    val uri = DbxPicassoRequestHandler.uriFor(metadata)
                    DbxPicassoHolder.getPicasso()
                        .load(uri)
                        .into(iv)
                }
            }
        }
    }

    override fun getCount(): Int = list.size

    /**
     * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so instantiateItem
     * runs again and re-checks the cache.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        val inflater = LayoutInflater.from(container.context)
        val view = inflater.inflate(R.layout.carousel_item, null)
        val imageView = view.findViewById<ImageView>(R.id.imageView)!!
        imageViews[position] = imageView

        // Order matters: a known path is shown directly; a file still downloading keeps the
        // thumbnail; an existing cache file supplies the path; only otherwise is the thumbnail
        // shown and a download started.
        if (item.path.isEmpty()) {
            val file = File(rootDir, getFileName(item.info))
            if (downloading.contains(file.path)) {
                showThumbnail(item, position)
            } else if (!file.exists()) {
                // The path is added before the thread starts, so a page instantiated again before
                // the download finishes takes the thumbnail branch.
                downloading.add(file.path)
                showThumbnail(item, position)
                downloadItem(item, position)
            } else {
                // Storing the path lets later instantiations of this item skip the file checks.
                item.path = file.path
                showImage(item, position)
            }
        } else {
            showImage(item, position)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * The inflated page view is itself the key object returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * Returns the main-looper handler that receives MSG_IMAGE_LOADED.
     */
    fun getHandler(): Handler = handler
}
