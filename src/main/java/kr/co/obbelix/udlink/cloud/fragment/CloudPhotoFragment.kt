/*
 * Browses a cloud photo folder held on Google Drive or on Dropbox. It shows the folder as an album
 * grid or a media list and opens images in a swiping pager. When the container is ready, the photo
 * folder is looked up off the main thread and posted to uiHandler, and onFileListed then builds
 * both adapters and opens it. Click handling, onBackPressed and switchListView all read and change
 * pathStack, cloudFileList, fileAdapter and listView, so the view and adapter in use depend on
 * folder depth. A context menu and EmailShareListener share a chosen folder with an email address
 * through whichever service is signed in.
 */
package kr.co.obbelix.udlink.cloud.fragment

import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Toast
import com.dropbox.core.v2.fileproperties.PropertyField
import com.dropbox.core.v2.fileproperties.PropertyFieldTemplate
import com.dropbox.core.v2.fileproperties.PropertyGroup
import com.dropbox.core.v2.fileproperties.PropertyType
import com.dropbox.core.v2.files.ListFolderResult
import com.dropbox.core.v2.sharing.AddMember
import com.dropbox.core.v2.sharing.DbxUserSharingRequests
import com.dropbox.core.v2.sharing.MemberSelector
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import androidx.viewpager.widget.ViewPager
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.dialog.CommonMsgDialog
import kr.co.obbelix.udlink.dialog.EmailListDialog
import kr.co.obbelix.udlink.cloud2.CloudListFragment
import kr.co.obbelix.udlink.cloud.adapter.AlbumAdapter
import kr.co.obbelix.udlink.cloud.adapter.CarouselAdapter
import kr.co.obbelix.udlink.cloud.adapter.CloudMediaAdapter
import kr.co.obbelix.udlink.cloud.adapter.CloudMediaGridAdapter
import kr.co.obbelix.udlink.cloud.adapter.FileListAdapterBase
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.util.ObjectCallback
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

class CloudPhotoFragment : CloudListFragment(R.layout.fragment_cloud_photo) {
    
    /**
     * Set by the slideshow button and cleared by onBackPressed; reloadListing reads it to pick the
     * pager's padding and margin.
     */
    private var isSlideShow = false
    private var pagerAdapter: CarouselAdapter? = null
    private var listAdapter: AlbumAdapter? = null
    /**
     * Holds a CloudMediaGridAdapter or a CloudMediaAdapter, chosen from the landscape_mode
     * resource each time onFileListed runs.
     */
    private var gridAdapter: FileListAdapterBase? = null
    private var absListView: AbsListView? = null
    private var gridView: AbsListView? = null
    /**
     * These getters search the view on every access, so they return null before the view exists or
     * after it is destroyed; pager1 instead throws through requireView and the non-null assertion.
     */
    private val layoutCloudImageViewPager: View? get() = view?.findViewById(R.id.layoutCloudImageViewPager)
    private val layoutCloudPhotoView: View? get() = view?.findViewById(R.id.layoutCloudPhotoView)
    private val pager1: ViewPager get() = requireView().findViewById<ViewPager>(R.id.pager1)!!
    private val btnSlideShow: View? get() = view?.findViewById(R.id.btnSlideShow)

    /**
     * Drive is tried before Dropbox, so a Drive account wins when both are signed in; each branch
     * returns early so that only the offline or signed-out case reaches clearCloudData.
     */
    override fun onContainerReady() {
        super.onContainerReady()

        if (Utils.isNetworkConnected()) {
            val account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())
            if (account != null) {
                // Drive calls block, so they run on a plain thread; the found folder travels back
                // as a Message, which delivers it on uiHandler's thread.
                Thread {
                    try {
                        val helper = DriveServiceHelper.newInstance()
                        val dir: com.google.api.services.drive.model.File = helper.photoFolder
                        val driveFile = DriveFile(dir.name, dir)
                        // 10002: photo folder found
                        Message.obtain(uiHandler, 10002, driveFile).sendToTarget()
                    } catch (e: Exception) {
                        // activity is read when the error happens and can be null if the fragment
                        // has been detached by then.
                        HLDS.onActivityError(e.localizedMessage, activity)
                    }
                }.start()
                return
            }
            if (DbxAuth.getUserId() != null) {
                // Lists /UDLink/ and posts only the first entry named exactly UDLink_Photo; a null
                // result or no match posts nothing, so the current listing stays as it was.
                DbxMusicListTask(DbxUserClient.getClient(), object : DbxMusicListTask.MusicListCallback {
                    override fun onResult(result: ListFolderResult?) {
                        result?.let {
                            for (entry in it.entries) {
                                if (entry.name == "UDLink_Photo") {
                                    val dbxFile = DbxFile(entry.name, entry)
                                    Message.obtain(uiHandler, 10002, dbxFile).sendToTarget()
                                    break
                                }
                            }
                        }
                    }
                    override fun onError(e: Exception?) {
                        HLDS.onError(e)
                    }
                }).execute("/UDLink/")
                return
            }
        }
        clearCloudData()
    }

    override fun onReady() {
        // No-op
    }

    override val defaultTabIndex: Int get() = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both views share one click handler, but only the grid gets a context menu; the other
        // view deletes through a long press instead.
        gridView = view.findViewById<AbsListView>(R.id.cloudPhotoAlbumGridView)
        gridView?.let {
            it.selector?.setAlpha(0)
            it.setOnItemClickListener { _, _, position, _ -> onGridItemClick(position) }
            registerForContextMenu(it)
        }

        absListView = view.findViewById<AbsListView>(R.id.cloudPhotoAbsListView)
        absListView?.let {
            it.selector?.setAlpha(0)
            it.setOnItemClickListener { _, _, position, _ -> onGridItemClick(position) }
            it.setOnItemLongClickListener { _, _, position, _ -> onItemLongPressed(position) }
        }
        
        // The album grid is the live view at first; switchListView later moves listView between
        // the two views.
        listView = gridView
    }

    /**
     * Picks the view for the clicked entry first, then navigates. Position 0 of a directory inside
     * a nested folder reloads through showCurrentListing instead of opening the folder.
     */
    private fun onGridItemClick(position: Int) {
        // Read before any view switch, so the entry comes from the list the user clicked; an index
        // out of range throws.
        val file = cloudFileList[position]
        if (isFirstPhoto(position)) {
            if (fileAdapter is CloudMediaGridAdapter || fileAdapter is CloudMediaAdapter) {
                switchListView(true)
            }
        } else if (fileAdapter is AlbumAdapter) {
            switchListView(false)
        }
        
        if (file.isDirectory) {
             if (position == 0 && pathStack.size > 1) {
                showCurrentListing()
             } else {
                openFolder(file)
             }
        } else {
            showImagePager(position)
        }
    }

    /**
     * Builds fresh adapters on each listing and clears pathStack so that navigation starts again
     * from the listed folder.
     */
    override fun onFileListed(info: BrowseEntry) {
        showWaitProgress()
        listAdapter = AlbumAdapter()
        gridAdapter = if (HLDS.getAppContext().resources.getBoolean(R.bool.landscape_mode)) {
            CloudMediaGridAdapter(false)
        } else {
            CloudMediaAdapter()
        }
        
        fileAdapter = listAdapter
        // The album adapter is attached to whichever view listView points to at the moment, which
        // is not always the grid.
        listView?.adapter = fileAdapter
        pathStack.clear()
        openFolder(info)
    }

    /**
     * true shows gridView with listAdapter; false shows absListView with gridAdapter. The two
     * views get their visibility from opposite flags, and fileAdapter and listView are switched
     * together.
     */
    private fun switchListView(toAlbum: Boolean) {
        gridView?.setVisibility(Utils.toVisibility(toAlbum))
        absListView?.setVisibility(Utils.toVisibility(!toAlbum))
        fileAdapter = if (toAlbum) listAdapter else gridAdapter
        listView = if (toAlbum) gridView else absListView
        listView?.adapter = fileAdapter
    }

    /**
     * The adapter is notified before it is released, so the attached view redraws from the emptied
     * list.
     */
    private fun clearCloudData() {
        pathStack.clear()
        cloudFileList.clear()
        fileAdapter?.notifyDataSetChanged()
        fileAdapter = null
    }

    /**
     * Returning true consumes the long press, so no item click follows it.
     */
    private fun onItemLongPressed(position: Int): Boolean {
        showDeleteConfirm(position)
        return true
    }

    private fun showImagePager(position: Int) {
        // Without a container nothing changes, so the album view stays on screen.
        val cont = containerActivity ?: return
        layoutCloudImageViewPager?.visibility = View.VISIBLE
        layoutCloudPhotoView?.visibility = View.GONE
        pager1.visibility = View.VISIBLE
        pager1.clipToPadding = false
        
        // Applies the padding for the current isSlideShow state before the new adapter is set.
        reloadListing()

        // Only image files go to the pager; shift the start index past the skipped entries before it
        var adjustedPosition = position
        // Directories and entries whose type code from Utils.getFileType is not the one checked
        // are left out, and each one before the click lowers the start index. For example, with
        // [dirA, img1, txt, img2] and position 3, entries 0 and 2 are skipped, adjustedPosition
        // becomes 1 and the pager opens on img2.
        val imagePhotoList = cloudFileList.foldIndexed(ArrayList<CloudImageViewerItem>()) { index, list, file ->
            if (file.isDirectory || Utils.getFileType(file.name) != 502) {
                if (index < position) {
                    -- adjustedPosition
                }
            } else if (file is CloudItem) {
                list.add(CloudImageViewerItem(file, ""))
            }
            list
        }
        
        val startIndex = adjustedPosition
        // Images are downloaded into a folder under the app's private files directory, which is
        // created if it is missing.
        val dl = File(cont.filesDir, "HLDS_CLOUD_IMG_DOWNLOAD")
        if (!dl.exists()) dl.mkdirs()

        pagerAdapter = CarouselAdapter(imagePhotoList, dl)
        pager1.adapter = pagerAdapter
        pagerAdapter?.notifyDataSetChanged()
        
        // The page is set after the adapter so that the index refers to the new image list.
        pager1.setCurrentItem(startIndex)
    }
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The flag is set before showSlideshow so that a later back press knows to leave slideshow
        // mode first.
        btnSlideShow?.setOnClickListener {
            isSlideShow = true
            showSlideshow()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // While this tab is visible, HLDS log events are routed to notifyContainer, which acts as
        // a back press; the listener is removed only when back is pressed at the root.
        if (isVisibleToUser) HLDS.setLogListener { notifyContainer() }
    }

    override fun notifyContainer() = onBackPressed()

    /**
     * Steps are checked in order: leave slideshow, then close the pager, then move up by folder
     * depth. At depth 1 it returns to the main tab; at depth 2 it switches back to the album grid
     * before reloading.
     */
    fun onBackPressed() {
        if (isSlideShow) {
            isSlideShow = false
            // Leaving slideshow only restores the pager's padded layout; the pager stays open.
            reloadListing()
            return
        }

        val pager = layoutCloudImageViewPager
        if (pager?.visibility == View.VISIBLE) {
            layoutCloudImageViewPager?.visibility = View.GONE
            layoutCloudPhotoView?.visibility = View.VISIBLE
            layoutCloudPhotoView?.requestFocus()
            return
        }

        if (pathStack.size == 1) {
             HLDS.setLogListener(null)
             containerActivity?.selectMainTab()
             return
        } else if (pathStack.size == 2) {
            switchListView(true)
        }
        
        if (layoutCloudPhotoView?.visibility == View.VISIBLE) {
            showCurrentListing()
        }
    }
    
    private fun showSlideshow() {
        // Every entry is copied, directories included, and the viewer is opened at the pager's
        // current page.
        val items = ArrayList<BrowseEntry>()
        for (item in cloudFileList) {
            items.add(item)
        }
        val position = pager1?.currentItem ?: 0
        containerActivity?.showImageViewerForFiles(items, position, true)
    }

    /**
     * Slideshow shows full-width pages with no margin and hides the button. Otherwise 100 px side
     * padding, 20 px vertical padding and a 50 px margin let neighbouring pages show, because
     * showImagePager turns off clipToPadding.
     */
    private fun reloadListing() {
        if (isSlideShow) {
            pager1.setPadding(0, 0, 0, 0)
            pager1.setPageMargin(0)
            btnSlideShow?.setVisibility(View.GONE)
        } else {
            pager1.setPadding(100, 20, 100, 20)
            pager1.setPageMargin(50)
            btnSlideShow?.setVisibility(View.VISIBLE)
        }
        pagerAdapter?.notifyDataSetChanged()
        pager1.requestFocus()
    }

    override fun bindContainer(ejectType: DiscMode) {
    }

    /**
     * True only for position 0 when the parent of the current folder is UDLink_Photo; for example,
     * pathStack [root, UDLink_Photo, Album1] has size 3, and entry 1 is named UDLink_Photo.
     */
    public fun isFirstPhoto(position: Int): Boolean {
        return position == 0 && pathStack.size > 1 && pathStack[pathStack.size - 2].name == "UDLink_Photo"
    }

    /**
     * Does nothing when no container is attached; the position is kept inside the listener until
     * an email is chosen.
     */
    fun showShareDialog(position: Int) {
        containerActivity?.let { cont ->
            EmailListDialog(cont, EmailShareListener(cont, this, position)).show()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        activity?.menuInflater?.inflate(R.menu.context_menu_cloud_photo, menu)
        val acmi = menuInfo as? AdapterView.AdapterContextMenuInfo
        acmi?.let {
            val fileInfo = cloudFileList[it.position]
            // Entries shared from someone else cannot be shared or deleted from this menu; the
            // header shows who shared them and their label.
            if (fileInfo is CloudItem && fileInfo.sharedFromName.isNotEmpty()) {
                menu.findItem(R.id.menuItemShare).isEnabled = false
                menu.findItem(R.id.menuItemDelete).isEnabled = false
                menu.setHeaderTitle("${fileInfo.sharedFromName} (${fileInfo.label})")
            }
        }
        // On devices whose manufacturer string matches the checked value, the share item is
        // removed entirely rather than disabled.
        val m = Build.MANUFACTURER.lowercase()
        if (m == "amazon") {
            menu.removeItem(R.id.menuItemShare)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Menus without adapter info are ignored, but the system UI is still updated after any
        // selection.
        val acmi = item.menuInfo as? AdapterView.AdapterContextMenuInfo
        acmi?.let {
            when (item.itemId) {
                R.id.menuItemDelete -> showDeleteConfirm(it.position)
                R.id.menuItemShare -> showShareDialog(it.position)
            }
        }
        Utils.updateSystemUi(containerActivity)
        return super.onContextItemSelected(item)
    }

    /**
     * Empties the shared lists so that a recreated view gets its data again through the container
     * callbacks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pathStack.clear()
        cloudFileList.clear()
    }

    companion object {
        fun newInstance(): CloudPhotoFragment = CloudPhotoFragment()
    }

    /**
     * Validates the email, then picks a service in the same order as onContainerReady; if the
     * entry type does not match that service, nothing is shared.
     */
    class EmailShareListener(private val Acts: ContainerActivity, private val Fragment: CloudPhotoFragment, private val position: Int) : ObjectCallback {
        override fun onResult(obj: Any) {
            // The dialog is expected to return a String; any other type throws ClassCastException.
            val strEmail = obj as String
            if (!Utils.isValidEmail(strEmail)) {
                val dlg = CommonMsgDialog(Acts)
                dlg.setMessage(HLDS.getStringById(R.string.error_invalid_email))
                dlg.show()
                return
            }
            
            val account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())
            if (account != null) {
                // The entry is read when the email arrives, using the position stored when the
                // dialog was opened.
                val driveFile = Fragment.cloudFileList[position] as? DriveFile
                driveFile?.let { Thread(ShareTask(it, this, strEmail)).start() }
            } else {
                if (DbxAuth.getUserId() != null) {
                    val dbxFile = Fragment.cloudFileList[position] as? DbxFile
                    dbxFile?.let {
                        val sharingClient = DbxUserClient.getClient().sharing()
                        Thread(SaveTemplateTask(sharingClient, it, this, strEmail)).start()
                    }
                }
            }
        }

        /**
         * Runs on its own thread; both callbacks switch to the UI thread to show a toast, and a
         * thrown exception runs the failure callback and is also reported to HLDS.onError.
         */
        class ShareTask(private val item: DriveFile, private val listener: EmailShareListener, private val strEmail: String) : Runnable {
            override fun run() {
                val successCallback = object : VoidCallback {
                    override fun onComplete() {
                        listener.Acts.runOnUiThread {
                            val msg = listener.Acts.getString(R.string.share_success_photo_album, strEmail, item.name)
                            Toast.makeText(listener.Acts, msg, Toast.LENGTH_LONG).show()
                            HLDS.logDebug("CloudPhotoFragment", msg)
                        }
                    }
                }
                
                val errorCallback = object : VoidCallback {
                    override fun onComplete() {
                        listener.Acts.runOnUiThread {
                            val msg = listener.Acts.getString(R.string.share_fail_photo_album, item.name)
                            Toast.makeText(listener.Acts, msg, Toast.LENGTH_LONG).show()
                            HLDS.logDebug("CloudPhotoFragment", msg)
                        }
                    }
                }
                
                try {
                    DriveServiceHelper.newInstance().shareWithUser("UDLink_Photo", item.driveFile, strEmail, successCallback, errorCallback)
                } catch (e: Exception) {
                    errorCallback.onComplete()
                    HLDS.onError(e)
                }
            }
        }

        /**
         * Registers a property template, then shares the folder, waits for the share to finish and
         * adds the email as a member. Any exception ends the thread without a message to the user.
         */
        class SaveTemplateTask(private val sharingClient: DbxUserSharingRequests, private val item: DbxFile, listener: EmailShareListener, private val strEmail: String) : Runnable {
            override fun run() {
                val customProperties = listOf(PropertyFieldTemplate("fileTemplate", "File Custom Properties here", PropertyType.STRING))
                // This network call runs first, so if it fails the folder is never shared.
                val templateId = DbxUserClient.getClient().fileProperties().templatesAddForUser("userName", "userDescription", customProperties).templateId
                val propertyGroups = listOf(PropertyGroup(templateId, listOf(PropertyField("parentFolderID", "123456"))))
                val launch = sharingClient.shareFolder(item.metaData.pathLower)
                // A large folder is shared as an async job, which is polled until it completes.
                var sharedFolder = if (launch.isComplete) launch.completeValue else null
                // Checks once per second; a failed job throws, and the loop has no time limit.
                while (sharedFolder == null) {
                    Thread.sleep(1000)
                    val status = sharingClient.checkShareJobStatus(launch.asyncJobIdValue)
                    if (status.isFailed) throw IllegalStateException(status.failedValue.toString())
                    if (status.isComplete) sharedFolder = status.completeValue
                }
                // The member is added by email to the folder ID returned once sharing completes.
                sharingClient.addFolderMember(sharedFolder.sharedFolderId, listOf(AddMember(MemberSelector.email(strEmail))))
            }
        }
    }
}
