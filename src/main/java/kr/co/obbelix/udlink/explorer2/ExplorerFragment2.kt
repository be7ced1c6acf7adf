/*
 * Lets the user browse a document tree, opened from the tree URI in the "uri" argument, and act on
 * the selected entries: copy them to a local path or another tree, upload them to Google Drive or
 * Dropbox, share, delete, open or play them. onViewCreated wires the buttons, and
 * onActivityCreated resolves the tree and calls showDirectory, which builds the adapter and its
 * click listeners. After that, loadChildren swaps the adapter data and records currentDir each
 * time the user moves to another folder. Copies and uploads run on new threads that walk the
 * selected entries recursively and post codes to the inherited handler. executeWhenReady must
 * reset and fill the shared fileCount, folderCount and totalSize counters before any callback that
 * reads them.
 */
package kr.co.obbelix.udlink.explorer2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.ContextMenu
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import androidx.documentfile.provider.DocumentFile
import com.google.api.services.drive.model.File
import android.widget.LinearLayout
import com.dropbox.core.v2.files.FolderMetadata
import java.io.FileOutputStream
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dialog.CommonMsgDialog
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.explorer.adapter.ExplorerGridAdapter
import kr.co.obbelix.udlink.explorer.adapter.ExplorerListAdapter
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.audioplayer.UriTrackItem
import kr.co.obbelix.udlink.f.stream.CountingInputStream
import kr.co.obbelix.udlink.f.stream.ProgressMonitor
import kr.co.obbelix.udlink.util.StorageAccessUtils
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

class ExplorerFragment2 : ExplorerBaseFragment(R.layout.fragment_explorer){

    /**
     * Set in onViewCreated. showDirectory reads it from onActivityCreated, so the view must
     * already exist when the directory is first shown.
     */
    lateinit var rootView: View

    /**
     * The directory whose children the adapter currently shows. showDirectory and loadChildren set
     * it. refreshFileList, createDirectory and hasSelectedItems read it. It stays null until a
     * tree has been shown.
     */
    private var currentDir: DocumentFile? = null

    // Views of fragment_explorer, looked up on each use.
    private val layoutExplorerCategoryTab: LinearLayout get() = findView(R.id.layoutExplorerCategoryTab) as LinearLayout
    /**
     * Unlike the other getters, this one uses !!, so reading it throws while the fragment has no
     * view or the layout lacks this id.
     */
    private val listViewExplorer: View get() = findView(R.id.listViewExplorer)!!
    private val layoutTopMenu: LinearLayout? get() = findView(R.id.layoutTopMenu) as LinearLayout?
    private val btnDiscEject: View? get() = findView(R.id.btnDiscEject)
    private val btnFileInfo: View? get() = findView(R.id.btnFileInfo)
    private val btnFileShare: View? get() = findView(R.id.btnFileShare)
    private val btnExplorerCopy: View? get() = findView(R.id.btnExplorerCopy)
    private val btnExplorerDelete: View? get() = findView(R.id.btnExplorerDelete)
    private val btnExplorerDirectory: View? get() = findView(R.id.btnExplorerDirectory)
    private val btnExplorerMove: View? get() = findView(R.id.btnExplorerMove)
    private val btnSelectAll: View? get() = findView(R.id.btnSelectAll)

    /**
     * Looks the id up in the fragment's current view, so it returns null before onCreateView and
     * after the view is destroyed. This is why most getters above are nullable.
     */
    override fun findView(id: Int): View? {
        return view?.findViewById<View>(id)
    }

    /**
     * Exports every selected entry into the plain filesystem path currentPath, creating that
     * directory with mkdirs when it is missing. fileCopyStart runs on the calling thread, and the
     * copying runs on a new thread. Message 103 is posted after the loop, even when there was no
     * adapter and nothing was copied.
     */
    override fun startLocalCopy() {
        fileCopyStart()
        Thread {
            val targetDirectory = java.io.File(currentPath)
            if (!targetDirectory.exists()) {
                targetDirectory.mkdirs()
            }

            val fileAdapter = fileAdapter
            if (fileAdapter != null) {
                for (entry in fileAdapter.fileItems) {
                    if (entry.selected) {
                        // The target takes the entry's name. FileOutputStream opens without
                        // append, so a file of that name already in currentPath is truncated and
                        // rewritten.
                        val entryFile = java.io.File(currentPath, entry.name)
                        val document = entry.document
                        if (document.isDirectory) {
                            exportDirectory(document, entryFile)
                        } else {
                            exportFile(document, entryFile)
                        }
                    }
                }
            }
            handler.sendEmptyMessage(103)
        }.start()
    }

    /**
     * A selected folder is copied into the child of the same name in the target, which is created
     * when it is missing.
     */
    override fun startDocumentFileCopy() {
        fileCopyStart()

        Thread {
            val fileAdapter = fileAdapter
            if (fileAdapter != null) {
                for (entry in fileAdapter.fileItems) {
                    if (entry.selected) {
                        // documentFile is the destination tree. While it is null, each selected
                        // entry is passed over without any message.
                        val documentDir = documentFile
                        if (documentDir != null) {
                            val document = entry.document
                            if (document.isDirectory) {
                                // findFile comes before createDirectory, so copying the same
                                // folder twice merges into the existing child. When
                                // createDirectory returns null, that whole folder is skipped.
                                val newDirectory = documentDir.findFile(entry.name) ?: documentDir.createDirectory(entry.name)
                                if (newDirectory != null) {
                                    copyDirectory(document, newDirectory)
                                }
                            } else {
                                // Files get a new document from copyFile on each call. Unlike
                                // folders, there is no findFile lookup for an existing name.
                                copyFile(document, documentDir)
                            }
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Uploads every selected entry under the Drive folder targetDir on a new thread. fileCopyStart
     * is called only when an adapter exists. The per-entry try means an exception from folder
     * creation abandons that entry's remaining children, but the loop still goes on with the next
     * selected entry.
     */
    override fun onDriveFileReady(targetDir: com.google.api.services.drive.model.File) {
        Thread {
            val fileAdapter = fileAdapter
            if (fileAdapter != null) {
                fileCopyStart()

                for (entry in fileAdapter.fileItems) {
                    try {
                    if (entry.selected) {
                        val document = entry.document
                        if (document.isDirectory) {
                            uploadFolder(targetDir, document)
                        } else {
                            uploadFile(targetDir, document)
                        }
                    }
                    } catch (e: Exception) {
                        HLDS.onError(e)
                    }
                }
            }
        }.start()
    }

    /**
     * Same flow as the Drive upload, with the Dropbox folder as the target.
     */
    override fun onRemoteFileReady(targetDir: FolderMetadata) {
        Thread {
            val fileAdapter = fileAdapter
            if (fileAdapter != null) {
                fileCopyStart()

                for (entry in fileAdapter.fileItems) {
                    try {
                    if (entry.selected) {
                        val document = entry.document
                        if (document.isDirectory) {
                            // The folder's pathLower is the parent path, and the child name is
                            // appended after "/".
                            uploadRemoteFolder(targetDir.pathLower, document)
                        } else {
                            uploadRemoteFile(targetDir.pathLower, document)
                        }
                    }
                    } catch (e: Exception) {
                        HLDS.onError(e)
                    }
                }
            }
        }.start()
    }

    /**
     * Creates the folder under parentPath (renamed by Dropbox when the name is taken), then
     * uploads the children into it.
     */
    private fun uploadRemoteFolder(parentPath: String, documentFile: DocumentFile) {
        // Children are uploaded under the pathLower returned in the metadata, not the path that
        // was requested, so they follow the folder even when Dropbox renamed it. Exceptions are
        // not caught here. They rise to the per-entry try in onRemoteFileReady, which skips the
        // rest of that top-level entry.
        val folder = DbxUserClient.getClient().files().createFolderV2(parentPath + "/" + documentFile.name, true).metadata
        for (document in documentFile.listFiles()) {
            if (document.isDirectory) {
                uploadRemoteFolder(folder.pathLower, document)
            } else {
                uploadRemoteFile(folder.pathLower, document)
            }
        }
    }

    /**
     * Progress reaches the handler as 102 through the counting stream, as for Drive. Failures go
     * to HLDS.onError, so one failed file does not stop the remaining uploads.
     */
    private fun uploadRemoteFile(parentPath: String, documentFile: DocumentFile) {
        try {
            // The content stream is wrapped with documentFile.length() as its total, and the delta
            // reporter reads the counting stream to post code 102.
            val countingStream = CountingInputStream(HLDS.getAppContext().contentResolver.openInputStream(documentFile.uri), documentFile.length())
            ProgressMonitor.startDeltaReporter(countingStream, handler, 102)
            // Both the stream and the uploader are stored in inherited fields, which the finally
            // block below closes.
            copyStream = countingStream
            val builder = DbxUserClient.getClient().files().uploadBuilder(parentPath + "/" + documentFile.name)
            // With autorename on, Dropbox stores an upload whose name is already taken under an
            // altered name instead of failing.
            builder.withAutorename(true)
            val uploader = builder.start()
            copySource = uploader
            uploader.uploadAndFinish(countingStream)
        } catch (exception: Exception) {
            HLDS.onError(exception)
        } finally {
            // Runs on success and on failure, closing whatever the two fields hold at that moment.
            copyStream?.close()
            copySource?.close()
        }
    }

    /**
     * findOrCreateFolder reuses a Drive folder that already has this name under googleDriveFile,
     * and then the tree is walked depth-first. Folder errors propagate to onDriveFileReady, while
     * file errors are caught in uploadFile.
     */
    private fun uploadFolder(googleDriveFile: File, documentFile: DocumentFile) {
        val uploadedFile = DriveServiceHelper.getInstance().findOrCreateFolder(googleDriveFile, documentFile.name)
        for (document in documentFile.listFiles()) {
            if (document.isDirectory) {
                uploadFolder(uploadedFile, document)
            } else {
                uploadFile(uploadedFile, document)
            }
        }
    }

    /**
     * Catches its own exceptions, so one failed file leaves its sibling uploads running. Progress
     * goes through code 102 as in uploadRemoteFile.
     */
    private fun uploadFile(googleDriveFile: File, documentFile: DocumentFile) {
        try {
            val countingStream = CountingInputStream(HLDS.getAppContext().contentResolver.openInputStream(documentFile.uri), documentFile.length())
            ProgressMonitor.startDeltaReporter(countingStream, handler, 102)
            copyStream = countingStream
            // Receives copyStream, the field assigned just above, with the document's length as
            // the declared size.
            DriveServiceHelper.getInstance().uploadFile(googleDriveFile, copyStream, documentFile.name, documentFile.length())
        } catch (exception: Exception) {
            HLDS.onError(exception)
        }
    }

    /**
     * Passed to copyWithProgress when the target is a tree document. When invoked, it deletes the
     * document that the copy was writing into.
     */
    private class DocumentDeleteCallback(private val document: DocumentFile) : VoidCallback {
        override fun onComplete() {
            document.delete()
        }
    }

    /**
     * The same as DocumentDeleteCallback for a plain filesystem target. When invoked, it deletes
     * the output file.
     */
    private class FileDeleteCallback(private val file: java.io.File) : VoidCallback {
        override fun onComplete() {
            file.delete()
        }
    }

    /**
     * The button listener of the dialog that onActivityCreated shows when the tree no longer
     * exists. A click reloads through refreshParentList.
     */
    private inner class RetryClickListener(activity: ContainerActivity?) : View.OnClickListener {
        override fun onClick(v: View) {
            refreshParentList()
        }
    }

    /**
     * Sets up the category tab at index 0 and the navigation bar, and attaches a click action to
     * each top-menu button that the layout contains. Called once from onViewCreated.
     */
    private fun checkDocumentCopySpace() {
        setCategory(
            layoutExplorerCategoryTab, 0, typeStrings,
            categoryClickListeners, listViewExplorer
        )

        val arguments = this.arguments
        if (arguments != null) {
            // A missing "device_name" becomes "", so the navigation bar still gets its first item
            // whenever arguments exist.
            var deviceName = arguments.getString("device_name")
            if (deviceName == null) {
                deviceName = ""
            }
            addNavigationItem(deviceName)
        }

        linkFocusDown(layoutTopMenu, listViewExplorer)

        btnDiscEject?.setOnClickListener {
            val containerActivity = containerActivity
            containerActivity?.ejectDiscWithMessage()
        }

        btnFileInfo?.setOnClickListener {
            showFileInfo()
        }

        btnFileShare?.setOnClickListener {
            shareFiles()
        }

        btnExplorerCopy?.setOnClickListener {
            showDestinationPicker()
        }

        btnExplorerDelete?.setOnClickListener {
            startDeleteFlow()
        }

        btnExplorerDirectory?.setOnClickListener {
            showCreateDirectoryDialog()
        }

        btnExplorerMove?.setOnClickListener {
            startMove()
        }

        // Each click flips isSelectionMode. The row click listener in showDirectory also resets it
        // to false.
        btnSelectAll?.setOnClickListener {
            isSelectionMode = !isSelectionMode
        }
    }

    /**
     * Runs as the executeWhenReady callback from shareFiles, so fileCount already holds the number
     * of files in the selection, counting files inside selected folders. Folders are not counted.
     * For example, two selected folders with 600 files each give 1200, which shows the limit
     * dialog and shares nothing. Exactly 1000 files still passes.
     */
    private fun checkLocalCopySpace() {

        val fileAdapter = fileAdapter
        val containerActivity = containerActivity

        // Without an adapter or a host activity, nothing is shown or shared.
        if (fileAdapter == null || containerActivity == null) {
            return
        }


        if (fileCount > 1000) {
            val dialog = CommonMsgDialog(containerActivity)
            dialog.setDialogTitle(HLDS.getStringById(R.string.error))
            val errorMessage = this.resources.getString(R.string.share_error_count_limit, 1000)
            dialog.setMessage(errorMessage)
            dialog.show()
        } else {

            val uriList = ArrayList<Uri>()
            for (entry in fileAdapter.fileItems) {
                if (entry.selected) {
                    val document = entry.document
                    if (document != null) {
                        // A selected file adds its own URI. A selected folder is expanded by
                        // collectDocumentUris, so the share carries the files inside it.
                        if (document.isFile) {
                            uriList.add(document.uri)
                        } else {
                            collectDocumentUris(document, uriList)
                        }
                    }
                }
            }
            shareMultiple(uriList)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept before checkDocumentCopySpace runs. The directory listing itself comes later, in
        // onActivityCreated.
        rootView = view

        checkDocumentCopySpace()

    }

    override fun bindContainer(ejectType: DiscMode) {

    }

    override fun onReady() {

    }

    /**
     * Resets the three shared counters and then sums the selection. Folders are measured with
     * computeSize, which also counts nested entries. Example: a selected folder holding two
     * 10-byte files and a subfolder with one 5-byte file, plus a selected 100-byte file, gives
     * totalSize 125, fileCount 4 and folderCount 2.
     */
    override fun executeWhenReady(callback: VoidCallback) {
        fileCount = 0
        totalSize = 0L
        folderCount = 0

        val fileAdapter = fileAdapter
        if (fileAdapter != null) {
            for (entry in fileAdapter.fileItems) {
                if (entry.selected) {
                    if (entry.document.isDirectory) {
                        // A selected folder with the same URI as the destination documentFile
                        // posts message 104 and returns. The callback never runs, and the counters
                        // keep partial totals.
                        if (entry.document.uri.toString() == documentFile?.uri.toString()) {
                            handler.sendEmptyMessage(104)
                            return
                        }

                        totalSize = totalSize + computeSize(entry.document)
                        folderCount = folderCount + 1
                    } else {
                        totalSize = totalSize + entry.document.length()
                        fileCount = fileCount + 1
                    }
                }
            }
        }
        callback.onComplete()
    }

    override fun onOperationFinished() {

    }

    /**
     * Recursive size of a document subtree. As a side effect, it increments fileCount for every
     * file and folderCount for every nested folder, so the counters must be reset by
     * executeWhenReady before the first call.
     */
    private fun computeSize(documentFile: DocumentFile): Long {
        var totalSize  = 0L

        val categories = documentFile.listFiles()
        if (categories != null) {
            for (document in categories) {
                if (document.isFile) {
                    totalSize += document.length()
                    fileCount = fileCount + 1
                } else {
                    totalSize += computeSize(document)
                    folderCount = folderCount + 1
                }
            }
        }

        return totalSize
    }

    /**
     * Mirrors a document folder onto the filesystem depth-first. Each level is created with mkdirs
     * when missing, and each child takes the document's own name.
     */
    private fun exportDirectory(sourceDir: DocumentFile, targetFile: java.io.File) {
        if (!targetFile.exists()) {
            targetFile.mkdirs()
        }

        for (document in sourceDir.listFiles()) {
            val name = document.name
            val newFile = java.io.File(targetFile, name)
            if (document.isDirectory) {
                exportDirectory(document, newFile)
            } else {
                exportFile(document, newFile)
            }
        }
    }

    /**
     * Same rule as onDocumentSpaceInsufficient: subfolders are copied into children of the same
     * name, created when missing, and entries with a null name are skipped.
     */
    private fun copyDirectory(sourceDir: DocumentFile, targetDir: DocumentFile) {
        for (document in sourceDir.listFiles()) {
            val name = document.name
            if (name != null) {
                if (document.isDirectory) {
                    // When createDirectory returns null, that subfolder and everything under it
                    // are left out.
                    val newDirectory = targetDir.findFile(name) ?: targetDir.createDirectory(name)
                    if (newDirectory != null) {
                        copyDirectory(document, newDirectory)
                    }
                } else {
                    copyFile(document, targetDir)
                }
            }
        }
    }

    /**
     * The output file is opened, and so created, before the source is checked. When
     * openInputStream returns null, nothing is copied.
     */
    private fun exportFile(sourceFile: DocumentFile, targetFile: java.io.File) {
        val inputStream = HLDS.getAppContext().contentResolver.openInputStream(sourceFile.uri)
        val outputStream = FileOutputStream(targetFile)
        if (inputStream != null) {
            copyWithProgress(inputStream, outputStream, FileDeleteCallback(targetFile))
        }
    }

    /**
     * The new document gets the source's MIME type as reported by StorageAccessUtils. A null name
     * or a null from createFile skips the file, and both streams must open for copyWithProgress to
     * run.
     */
    private fun copyFile(sourceFile: DocumentFile, targetDir: DocumentFile) {
        val mimeType = StorageAccessUtils.getMimeType(sourceFile)
        val name = sourceFile.name
        if (name != null) {
            val newFile = targetDir.createFile(mimeType, name)
            if (newFile != null) {
                val outputStream = HLDS.getAppContext().contentResolver.openOutputStream(newFile.uri)
                val inputStream = HLDS.getAppContext().contentResolver.openInputStream(sourceFile.uri)
                if (inputStream != null && outputStream != null) {
                    copyWithProgress(inputStream, outputStream, DocumentDeleteCallback(newFile))
                }
            }
        }
    }

    /**
     * Moves up one level using row 0, the ".." entry. In a list built by loadChildren, that row
     * holds the parent document. In the first list from showDirectory, or at the tree root, it
     * holds none, so refreshParentList runs instead. Otherwise the parent's children replace the
     * list and the last navigation text is removed.
     */
    override fun notifyContainer() {
        val firstItem = fileAdapter?.getItem(0) as BrowseEntry
        val documentFile = firstItem.document
        if (documentFile == null) {
            refreshParentList()
        } else {
            fileAdapter?.setFileData(loadChildren(documentFile))
            removeLastExplorerNavigationBarText()
        }
    }

    /**
     * Resolves the tree from the "uri" argument and starts one thread for each category list that
     * is still null, so there are at most four threads and lists already built are not collected
     * again. Each thread stores its list and posts 10002 with its category code in arg1, for
     * example 500 for music.
     */
    override fun loadFileList() {
        var documentFile: DocumentFile? = null

        val containerActivity = containerActivity
        if (containerActivity != null) {
            val arguments = this.arguments
            if (arguments != null) {
                val uriString = arguments.getString("uri")
                if (uriString != null) {
                    documentFile = DocumentFile.fromTreeUri(containerActivity, Uri.parse(uriString))
                }
            }
        }

        val rootFile = documentFile
        if (rootFile != null) {
            // The root is wrapped as a BrowseEntry so that collectMatching can walk it through
            // listChildren.
            val info = BrowseEntry(rootFile.name, rootFile)
            if (musicItems == null) {
                Thread {
                    val musicItems = collectItemsByType(info, 500)
                    this.musicItems = musicItems
                    Message.obtain(handler, 10002, 500, 0).sendToTarget()
                }.start()
            }

            if (videoItems == null) {
                Thread {
                    val videoItems = collectItemsByType(info, 501)
                    this.videoItems = videoItems
                    Message.obtain(handler, 10002, 501, 0).sendToTarget()
                }.start()
            }

            if (imageItems == null) {
                Thread {
                    val imageItems = collectItemsByType(info, 502)
                    this.imageItems = imageItems
                    Message.obtain(handler, 10002, 502, 0).sendToTarget()
                }.start()
            }

            if (documentItems == null) {
                Thread {
                    val documentItems = collectItemsByType(info, 503)
                    this.documentItems = documentItems
                    Message.obtain(handler, 10002, 503, 0).sendToTarget()
                }.start()
            }
        }
    }

    /**
     * Returns true in every case, whatever the individual delete calls report.
     */
    override fun deleteItem(info: BrowseEntry): Boolean {
        val documentFile = info.document
        deleteRecursively(documentFile)
        return true
    }

    /**
     * Deletes depth-first: children first, then the folder's own delete after the loop. The return
     * values of delete are ignored.
     */
    private fun deleteRecursively(documentFile: DocumentFile) {
        if (documentFile.isFile) {
            documentFile.delete()
        } else {
            val files = documentFile.listFiles()
            if ( files!= null) {
                for (childDocument in files) {
                    if (childDocument.isFile) {
                        childDocument.delete()
                    } else {
                        deleteRecursively(childDocument)
                    }
                }
            }
        }

        documentFile.delete()
    }

    /**
     * Re-lists currentDir in place. Nothing happens while no directory has been shown.
     */
    override fun refreshFileList() {
        val documentFile = this.currentDir
        if (documentFile != null) {
            fileAdapter?.setFileData(loadChildren(documentFile))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val containerActivity = containerActivity
        if (containerActivity != null) {
            // Every activity result triggers refreshParentList, with no check of requestCode or
            // resultCode.
            containerActivity.addListener(object  : ContainerActivity.ActivityResultListener {
                override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?, activity: ContainerActivity) {
                    refreshParentList()
                }
            })

            val arguments = this.arguments
            if (arguments != null) {
                val uriString = arguments.getString("uri")
                if (uriString != null) {
                    val documentFile = DocumentFile.fromTreeUri(containerActivity, Uri.parse(uriString))
                    if (documentFile != null) {

                        // A tree that no longer exists gets an error dialog whose button retries
                        // through RetryClickListener. When fromTreeUri returns null, nothing is
                        // shown.
                        if (!documentFile.exists()) {
                            val dialog = CommonMsgDialog(containerActivity, RetryClickListener(containerActivity))
                            dialog.setDialogTitle(HLDS.getStringById(R.string.dialog_explorer_reading_files))
                            dialog.setMessage(HLDS.getStringById(R.string.unknown_error))
                            dialog.show()
                        } else {
                            showDirectory(documentFile)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the first listing of the tree. Its ".." row has no document, so clicking it or
     * calling notifyContainer falls through to refreshParentList.
     */
    private fun showDirectory(documentFile: DocumentFile) {
        currentDir = documentFile

        val listView = rootView.findViewById<AbsListView>(R.id.listViewExplorer)
        this.listView = listView

        val entries = ArrayList<BrowseEntry>()
        val parentEntry = BrowseEntry("..")
        entries.add(parentEntry)

        val files = documentFile.listFiles()
        for (currentDocument in files) {
            val name = currentDocument.name
            val entry = BrowseEntry(name, currentDocument)
            entries.add(entry)
        }

        val sortType = sortType
        BrowseEntry.sortEntries(entries, sortType)
        allItems = entries

        // A grid adapter is used when the landscape_mode resource is true, and a list adapter
        // otherwise. Either one replaces the inherited fileAdapter.
        val currentAdapter = if (this.resources.getBoolean(R.bool.landscape_mode)) {
            ExplorerGridAdapter()
        } else {
            ExplorerListAdapter()
        }
        fileAdapter = currentAdapter
        val adapter = fileAdapter
        if (adapter != null) {
            adapter.setFileData(entries)
        }

        this.listView?.setAdapter(fileAdapter)

        val listViewExplorer = this.listView
        listViewExplorer?.setOnItemClickListener(object  : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val adapter = fileAdapter
                if (adapter != null) {
                    // Row 0 with skipFirst false resets the category tab and clicks the first
                    // category listener, since the index equals position, which is 0 here.
                    if (position == 0 && !adapter.skipFirst) {
                        setCategory(
                            layoutExplorerCategoryTab, 0, typeStrings,
                            categoryClickListeners, this@ExplorerFragment2.listViewExplorer
                        )
                        categoryClickListeners[position].onClick(view)
                    } else {
                        val info = adapter.getItem(position) as BrowseEntry
                        val currentDocument = info.document
                        if (currentDocument == null) {
                            refreshParentList()
                        } else if (currentDocument.isDirectory) {

                            adapter.setFileData(loadChildren(currentDocument))
                            // Position 0 is the ".." row, so opening it pops the last navigation
                            // item. Any other folder pushes its name.
                            if (position == 0) {
                                removeLastExplorerNavigationBarText()
                            } else {
                                addNavigationItem(info.name)
                            }
                        } else {
                            // 500: music, 502: image (same codes as the category lists)
                            when (Utils.getFileType(currentDocument.name)) {
                                502 -> openImageViewer(info)
                                // Music files go to shareItem, which builds a playlist. Any type
                                // other than image or music is handed to openFile.
                                500 -> shareItem(info)
                                else -> openFile(info)
                            }
                        }
                    }
                }

                // Every row click ends selection mode, whichever branch ran.
                isSelectionMode = false
            }
        })

        this.listView?.setOnItemLongClickListener(object  : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long): Boolean {
                val adapter = fileAdapter
                // A long click toggles the checked state of one row. Row 0, the ".." entry, is
                // never toggled.
                if (adapter != null && i > 0) {
                    val currentChecked = adapter.isItemChecked(i)
                    adapter.setItemChecked(i, !currentChecked)
                    adapter.notifyDataSetChanged()
                }

                return true
            }
        })

        val selector = this.listView?.getSelector()
        // Alpha 0 hides the list's default pressed highlight.
        selector?.setAlpha(0)
    }

    /**
     * Builds a playlist from the selected type-500 entries in adapter order and appends the
     * clicked entry when it was not among them. Entries are matched by name. Example: with a.mp3
     * and b.mp3 selected, clicking c.mp3 gives [a, b, c], while clicking b.mp3 gives [a, b].
     */
    private fun shareItem(fileEntry: BrowseEntry) {
        val fileAdapter = fileAdapter
        if (fileAdapter != null) {
            var isSameEntry = true
            val trackItems = ArrayList<MediaFileItem>()
            for (entry in fileAdapter.fileItems) {
                if (entry.selected) {
                    if (500 == Utils.getFileType(entry.name)) {
                        val trackItem = UriTrackItem(entry.document.uri)
                        trackItems.add(trackItem)
                        if (entry.name == fileEntry.name) {
                            isSameEntry = false
                        }
                    }
                }
            }
            if (isSameEntry) {
                val category = Utils.getFileType(fileEntry.name)
                if (500 == category) {
                    val fileItem = UriTrackItem(fileEntry.document.uri)
                    trackItems.add(fileItem)

                }
            }
            val containerActivity = containerActivity
            containerActivity?.getPlayerFragment()?.setPlaylist(trackItems, null)

        }
    }

    /**
     * Opens the document with ACTION_VIEW, using a MIME type derived from the file name and
     * granting read and write access to the URI. If no app can handle it, a choose-application
     * dialog is shown. Any other exception shows a generic error.
     */
    private fun openFile(fileEntry: BrowseEntry) {
        activity?.closeContextMenu()

        val intent = Intent(Intent.ACTION_VIEW)
        val name = fileEntry.name
        val mimeType = Utils.getMimeType(name)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(fileEntry.document.uri, mimeType)

        try {
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            val dialog = CommonMsgDialog(containerActivity)
            dialog.setDialogTitle(HLDS.getStringById(R.string.dialog_explorer_choose_application))
            dialog.setMessage(HLDS.getStringById(R.string.dialog_explorer_choose_application_error))
            dialog.show()
        } catch (exception: Exception) {
            val dialog2 = CommonMsgDialog(containerActivity)
            dialog2.setDialogTitle(HLDS.getStringById(R.string.error))
            dialog2.setMessage(HLDS.getStringById(R.string.unknown_error))
            dialog2.show()
        }
    }

    /**
     * No selection does nothing. A single selected file is shared directly, but a single selected
     * folder is not shared. Two or more selected entries are counted by executeWhenReady and then
     * shared through checkLocalCopySpace.
     */
    override fun shareFiles() {
        val fileAdapter = fileAdapter
        if (fileAdapter == null) {
            return
        }

        var selFileCount = 0
        // lateinit is read only in the single-selection branch, and by then the loop has assigned
        // it at least once.
        lateinit var lastInfo: BrowseEntry
        for (entry in fileAdapter.fileItems) {
            if (entry.selected) {
                selFileCount++
                lastInfo = entry
            }
        }

        if (selFileCount == 0) {
            return
        } else if (selFileCount == 1) {

            val document = lastInfo.document
            if (document != null && document.isFile) {
                shareUri(document.uri)
            }
        } else {
            executeWhenReady(object : VoidCallback {
                override fun onComplete() {
                    checkLocalCopySpace()
                }
            })
        }
    }

    /**
     * Sets currentDir even when documentFile is not a directory. In that case the returned list is
     * empty.
     */
    private fun loadChildren(documentFile: DocumentFile): ArrayList<BrowseEntry> {
        currentDir = documentFile

        val entryList = ArrayList<BrowseEntry>()
        if (documentFile.isDirectory) {
            val parentDocument = documentFile.parentFile
            // parentFile is null when documentFile is the root from fromTreeUri, so the ".." row
            // then leads to refreshParentList.
            val entryParent = BrowseEntry("..", parentDocument)
            entryList.add(entryParent)

            val childDocuments = documentFile.listFiles()
            for (childDocument in childDocuments) {
                val name = childDocument.name
                val entry = BrowseEntry(name, childDocument)
                entryList.add(entry)
            }

            val sortType = sortType
            BrowseEntry.sortEntries(entryList, sortType)
        }
        return entryList
    }

    /**
     * Builds a flat, sorted list of every file in the tree whose type code equals category,
     * preceded by a ".." entry built from an empty string. It is called on the threads started in
     * loadFileList.
     */
    private fun collectItemsByType(info: BrowseEntry, category: Int): ArrayList<BrowseEntry> {
        val browseItems = ArrayList<BrowseEntry>()
        val parentItem = BrowseEntry("..", "")
        browseItems.add(parentItem)

        collectMatching(info, browseItems, category)

        val sortType = sortType
        BrowseEntry.sortEntries(browseItems, sortType)
        return browseItems
    }

    /**
     * Walks the tree depth-first. Directories are descended into but never added, and files are
     * appended when Utils.getFileType returns the requested code.
     */
    private fun collectMatching(info: BrowseEntry, browseItems: ArrayList<BrowseEntry>, category: Int) {
        val childItems = info.listChildren()
        for (childItem in childItems) {
            if (childItem.isDirectory) {
                collectMatching(childItem, browseItems, category)
            } else {
                val category1 = Utils.getFileType(childItem.name)
                if (category1 == category) {
                    browseItems.add(childItem)
                }
            }
        }
    }

    /**
     * Creates nothing itself. It checks whether currentDir already holds an entry named name and
     * posts message 108 with that Boolean as obj. A missing entry gives false.
     */
    override fun createDirectory(name: String) {
        val currentDocument = this.currentDir
        if ( currentDocument!= null) {
            val newDirectory = currentDocument.findFile(name)
            val exists = newDirectory?.exists() ?: false
            Message.obtain(handler, 108, exists).sendToTarget()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        val activity = activity
        // Without an attached activity, no menu is inflated.
        val menuInflater = activity?.getMenuInflater() ?: return
        menuInflater.inflate(R.menu.context_menu_explorer, menu)
    }

    override fun hasSelectedItems(): Boolean {
        // Compares the URI strings of currentDir and the destination documentFile. Because
        // toString on a null receiver gives "null", two null values also compare equal.
        return this.currentDir?.uri.toString() == this.documentFile?.uri.toString()
    }

    companion object {

        /**
         * Stores the three values as string arguments. loadFileList and onActivityCreated read
         * "uri", and checkDocumentCopySpace reads "device_name".
         */
        fun newInstance(path: String, uri: Uri, deviceName: String): ExplorerFragment2 {
            val fragment: ExplorerFragment2 = ExplorerFragment2()
            val args = Bundle()
            args.putString("path", path)
            args.putString("uri", uri.toString())
            args.putString("device_name", deviceName)
            fragment.setArguments(args)
            return fragment
        }
    }
}
