/*
 * Shows images from Google Drive or Dropbox, one per page. bindImage uses a file in the app's
 * download folder when its length matches the item size. Otherwise it shows the service's
 * thumbnail and starts a background download. When a download finishes, its thread posts
 * LOADED_IMAGE to the main-thread handler, which loads the saved file with Glide into the view
 * that viewMap holds for that position. A static set of cache names allows only one download per
 * file at a time, across all adapter instances.
 */
package kr.co.obbelix.udlink.viewer.pager

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.FileMetadata
import java.io.File
import java.io.FileOutputStream
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.cloud.CloudItem as ListingCloudFileInfo
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.ui.PinchZoomImageView
import kr.co.obbelix.udlink.util.FileUtils
import kr.co.obbelix.udlink.util.VoidCallback

class CloudImagePagerAdapter(fragment: Fragment, imageList: List<BrowseEntry>, explorer: VoidCallback?) : ImagePagerAdapter(fragment, imageList, explorer) {

    companion object {
        private const val LOADED_IMAGE = 10001

        /**
         * Cache file names whose download is currently running.
         */
        private val downloading = java.util.Collections.synchronizedSet(HashSet<String>())
    }

    /**
     * Created on first use by bindImage or DownloadTask; only DownloadTask creates the directory
     * on disk.
     */
    private var cacheDir : File? = null

    /**
     * Lets results that arrive later find the view for their position. A destroyed page's entry
     * is removed.
     */
    private val viewMap = HashMap<Int, PinchZoomImageView>()

    /**
     * Runs on the main thread, so Glide and view work stay there even though downloads finish on
     * worker threads.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                LOADED_IMAGE -> {
                    val position = msg.arg1
                    // The item already carries the local path that the download thread set.
                    val item = msg.obj as ListingCloudFileInfo
                    loadGlideImage(item, position)
                }
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // After removal, a download that finishes late for this position finds no view and loads
        // nothing.
        viewMap.remove(position)
        super.destroyItem(container, position, obj)
    }

    /**
     * Cloud images get no rotation beyond baseRotation.
     */
    override fun getOffset(info: BrowseEntry): Int {
        return 0
    }

    override fun bindImage(ivPinchZoomView: PinchZoomImageView, info: BrowseEntry, position: Int) {
        if(cacheDir == null) {
            cacheDir = File(HLDS.getAppContext().filesDir, "ACME_CLOUD_IMG_DOWNLOAD")
        }
        viewMap.put(position, ivPinchZoomView)
        val item = imageList[position] as ListingCloudFileInfo
        // An empty path means there is no local copy yet. A cached file counts only if its length
        // equals item.size, so a partial file is downloaded again.
        if(TextUtils.isEmpty(item.path)) {
            val file = File(cacheDir, resolveFileName(item))
            if(file.exists() && file.length() == item.size) {
                // Once set, the path lets later binds of this item skip the file check.
                item.path = file.path
            } else {
                // The thumbnail fills the page until the handler loads the full image; the return
                // skips loading here.
                loadThumbnail(item, position)
                startDownload(item, position)
                return
            }
        }
        loadGlideImage(item, position)
    }

    fun getHandler() : Handler {
        return handler
    }

    /**
     * Prefixes the name so that equal names stay apart: Drive uses the first parent ID (the text
     * "null" when parents is null), and Dropbox uses the server modification time in milliseconds,
     * e.g. 1000 and "a.jpg" give "1000a.jpg", so an edited file gets a new name.
     */
    private fun resolveFileName(item: ListingCloudFileInfo) : String {
        val fileName : String
        when(item) {
            is DriveFile -> {
                fileName = "${item.driveFile?.parents?.get(0)}${item.name}"
            }
            is DbxFile -> {
                fileName = "${(item.metaData as FileMetadata).serverModified.time}${item.name}"
            }
            else -> {
                fileName = item.name
            }
        }
        return fileName
    }

    private fun startDownload(item: ListingCloudFileInfo, position: Int) {
        // A bind that repeats while the file is still downloading starts no second thread.
        if(!downloading.add(resolveFileName(item))) {
            return
        }
        Thread(DownloadTask(item, position)).start()
    }

    /**
     * Does nothing when the page has no registered view; items that are neither Drive nor Dropbox
     * get no thumbnail.
     */
    private fun loadThumbnail(item: ListingCloudFileInfo, position: Int) {
        var view = viewMap[position]
        if(view != null) {
            when(item) {
                is DriveFile -> {
                    Glide.with(view).load(item.driveFile.thumbnailLink).into(view)
                }
                is DbxFile -> {
                    // Dropbox thumbnails go through Picasso with its own request handler, while
                    // Drive uses its thumbnail link with Glide.
                    val uri = DbxPicassoRequestHandler.uriFor(item.metaData as FileMetadata)
                    DbxPicassoHolder.getPicasso().load(uri).into(view)
                }
            }
        }
    }

    /**
     * Loads the local file; a destroyed page has no view, so nothing happens.
     */
    private fun loadGlideImage(item: ListingCloudFileInfo, position: Int) {
        var view = viewMap[position]
        if(view != null) {
            Glide.with(view).load(item.path).into(view)
        }
    }

    /**
     * Inner class, so it shares the adapter's cacheDir and handler.
     */
    private inner class DownloadTask(private val item: ListingCloudFileInfo, private val position: Int) : Runnable {

        override fun run() {
            if(cacheDir == null) {
                cacheDir = File(HLDS.getAppContext().filesDir, "ACME_CLOUD_IMG_DOWNLOAD")
            }
            if(cacheDir != null && !cacheDir!!.exists()) {
                cacheDir!!.mkdirs()
            }
            val saveFile = File(cacheDir, resolveFileName(item))
            try {
                when(item) {
                    is DriveFile -> {
                        val videoFileInputStream = DriveServiceHelper.getInstance().downloadFile(item.driveFile)
                        // For Drive, the image is posted only when copyStream reports success.
                        if(FileUtils.copyStream(videoFileInputStream, saveFile, null, 0)) {
                            item.path = saveFile.path
                            getHandler().obtainMessage(LOADED_IMAGE, position, 0, item).sendToTarget()
                        }
                    }
                    is DbxFile -> {
                        // For Dropbox, nothing is posted here; DownloadProgressListener posts once
                        // the bytes read reach item.size.
                        val outputStream = FileOutputStream(saveFile)
                        DbxUserClient.getClient().files().download(item.metaData.pathLower).download(outputStream, DownloadProgressListener(saveFile))
                    }
                }
            } catch (e: Exception) {
                // The thumbnail stays when the download fails.
            } finally {
                // Runs on success and on failure, so a later bind can try the download again.
                downloading.remove(resolveFileName(item))
            }
        }

        inner class DownloadProgressListener(val file: File) : IOUtil.ProgressListener {

            override fun onProgress(bytesRead: Long) {
                // Acts only when the bytes read equal the expected size exactly, e.g. 2048 of
                // 2048, and then sets the path and posts the result.
                if(item.size == bytesRead) {
                    item.path = file.path
                    getHandler().obtainMessage(LOADED_IMAGE, position, 0, item).sendToTarget()
                }
            }
        }
    }
}
