/*
 * Base screen for browsing cloud files: it shows the music, photo and video category tabs, the
 * signed-in Google or Dropbox profile, and a folder listing. pathStack holds the folders from the
 * root down to the one shown. openFolder pushes a folder and showCurrentListing pops back one
 * level. Both fill cloudFileList through CloudItem.refresh, hand it to fileAdapter and post
 * MSG_LIST_LOADED to uiHandler. A delete runs on a background thread and posts MSG_REDRAW_LIST,
 * which lists the top of pathStack again. Subclasses supply defaultTabIndex and onFileListed, and
 * listing results reach the screen only once fileAdapter has been set.
 */
package kr.co.obbelix.udlink.cloud2

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.dropbox.core.v2.users.FullAccount
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxAccountInfoTask
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.media.BrowseEntry as ListingFileInfo
import kr.co.obbelix.udlink.cloud.adapter.FileListAdapterBase
import kr.co.obbelix.udlink.util.Utils

abstract class CloudListFragment(@LayoutRes layoutResId: Int) : CategoryFragment(layoutResId) {
    /**
     * Always 0; it is passed to sortEntries on every listing.
     */
    val depth = 0
    val cloudHost : ContainerFragment?
        get() {
            // This is null when parentFragment is not a ContainerFragment. The tab listeners then do nothing.
            return parentFragment as? ContainerFragment
        }

    /**
     * When true, setupCategoryTabs builds the tabs but does not move focus to the default one.
     */
    var skipTabFocus: Boolean = false
    private var categoryTabLayout: LinearLayout? = null

    var listView: AbsListView? = null
    var fileAdapter: FileListAdapterBase? = null

    @DrawableRes
    override fun getSelectedBackgroundRes(): Int =
        R.drawable.selector_cloud_category_selected

    @DrawableRes
    override fun getBackgroundRes(): Int =
        R.drawable.selector_cloud_category

    @ColorRes
    override fun getSelectedTextColorRes(): Int =
        R.color.selector_cloud_category_selected_tv

    override fun getLightTextColorRes(): Int =
        R.color.selector_cloud_category

    /**
     * Index i of categoryTitles pairs with listener i in categoryClickListeners, in the order
     * music, photo, video.
     */
    private val categoryTitles = arrayOf(R.string.title_cloud_music, R.string.title_cloud_photo, R.string.title_cloud_video)
    private val categoryClickListeners = arrayOf<View.OnClickListener>(
        View.OnClickListener { v: View? -> this.cloudHost?.showMusicFragment() },
        View.OnClickListener { v: View? -> this.cloudHost?.showPhotoFragment() },
        View.OnClickListener { v: View? -> this.cloudHost?.showVideoFragment() } ,
    )

    /**
     * Indexes the category arrays and the children of the tab layout, and also scales the startup
     * delay in onContainerReady.
     */
    abstract val defaultTabIndex: Int
    
    override fun onContainerReady() {
        // Returns early when not added, before the delay and the profile lookup.
        if (!isAdded) return

        // Blocks the calling thread for 100 ms per tab index, e.g. index 2 waits 200 ms.
        Thread.sleep(100L * defaultTabIndex)

        containerActivity?.let { activity ->
            val rlCloudInfo =
                activity.findViewById<RelativeLayout>(R.id.layoutCloudLoginInfo)
            // The login info and the portrait are shown only when the activity reports a cloud
            // sign-in.
            rlCloudInfo?.visibility = Utils.toVisibility(activity.isCloudSignedIn)
            val ivPortraitProfile =
                activity.findViewById<ImageView>(R.id.ivPortraitProfile)
            ivPortraitProfile?.visibility = Utils.toVisibility(activity.isCloudSignedIn)
        }

        // A Google account takes precedence. Dropbox is queried only when there is no Google
        // account and a Dropbox user id exists.
        GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())?.run {
            this@CloudListFragment.view?.findViewById<TextView>(R.id.tvProfileEmail)?.text = email
            this@CloudListFragment.view?.findViewById<TextView>(R.id.tvProfileName)?.text = displayName
        } ?: run {
            if (DbxAuth.getUserId() != null) {
                // The callbacks write through view?, so their results are dropped if the
                // fragment's view is gone by then.
                DbxAccountInfoTask(DbxUserClient.getClient(), object : DbxAccountInfoTask.AccountCallback {
                    override fun onSuccess(account: FullAccount?) {
                        account?.run {
                            this@CloudListFragment.view?.findViewById<TextView>(R.id.tvProfileEmail)?.text = email
                            this@CloudListFragment.view?.findViewById<TextView>(R.id.tvProfileName)?.text = name.displayName
                        }
                    }

                    override fun onError(error: java.lang.Exception) {
                        HLDS.onError(error)
                        // A failure is reported both as a general error and as a login failure
                        // tied to the activity.
                        HLDS.onActivityError("LOGIN FAILED", containerActivity)
                    }
                }).execute()
            }
        }
    }

    // 로딩 인디케이터
    fun hideWaitProgress() {
        view?.findViewById<LinearLayout>(R.id.waitProgressView)
            ?.visibility = View.GONE
    }

    fun showWaitProgress() {
        view?.findViewById<LinearLayout>(R.id.waitProgressView)
            ?.visibility = View.VISIBLE
    }

    abstract fun onFileListed(cloudItem: ListingFileInfo)

    /**
     * Folders from the root to the current one; the last entry is the folder being listed.
     */
    val pathStack = ArrayList<ListingFileInfo>()

    /**
     * pathStack must hold at least two folders (the one left and its parent).
     */
    fun showCurrentListing() {
        // Example: with [root, A, B] on the stack, B is dropped and A is listed with a ".." row
        // because two folders remain; with [root, A], root is listed with no ".." row.
        cloudFileList.clear()
        // Goes up one level: the top folder is dropped and its parent listed again.
        pathStack.removeAt(pathStack.size - 1)
        val current = pathStack.last()
        // 루트가 아닐 경우 ".." 항목 추가
        if (pathStack.size > 1) {
            // The ".." row is the current folder itself (openFolder already renamed it).
            current.name = ".."
            cloudFileList.add(current)
        }
        // When the folder is not the root, it was renamed to ".." just above, so the photo branch
        // is taken only when the root entry itself is named "UDLink_Photo".
        pathStack.last().let { cloudItem ->
            if ("UDLink_Photo" == cloudItem.name) {
                loadPhotoContents(cloudItem)
            } else {
                listingFiles(cloudItem)
            }
        }
    }

    /**
     * Bound to the main looper so that messages posted from listing callbacks or the delete thread
     * update views on the UI thread.
     */
    val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Process incoming messages here
            when (msg.what) {
                MSG_LIST_LOADED -> {
                    hideWaitProgress();
                    // Update UI with the loaded data
                    fileAdapter?.let {
                        // The "no files" label shows only when the adapter is empty; the whole
                        // step is skipped while fileAdapter is null.
                        view?.findViewById<TextView>(R.id.tvNoAddedFiles)?.visibility =
                            Utils.toVisibility(it.count == 0)
                    }
                }

                MSG_LIST_FILE -> {
                    // The message object must be a ListingFileInfo, or this cast throws.
                    val file = msg.obj as ListingFileInfo
                    onFileListed(file)
                }

                MSG_REDRAW_LIST -> {
                    reloadListing()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCategoryTabs(view)
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<RelativeLayout>(R.id.layoutCloudLoginInfo)?.run {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    containerActivity?.showLogoutDialog()
                }
            })
        }
        // The initial visibility of the login info and the profile lookup follow the current
        // connectivity.
        onNetworkChanged(Utils.isNetworkConnected())
    }

    fun openFolder(cloudItem:ListingFileInfo) {
        // The folder is pushed before the size check, so opening the root (empty stack) gives size
        // 1 and no ".." row.
        pathStack.add(cloudItem)
        cloudFileList.clear()

        if (pathStack.size > 1) {
            // The entry is renamed in place, so the same object inside pathStack also carries the
            // name ".." from now on.
            cloudItem.name = ".."
            cloudFileList.add(cloudItem)
        }
        if ("UDLink_Photo" == cloudItem.name) {
            loadPhotoContents(cloudItem)
        } else {
            listingFiles(cloudItem)
        }
    }

    fun setupCategoryTabs(rootView: View) {
        // LinearLayout 찾기
        categoryTabLayout = rootView.findViewById<LinearLayout?>(R.id.layoutAudioCategoryTab)
        // Layouts without the tab bar skip the tab setup entirely.
        if (categoryTabLayout == null) {
            return
        }
        categoryTabLayout?.let { layout ->
            setCategory(layout, defaultTabIndex, categoryTitles, categoryClickListeners)

            if (!skipTabFocus) {
                // getChildAt returns null when defaultTabIndex has no matching child, and this
                // call would then throw.
                layout.getChildAt(defaultTabIndex).requestFocus()
            }
        }
    }

    private fun reloadListing() {
        // An empty stack reloads nothing. Unlike openFolder, no ".." row is added back, and every
        // folder goes through listingFiles, including photo folders.
        if (pathStack.size > 0) {
            cloudFileList.clear()
            val last = pathStack.last()
            listingFiles(last)
        }
    }

    /**
     * extraList entries are appended after the sorted results and are not sorted themselves.
     */
    private fun listingFiles(cloudItem:ListingFileInfo, extraList: ArrayList<ListingFileInfo>? = null) {
        // Throws ClassCastException if the entry is not a CloudItem.
        cloudItem as CloudItem

        // cloudFileList에 정렬된 리스트 추가
        val list = ArrayList<ListingFileInfo>()

        // The callback sorts the fetched entries and appends them after anything already in
        // cloudFileList, such as a ".." row added by the caller.
        cloudItem.refresh(list) {
            ListingFileInfo.sortEntries(list, depth)
            cloudFileList.addAll(list)

            if (extraList != null) {
                cloudFileList.addAll(extraList)
            }
            fileAdapter?.setItems(cloudFileList)

            listView?.requestFocus()
            // The progress indicator is hidden and the empty label updated through the handler,
            // not directly here.
            uiHandler.sendEmptyMessage(MSG_LIST_LOADED)
        }
    }

    val cloudFileList = ArrayList<ListingFileInfo>()
    private fun loadPhotoContents(folderItem: ListingFileInfo) {
        // 폴더 내부 파일 목록을 읽어 리스트에 추가
        folderItem as CloudItem

        val list = ArrayList<ListingFileInfo>()
        // Children are loaded under the folder's name and then passed to listingFiles, which
        // appends them after the folder's own refreshed entries.
        folderItem.loadChildren(folderItem.name, list) {
            listingFiles(folderItem, list)
        }
    }

    fun showDeleteConfirm(position: Int) {
        // position indexes cloudFileList, which holds the ".." row at index 0 whenever the folder
        // shown is not the root.
        val cloudItem = cloudFileList[position]
        // 삭제 확인 다이얼로그 표시
        containerActivity?.let { activity ->
            AlertDialog.Builder(activity).run {
                setTitle(R.string.common_delete_question)
                setMessage(cloudItem.name)
                setPositiveButton(R.string.common_delete) { _, _ ->
                    // 백그라운드에서 삭제
                    Thread {
                        try {
                        val account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())
                        if (account != null) {
                            (cloudItem as? DriveFile)?.let {
                                // Under a Google sign-in, only DriveFile entries are trashed; any
                                // other entry type is left alone and the list is not redrawn.
                                DriveServiceHelper.getInstance().trashFile(it.driveFile)
                                uiHandler.sendEmptyMessage(MSG_REDRAW_LIST)
                            }
                        } else if (DbxAuth.isLinked()) {
                            val cloudVal = cloudItem as? DbxFile
                            if (cloudVal != null) {
                                // The Dropbox entry is deleted by its lower-cased path from its
                                // metadata.
                                DbxUserClient.getClient().files().deleteV2(cloudVal.metaData.pathLower)
                                uiHandler.sendEmptyMessage(MSG_REDRAW_LIST)
                            }
                        }
                        } catch (e: Exception) {
                            // A failed delete is only reported; no redraw message is sent.
                            HLDS.onError(e)
                        }
                        // The system UI is restored on the UI thread whether or not the delete
                        // succeeded.
                        activity.runOnUiThread {
                          Utils.updateSystemUi(activity)
                        }
                    }.start()
                }
                setNegativeButton(R.string.common_cancel) { _, _ ->
                    Utils.updateSystemUi(activity)
                }
                show()
            }
        }
    }

    open fun findCachedView(viewId: Int): View? = view?.findViewById(viewId)

    override fun onNetworkChanged(isConnected: Boolean) {
        if (!isAdded) return

        view?.findViewById<RelativeLayout>(R.id.layoutCloudLoginInfo)
            ?.visibility = Utils.toVisibility(isConnected)
        // Each reconnect runs onContainerReady again, including its delay and the profile lookup.
        if (isConnected) onContainerReady()
    }

    /**
     * Message codes handled by uiHandler.
     */
    companion object {
        private const val MSG_LIST_LOADED = 10001;
        private const val MSG_LIST_FILE = 10002;
        private const val MSG_REDRAW_LIST = 10003;
    }
}
