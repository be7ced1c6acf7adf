/*
 * Binds album rows in a list: each row shows the album name, an optional sharer picture and name,
 * and a cover image. Directory rows take their cover from a local thumbnail folder. If that folder
 * is empty, the album is refreshed, and its first matching child shows its cloud thumbnail and is
 * downloaded on a background thread into the folder. The download thread posts a message to the
 * handler, which reloads the cover from the saved file into whatever view is bound to that
 * position at that moment. The two position-keyed maps are shared between getView, the refresh
 * callback and the handler.
 */
package kr.co.obbelix.udlink.cloud.adapter

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.FileMetadata
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.cloud.fragment.CloudImageViewerItem
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.util.FileUtils
import kr.co.obbelix.udlink.util.Utils

class AlbumAdapter : FileListAdapterBase() {
    /**
     * Maps a list position to the cover view currently showing it; getView keeps each recycled
     * view under one position only, so late results find the right view or none.
     */
    private val imageViews: HashMap<Int, ImageView> = HashMap()
    /**
     * Maps a position to the child picked for its cover and the local path it is saved to; once an
     * entry is set, no second download starts for that position.
     */
    private val photoInfos: HashMap<Int, CloudImageViewerItem> = HashMap()
    val handler: Handler


    init {
        // Bound to the looper of the constructing thread, so the adapter must be created on a
        // thread that has one or the !! throws; download threads post here to get back onto that
        // thread.
        handler = object : Handler(Looper.myLooper()!!) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    THUMBNAIL_DOWNLOADED -> {
                        // arg1 carries the position the download was started for.
                        val position = msg.arg1
                        val image = imageViews[position]
                        if (image != null) {
                            val info = photoInfos[position]
                            if (info != null) {
                                loadLocalPhoto(image, info.path)
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        if (convertView == null) {
            val Inflater = LayoutInflater.from(parent?.context)
            convertView = Inflater.inflate(R.layout.item_album_list, parent, false)
        }
        val ivAlbumCoverImg = convertView!!.findViewById<ImageView>(R.id.ivAlbumCoverImg)!!
        val tvAlbumName = convertView.findViewById<TextView>(R.id.tvAlbumName)!!
        // A recycled view may still be registered under its previous position; dropping it there
        // keeps async loads for that position from drawing into this row.
        imageViews.values.removeAll { it === ivAlbumCoverImg }
        imageViews[position] = ivAlbumCoverImg

        val ivShareFromPic = convertView.findViewById<ImageView>(R.id.ivShareFromPic)!!
        ivShareFromPic.setClipToOutline(true)

        val tvSharedFrom = convertView.findViewById<TextView>(R.id.tvSharedFrom)!!


        // Reset to the default image first so a recycled row does not keep the previous album's
        // cover while the new one loads.
        ivAlbumCoverImg.setImageResource(R.drawable.ic_launcher)
        ivAlbumCoverImg.setClipToOutline(true)

        val layoutAlbumImage = convertView.findViewById<FrameLayout>(R.id.layoutAlbumImage)!!
        layoutAlbumImage.setClipToOutline(true)

        val item = list[position]
        if (item is CloudItem) {
            tvAlbumName.text = item.name
            // The sharer picture and name are each shown only when their value is non-empty.
            ivShareFromPic.setVisibility(Utils.toVisibility(item.userPicUrl.length > 0))
            tvSharedFrom.setVisibility(Utils.toVisibility(item.sharedFromName.length > 0))
            if (item.userPicUrl.length > 0) {
                Glide.with(ivShareFromPic).load(item.userPicUrl).into(ivShareFromPic)
            }
            if (item.sharedFromName.length > 0) {
                tvSharedFrom.setText(item.sharedFromName)
            }
        }
        tvAlbumName.setTextColor(HLDS.getColorById(R.color.textcolor_light))

        bindThumbnail(ivAlbumCoverImg, position)
        return convertView
    }

    private fun bindThumbnail(view: ImageView, position: Int) {
        val item = list[position]
        // Directories use the cached or downloaded cover; plain files show their own cloud
        // thumbnail.
        if (item.isDirectory) {
            loadThumbnailCache(view, position)
        } else {
            loadCloudThumbnail(view, item)
        }
    }

    private fun loadLocalPhoto(imageView: ImageView, path: String) {
        Glide.with(imageView).load(path).placeholder(R.drawable.ic_launcher).into(imageView)
    }

    //thumbnail folder 가 있는 경우 첫번째 파일을 로딩
    private fun loadThumbnailCache(imageView: ImageView, position: Int) {
        val context = HLDS.getAppContext()
        val media_dir = File(context.filesDir, PHOTO_DIRECTORY)
        if (!media_dir.exists()) {
            media_dir.mkdirs()
        }
        // Directory items must be CloudItem, or this cast throws.
        val cloudItem = list[position] as CloudItem
        val thumbnail_dir = File(File(media_dir, cloudItem.getType()), THUMBNAIL_DIRECTORY)
        if (!thumbnail_dir.exists()) {
            thumbnail_dir.mkdirs()
        }
        // listFiles returns null if the path is not a readable directory; the first entry is used
        // as the cover, and File.listFiles guarantees no order.
        val files = thumbnail_dir.listFiles()
        if (files != null && files.isNotEmpty()) {
            loadLocalPhoto(imageView, files[0].path)
        } else {
            //thumbnail folder is empty
            val children = ArrayList<BrowseEntry>()
            // The callback runs once the children are fetched; only the first child of file type
            // 502 is used, then the loop stops.
            cloudItem.refresh(children) {
                for (f in children) {
                    if (f is CloudItem) {
                        if (Utils.getFileType(f.name) == 502) {
                            // Draws only if this view has not been rebound to another position in
                            // the meantime.
                            if (imageViews[position] === imageView) {
                                loadCloudThumbnail(imageView, f)
                            }
                            if (photoInfos[position] == null) {
                                val file = File(thumbnail_dir, f.name)
                                photoInfos[position] = CloudImageViewerItem(f, file.path)
                                downloadPhoto(position, f, file)
                            }
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Other entry types leave the view unchanged, so it keeps the image set before.
     */
    private fun loadCloudThumbnail(imageView: ImageView, entry: BrowseEntry) {
        if (entry is DriveFile) {
            Glide.with(imageView).load(entry.gdFile.thumbnailLink).placeholder(R.drawable.ic_launcher).into(imageView)
        } else if (entry is DbxFile) {
            val pic = DbxPicassoHolder.getPicasso().load(DbxPicassoRequestHandler.uriFor(entry.metaData as FileMetadata))
            pic.placeholder(R.drawable.ic_launcher)
            pic.into(imageView)
        }
    }

    private fun downloadPhoto(position: Int, entry: BrowseEntry, file: File) {
        Thread(ThumbnailTask(entry, file, position)).start()
    }

    private inner class ThumbnailTask(private val entry: BrowseEntry, private val file: File, private val position: Int) : Runnable {
        override fun run() {
            // Waits 0 to 90 ms before starting (nextInt(10) gives 0..9, times 10), spreading out
            // threads started at the same moment.
            Thread.sleep(Random().nextInt(10) * 10.toLong())
            if (entry is DriveFile) {
                try {
                    // On success the handler is told to reload the cover from the file; a false
                    // result or an exception removes the partial file.
                    if (FileUtils.copyStream(DriveServiceHelper.getInstance().downloadFile(entry.gdFile), file, null, 0)) {
                        Message.obtain(handler, THUMBNAIL_DOWNLOADED, position, 0).sendToTarget()
                    } else {
                        file.delete()
                    }
                } catch (e: Exception) {
                    HLDS.onError(e)
                    file.delete()
                }
            } else if (entry is DbxFile) {
                try {
                val outputStream = FileOutputStream(file)
                DbxUserClient.getClient().files()
                        .download(entry.metaData.pathLower).download(outputStream, object : IOUtil.ProgressListener {
                            // Sends the message only when the bytes written equal the entry's
                            // size; for example, a 2048-byte photo triggers it at
                            // totalBytesTransferred 2048 and not on earlier progress calls.
                            override fun onProgress(totalBytesTransferred: Long) {
                                // notify once the whole file has been written
                                if (entry.size == totalBytesTransferred) {
                                    Message.obtain(handler, THUMBNAIL_DOWNLOADED, position, 0).sendToTarget()
                                }
                            }
                        })
                } catch (e: Exception) {
                    // The error is reported and the partial file removed, so a later bind does not
                    // pick it up as a cover.
                    HLDS.onError(e)
                    file.delete()
                }
            }
        }
    }

    companion object {
        /**
         * The value handleMessage switches on.
         */
        private const val THUMBNAIL_DOWNLOADED = 1001
        /**
         * The cover cache lives under filesDir/UDLink_Photo/<item type>/thumbnail.
         */
        private const val PHOTO_DIRECTORY = "UDLink_Photo"
        private const val THUMBNAIL_DIRECTORY = "thumbnail"
    }
}
