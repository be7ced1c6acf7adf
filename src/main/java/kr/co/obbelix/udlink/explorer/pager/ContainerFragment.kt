/*
 * Base for the container pages that loads a cloud album's track list off the main thread and hands
 * it, with a cached cover image, to the subclass's showAudioFiles. loadCloudAlbum records the
 * album in cloudItem and uses Google Drive when a Google account with an id is signed in, and
 * Dropbox otherwise. It filters the listing into MediaFileItem objects and posts them as
 * MESSAGE_SHOW_AUDIO_FILES. messageHandler receives that message on the main looper, reads
 * cloudItem again to find the cover and calls showAudioFiles. The remaining members are abstract
 * hooks and one-line public aliases that forward to them.
 */
package kr.co.obbelix.udlink.explorer.pager

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.services.drive.model.FileList
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.ListFolderResult
import com.google.android.gms.tasks.OnSuccessListener
import java.io.File
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity
import kr.co.obbelix.udlink.audioplayer.DriveFileTrackItem
import kr.co.obbelix.udlink.audioplayer.DriveTrackItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.util.Utils

abstract class ContainerFragment(layoutId: Int) : Fragment(layoutId) {
    /**
     * Set by loadCloudAlbum and read by messageHandler when the list arrives, so the cover is
     * looked up for whichever album was set last; it is null until the first load.
     */
    private var cloudItem: CloudAudioAlbumInfoEntity? = null

    abstract fun selectMenu(position: Int, isInserted: Boolean)

    abstract fun onUriSelected(uri: Uri?)

    abstract fun onDeviceSelected(deviceName: String, path: String)

    abstract fun showAudioFiles(audioFileList: ArrayList<MediaFileItem>, defaultBitmap: Bitmap?)

    abstract fun onEject(ejectType: DiscMode)

    abstract fun selectMenuByType(type: DiscMode, isInserted: Boolean)

    /**
     * The listing runs on a new thread, and the result reaches the UI only through messageHandler.
     * If there is neither a Google account with an id nor a Dropbox user id, nothing is loaded and
     * showAudioFiles is not called.
     */
    fun loadCloudAlbum(item: CloudAudioAlbumInfoEntity) {
        this.cloudItem = item
        Thread {
            val account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())
            // A signed-in Google account without an id counts as no account and falls through to
            // Dropbox.
            if (account == null || account.id == null) {
                // Dropbox
                val userId = DbxAuth.getUserId()
                if (userId != null) {
                    val musicPath = DbxMusicListTask.musicPath(item.albumName)
                    val task = DbxMusicListTask(DbxUserClient.getClient(),
                        object : DbxMusicListTask.MusicListCallback {
                            override fun onResult(result: ListFolderResult?) {
                                // A null result or null entries posts nothing, so the page stays
                                // as it was.
                                if (result != null) {
                                    val fileList = result.entries

                                    if (fileList != null) {
                                        val audioFileList = ArrayList<MediaFileItem>()

                                        for (i in fileList.indices) {
                                            val metadata = fileList[i]
                                            // Only file entries are kept, so folders and other
                                            // metadata types are skipped; of the files, only those
                                            // that Utils.getFileType classifies as 500 are added.
                                            if (metadata is FileMetadata) {
                                                if (500 == Utils.getFileType(metadata.name)) {
                                                    audioFileList.add(DriveTrackItem(metadata))
                                                }
                                            }
                                        }

                                        // Posting through messageHandler moves the list onto the
                                        // main thread, where showAudioFiles can touch views.
                                        val message = Message.obtain(messageHandler, MESSAGE_SHOW_AUDIO_FILES, audioFileList)
                                        message.sendToTarget()
                                    }
                                }
                            }

                            override fun onError(e: Exception) {
                                HLDS.onError(e)
                            }
                        })

                    task.execute(musicPath)
                }
            } else {
                // 구글 드라이브

                // 음악 파일 경로 구글 드라이브에서 read
                val task = DriveServiceHelper.getInstance().listFolderAsync(item.id)
                // Only a success listener is registered, so a failed Drive listing shows nothing.
                task.addOnSuccessListener(object : OnSuccessListener<FileList> {
                    override fun onSuccess(result: FileList) {
                        val fileList = result.files

                        val audioFileList = ArrayList<MediaFileItem>()

                        for (i in fileList.indices) {
                            val metadata = fileList[i]
                            // Unlike the Dropbox branch, every non-folder entry is kept without a
                            // file-type check.
                            if (!DriveServiceHelper.isFolder(metadata)) {
                                audioFileList.add(DriveFileTrackItem(metadata))
                            }
                        }

                        val message = Message.obtain(messageHandler, MESSAGE_SHOW_AUDIO_FILES, audioFileList)
                        message.sendToTarget()
                    }
                })
            }
        }.start()
    }

    @SuppressLint("HandlerLeak")
    private val messageHandler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when(msg.what) {
                MESSAGE_SHOW_AUDIO_FILES -> {
                    @Suppress("UNCHECKED_CAST")
                    val audioFileList = msg.obj as ArrayList<MediaFileItem>
                    var bitmap: Bitmap? = null
                    val item = cloudItem
                    if (item != null) {
                        // filesDir -> cloud_album_img_root_dir -> userId -> albumName.png
                        val account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())
                        if (account != null && account.id != null) {
                            val userId = account.id!!
                            bitmap = readCachedBitmap(userId, item.albumName)
                        } else {
                            val userId = DbxAuth.getUserId()
                            if (userId != null) {
                                bitmap = readCachedBitmap(userId, item.albumName)
                            }
                        }
                    }

                    showAudioFiles(audioFileList, bitmap)
                }
            }
        }
    }

    /**
     * Builds the path filesDir/cloud_album_img_root_dir/<userId>/<albumName>.png, so user u1 and
     * album Jazz give filesDir/cloud_album_img_root_dir/u1/Jazz.png. BitmapFactory.decodeFile
     * returns null when the file is missing or cannot be decoded, and the page then gets no
     * default bitmap.
     */
    private fun readCachedBitmap(userId: String, albumName: String): Bitmap? {
        val applicationContext = HLDS.getAppContext()
        val bitmapPath = File(File(File(applicationContext.filesDir, "cloud_album_img_root_dir"), userId),
            "$albumName.png").absolutePath
        return BitmapFactory.decodeFile(bitmapPath)
    }

    /**
     * Cached views belong to the destroyed view hierarchy, so the subclass cache is dropped here.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    abstract fun onQueryChanged(name: String)

    abstract fun getMenuId(position: Int): Int

    abstract fun setSubMenuVisible(visible: Boolean)

    abstract fun clearViewCache()

    abstract fun getCurrentMenuIndex(): Int

    abstract fun pausePlayback()

    abstract fun stopAll()

    fun getCloudItem(): CloudAudioAlbumInfoEntity? {
        return cloudItem
    }

    // The names ContainerActivity and the explorers call; each is the member above that does
    // the job.
    fun onNetworkChanged(online: Boolean) = setSubMenuVisible(online)

    fun onDiscEjected(ejectType: DiscMode) = onEject(ejectType)

    fun refresh() = stopAll()

    fun getMenuIndex(itemId: Int): Int = getMenuId(itemId)

    fun onMediaMounted(uri: Uri?) = onUriSelected(uri)

    fun onMediaRemoved(name: String) = onQueryChanged(name)

    fun getSelectedIndex(): Int = getCurrentMenuIndex()

    fun updateAccount() = pausePlayback()

    fun updateCurrentTrack(deviceName: String, path: String) = onDeviceSelected(deviceName, path)

    fun setPlaylist(audioFileList: ArrayList<MediaFileItem>, defaultBitmap: Bitmap?) = showAudioFiles(audioFileList, defaultBitmap)

    fun setItems(audioFileList: ArrayList<MediaFileItem>, defaultBitmap: Bitmap?) = showAudioFiles(audioFileList, defaultBitmap)

    companion object {
        // The Message.what value that tags the audio-list message; handleMessage ignores any other
        // value.
        const val MESSAGE_SHOW_AUDIO_FILES: Int = 10001
    }

}
