/*
 * Shows the tree of the disc in the drive as a list or grid and lets the user step through it,
 * open entries, and copy selected entries to local storage, a document tree, Drive or Dropbox.
 * depthArray holds the folder path from the disc root. The item click handler pushes onto it or
 * pops from it, the adapter is rebound to it with setFolderData, and onOperationFinished then
 * queues thumbnail work for the rows on screen. Copies and the per-category lists are built on
 * plain threads that report back through the handler: message 102 carries copied byte counts, 103
 * ends a copy and 10002 announces a finished category list. Opening an entry goes to the in-app
 * player, an app chooser, the image viewer, or a local copy of the file, depending on its file
 * type.
 */
package kr.co.obbelix.udlink.explorer2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.ContextMenu
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.documentfile.provider.DocumentFile
import com.google.api.services.drive.model.File as DriveFile
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.FolderMetadata
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.dialog.ChooseApplicationDialog
import kr.co.obbelix.udlink.dialog.CommonMsgDialog
import kr.co.obbelix.udlink.dialog.EjectRequestDialog
import kr.co.obbelix.udlink.dialog.PlayerAppResolver
import kr.co.obbelix.udlink.dialog.ReadErrorDialog
import kr.co.obbelix.udlink.explorer.FileExplorer as DiscExplorer
import kr.co.obbelix.udlink.explorer.loader.InfoLoader
import kr.co.obbelix.udlink.f.stream.DiscInputStream
import kr.co.obbelix.udlink.f.stream.ProgressMonitor
import kr.co.obbelix.udlink.explorer.adapter.ExplorerGridAdapter
import kr.co.obbelix.udlink.explorer.adapter.ExplorerListAdapter
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.media.DirectoryItem
import kr.co.obbelix.udlink.media.FileEntry
import kr.co.obbelix.udlink.media.IsoItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.audioplayer.UrlTrackItem
import kr.co.obbelix.udlink.util.ThumbnailLoader
import kr.co.obbelix.udlink.util.ThumbnailTask
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLEncoder

/**
 * Entries are taken as they come: entries whose isDirectory is true are the ones opened, streamed
 * or written as documents, and the others are entered as folders and copied as folders.
 */
class ExplorerFragment : ExplorerBaseFragment(kr.co.obbelix.udlink.R.layout.fragment_explorer) {

    companion object {
        fun newInstance(): ExplorerFragment {
            return ExplorerFragment()
        }
    }

    /**
     * Set in onViewCreated, which runs before onActivityCreated, so showCopyFailure can look up
     * the list view through it.
     */
    lateinit var rootView:View

    /**
     * Created once by ensureChooserDialog and shared by openFileWithChooser and openDocument. Each
     * of them installs its own listener before showing it, so the listener of the last caller
     * wins.
     */
    private var chooserDialog:ChooseApplicationDialog? = null

    /**
     * Taken from the disc info in refreshNavigationStyle. When true, checkDriveCopySpace hands the
     * disc to an external player, and openFileWithChooser refuses every entry that is not an
     * IsoItem.
     */
    private var isProtected = false

    /**
     * Stays null until buildDisplayList has run at least once; it is passed, possibly null, to
     * EjectRequestDialog.
     */
    private var infoLoader:InfoLoader? = null

    private val logTag = "ExplorerFragment"

    /**
     * The folder path from the disc root; the last element is the folder shown.
     */
    private val depthArray = ArrayList<FileEntry>()

    /**
     * Read again on every access, so a change of the TV mode is seen on the next launch decision.
     */
    private val isLeanback:Boolean
        get() = Utils.isTvMode(HLDS.getAppContext())

    /**
     * Captured when the fragment is constructed. It is the base of the local document folder and
     * of the folder that document paths must stay inside.
     */
    private val rootPath:String = Environment.getExternalStorageDirectory().toString()

    // Views of fragment_explorer, looked up on each use.
    private val layoutExplorerCategoryTab:LinearLayout get() = findView(kr.co.obbelix.udlink.R.id.layoutExplorerCategoryTab) as LinearLayout
    /**
     * Non-null asserted, so reading it before the view exists or after it is destroyed throws.
     */
    private val listViewExplorer:View get() = findView(kr.co.obbelix.udlink.R.id.listViewExplorer)!!
    private val layoutTopMenu:LinearLayout? get() = findView(kr.co.obbelix.udlink.R.id.layoutTopMenu) as LinearLayout?
    private val btnExplorerMove:View? get() = findView(kr.co.obbelix.udlink.R.id.btnExplorerMove)
    private val btnExplorerDirectory:View? get() = findView(kr.co.obbelix.udlink.R.id.btnExplorerDirectory)
    private val btnExplorerDelete:View? get() = findView(kr.co.obbelix.udlink.R.id.btnExplorerDelete)
    private val btnExplorerCopy:View? get() = findView(kr.co.obbelix.udlink.R.id.btnExplorerCopy)
    private val btnFileInfo:View? get() = findView(kr.co.obbelix.udlink.R.id.btnFileInfo)
    private val btnDiscEject:View? get() = findView(kr.co.obbelix.udlink.R.id.btnDiscEject)
    private val btnSelectAll:View? get() = findView(kr.co.obbelix.udlink.R.id.btnSelectAll)
    private val btnSortType:View? get() = findView(kr.co.obbelix.udlink.R.id.btnSortType)
    private val btnFileShare:View? get() = findView(kr.co.obbelix.udlink.R.id.btnFileShare)

    /**
     * Returns null while the fragment has no view, which is why most button getters are nullable.
     */
    override fun findView(id:Int):View? {
        return view?.findViewById<View>(id)
    }

    /**
     * True when any entry of the folder shown is selected.
     */
    override fun hasSelectedItems():Boolean {
        // With an empty path it returns false instead of failing in last().
        return depthArray.isNotEmpty() && depthArray.last().children.any { it.selected }
    }

    /**
     * Stops the thumbnail work of the folder shown while another app takes over the disc.
     */
    private fun onPauseExplorer() {
        ThumbnailLoader.getInstance().clear()
    }


    override fun onViewCreated(view:View, savedInstanceState:Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept so that showCopyFailure can find the list view without going through findView.
        rootView = view
    }


    /**
     * The order matters. refreshNavigationStyle sets isProtected before checkDriveCopySpace or a
     * click can read it. initButtons wires the top menu, and showCopyFailure builds the adapter
     * that refreshFileList rebinds. The loading dialog is shown before this work and dismissed
     * after it.
     */
    override fun onActivityCreated(savedInstanceState:Bundle?) {
        super.onActivityCreated(savedInstanceState)

        refreshNavigationStyle()
        initButtons()
        showCopyFailure()

        val containerActivity = containerActivity

        if (containerActivity != null) {
            containerActivity.showLoadingDialog()
            // The flag is cleared first, so only the first creation after a disc change takes the
            // refresh branch. Otherwise the disc is checked, which may hand it straight to an
            // external player.
            if (containerActivity.isDiscChanged()) {
                containerActivity.clearDiscChanged()
                refreshFileList()
            } else {
                checkDriveCopySpace()
            }

            containerActivity.dismissBusyDialog()
        }
    }


    override fun onPause() {
        super.onPause()
        // Rebinds the adapter to the current path, so the list shown on return matches depthArray.
        refreshFileList()
    }


    /**
     * Runs on a new thread. The mode is set to 101 first so that a previous cancellation does not
     * stop the writes. Selected entries of the folder shown are handled one by one: entries with
     * isDirectory true are streamed up by downloadDriveItem, and the others are mirrored as Drive
     * folders by copyDriveItem. A failing entry is reported and the loop goes on. Message 103 is
     * sent at the end whatever happened.
     */
    override fun onDriveFileReady(targetDir: DriveFile) {
        Thread {
            DiscExplorer.setMode(101)
            fileCopyStart()

            // Needs a non-empty path; the folder is read from the worker thread while the UI may
            // still change depthArray.
            val currentFileItems = depthArray[depthArray.size - 1]

            for (item in currentFileItems.children) {
                try {
                    if (item.selected) {
                        if (item.isDirectory) {
                            downloadDriveItem(targetDir, item)
                        } else {
                            copyDriveItem(targetDir, item)
                        }
                    }
                } catch (e:Exception) {
                    HLDS.onError(e)
                }

            }

            handler.sendEmptyMessage(103)
        }.start()
    }


    /**
     * Same flow as onDriveFileReady, with Dropbox targets: downloadDropboxItem uploads entries
     * with isDirectory true, and copyDropboxItem creates folders for the others. Message 103 ends
     * the run.
     */
    override fun onRemoteFileReady(targetDir:FolderMetadata) {
        Thread {
            DiscExplorer.setMode(101)
            fileCopyStart()

            val currentFileItems = depthArray[depthArray.size - 1]

            for (item in currentFileItems.children) {
                try {
                    if (item.selected) {
                        if (item.isDirectory) {
                            downloadDropboxItem(targetDir, item)
                        } else {
                            copyDropboxItem(targetDir, item)
                        }
                    }
                } catch (e:Exception) {
                    HLDS.onError(e)
                }

            }

            handler.sendEmptyMessage(103)
        }.start()
    }


    override fun deleteItem(info:BrowseEntry):Boolean {
        return true
    }


    override fun onDestroyView() {
        super.onDestroyView()
        HLDS.logDebug(logTag, "onDestroyView")
    }


    /**
     * When the fragment has no activity, no menu is inflated.
     */
    override fun onCreateContextMenu(menu:ContextMenu, v:View, menuInfo:ContextMenu.ContextMenuInfo?) {
        val activity = activity
        val inflater = activity?.menuInflater
        inflater?.inflate(kr.co.obbelix.udlink.R.menu.context_menu_explorer_disc, menu)
    }


    /**
     * Returns null only when no dialog exists yet and there is no container activity to build one.
     * Callers check this before using the field with !!.
     */
    private fun ensureChooserDialog():ChooseApplicationDialog? {
        if (chooserDialog == null && containerActivity != null) {
            chooserDialog = ChooseApplicationDialog(containerActivity)
        }
        return chooserDialog
    }


    /**
     * isProtected keeps its previous value when the container has no disc info. The files below
     * filesDir/MediaLink are deleted (the folders stay), and the optical drive label becomes the
     * first navigation item. activity!! throws if the fragment is detached.
     */
    private fun refreshNavigationStyle() {
        val discInfo = containerActivity?.discInfo
        if (discInfo != null) {
            isProtected = discInfo.isWriteProtected()
        }

        setDriveFile(File(activity!!.filesDir, "/MediaLink/"))
        addNavigationItem(HLDS.getStringById(kr.co.obbelix.udlink.R.string.optical_disc_drive))
    }


    private fun initButtons() {
        // Category 0 is selected initially, and focus moving down from the top menu goes to the
        // list, for D-pad navigation.
        setCategory(layoutExplorerCategoryTab, 0, typeStrings, categoryClickListeners, listViewExplorer)
        linkFocusDown(layoutTopMenu, listViewExplorer)

        btnExplorerMove?.visibility = View.GONE
        btnExplorerDirectory?.visibility = View.GONE
        btnExplorerDelete?.visibility = View.GONE

        // Copy and info only act when something is selected. The copy itself starts from the
        // destination picker, which later calls one of the start or ready callbacks.
        btnExplorerCopy?.setOnClickListener {
            if (hasSelectedFiles()) {
                showDestinationPicker()
            }
        }

        btnFileInfo?.setOnClickListener {
            if (hasSelectedFiles()) {
                showFileInfo()
            }
        }

        btnDiscEject?.setOnClickListener {
            containerActivity?.ejectDiscWithMessage()
        }

        btnSelectAll?.setOnClickListener {
            isSelectionMode = !isSelectionMode
        }

        btnSortType?.visibility = View.GONE
        btnFileShare?.visibility = View.GONE
    }


    /**
     * Resets the path to the disc root and binds a fresh adapter: a grid when the landscape_mode
     * resource is true, a list otherwise. It then installs the click handlers. Without a session
     * or root node, a message dialog is shown whose button runs refreshParentList instead.
     */
    private fun showCopyFailure() {
        val explorer = containerActivity?.discSession
        val rootItem = explorer?.rootNode

        if (explorer != null && rootItem != null) {
            depthArray.clear()
            depthArray.add(rootItem)
            allFiles = depthArray
            fileAdapter = if (resources.getBoolean(kr.co.obbelix.udlink.R.bool.landscape_mode))
                ExplorerGridAdapter()
            else
                ExplorerListAdapter()
            fileAdapter?.setFolderData(depthArray)
            listView = rootView.findViewById<AbsListView>(kr.co.obbelix.udlink.R.id.listViewExplorer)
            listView?.adapter = fileAdapter

            listView?.onItemClickListener = AdapterView.OnItemClickListener { _, v, position, _ ->
                if (depthArray.size > 0) {
                    // When selectedItems holds entries, its last element is used as the folder
                    // instead of the last element of the path.
                    val currentFileItems = (if (selectedItems.isEmpty()) depthArray else selectedItems).last()
                    // Positions past the children of that folder are ignored.
                    if (position >= currentFileItems.children.size) {
                        return@OnItemClickListener
                    }
                    val explorerAdapter = fileAdapter
                    if (explorerAdapter != null) {
                        // Position 0 is the category tab row only when the adapter does not skip
                        // the first row. The tab is set again and listener 0 runs for the clicked
                        // view.
                        if (position == 0 && !explorerAdapter.skipFirst) { // 카테고리탭에 대한 이벤트
                            setCategory(layoutExplorerCategoryTab, 0, typeStrings, categoryClickListeners, listViewExplorer)
                            val listener = categoryClickListeners[position]
                            listener.onClick(v)
                        } else {
                            val file = currentFileItems.children[position]

                            // Entries with isDirectory true are opened. checkDriveCopySpace may
                            // hand the whole disc to an external player first, and then nothing
                            // else happens. Otherwise the file type decides: 500 plays in the app,
                            // 501 goes to the chooser, 502 opens the image viewer, and any other
                            // type goes through openDocument.
                            if (file.isDirectory) {
                                val containerActivity = containerActivity
                                containerActivity?.setServiceEnabled(true)

                                if (checkDriveCopySpace()) {
                                    return@OnItemClickListener
                                }

                                if (!isPositionSelectable(position)) {
                                    return@OnItemClickListener
                                }

                                when (Utils.getFileType(file.name)) {
                                    500 -> openFileInApp(file)
                                    501 -> openFileWithChooser(file)
                                    502 -> scrollToItem(file)
                                    else -> openDocument(file)
                                }
                            } else {

                                // Position 0 acts as the back entry. It drops the last navigation
                                // label and the last path element, or calls refreshParentList when
                                // only the root is left. Any other position pushes the entry onto
                                // the path and adds its name to the navigation bar.
                                if (position == 0) {
                                    removeLastExplorerNavigationBarText()
                                } else {
                                    addNavigationItem(file.name)
                                }

                                // Pending thumbnails and the selections of the folder being left
                                // are cleared before the path changes, so that neither carries
                                // into the next folder.
                                ThumbnailLoader.getInstance().clear()

                                for (item in currentFileItems.children) {
                                    item.selected = false
                                }

                                if (position == 0) {
                                    if (depthArray.size == 1) {
                                        refreshParentList()
                                    } else {
                                        depthArray.removeAt(depthArray.size - 1)
                                    }
                                } else {
                                    depthArray.add(file)
                                }

                                fileAdapter?.setFolderData(depthArray)
                                // The thumbnail pass is delayed 100 ms so that the list has laid
                                // out the rows of the new folder before their image views are
                                // read.
                                listView?.postDelayed({ onOperationFinished() }, 100)
                            }
                        }
                    }

                    // Any click on a row ends selection mode, including clicks that were ignored
                    // above.
                    isSelectionMode = false
                }
            }

            // Toggles the selection of the child at pos in the adapter's last folder and redraws.
            // It always returns true, so the long press is consumed and no normal click follows
            // it.
            listView?.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, pos, _ ->
                val fileAdapter = fileAdapter
                if (fileAdapter != null) {
                    val fileItems = fileAdapter.folderItems
                    if (fileItems != null && fileItems.size > 0 && pos < fileItems.last().children.size) {
                        val file = fileItems.last().children[pos]
                        file.selected = !file.selected

                        fileAdapter.notifyDataSetChanged()
                    }
                }

                true
            }
        } else {
            CommonMsgDialog(containerActivity, View.OnClickListener { refreshParentList() }).show()
        }

        // Runs even when no session was found; with no list view, nothing is scheduled.
        listView?.postDelayed({ onOperationFinished() }, 100)

        if (listView != null) {
            val drawable = listView!!.selector
            if (drawable != null) {
                // An alpha of 0 hides the default pressed or focused highlight of the list.
                drawable.alpha = 0
            }
        }
    }


    /**
     * Returns true when it handed the disc to an external player: the disc is write protected, or
     * the root holds an entry named exactly VIDEO_TS. It returns false when there is no container
     * or session, or neither case applies. The click handler stops on true.
     */
    private fun checkDriveCopySpace():Boolean {
        val containerActivity = containerActivity
        if (containerActivity != null) {
            val explorer = containerActivity.discSession
            if (explorer != null) {
                if (isProtected) {
                    launchExternalPlayer()
                    return true
                }

                val children = explorer.rootNode?.children

                if (children != null) {
                    for (item in children) {
                        if (item.name == "VIDEO_TS") {
                            launchExternalPlayer()
                            return true
                        }
                    }
                }
            }
        }

        return false
    }


    /**
     * 비디오 미디어링크를 사용하기 위해서 외부 앱과의 연동을 확인한다.
     */
    private fun launchExternalPlayer() {
        // A missing launch intent means the player is not installed, so its store listing is
        // opened. For the two packages named in PlayerAppResolver, an eject request dialog runs
        // first. When it completes, the disc root is wrapped as an IsoItem and sent to the
        // chooser, which lets it through even on a protected disc; with no root node, the no-disc
        // dialog is shown. Whenever the package manager is present, playback is then suspended and
        // thumbnail work is cleared.
        val context = context

        if (context != null) {
            val pm = context.packageManager

            if (pm != null) {
                val targetPackage = PlayerAppResolver.getPlayerPackage(context, isLeanback)
                var launchIntent = if (isLeanback)
                    pm.getLeanbackLaunchIntentForPackage(targetPackage)
                else
                    pm.getLaunchIntentForPackage(targetPackage)

                if (launchIntent == null) {
                    launchIntent = Intent(Intent.ACTION_VIEW)
                    launchIntent.data = Uri.parse("market://details?id=$targetPackage")
                    context.startActivity(launchIntent)

                } else if (targetPackage == PlayerAppResolver.hldsUsbPackage || targetPackage == PlayerAppResolver.hldsUsbFreePackage) {
                    val activity = containerActivity

                    if (activity != null) {
                        val dialog = EjectRequestDialog(activity, infoLoader, isProtected, object:VoidCallback {
                            override fun onComplete() {
                                if (activity.discSession.rootNode == null) {
                                    activity.showNoDiscDialog()
                                } else {
                                    val disc = IsoItem()
                                    val rootNode = activity.discSession.rootNode
                                    disc.setBaseName(rootNode.name)
                                    openFileWithChooser(disc)
                                }
                            }
                        })
                        dialog.show()
                    }

                } else {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    context.startActivity(launchIntent)
                }

                val container = containerActivity
                container?.suspendPlayback()

                onPauseExplorer()
            }
        }
    }


    /**
     * Counts entries whose isDirectory is false at any depth, skipping "..", and does not descend
     * into entries with isDirectory true. For example, children A and B, where A holds one such
     * child C, give (countItems(A) + 1) + (countItems(B) + 1) = (1 + 1) + (0 + 1) = 3.
     */
    private fun countItems(info:FileEntry):Int {
        var fileCount = 0
        for (item in info.children) {
            if (!item.isDirectory) {
                if(item.name != "..") {
                    fileCount += countItems(item) + 1
                }
            }
        }
        return fileCount
    }


    /**
     * Mirrors the entry as a Drive folder of the same name under parentDir, reusing one that
     * already exists, and then recurses. Each child's failure is reported without stopping its
     * siblings. The ".." entry is never copied.
     */
    private fun copyDriveItem(parentDir:DriveFile, dirItem:FileEntry) {
        if (dirItem.name == "..") {
            return
        }

        val driveHelper = DriveServiceHelper.newInstance()
        val file2 = driveHelper.findOrCreateFolder(parentDir, dirItem.name)

        for (child in dirItem.children) {
            try {
                if (child.isDirectory) {
                    downloadDriveItem(file2, child)
                } else {
                    copyDriveItem(file2, child)
                }
            } catch (e:Exception) {
                HLDS.onError(e)
            }
        }
    }


    /**
     * The folder is created at the parent's lower-case path plus "/" plus the entry name, with
     * autorename on, so an existing name yields a renamed folder instead of an error. Children go
     * into the folder that was actually created.
     */
    private fun copyDropboxItem(remoteFile:FolderMetadata, file:FileEntry) {
        if (file.name == "..") {
            return
        }

        val dpx = DbxUserClient.getClient()
        val path = remoteFile.pathLower + '/'.toString() + file.name
        val childDir = dpx.files().createFolderV2(path, true)

        for (c in file.children) {
            try {
                if (c.isDirectory) {
                    downloadDropboxItem(childDir.metadata, c)
                } else {
                    copyDropboxItem(childDir.metadata, c)
                }
            } catch (e:Exception) {
                HLDS.onError(e)
            }
        }
    }


    // Deletes the files below the given directory; the directories themselves are kept.
    private fun setDriveFile(file:File) {
        // A missing file, or a directory that cannot be listed, leaves everything untouched.
        if (!file.exists()) {
            return
        }

        val subFiles = file.listFiles()

        if (subFiles != null) {
            for (sub in subFiles) {
                if (sub.isDirectory()) {
                    setDriveFile(sub)
                } else {
                    sub.delete()
                }
            }
        }
    }


    /**
     * Descends into the destination folder of the same name, created when it is missing.
     */
    @Throws(FileNotFoundException::class)
    private fun copyDocItems(ref:FileEntry, destinationDocFile:DocumentFile) {
        // The ".." back entry is never copied.
        if (ref.name == "..") {
            return
        }

        // Children with isDirectory true are written as documents. For the others, findFile reuses
        // an existing folder of that name, so copying the same tree again merges into it.
        for (item in ref.children) {
            if (item.isDirectory) {
                copyDocItem(item, destinationDocFile)
                continue
            }

            val docFile = destinationDocFile.findFile(item.name) ?: destinationDocFile.createDirectory(item.name)
            if (docFile != null) {
                copyDocItems(item, docFile)
            }
        }
    }


    /**
     * Appends to root every entry at any depth whose isDirectory is true and whose type equals
     * type, descending through the other entries. Matches in subfolders are added during the loop,
     * before this folder's own matches, which are added at the end.
     */
    private fun collectByType(root:FileEntry, info:FileEntry, type:Int) {
        val items = ArrayList<FileEntry>()

        for (child in info.children) {
            if (child.isDirectory) {
                val _type = Utils.getFileType(child.name)
                if (_type != type) {
                    continue
                }

                // small VOB files are left out of the video list
                if (type == 501) {
                    val ext = Utils.getExtension(child.name)

                    // 1048576 bytes is 1 MiB. A 512 KiB .vob is skipped, and a 2 MiB one is
                    // listed.
                    if (ext == "vob" && child.size <= 1048576) {
                        continue
                    }
                }

                items.add(child)
            } else {
                collectByType(root, child, type)
            }
        }

        if (items.size > 0) {
            root.children.addAll(items)
        }
    }


    /**
     * Counts entries with isDirectory true at any depth, descending only through the others. It
     * feeds fileCount in executeWhenReady.
     */
    private fun countDirs(info:FileEntry):Int {
        var dirCount = 0
        for (item in info.children) {
            if (item.isDirectory) {
                dirCount++
            } else {
                dirCount += countDirs(item)
            }
        }

        return dirCount
    }


    /**
     * Opens a disc stream on the entry and keeps it in copyTarget. The reporter sends progress to
     * the handler as message 102 while the Drive helper uploads it under the entry's name and
     * size. Upload failures are reported here; a failing open propagates to the caller's loop.
     */
    private fun downloadDriveItem(driveFile:DriveFile, file:FileEntry) {
        val areaManager = containerActivity

        if (areaManager != null) {
            copyTarget = DiscInputStream(areaManager.discSession)

            copyTarget?.open(file)
            ProgressMonitor.startDeltaReporter(copyTarget, handler, 102)

            try {
                val helper = DriveServiceHelper.newInstance()
                helper.uploadFile(driveFile, copyTarget, file.name, file.size)

            } catch (e:Exception) {
                HLDS.onError(e)
            }
        }
    }


    /**
     * Streams the entry from the disc to the folder's lower-case path plus "/" plus its name, with
     * autorename on. The started uploader is kept in copySource. Exceptions from the client
     * propagate to the caller's loop.
     */
    private fun downloadDropboxItem(remoteFile:FolderMetadata, file:FileEntry) {
        val areaManager = containerActivity

        if (areaManager != null) {
            copyTarget = DiscInputStream(areaManager.discSession)
            if (copyTarget != null) {
                copyTarget?.open(file)
            }

            var current = 0L

            val dpx = DbxUserClient.getClient()

            val src = dpx.files().uploadBuilder(remoteFile.pathLower + '/'.toString() + file.name)
            src.withAutorename(true)

            copySource = src.start()

            val taskRunner2 = copySource
            if (taskRunner2 != null) {
                taskRunner2.uploadAndFinish(copyTarget, object:IOUtil.ProgressListener {
                    // The library reports cumulative bytes, and the handler gets the increase.
                    // Calls with 4096 and then 10240 send 4096 and then 6144 as arg1 of message
                    // 102.
                    override fun onProgress(copied:Long) {
                        val delta = copied - current
                        Message.obtain(handler, 102, delta.toInt(), 0).sendToTarget()
                        current = copied
                    }
                })
            }
        }
    }


    @Throws(FileNotFoundException::class)
    private fun copyDocItem(info:FileEntry, destinationDocFile:DocumentFile) {
        // The MIME type comes from the extension map, and application/octet-stream is used when
        // the extension is unknown.
        val type = Utils.mimeTypeMap[Utils.getExtension(info.name)]
        val destinationItemFile = destinationDocFile.createFile(type ?: "application/octet-stream", info.name)

        if (destinationItemFile != null) {
            val contentResolver = HLDS.getAppContext().contentResolver
            val os = contentResolver.openOutputStream(destinationItemFile.uri)

            val areaManager = containerActivity

            if (areaManager != null) {
                copyTarget = DiscInputStream(areaManager.discSession)

                if (copyTarget != null && os != null) {
                    // The stream is opened on the entry before the reporter starts, so the first
                    // progress refers to this entry. The callback passed to copyWithProgress
                    // deletes the document created above when it is invoked.
                    copyTarget!!.open(info)
                    ProgressMonitor.startDeltaReporter(copyTarget, handler, 102)

                    copyWithProgress(copyTarget!!, os, object:VoidCallback {
                        override fun onComplete() {
                            destinationItemFile.delete()
                        }
                    })
                }
            }
        }
    }


    /**
     * Walks parentItem links up to the root, putting "/" and the URL-encoded name in front at each
     * step. An entry "a b.mp3" in MUSIC under root DISC gives "/DISC/MUSIC/a+b.mp3", because
     * URLEncoder turns a space into "+". That path is appended after "/UDLink" on the fixed local
     * server base. If encoding fails, the error is reported and the part built so far is used.
     */
    private fun buildHttpUrl(info:FileEntry):String {
        var name = ""
        try {
            var item:FileEntry? = info
            do {
                name = "/" + URLEncoder.encode(item!!.name, "utf-8") + name
                item = item.parentItem
            } while (item != null)
        } catch (e:Exception) {
            HLDS.onError(e)
        }

        Utils.getServerAddress()
        return "http://127.0.0.1:8081/UDLink$name"
    }


    // Builds the URL from the item's child indexes along its path up to the root.
    private fun getItemUrlByPath(info:FileEntry):String {
        // Going up from the entry, each level contributes the index of the child whose name
        // matches. An entry at index 2 in a folder that is child 1 of the root gives "/1/2", and
        // the URL ends in "/1/2.mp4" for an mp4 entry.
        val type = Utils.getExtension(info.name)
        var parent:FileEntry? = info.parentItem
        var tmp = info
        var indexInTree = ""

        while (parent != null) {
            val size = parent.children.size
            for (i in 0 until size) {
                val child = parent.children[i]

                if (tmp.name == child.name) {
                    indexInTree = "/$i$indexInTree"
                    tmp = tmp.parentItem
                }
            }

            parent = tmp.parentItem
        }
        return "http://127.0.0.1:8081" + indexInTree + "." + type
    }


    /**
     * Builds a VIEW intent on the entry's local HTTP URL and lets the chooser pick the app. With
     * no ActivityInfo, the store listing of the chosen package is opened. Otherwise the cloud
     * session is enabled and the chosen component is started. For the one package name checked
     * here, the HTTP server is restarted and the data is replaced with the index-path URL from
     * getItemUrlByPath.
     */
    private fun openFileWithChooser(file:FileEntry) {
        if (isProtected && file !is IsoItem) {

            val dialog = ReadErrorDialog(containerActivity)
            dialog.setMessage(HLDS.getStringById(kr.co.obbelix.udlink.R.string.explorer_error_copy_protected))
            dialog.show()
            return
        }

        try {
            val url = buildHttpUrl(file)
            val b = Intent(Intent.ACTION_VIEW)
            b.setDataAndType(Uri.parse(url), Utils.getMimeType(file.name))

            if (ensureChooserDialog() != null) {
                chooserDialog!!.setListener(object:ChooseApplicationDialog.OnPlayerSelectedListener {
                    override fun onPlayerSelected(item:FileEntry?, info:ActivityInfo?, packageName:String?) {
                        if (info == null) {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                            startActivity(i)

                        } else {
                            val containerActivity = containerActivity

                            if (containerActivity != null) {
                                containerActivity.setCloudSessionEnabled(true)
                                b.setClassName(info.applicationInfo.packageName, info.name)

                                if (info.applicationInfo.packageName == "com.kmplayer") {
                                    val dlna = containerActivity.serverService
                                    dlna?.restartHttpServer()

                                    // item is the entry the dialog passes back, which is the one
                                    // given to setSource below.
                                    val kmpUri = Uri.parse(getItemUrlByPath(item!!))
                                    b.setDataAndType(kmpUri, Utils.getMimeType(item.name))
                                }

                                containerActivity.startActivity(b)
                                this@ExplorerFragment.chooserDialog!!.dismiss()
                            }
                        }
                    }
                })

                chooserDialog!!.setSource(file, b)
                chooserDialog!!.show()
            }
        } catch (e:Exception) {
            HLDS.onError(e)
        }
    }


    /**
     * Builds the playlist from the selected type-500 entries of the folder shown, in folder order.
     * The clicked entry is added at the end only if no selected entry has its name. With B and D
     * selected, clicking C gives [B, D, C], and clicking B gives [B, D].
     */
    private fun openFileInApp(item:FileEntry) {
        containerActivity?.setCloudSessionEnabled(false)

        val playlist = ArrayList<MediaFileItem>()
        var self = true
        val currentFileItems = depthArray.last().children

        for (child in currentFileItems) {
            if (child.selected) {
                val type = Utils.getFileType(child.name)

                if (type == 500) {
                    val urlString = buildHttpUrl(child)
                    playlist.add(UrlTrackItem(urlString))
                    // the clicked item is only added on its own when it is not among the selected ones
                    if (self && item.name == child.name) {
                        self = false
                    }
                }
            }
        }

        if (self) {
            val urlString = buildHttpUrl(item)
            playlist.add(UrlTrackItem(urlString))
        }

        val activity = containerActivity

        if (activity != null) {
            activity.getPlayerFragment().setPlaylist(playlist, null)
        }
    }


    // Opens a document through a copy in the local cache folder, copying it from the disc first when needed.
    private fun openDocument(item:FileEntry) {
        var fileName = item.name

        // For a subtitle that has a parent, while the type of fileName is 501, sibling base names
        // are compared with the subtitle's base name, and the first match replaces fileName with
        // that base name.
        if (Utils.isSubtitle(item.name) && item.parentItem != null) {
            val baseName = fileName.substring(0, fileName.lastIndexOf("."))

            for (child in item.parentItem.children) {
                if (Utils.getFileType(fileName) == 501) {
                    val childIndex = child.name.lastIndexOf(".")
                    val childBaseName = child.name.substring(0, childIndex)

                    if (childBaseName == baseName) {
                        fileName = childBaseName
                        break
                    }
                }
            }
        }

        // The target is rootPath, then "/UDLink/", then the names of the path, then the fixed
        // folder name from buildDeleteDialog, then fileName. If any name makes the folder resolve
        // outside UDLink, or the file resolve outside the folder, nothing is opened.
        val dir = File(buildDeleteDialog())
        val path = buildDeleteDialog() + fileName
        val targetFile = File(path)

        if (!isWithin(File(rootPath + "/UDLink/"), dir) || !isWithin(dir, targetFile)) {
            return
        }

        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The file is shared through a content URI from Utils.getUriForFile, with read permission
        // granted to the receiving app.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Utils.getUriForFile(activity, targetFile), Utils.getMimeType(targetFile.name))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (ensureChooserDialog() != null) {
            chooserDialog!!.setListener(object:ChooseApplicationDialog.OnPlayerSelectedListener {
                override fun onPlayerSelected(chooseItem:FileEntry?, info:ActivityInfo, packageName:String?) {
                    // A cached copy whose length equals the entry size is opened directly, with no
                    // new copy.
                    if (targetFile.exists() && chooseItem != null && chooseItem.size == targetFile.length()) {
                        intent.setClassName(info.applicationInfo.packageName, info.name)
                        startActivity(intent)
                        handler.sendEmptyMessage(105)

                        val activity = containerActivity
                        activity?.runOnUiThread {
                            chooserDialog?.dismiss()
                        }
                        return
                    }

                    // Otherwise the progress bar is shown and an outside touch can no longer
                    // dismiss the dialog. The copy to the cache folder then runs on a worker
                    // thread before the app is started.
                    chooserDialog!!.setProgressVisibility(0)
                    chooserDialog!!.setCanceledOnTouchOutside(false)

                    // The copy runs off the UI thread, so the dialog is dismissed through
                    // runOnUiThread. A FileNotFoundException is printed, and the dialog is
                    // dismissed.
                    Thread {
                        try {
                            val activity = containerActivity
                            if (activity != null) {
                                // A cancelled copy leaves the mode at 104, in which no block is written.
                                DiscExplorer.setMode(101)
                                activity.discSession.writeToStorage(chooseItem, handler, targetFile.parent, null)
                                intent.setClassName(info.applicationInfo.packageName, info.name)
                                activity.startActivity(intent)
                                handler.sendEmptyMessage(105)
                                activity.runOnUiThread {
                                    chooserDialog?.dismiss()
                                }
                            }
                        } catch (e:FileNotFoundException) {
                            e.printStackTrace()
                            containerActivity?.runOnUiThread {
                                chooserDialog?.dismiss()
                            }
                        }
                    }.start()
                }
            })

            // Before the choice is made, the progress bar is set to the other visibility.
            // setSource hands the dialog the entry and intent it passes back in onPlayerSelected.
            chooserDialog!!.setProgressVisibility(4)
            chooserDialog!!.setSource(item, intent)
            chooserDialog!!.show()
        }
    }


    /**
     * Counts only type-502 entries before the clicked one, so i is its index among images. For
     * [a.txt, p1.jpg, p2.jpg], clicking p2.jpg gives 1. If no name matches, i ends as the image
     * count.
     */
    private fun scrollToItem(item:FileEntry) {
        val currentFileItems = depthArray[depthArray.size - 1]
        var i = 0

        for (child in currentFileItems.children) {
            val type = Utils.getFileType(child.name)

            if (type != 502) {
                continue
            }

            if (item.name == child.name) {
                break
            }
            i++
        }

        containerActivity?.showImageViewer(depthArray, i, false)
    }


    /**
     * Builds one synthetic folder: a new root whose first child is a ".." back entry, followed by
     * every matching entry collected from the whole disc. The list is empty when there is no
     * session or root node. Each call also replaces infoLoader, and the four category threads may
     * do so at the same time.
     */
    private fun buildDisplayList(type:Int):ArrayList<FileEntry> {
        val list = ArrayList<FileEntry>()
        val ca = containerActivity

        if (ca != null) {

            val src = ca.discSession

            if (src != null) {
                val tree0 = src.rootNode

                if (tree0 != null) {
                    val displayRootItem = DiscExplorer.createRootNode()
                    val backNode = DirectoryItem()
                    backNode.setName("..")
                    displayRootItem.children.add(backNode)
                    collectByType(displayRootItem, tree0, type)
                    list.add(displayRootItem)
                }
            }
        }

        val activity = containerActivity
        if (activity != null) {
            infoLoader = InfoLoader(activity.opticalDrive, activity)
        }

        return list
    }


    /**
     * Only category lists that are still null are built, each on its own thread. Each thread then
     * sends message 10002 with the file type (500 to 503) as arg1, so the four may finish in any
     * order.
     */
    override fun loadFileList() {
        HLDS.logDebug("preload", "root : " + containerActivity?.discSession?.rootNode)
        allFiles = depthArray

        if (musicFiles == null) {
            Thread {
                musicFiles = buildDisplayList(500)
                Message.obtain(handler, 10002, 500, 0).sendToTarget()
            }.start()
        }

        if (videoFiles == null) {
            Thread {
                videoFiles = buildDisplayList(501)
                Message.obtain(handler, 10002, 501, 0).sendToTarget()
            }.start()
        }

        if (imageFiles == null) {
            Thread {
                imageFiles = buildDisplayList(502)
                val message = Message.obtain(handler, 10002, 502, 0)
                message.sendToTarget()
            }.start()
        }

        if (documentFiles == null) {
            Thread {
                documentFiles = buildDisplayList(503)
                val message = Message.obtain(handler, 10002, 503, 0)
                message.sendToTarget()
            }.start()
        }
    }


    fun copyFiles() {}


    override fun onReady() {}


    override fun shareFiles() {}


    /**
     * Binds the adapter to the path as it is now; with no adapter yet, nothing happens.
     */
    override fun refreshFileList() {
        val adapter = fileAdapter
        adapter?.setFolderData(depthArray)
    }


    /**
     * Acts as a back step. With only the root left it calls refreshParentList. Deeper, it clears
     * the selections of the folder shown, pops it, rebinds, drops the last navigation label, and
     * reruns thumbnails after 100 ms. With an empty path it does nothing.
     */
    override fun notifyContainer() {
        val selectedCount = depthArray.size

        if (selectedCount == 1) {
            refreshParentList()
        } else if (selectedCount > 1) {
            for (item in depthArray.last().children) {
                item.selected = false
            }

            depthArray.removeAt(depthArray.size - 1)
            fileAdapter?.setFolderData(depthArray)
            removeLastExplorerNavigationBarText()
            listViewExplorer.postDelayed({ onOperationFinished() }, 100)
        }
    }


    /**
     * Canonical paths resolve ".." parts and symbolic links before the comparison. The separator
     * keeps /a/bc from counting as inside /a/b. If either path cannot be resolved, the answer is
     * false.
     */
    private fun isWithin(base:File, target:File):Boolean {
        return try {
            val basePath = base.canonicalPath
            val targetPath = target.canonicalPath
            targetPath == basePath || targetPath.startsWith(basePath + File.separator)
        } catch (e:IOException) {
            false
        }
    }


    /**
     * The path [ROOT, DIR] gives "/UDLink/ROOT/DIR/". The same prefix is used under external
     * storage for documents and under filesDir for thumbnails.
     */
    private fun buildPathPrefix():String {
        var path = "/UDLink/"
        for (item in depthArray) {
            path += item.name + "/"
        }

        return path
    }


    private fun buildDeleteDialog():String {
        // The cache folder for opened documents, one per folder path on the disc.
        return rootPath + buildPathPrefix() + "1186358848doc/"
    }


    /**
     * Copies selected entries into documentFile. Entries with isDirectory true become new
     * documents. The others are descended into a same-named destination folder, created when missing.
     */
    override fun startDocumentFileCopy() {
        // Runs on a new thread. documentFile is read for each selected entry, so entries are
        // skipped while it is null. A failing entry is reported and the rest go on, and message
        // 103 always ends the run.
        Thread {
            fileCopyStart()
            val currentFileItems = depthArray[depthArray.size - 1]

            for (item in currentFileItems.children) {
                try {
                    if (item.selected) {
                        val destinationDocFile = documentFile
                        if (destinationDocFile != null) {
                            if (item.isDirectory) {
                                copyDocItem(item, destinationDocFile)
                            } else {
                                val subDoc = destinationDocFile.findFile(item.name) ?: destinationDocFile.createDirectory(item.name)
                                if (subDoc != null) {
                                    copyDocItems(item, subDoc)
                                }
                            }
                        }
                    }
                } catch (e:Exception) {
                    HLDS.onError(e)
                }
            }

            handler.sendEmptyMessage(103)
        }.start()
    }


    /**
     * Reads the adapter's last folder. With exactly one selected entry, the path joins the folder
     * names with "/": [DISC, MUSIC] gives "DISC/MUSIC". An entry with isDirectory true gets the
     * file property layout, with the path extended by its own name ("DISC/MUSIC/a.mp3"), its type
     * and its formatted size. Other entries show only their name and the folder path. With zero or
     * several selections, a dialog shows the count.
     */
    override fun showFileInfo() {
        val explorerAdapter = fileAdapter

        if (explorerAdapter != null) {
            val fileItems = explorerAdapter.folderItems

            if (fileItems != null && fileItems.size > 0) {
                val currentFileItems = fileItems.last()
                var path = ""
                var s:String
                var selectedCount = 0
                var selectedItem:FileEntry? = null

                for (file in currentFileItems.children) {
                    if (file.selected) {
                        selectedCount++
                        selectedItem = file
                    }
                }

                val dialog = CommonMsgDialog(containerActivity)

                if (selectedCount == 1) {
                    for (i in fileItems.indices) {
                        val item = fileItems[i]
                        path = path + item.name + if (i == fileItems.size - 1) "" else "/"
                    }

                    if (selectedItem!!.isDirectory) {
                        path = path + "/" + selectedItem.name

                        dialog.setDialogTitle(HLDS.getStringById(kr.co.obbelix.udlink.R.string.file_property))

                        val size = selectedItem.size
                        s = HLDS.getStringById(kr.co.obbelix.udlink.R.string.file_name) + '\n'.toString() + selectedItem.name + "\n\n" +
                                HLDS.getStringById(kr.co.obbelix.udlink.R.string.file_path) + '\n'.toString() + path + "\n\n" +
                                HLDS.getStringById(kr.co.obbelix.udlink.R.string.file_type) + '\n'.toString() + Utils.getFileTypeName(selectedItem.name) + "\n\n" +
                                HLDS.getStringById(kr.co.obbelix.udlink.R.string.file_size) + '\n'.toString() + Utils.formatSize(size.toDouble())
                    } else {
                        dialog.setDialogTitle(HLDS.getStringById(kr.co.obbelix.udlink.R.string.directory_property))

                        s = HLDS.getStringById(kr.co.obbelix.udlink.R.string.directory_name) + '\n'.toString() + selectedItem.name + "\n\n" +
                                HLDS.getStringById(kr.co.obbelix.udlink.R.string.directory_path) + '\n'.toString() + path
                    }

                    dialog.setMessage(s)
                    dialog.show()
                } else {
                    val warning = CommonMsgDialog(containerActivity)

                    s = "$selectedCount 개 항목을 선택하였습니다."
                    warning.setDialogTitle(s)
                    warning.setMessage(HLDS.getStringById(kr.co.obbelix.udlink.R.string.common_ok))
                    warning.show()
                }
            }
        }
    }


    override fun startLocalCopy() {
        // State 10000 marks a copy into the share folder and 0 any other copy. It goes to
        // fileCopyStart now and as arg1 of the final message 103.
        val state = if (currentPath == getShareDirPath()) 10000 else 0

        DiscExplorer.setMode(101)
        fileCopyStart(state)

        val f = state

        Thread {
            val targetDir = File(currentPath)
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            val currentFileItems = depthArray.last()

            for (item in currentFileItems.children) {
                try {
                    if (item.selected) {
                        // Entries with isDirectory true are written only while isCopying() holds.
                        // If DiscExplorer.isDone() is true after the write, the partial output is
                        // deleted (only if it lies inside currentPath) and the media scan is
                        // skipped. Otherwise the new file is handed to the media scanner.
                        if (item.isDirectory) {
                            val containerActivity = containerActivity
                            if (containerActivity != null) {
                                val explorer = containerActivity.discSession
                                if (explorer != null && isCopying()) {
                                    explorer.writeToStorage(item, handler, currentPath, this.containerActivity)
                                    if (DiscExplorer.isDone()) {
                                        val partial = File(currentPath, item.name)
                                        if (isWithin(File(currentPath), partial)) {
                                            partial.delete()
                                        }
                                        continue
                                    }

                                    val file = File(currentPath, item.name)
                                    val activity = activity

                                    if (activity != null) {
                                        activity
                                                .sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                                    }
                                }
                            }
                            continue
                        }

                        val containerActivity = containerActivity
                        if (containerActivity != null) {
                            val explorer = containerActivity.discSession
                            if (explorer != null) {
                                // The other selected entries are written out by extractTo into the
                                // same target path.
                                explorer.extractTo(item, handler, currentPath, this.containerActivity)
                            }
                        }
                    }
                } catch (e:Exception) {
                    HLDS.onError(e)
                }
            }

            // The refresh is queued for message 103, which runs it on the main thread.
            setCopyCompleteListener(object:VoidCallback {
                override fun onComplete() {
                    val containerActivity = containerActivity
                    containerActivity?.dismissBusyDialog()

                    clearSelection()
                    refreshFileList()
                }
            })

            val msg = Message.obtain(handler, 103, f, 0)
            msg.sendToTarget()
        }.start()
    }


    /**
     * Makes sure the thumbnail folder for the current path exists under filesDir. Then each
     * visible row, at position firstVisiblePosition + i, has its overlay animation cleared, and
     * type-502 entries get a thumbnail task. With row 10 first and five rows visible, positions 10
     * to 14 are checked. Every row view must contain both image views, or the casts throw.
     */
    override fun onOperationFinished() {

        val path = buildPathPrefix()
        val dir = File(HLDS.getAppContext().filesDir, path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val listView = listView ?: return

        val viewCount = listView.childCount

        for (i in 0 until viewCount) {
            val position = listView.firstVisiblePosition + i
            val current = listView.getChildAt(i)
            val targetImage = current.findViewById<View>(kr.co.obbelix.udlink.R.id.ivItemImage) as ImageView
            val overrideImage = current.findViewById<View>(kr.co.obbelix.udlink.R.id.ivItemMovieOverride) as ImageView

            overrideImage.clearAnimation()

            val currentFileItems = depthArray[depthArray.size - 1]

            if (position < currentFileItems.children.size) {
                val item = currentFileItems.children[position]
                val type = Utils.getFileType(item.name)

                if (type == 502) {
                    val path2 = path + item.name
                    val task = ThumbnailTask(activity, path2, targetImage, overrideImage, handler, position, type, containerActivity?.discSession, item)

                    ThumbnailLoader.getInstance().load(task)
                }
            }
        }
    }


    /**
     * The eject type is not used; the parent list is always refreshed.
     */
    override fun bindContainer(ejectType:DiscMode) {
        refreshParentList()
    }


    /**
     * Resets the counters and adds up the selected entries of the folder shown. An entry with
     * isDirectory true adds its size and 1 to fileCount. Any other entry adds its size, adds
     * countDirs to fileCount, and adds countItems + 1 to folderCount. For one entry holding two
     * isDirectory-true entries and a sub-entry with one more, this gives fileCount 3 and
     * folderCount 2. With an empty path, the callback never runs.
     */
    override fun executeWhenReady(callback:VoidCallback) {
        fileCount = 0
        totalSize = 0L
        folderCount = 0

        if (depthArray.size == 0) {
            return
        }

        for (item in depthArray.last().children) {
            if (item.selected) {
                if (item.isDirectory) {
                    totalSize += item.size
                    fileCount += 1
                } else {
                    totalSize += item.size
                    fileCount += countDirs(item)
                    folderCount += countItems(item)
                    folderCount += 1
                }
                HLDS.logDebug("ExplorerBaseFragment", "file size1 $totalSize")
            }
        }

        callback.onComplete()
    }


    override fun createDirectory(name:String) {

    }


    fun isEditable():Boolean {
        return false
    }
}
