/*
 * Base for the explorer screens. Subclasses supply listing, deletion, directory creation and the
 * copy for each destination, while this class holds selection, the category tabs, the navigation
 * bar, sharing, and the copy and delete flows. Background work reports to the UI through the
 * main-thread handler, whose codes drive the copy dialog (101 start, 102 progress, 103 done, 104
 * cancel or failure, 107 no space), delete results (106, 109), thumbnails and errors. A copy
 * begins when the destination picker returns: executeWhenReady leads to a 101, then
 * startPendingCopy checks free space and calls the matching subclass copy. Copying threads poll
 * the volatile copyState through isCopying.
 */
package kr.co.obbelix.udlink.explorer2

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AbsListView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.api.services.drive.model.File

import androidx.documentfile.provider.DocumentFile

import com.dropbox.core.DbxDownloader
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.UploadUploader

import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat

import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.dialog.ChooseApplicationDialog
import kr.co.obbelix.udlink.dialog.CommonMsgDialog
import kr.co.obbelix.udlink.dialog.ContainerDialog
import kr.co.obbelix.udlink.dialog.CreateDirectoryDialog
import kr.co.obbelix.udlink.dialog.FileSelectFragment
import kr.co.obbelix.udlink.dialog.FileSizeErrorDialog
import kr.co.obbelix.udlink.explorer.FileExplorer
import kr.co.obbelix.udlink.f.stream.DiscInputStream
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.media.FileEntry
import kr.co.obbelix.udlink.media.BrowseEntry as ListingFileInfo
import kr.co.obbelix.udlink.explorer.adapter.FileListAdapter
import kr.co.obbelix.udlink.util.ObjectCallback
import kr.co.obbelix.udlink.util.FileEntry as SelectedStorage
import kr.co.obbelix.udlink.util.StorageAccessUtils
import kr.co.obbelix.udlink.util.FileEntryCallback as StorageSelectCallback
import kr.co.obbelix.udlink.util.StringCallback
import kr.co.obbelix.udlink.util.ThumbnailItem
import kr.co.obbelix.udlink.util.ThumbnailLoader
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

/**
 * Every view lookup here goes through the subclass's findView. The navigation bar methods cast its
 * result without a null check, so the bar layout must exist when they run.
 */
abstract class ExplorerBaseFragment(layout: Int) : CategoryFragment(layout) {

    /**
     * When set, the 103 handler runs this instead of updateSelectionState and then clears it.
     * startMove sets it so that a finished copy leads into the delete flow.
     */
    private var completionCallback: VoidCallback? = null
    /**
     * The three destination fields are set from the picker's result. A null means that kind of
     * destination was not chosen.
     */
    var driveFile: File? = null
    var documentFile: DocumentFile? = null
    var remoteFile: FolderMetadata? = null
    /**
     * 0 sorts by name and 1 by date, matching the labels the sort button shows. Both sort buttons
     * toggle it and pass it to the adapter.
     */
    var sortType = 0

    /**
     * Setting this passes the value to the adapter's setAllChecked and swaps the select-all button
     * background. Clearing it therefore also affects the adapter's checks.
     */
    var isSelectionMode = false
        set(value) {
            field = value
            fileAdapter?.setAllChecked(value)
            val background =
                if (value) R.drawable.selector_explorer_checkbox_line_round_selected
                else R.drawable.selector_explorer_checkbox_line_round
            (findView(R.id.btnSelectAll) as LinearLayout?)?.setBackgroundResource(background)
        }

    /**
     * Streams and uploader of the running copy. releaseStreams closes them and sets them to null.
     */
    var copyTarget: DiscInputStream? = null
    /**
     * Copy phase: 101 started, 102 in progress, 103 finished, 104 cancelled or failed. It is
     * volatile because copying threads read it through isCopying while the handler writes it.
     */
    @Volatile
    var copyState = 0
        private set
    var copyStream: InputStream? = null
    /**
     * Running byte count taken from 102 messages. It is reset by 101 and compared with totalSize
     * to detect completion.
     */
    private var copiedBytes: Long = 0
    var copySource: UploadUploader? = null
    var inputResource: DbxDownloader<FileMetadata>? = null
    /**
     * Created lazily by ensureProgressDialog and shown while a deletion runs.
     */
    var progressDialog: ProgressDialog? = null
        private set
    /**
     * Copy progress dialog, created lazily by ensureReadDialog. handleCopyMessage does nothing
     * until it exists.
     */
    private var readDialog: ReadProgressDialog? = null

    /**
     * Listing data for each category tab. The *Items lists go to setFileData and the *Files lists
     * go to setFolderData.
     */
    var allFiles: ArrayList<FileEntry>? = null
    var allItems: ArrayList<ListingFileInfo>? = null
    /**
     * Local destination path. An empty string means no local destination. A single space is set
     * when the picker returns neither a file nor a document file.
     */
    var currentPath = ""
    var documentFiles: ArrayList<FileEntry>? = null
    var documentItems: ArrayList<ListingFileInfo>? = null
    /**
     * Counts of selected files and folders used in the summary text. When fileCount is 0,
     * startPendingCopy does nothing.
     */
    var fileCount = 0
    var folderCount = 0
    var imageFiles: ArrayList<FileEntry>? = null
    var imageItems: ArrayList<ListingFileInfo>? = null
    var musicFiles: ArrayList<FileEntry>? = null
    var musicItems: ArrayList<ListingFileInfo>? = null
    /**
     * Replaced by the list of whichever tab was chosen last. After the all tab it refers to the
     * allFiles list itself, which then holds only the disc root node.
     */
    var selectedItems = ArrayList<FileEntry>()
    /**
     * Set in onCreate. getShareDirPath reads it, so calling that earlier throws.
     */
    lateinit var pathTempDoc: String
    /**
     * Total bytes of the pending copy. It is compared against free space and is the denominator of
     * the progress bar.
     */
    var totalSize: Long = 0
    var videoFiles: ArrayList<FileEntry>? = null
    var videoItems: ArrayList<ListingFileInfo>? = null
    var listView: AbsListView? = null
    var fileAdapter: FileListAdapter? = null

    /**
     * Every message is passed to all four dispatchers in turn, and each one ignores the codes it
     * does not handle.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            HLDS.logDebug("ExplorerBaseFragment", "msg what : " + msg.what)
            handleCopyMessage(msg)
            handleOperationMessage(msg)
            dispatchThumbnail(msg)
            handleErrorMessage(msg)
        }
    }

    /**
     * Labels for the five category tabs, in the same order as categoryClickListeners.
     */
    val typeStrings =
        arrayOf(R.string.type_all, R.string.type_video, R.string.type_music, R.string.type_image, R.string.type_document)

    /**
     * One listener per tab, in the order all, video, music, image, document. Each loads that
     * category into the adapter, trims the navigation bar to its base, leaves selection mode and
     * scrolls the tab strip: left for the first three tabs, right for the last two.
     */
    val categoryClickListeners = arrayOf(
        View.OnClickListener {
            val adapter = fileAdapter
            adapter?.let {
                allItems?.let { adapter.setFileData(it) }
                allFiles?.let { files ->
                    val activity = containerActivity
                    activity?.let {
                        // The all tab rebuilds its list from the disc root. If no root node is
                        // loaded yet, a wait dialog is shown and the list stays empty.
                        files.clear()
                        if (it.discSession.rootNode == null) {
                            it.showWaitDialog()
                        } else {
                            files.add(it.discSession.rootNode!!)
                            selectedItems = files
                            adapter.setFolderData(files)
                        }
                    }
                }
            }
            removeLastExplorerNavigationBarText(true)
            isSelectionMode = false
            findView(R.id.scrollViewCategory)?.let { (it as HorizontalScrollView).fullScroll(View.FOCUS_LEFT) }
        },
        View.OnClickListener {
            val adapter = fileAdapter
            adapter?.let {
                videoItems?.let { adapter.setFileData(it, false) }
                videoFiles?.let { files ->
                    selectedItems = files
                    adapter.setFolderData(files, false)
                }
            }
            removeLastExplorerNavigationBarText(true)
            isSelectionMode = false
            findView(R.id.scrollViewCategory)?.let { (it as HorizontalScrollView).fullScroll(View.FOCUS_LEFT) }
        },
        View.OnClickListener {
            val adapter = fileAdapter
            adapter?.let {
                musicItems?.let { adapter.setFileData(it, false) }
                musicFiles?.let { files ->
                    selectedItems = files
                    adapter.setFolderData(files, false)
                }
            }
            removeLastExplorerNavigationBarText(true)
            isSelectionMode = false
            findView(R.id.scrollViewCategory)?.let { (it as HorizontalScrollView).fullScroll(View.FOCUS_LEFT) }
        },
        View.OnClickListener {
            val adapter = fileAdapter
            adapter?.let {
                imageItems?.let { adapter.setFileData(it, false) }
                imageFiles?.let { files ->
                    selectedItems = files
                    adapter.setFolderData(files, false)
                }
            }
            removeLastExplorerNavigationBarText(true)
            isSelectionMode = false
            findView(R.id.scrollViewCategory)?.let { (it as HorizontalScrollView).fullScroll(View.FOCUS_RIGHT) }
        },
        View.OnClickListener {
            val adapter = fileAdapter
            adapter?.let {
                documentItems?.let { adapter.setFileData(it, false) }
                documentFiles?.let { files ->
                    selectedItems = files
                    adapter.setFolderData(files, false)
                }
            }
            removeLastExplorerNavigationBarText(true)
            isSelectionMode = false
            findView(R.id.scrollViewCategory)?.let { (it as HorizontalScrollView).fullScroll(View.FOCUS_RIGHT) }
        }
    )

    abstract fun createDirectory(name: String)

    /**
     * Deletes one item and returns false on failure. DeleteConfirmListener calls it off the main
     * thread and stops at the first false.
     */
    abstract fun deleteItem(item: ListingFileInfo): Boolean

    /**
     * Runs the callback once the subclass is ready. Both the copy and the delete flows start only
     * through it.
     */
    abstract fun executeWhenReady(callback: VoidCallback)

    abstract fun findView(id: Int): View?

    abstract fun hasSelectedItems(): Boolean

    /**
     * Called from onCreate, after pathTempDoc is set.
     */
    abstract fun loadFileList()

    /**
     * The copy starters are called by the free-space checks once the destination has room.
     * onDriveFileReady is called on a worker thread.
     */
    abstract fun startDocumentFileCopy()

    abstract fun startLocalCopy()

    /**
     * Called after a copy or delete that leaves items selected, and after a directory is created
     * successfully.
     */
    abstract fun refreshFileList()

    abstract fun onDriveFileReady(file: File)

    /**
     * Called 300 ms after a complete deletion and whenever the copy dialog's button is pressed.
     */
    abstract fun onOperationFinished()

    abstract fun onRemoteFileReady(metadata: FolderMetadata)

    abstract fun shareFiles()

    /**
     * Replaces any pending completion callback, including the one set by startMove.
     */
    fun setCopyCompleteListener(listener: VoidCallback?) {
        completionCallback = listener
    }

    /**
     * Appends a separator image and then the name text, so each level adds two children. Without
     * removeAll, removeLastExplorerNavigationBarText removes them again as a pair.
     */
    fun addNavigationItem(dirName: String) {
        val textView = layoutInflater.inflate(R.layout.navigationbar_textview, null) as TextView
        textView.text = dirName
        val layout = findView(R.id.layoutExplorerNavigationBar) as LinearLayout
        layout.addView(layoutInflater.inflate(R.layout.navigationbar_imageview, null))
        layout.addView(textView)
        refreshNavigationStyle()
        (findView(R.id.scrollViewExplorerNavigationBar) as HorizontalScrollView?)?.let {
            it.postDelayed(ScrollToListRunnable(it, this), 100L)
        }
    }

    /**
     * Builds the confirmation dialog with the selection summary and shows it on the UI thread. The
     * summary is also handed to the confirm listener for the result toast. Nothing happens without
     * an activity.
     */
    private fun buildDeleteDialog() {
        val activity = containerActivity
        if (activity != null) {
            val msg = buildSelectionSummary()
            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle(R.string.common_delete_question)
            dialog.setMessage(msg)
            dialog.setPositiveButton(
                R.string.common_delete, DeleteConfirmListener(activity, msg, this)
            )
            dialog.setNegativeButton(R.string.common_cancel, CancelDeleteListener(activity, this))
            activity.runOnUiThread(DialogShowRunnable(dialog))
        }
    }

    /**
     * Joins the folder and file counts with singular or plural labels. For example, 2 folders and
     * 3 files give "2" plus the folders label, a space, then "3" plus the files label. With 0
     * folders the folder part is empty, leaving a leading space. 0 or 1 file uses the singular
     * label.
     */
    fun buildSelectionSummary(): String {
        val folders = if (folderCount > 1) {
            folderCount.toString() + HLDS.getStringById(R.string.backup_folders)
        } else if (folderCount == 1) {
            folderCount.toString() + HLDS.getStringById(R.string.backup_folder)
        } else ""
        val fileLabel =
            fileCount.toString() + HLDS.getStringById(if (fileCount > 1) R.string.backup_files else R.string.backup_file)
        return "$folders $fileLabel"
    }

    /**
     * Runs on the calling thread. It posts 107 with the available and required sizes when
     * totalSize is at least the free space, so an exactly equal size is refused.
     */
    private fun checkDocumentCopySpace() {
        val available: Long = StorageAccessUtils.getFreeSpace(documentFile)
        if (totalSize >= available) {
            val msg = HLDS.getStringById(R.string.burner_available_size) + Utils.formatSize(available.toDouble()) +
                    HLDS.getStringById(R.string.explorer_total_copy_size) + Utils.formatSize(totalSize.toDouble())
            Message.obtain(handler, 107, msg).sendToTarget()
        } else {
            startDocumentFileCopy()
        }
    }

    /**
     * The same check for a drive destination, but the free-space query and onDriveFileReady run on
     * a new thread. A null driveFile ends the flow silently.
     */
    private fun checkDriveCopySpace() {
        Thread {
            val available = DriveServiceHelper.newInstance().freeSpace
            if (totalSize >= available) {
                val status = HLDS.getStringById(R.string.burner_available_size) + Utils.formatSize(available.toDouble()) +
                        HLDS.getStringById(R.string.explorer_total_copy_size) + Utils.formatSize(totalSize.toDouble())
                Message.obtain(handler, 107, status).sendToTarget()
            } else {
                val f = driveFile
                if (f != null) {
                    onDriveFileReady(f)
                }
            }
        }.start()
    }

    /**
     * The same check against the free space at currentPath, run on the calling thread.
     */
    private fun checkLocalCopySpace() {
        val available = Utils.getAvailableSize(currentPath)
        if (totalSize >= available) {
            val msg = HLDS.getStringById(R.string.burner_available_size) + Utils.formatSize(available.toDouble()) +
                    HLDS.getStringById(R.string.explorer_total_copy_size) + Utils.formatSize(totalSize.toDouble())
            Message.obtain(handler, 107, msg).sendToTarget()
        } else {
            startLocalCopy()
        }
    }

    /**
     * For a remote destination the quota arrives through a callback. A result that is not a Long
     * counts as 0 available, which refuses any non-negative totalSize.
     */
    private fun checkStreamCopySpace() {
        Thread {
            DbxAuth.fetchQuota(object : ObjectCallback {
                override fun onResult(obj: Any) {
                    val available = (obj as? Long) ?: 0L
                    if (totalSize < available) {
                        remoteFile?.let { onRemoteFileReady(it) }
                    } else {
                        val status = HLDS.getStringById(R.string.burner_available_size) + Utils.formatSize(available.toDouble()) +
                                HLDS.getStringById(R.string.explorer_total_copy_size) + Utils.formatSize(totalSize.toDouble())
                        Message.obtain(handler, 107, status).sendToTarget()
                    }
                }
            })
        }.start()
    }

    /**
     * Stops and hides the movie overlay, then shows the loaded bitmap if there is one.
     * resetThumbnailView repeats exactly these steps.
     */
    private fun clearThumbnailOverlay(item: ThumbnailItem) {
        item.movieOverride.clearAnimation()
        item.movieOverride.visibility = View.INVISIBLE
        item.bitmap?.let { bitmap ->
            item.imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * Walks the directory tree depth first and adds a content URI for each file. Nothing is added
     * without an activity, and a directory whose listing returns null counts as empty.
     */
    fun collectFileUris(dir: java.io.File, fileUris: ArrayList<Uri>) {
        val activity = containerActivity
        if (activity != null) {
            for (file in dir.listFiles() ?: emptyArray()) {
                if (file.isFile) {
                    fileUris.add(Utils.getUriForFile(activity, file))
                } else {
                    collectFileUris(file, fileUris)
                }
            }
        }
    }

    /**
     * The same depth-first walk over a document tree, adding each file's own URI.
     */
    fun collectDocumentUris(dir: DocumentFile, fileUris: ArrayList<Uri>) {
        for (file in dir.listFiles()) {
            if (file.isFile) {
                fileUris.add(file.uri)
            } else {
                collectDocumentUris(file, fileUris)
            }
        }
    }

    /**
     * Makes the last child bold in the light colour and every other text child normal in the
     * selector colour. If the last child is a separator image, no text is bold.
     */
    private fun refreshNavigationStyle() {
        val layout = findView(R.id.layoutExplorerNavigationBar) as LinearLayout
        val childCount = layout.childCount
        for (i in 0 until childCount) {
            val child = layout.getChildAt(i)
            if (i == layout.childCount - 1) {
                if (child is TextView) {
                    child.setTypeface(null, Typeface.BOLD)
                    child.setTextColor(HLDS.getColorById(R.color.textcolor_light))
                }
            } else if (child is TextView) {
                child.setTypeface(null, Typeface.NORMAL)
                child.setTextColor(HLDS.getColorById(R.color.textcolor_selector_light))
            }
        }
    }

    private fun resetThumbnailView(item: ThumbnailItem) {
        item.movieOverride.clearAnimation()
        item.movieOverride.visibility = View.INVISIBLE
        item.bitmap?.let { bitmap ->
            item.imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * Sets state 104 so copying threads stop, closes the copy dialog, shows the failure toast and
     * releases the streams.
     */
    private fun showCopyFailure() {
        copyState = 104
        readDialog?.dismiss()
        containerActivity?.let {
            Toast.makeText(it, R.string.explorer_copy_fail, Toast.LENGTH_LONG).show()
        }
        releaseStreams()
    }

    /**
     * Unchecks every row, then leaves selection mode, which also passes false to setAllChecked.
     */
    fun clearSelection() {
        val adapter = fileAdapter
        if (adapter != null) {
            val count = adapter.count
            for (i in 0 until count) {
                adapter.setItemChecked(i, false)
            }
        }
        fileAdapter?.notifyDataSetChanged()
        isSelectionMode = false
    }

    /**
     * If items are still selected after an operation, the list is reloaded; otherwise the checks
     * are cleared. Selection mode ends in both cases.
     */
    fun updateSelectionState() {
        if (hasSelectedItems()) {
            refreshFileList()
            isSelectionMode = false
        } else {
            clearSelection()
        }
    }

    /**
     * Copies in 4096-byte blocks and sends a 102 whenever more than 100 KiB has gathered. It stops
     * at end of input or once the state leaves 101/102. The final 102 carries the unreported
     * remainder, with 104 in arg2 if reading, writing or closing the output threw. For example,
     * 250000 bytes are reported as 106496, 106496, then 37008.
     */
    fun copyWithProgress(
        inputStream: InputStream,
        outputStream: OutputStream,
        callback: VoidCallback?,
    ) {
        var errCode = 0
        var total = 0
        val buf = ByteArray(4096)
        try {
            while (true) {
                val read = inputStream.read(buf)
                // read returns -1 at end of stream, and a zero-length read also ends the loop.
                if (read <= 0 || !isCopying()) {
                    break
                }
                outputStream.write(buf, 0, read)
                total += read
                if (total > 100 * 1024) {
                    Message.obtain(handler, 102, total, 0).sendToTarget()
                    total = 0
                }
            }
            if (copyState == 104 && callback != null) {
                callback.onComplete()
            }
        } catch (e: Exception) {
            HLDS.onError(e)
            errCode = 104
        }
        try {
            outputStream.flush()
            outputStream.close()
        } catch (e: Exception) {
            HLDS.onError(e)
            errCode = 104
        } finally {
            try {
                inputStream.close()
            } catch (e: Exception) {
                HLDS.onError(e)
            }
        }
        // This message is sent even after a cancel. The 102 handler drops it once the state is 103
        // or 104.
        Message.obtain(handler, 102, total, errCode).sendToTarget()
    }

    /**
     * Acts only when obj is a ThumbnailItem. Code 105 always clears the overlay. 501/502 clear it
     * and 505/506 reset it, but only while the item's position is visible. After that, 501 and 506
     * show the overlay again when a bitmap is loaded.
     */
    fun dispatchThumbnail(msg: Message) {
        val item = msg.obj ?: return
        if (item !is ThumbnailItem) {
            return
        }
        if (msg.what == 105) {
            clearThumbnailOverlay(item)
        } else {
            val list = listView
            if (list != null) {
                val firstVisible = list.firstVisiblePosition
                val lastVisible = list.lastVisiblePosition
                val position = item.position
                if (firstVisible <= position && lastVisible >= position) {
                    val what = msg.what
                    if (what == 501 || what == 502) {
                        clearThumbnailOverlay(item)
                    } else if (what == 505 || what == 506) {
                        resetThumbnailView(item)
                    }
                    val whatAfter = msg.what
                    if ((whatAfter == 501 || whatAfter == 506) && item.bitmap != null) {
                        item.movieOverride.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Creates the dialog on the first call that has an activity. It returns null while the
     * fragment is detached.
     */
    fun ensureProgressDialog(): ProgressDialog? {
        if (progressDialog == null && activity != null) {
            progressDialog = ProgressDialog(activity)
        }
        return progressDialog
    }

    /**
     * The same lazy creation for the copy dialog. The handler's copy codes are dropped while this
     * returns null.
     */
    fun ensureReadDialog(): ReadProgressDialog? {
        if (readDialog == null && activity != null) {
            readDialog = ReadProgressDialog(activity!!)
        }
        return readDialog
    }

    /**
     * mode is passed as arg1 of the 101 message. A value of 10000 shows the activity's loading
     * dialog instead of the copy dialog.
     */
    fun fileCopyStart(mode: Int = 0) {
        copyState = 101
        // releaseStreams leaves the disc reader at 104, in which it writes no block.
        FileExplorer.setMode(101)
        handler.obtainMessage(101, mode, 0).sendToTarget()
    }

    fun getShareDirPath(): String {
        return "$pathTempDoc/share/"
    }

    /**
     * Drives copyState and the copy dialog for codes 101–104 and 107, and also handles 108 and
     * 201. Any other code returns at once.
     */
    fun handleCopyMessage(msg: Message) {
        if (ensureReadDialog() == null) return
        when (msg.what) {
            107 -> {
                copyState = 104
                readDialog?.dismiss()
                // 107 requires a String in obj, as built by the free-space checks.
                val capacityText = msg.obj as String
                val dlg = FileSizeErrorDialog(containerActivity)
                dlg.show()
                dlg.discCapacityText.text = capacityText
            }

            108 -> {
                val messageRes: Int
                // 108 reports directory creation. An obj of false means failure; any other value
                // refreshes the list.
                if (msg.obj == false) {
                    messageRes = R.string.directory_create_failed
                } else {
                    refreshFileList()
                    messageRes = R.string.directory_create_success
                }
                containerActivity?.let {
                    Toast.makeText(it, messageRes, Toast.LENGTH_LONG).show()
                }
            }

            201 -> {
                readDialog?.dismiss()
                HLDS.logDebug("ExplorerBaseFragment", "error read header")
            }

            101 -> {
                copyState = 101
                copiedBytes = 0L
                // With arg1 10000 only the loading dialog appears and the progress dialog stays
                // hidden.
                if (msg.arg1 == 10000) {
                    containerActivity?.showLoadingDialog()
                    return
                }
                readDialog?.let {
                    it.showProgress(true)
                    // The views are dereferenced after showProgress because the dialog looks them
                    // up in its onCreate, which runs on its first show.
                    it.dialogTitle!!.text = HLDS.getStringById(R.string.explorer_file_copy)
                    it.actionButton!!.setText(R.string.common_cancel)
                    it.progressBar!!.visibility = View.GONE
                    it.initProgressBar!!.visibility = View.VISIBLE
                    it.goodSleepImageView!!.visibility = View.VISIBLE
                    it.titleTextView!!.text = buildSelectionSummary()
                    it.initProgressBar!!.progress = 0
                    // The bar spans 0 to 10000, so progress is copiedBytes/totalSize scaled to
                    // 10000.
                    it.initProgressBar!!.max = 10000
                }
            }

            102 -> {
                // Reports that arrive after completion or cancellation are ignored, including
                // copyWithProgress's final message.
                if (copyState == 103 || copyState == 104) {
                    return
                }
                if (msg.arg2 == 104) {
                    showCopyFailure()
                    return
                }
                copyState = 102
                copiedBytes += msg.arg1.toLong()
                readDialog?.let {
                    // For example, with totalSize 1000000 and 250000 bytes copied, the value is
                    // 2500 of 10000.
                    it.progressValue = (copiedBytes.toDouble() / totalSize * 10000).toInt()
                    if (it.initProgressBar != null) {
                        it.initProgressBar!!.progress = it.progressValue
                        it.detailText!!.text =
                            Utils.formatSize(copiedBytes.toDouble()) + "/" + Utils.formatSize(totalSize.toDouble())
                    }
                }
                // Completion is inferred from the byte count reaching totalSize and is announced
                // with a 103.
                if (copiedBytes >= totalSize) {
                    copyState = 103
                    handler.sendEmptyMessage(103)
                }
            }

            103 -> {
                copyState = 103
                // The copy's thread has ended: after a Cancel (104) the disc is read again for display.
                FileExplorer.setMode(101)
                readDialog?.let {
                    it.dialogTitle?.text = HLDS.getStringById(R.string.explorer_file_copy_completed)
                    it.actionButton?.setText(R.string.common_ok)
                    it.detailText?.text =
                        Utils.formatSize(totalSize.toDouble()) + "/" + Utils.formatSize(totalSize.toDouble())
                    it.goodSleepImageView?.visibility = View.GONE
                }
                // A pending completion callback replaces the normal selection update and runs only
                // once.
                if (completionCallback == null) {
                    updateSelectionState()
                }
                completionCallback?.onComplete()
                completionCallback = null
            }

            104 -> {
                // 104 is sent by the copy dialog's Cancel button. The selection is updated before
                // the failure path closes the dialog.
                updateSelectionState()
                showCopyFailure()
            }

            else -> return
        }
    }

    /**
     * 10001 needs an Exception in obj and shows it as a toast. 10002 re-enables a tab chosen by
     * arg1 (500→2, 501→1, 502→3, 503→4, anything else 0), and always tab 0 as well.
     */
    fun handleErrorMessage(msg: Message) {
        val what = msg.what
        if (what != 10001) {
            if (what == 10002) {
                val tab = findView(R.id.layoutExplorerCategoryTab) as LinearLayout?
                if (tab != null) {
                    val index: Int = when (msg.arg1) {
                        500 -> 2
                        501 -> 1
                        502 -> 3
                        503 -> 4
                        else -> 0
                    }
                    var child: View = tab.getChildAt(index)
                    child.isEnabled = true
                    child.alpha = 1.0f
                    child = tab.getChildAt(0)
                    child.isEnabled = true
                    child.alpha = 1.0f
                }
            }
        } else {
            val error = msg.obj as Exception
            HLDS.logDebug("ExplorerBaseFragment", error.toString())
            containerActivity?.let {
                Toast.makeText(it, error.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 106 means a complete deletion: the selection is cleared, the dialog closes, a toast shows
     * the summary from obj, and onOperationFinished runs 300 ms later. 109 means a partial
     * deletion: the selection state is updated instead and a failure toast appears.
     */
    fun handleOperationMessage(msg: Message) {
        val what = msg.what
        if (what != 106) {
            if (what == 109) {
                updateSelectionState()
                progressDialog?.dismiss()
                fileAdapter?.notifyDataSetChanged()
                containerActivity?.let {
                    Toast.makeText(it, R.string.delete_failed, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            clearSelection()
            progressDialog?.dismiss()
            fileAdapter?.notifyDataSetChanged()
            val deleted = msg.obj as String
            val summary = HLDS.getStringById(R.string.common_deleted) + " : " + deleted
            containerActivity?.let { Toast.makeText(it, summary, Toast.LENGTH_LONG).show() }
            Handler(Looper.getMainLooper()).postDelayed(
                { onOperationFinished() }, 300L
            )
        }
    }

    fun isPositionSelectable(position: Int): Boolean {
        return true
    }

    /**
     * pathTempDoc is assigned before loadFileList so it is available while the list loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pathTempDoc = Environment.getExternalStorageDirectory().toString() + "/.temp/data/tempDoc"
        loadFileList()
    }

    /**
     * Copy, delete, file info, move and share first require a checked row and show an error dialog
     * otherwise. Eject and create directory run without a selection. The superclass result is
     * always returned.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId != R.id.menuItemCopy) {
            if (itemId != R.id.menuItemCreateDir) {
                if (itemId != R.id.menuItemDelete) {
                    if (itemId != R.id.menuItemEject) {
                        if (itemId != R.id.menuItemFileInfo) {
                            if (itemId != R.id.menuItemMove) {
                                if (itemId == R.id.menuItemShare && hasSelectedFiles()) {
                                    shareFiles()
                                }
                            } else if (hasSelectedFiles()) {
                                startMove()
                            }
                        } else if (hasSelectedFiles()) {
                            showFileInfo()
                        }
                    } else {
                        containerActivity?.ejectDiscWithMessage()
                    }
                } else if (hasSelectedFiles()) {
                    startDeleteFlow()
                }
            } else {
                showCreateDirectoryDialog()
            }
        } else if (hasSelectedFiles()) {
            showDestinationPicker()
        }

        return super.onContextItemSelected(item)
    }

    /**
     * A move is a copy followed by the delete flow. The callback set here fires from the 103
     * handler when the copy completes.
     */
    open fun startMove() {
        completionCallback = object : VoidCallback {
            override fun onComplete() {
                startDeleteFlow()
            }
        }
        showDestinationPicker()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * For one selected item, shows the name, the type and size for a file, and the modification
     * time formatted with the locale's best pattern. For several items, shows their count followed
     * by a fixed suffix. With none selected, no dialog appears.
     */
    open fun showFileInfo() {
        val adapter = fileAdapter
        if (adapter != null) {
            var count = 0
            // Read only when count is 1, and by then it has always been assigned.
            lateinit var lastInfo: ListingFileInfo
            for (info in adapter.fileItems) {
                if (info.selected) {
                    count += 1
                    lastInfo = info
                }
            }

            val dialog: CommonMsgDialog
            val builder: StringBuilder
            // tail is appended last: the date for a single item, or the suffix for several.
            val tail: String
            if (count == 1) {
                val pattern = DateFormat.getBestDateTimePattern(resources.configuration.locale, "MM/dd/yyyy hh:mm:ss aa")
                tail = SimpleDateFormat(pattern).format(lastInfo.lastModified)
                dialog = CommonMsgDialog(containerActivity)
                val value: String
                if (lastInfo.isDirectory) {
                    dialog.setDialogTitle(HLDS.getStringById(R.string.directory_property))
                    builder = StringBuilder()
                    builder.append(HLDS.getStringById(R.string.directory_name)).append("\n")
                    value = lastInfo.name
                } else {
                    dialog.setDialogTitle(HLDS.getStringById(R.string.file_property))
                    builder = StringBuilder()
                    builder.append(HLDS.getStringById(R.string.file_name)).append("\n").append(lastInfo.name)
                    builder.append("\n\n")
                    builder.append(HLDS.getStringById(R.string.file_type)).append(" / ")
                        .append(HLDS.getStringById(R.string.file_size))
                    builder.append("\n").append(Utils.getFileTypeName(lastInfo.name)).append(" / ")
                    value = Utils.formatSize(lastInfo.size.toDouble())
                }
                builder.append(value)
                builder.append("\n\n")
                builder.append(HLDS.getStringById(R.string.file_last_modified_date)).append("\n")
            } else {
                if (count <= 1) {
                    return
                }
                dialog = CommonMsgDialog(containerActivity)
                dialog.setDialogTitle(HLDS.getStringById(R.string.file_property))
                builder = StringBuilder().append(count)
                tail = " 개 항목을 선택하였습니다."
            }

            dialog.setMessage(builder.append(tail).toString())
            dialog.show()
        }
    }

    /**
     * Makes a plain click on the more button open its context menu. It disables and dims every
     * category tab until 10002 messages enable them, and sets up both sort buttons.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val menuButton = findView(R.id.btnMenuMore) as FrameLayout?
        if (menuButton != null) {
            registerForContextMenu(menuButton)
            menuButton.setOnClickListener(
                FrameLongClickRunnable(menuButton)
            )
        }

        val categoryTab = findView(R.id.layoutExplorerCategoryTab) as LinearLayout?
        if (categoryTab != null) {
            val childCount = categoryTab.childCount
            for (i in 0 until childCount) {
                categoryTab.getChildAt(i).isEnabled = false
                categoryTab.getChildAt(i).alpha = 0.1f
            }
        }

        val sortButton = findView(R.id.btnSortType) as TextView?
        if (sortButton != null) {
            sortButton.setOnClickListener(
                View.OnClickListener {
                    // This button toggles between name (0) and date (1) and updates its own label.
                    // The btnSortTypePortrait button below toggles without changing any label.
                    sortType = if (sortType == 0) 1 else 0
                    val textRes = if (sortType == 0) R.string.sort_by_name else R.string.sort_by_date
                    val button = findView(R.id.btnSortType) as TextView?
                    button?.setText(textRes)
                    fileAdapter?.setSortType(sortType)
                }
            )
        }

        // Shows the label for the current sortType whenever the view is rebuilt.
        val sortText = if (sortType == 0) R.string.sort_by_name else R.string.sort_by_date
        val sortLabel = findView(R.id.btnSortType) as TextView?
        if (sortLabel != null) {
            sortLabel.setText(sortText)
        }

        findView(R.id.btnSortTypePortrait)?.let {
            (it as LinearLayout).setOnClickListener(
                View.OnClickListener {
                    sortType = if (sortType == 0) 1 else 0
                    fileAdapter?.setSortType(sortType)
                }
            )
        }
    }

    /**
     * Points the down focus of each image child in the layout at the given view. Indexes with no
     * child are skipped, because the lookup gives no ImageView there.
     */
    fun linkFocusDown(layout: LinearLayout?, view: View?) {
        if (view != null && layout != null) {
            for (i in 0..layout.childCount) {
                val child = layout.getChildAt(i)
                if (child is ImageView) {
                    child.nextFocusDownId = view.id
                }
            }
        }
    }

    /**
     * Puts the disc reader in mode 104, then closes and clears the copy streams. If a close
     * throws, the error is logged and the later closes and all four null assignments are skipped.
     */
    fun releaseStreams() {
        FileExplorer.setMode(104)
        try {
            copyTarget?.close()
            copySource?.close()
            inputResource?.close()
            copyStream?.close()
            copySource = null
            inputResource = null
            copyStream = null
            copyTarget = null
        } catch (e: Exception) {
            HLDS.onError(e)
        }
    }

    /**
     * Registers, on every resume, a log listener that forwards events to notifyContainer.
     */
    override fun onResume() {
        super.onResume()
        HLDS.setLogListener(object : HLDS.LogListener {
            override fun onEvent() {
                notifyContainer()
            }
        })
    }

    /**
     * True only in states 101 and 102. copyWithProgress checks it after each read, so moving to
     * 103 or 104 stops the copy.
     */
    fun isCopying(): Boolean {
        val state = copyState
        return state == 101 || state == 102
    }

    /**
     * Does nothing unless the parent fragment is an ExplorerContainerFragment.
     */
    fun refreshParentList() {
        (parentFragment as? ExplorerContainerFragment)?.showHomeChild()
    }

    /**
     * Compares the last path segment of uriStr with that of the path argument, and on a match
     * refreshes the parent list one second later. For example, "a/b/c" and "x/c" match.
     */
    override fun setName(uriStr: String) {
        arguments?.let { bundle ->
            bundle.getString("path")?.let {
                val lastSegment = it.split("/").last()
                if (uriStr.split("/").last() == lastSegment) {
                    Handler().postDelayed(
                        { refreshParentList() }, 1000L
                    )
                }
            }
        }
    }

    /**
     * Counts the entries with file type 502 that come before the first entry of the same name,
     * then opens the viewer at that index over the whole item list.
     */
    fun openImageViewer(item: ListingFileInfo) {
        val adapter = fileAdapter
        if (adapter != null) {
            var imageIndex = 0
            for (info in adapter.fileItems) {
                if (item.name == info.name) {
                    break
                }
                if (Utils.getFileType(info.name) == 502) {
                    imageIndex++
                }
            }
            containerActivity?.showImageViewerForFiles(adapter.fileItems, imageIndex, false)
        }
    }

    fun shareMultiple(fileUris: ArrayList<Uri>) {
        val intent: Intent = Intent()
            .setAction("android.intent.action.SEND_MULTIPLE")
            .putParcelableArrayListExtra("android.intent.extra.STREAM", fileUris)
        val mimeType: String? = Utils.getMimeType(fileUris.first().toString())
        val sameType: Boolean = fileUris.all { mimeType == Utils.getMimeType(it.toString()) }
        intent.setType(if (!sameType) "*/*" else mimeType)
            .setFlags(67)
        startActivity(Intent.createChooser(intent, HLDS.getStringById(R.string.share)))
    }

    /**
     * Shares every file under the share directory. One file goes as a single send, several as a
     * multiple send, and an empty directory does nothing.
     */
    fun shareTempDocument() {
        val fileUris = ArrayList<Uri>()
        collectFileUris(java.io.File(getShareDirPath()), fileUris)
        if (fileUris.size == 1) {
            shareUri(fileUris.first())
        } else if (fileUris.size > 1) {
            shareMultiple(fileUris)
        }
    }

    /**
     * With no matching app, shows an error dialog. With exactly one, shows the in-app chooser
     * dialog. With more, opens the system chooser directly.
     */
    fun shareUri(uri: Uri) {
        val activity = containerActivity
        if (activity != null) {
            val intent = Intent()
                .setAction("android.intent.action.SEND")
                .putExtra("android.intent.extra.STREAM", uri)
                .setType(Utils.getMimeType(uri.toString()))
                .setFlags(67)
            val resolveInfos = Utils.queryResolveInfos(activity.packageManager, intent)
            if (resolveInfos.size == 0) {
                val dialog = CommonMsgDialog(activity)
                dialog.setDialogTitle(HLDS.getStringById(R.string.share))
                dialog.setMessage(HLDS.getStringById(R.string.share_error_no_app))
                dialog.show()
            } else if (resolveInfos.size == 1) {
                val chooser = ChooseApplicationDialog(activity)
                chooser.setResolveInfos(resolveInfos)
                chooser.show()
                chooser.setListener(
                    ShareChooserCallback(intent, chooser, this, uri)
                )
            } else {
                startActivity(Intent.createChooser(intent, HLDS.getStringById(R.string.share)))
            }
        }
    }

    /**
     * Ignores an empty name. It refuses a name that exactly matches any item in the current list
     * before calling createDirectory.
     */
    fun showCreateDirectoryDialog() {
        val activity = containerActivity
        if (activity != null) {
            CreateDirectoryDialog(activity, object : StringCallback {
                override fun onMessage(name: String) {
                    if (!TextUtils.isEmpty(name)) {
                        val adapter = fileAdapter
                        if (adapter != null) {
                            var exists = false
                            for (info in adapter.fileItems) {
                                if (info.name == name) {
                                    exists = true
                                    break
                                }
                            }

                            if (exists) {
                                val dialog = CommonMsgDialog(containerActivity)
                                dialog.setDialogTitle(HLDS.getStringById(R.string.error))
                                dialog.setMessage(HLDS.getStringById(R.string.error_exist_same_name_directory))
                                dialog.show()
                                return
                            }
                            createDirectory(name)
                        }
                    }
                }
            }).show()
        }
    }

    /**
     * Clears the thumbnail cache, then opens the picker. The picker's choice sets the destination
     * fields; once the subclass is ready, a 101 is sent and the space check begins.
     */
    fun showDestinationPicker() {
        ThumbnailLoader.getInstance().clear()
        val activity = containerActivity
        if (activity != null) {
            val picker: FileSelectFragment = FileSelectFragment.newInstanceFrom("ExplorerBaseFragment")
            picker.show(activity.supportFragmentManager, "FileSelectDlg")
            picker.setCallback(
                object : StorageSelectCallback {
                    override fun onFileEntry(data: SelectedStorage) {
                        // All three destination fields are overwritten from the result first,
                        // possibly with null.
                        driveFile = data.driveFile
                        documentFile = data.documentFile
                        remoteFile = data.info
                        // Without a file, a document file becomes the destination. With neither,
                        // currentPath becomes a single space, so startPendingCopy reaches the
                        // local check.
                        if (data.file == null) {
                            if (data.documentFile == null) {
                                currentPath = " "
                            } else {
                                documentFile = data.documentFile
                            }
                        } else if (!Utils.isRemovableStoragePath(data.file!!.path) || Build.VERSION.SDK_INT >= 30) {
                            currentPath = data.file!!.path
                        } else {
                            documentFile = StorageAccessUtils.findDocumentFile(containerActivity, data.file, true)
                        }

                        executeWhenReady(
                            object : VoidCallback {
                                override fun onComplete() {
                                    // 101 is queued before the check, so a 107 posted from the
                                    // main thread arrives after the dialog has been set up.
                                    handler.sendEmptyMessage(101)
                                    startPendingCopy()
                                }
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * Waits for the subclass to be ready, then asks for confirmation. Nothing happens without an
     * adapter.
     */
    fun startDeleteFlow() {
        if (fileAdapter != null) {
            executeWhenReady(
                object : VoidCallback {
                    override fun onComplete() {
                        buildDeleteDialog()
                    }
                }
            )
        }
    }

    /**
     * Picks the first destination that is set, in the order document, drive, remote, local.
     * Nothing happens when fileCount is 0 or no destination is set.
     */
    fun startPendingCopy() {
        if (fileCount != 0) {
            when {
                documentFile != null -> checkDocumentCopySpace()
                driveFile != null -> checkDriveCopySpace()
                remoteFile != null -> checkStreamCopySpace()
                currentPath != "" -> checkLocalCopySpace()
            }
        }
    }

    /**
     * Without removeAll, removes the last two children, one separator and name pair. With
     * removeAll, keeps only the first three. For example, 7 children become 5 or 3. A bar with one
     * child is left alone.
     */
    fun removeLastExplorerNavigationBarText(removeAll: Boolean = false) {
        val layout = findView(R.id.layoutExplorerNavigationBar) as LinearLayout
        if (layout.childCount > 1) {
            val count: Int = if (removeAll) layout.childCount - 3 else 2
            layout.removeViewsInLayout(
                layout.childCount - count,
                count
            )
        }

        refreshNavigationStyle()
        (findView(R.id.scrollViewExplorerNavigationBar) as HorizontalScrollView?)?.let {
            it.postDelayed(ScrollAndFocusRunnable(it, this), 100L)
        }
    }

    /**
     * Returns true at the first checked row. Otherwise it shows the no-selection dialog itself
     * before returning false.
     */
    fun hasSelectedFiles(): Boolean {
        val adapter = fileAdapter
        if (adapter != null) {
            for (i in 0 until adapter.count) {
                if (adapter.isItemChecked(i)) {
                    return true
                }
            }
        }

        val activity = containerActivity
        if (activity != null) {
            val dialog = CommonMsgDialog(activity)
            dialog.setDialogTitle(HLDS.getStringById(R.string.error))
            dialog.setMessage(HLDS.getStringById(R.string.no_selected_files))
            dialog.show()
        }

        return false
    }

    override fun getLightTextColorRes(): Int {
        return R.color.selector_explorer_category
    }

    /**
     * Copy progress dialog. Its view fields stay null until it is first shown, because they are
     * looked up in onCreate.
     */
    inner class ReadProgressDialog(context: Context) : ContainerDialog(context) {
        var actionButton: Button? = null
            private set
        var detailText: TextView? = null
            private set
        var dialogTitle: TextView? = null
            private set
        var goodSleepImageView: View? = null
            private set
        var initProgressBar: ProgressBar? = null
            private set
        var progressBar: ProgressBar? = null
            private set
        private var progressUpdater: ProgressUpdater? = null
        var progressValue = 0
        var titleTextView: TextView? = null
            private set

        init {
            setCanceledOnTouchOutside(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_explorer_read_progress)
        }

        /**
         * Back only shows a wait message, and touches outside are ignored, so the copy cannot be
         * dismissed that way.
         */
        override fun onBackPressed() {
            Toast.makeText(this@ExplorerBaseFragment.activity, HLDS.getStringById(R.string.explorer_wait_copy), Toast.LENGTH_LONG).show()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            window!!.setBackgroundDrawable(ColorDrawable(0))
            goodSleepImageView = findViewById(R.id.dialog_explorer_view_screen_on)
            dialogTitle = findViewById<View>(R.id.readDialog_dialog_title) as TextView
            titleTextView = findViewById<View>(R.id.readDialog_title) as TextView
            detailText = findViewById<View>(R.id.readDialog_detailText) as TextView
            progressBar = findViewById<View>(R.id.readDialog_progressBar) as ProgressBar
            initProgressBar = findViewById(R.id.readDialog_fileCopy_progress)
            val button = findViewById<View>(R.id.btnDialogExplorerOK) as Button
            actionButton = button
            button.setOnClickListener {
                // The same button cancels during a copy and closes afterwards. Its text is
                // compared with the cancel label to decide whether to send 104.
                if (actionButton!!.text.toString() == HLDS.getStringById(R.string.common_cancel)) {
                    handler.sendEmptyMessage(104)
                }
                dismiss()
                detailText!!.text = ""
                actionButton!!.visibility = View.GONE
                onOperationFinished()
                notificationManager?.cancel(1234)
            }
        }

        /**
         * Shows the dialog with a visible OK button and starts a new polling thread on each call.
         */
        fun showProgress(enabled: Boolean) {
            super.show()
            actionButton!!.setText(R.string.common_ok)
            actionButton!!.visibility = View.VISIBLE
            val updater = ProgressUpdater()
            progressUpdater = updater
            updater.start()
        }

        private inner class ProgressUpdater : Thread() {
            override fun run() {
                // Polls the copy state every 500 ms while the dialog is visible.
                while (this@ReadProgressDialog.isShowing) {
                    this@ExplorerBaseFragment.copyState
                    try {
                        Thread.sleep(500L)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
