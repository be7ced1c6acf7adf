/*
 * Shows a storage folder as a list and acts on the rows the user selects: opening, playing,
 * sharing, copying, moving, deleting, and uploading to Google Drive or Dropbox. onViewCreated
 * builds the navigation bar and binds the top buttons, then onActivityCreated calls setupListView,
 * which lists the "path" argument through listFiles. Every listing records currentDir, which
 * refreshFileList, createDirectory and isTempDocDir later read. Selection lives in the selected
 * flag of the adapter's fileItems, which the share, copy, upload and size-counting code all scan.
 * Slow work runs on plain threads and reports to the inherited handler through message codes,
 * while copy loops poll isCopying.
 */
package kr.co.obbelix.udlink.explorer2

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.view.ContextMenu
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import androidx.documentfile.provider.DocumentFile
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.FolderMetadata

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.util.Date

import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.dialog.CommonMsgDialog
import kr.co.obbelix.udlink.f.stream.CountingInputStream
import kr.co.obbelix.udlink.f.stream.ProgressMonitor
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.explorer.adapter.ExplorerGridAdapter as LandscapeFileAdapter
import kr.co.obbelix.udlink.explorer.adapter.ExplorerListAdapter as PortraitFileAdapter
import kr.co.obbelix.udlink.audioplayer.LocalTrackItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.util.FileUtils
import kr.co.obbelix.udlink.util.StorageAccessUtils
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

/**
 * Keeps row 0 of every listing as the parent entry, and click, long-click and notifyContainer all
 * depend on that. Category lists (musicItems, videoItems, imageItems, documentItems) are filled
 * lazily by loadFileList and pruned on delete.
 */
class ExplorerFragment3  : ExplorerBaseFragment(R.layout.fragment_explorer) {
    //////////////////////////////////////////////////////////////////////////////////////////
    // ExplorerFragment
    //////////////////////////////////////////////////////////////////////////////////////////


    override fun bindContainer(ejectType: DiscMode) {}

    /**
     * Assigned in onViewCreated and read by setupListView from onActivityCreated, so the view must
     * exist before the list is set up or the lateinit access throws.
     */
    lateinit var rootView: View

    /**
     * Created on first findView call and maps a resource id to its view; clearCache empties it in
     * onDestroyView so views from a destroyed hierarchy are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null


    companion object {
        /**
         * The "path" and "device_name" keys are the ones setupListView and refreshNavigationStyle
         * read back.
         */
        fun newInstance(path: String, deviceName: String): ExplorerFragment3 {
            val fragment = ExplorerFragment3()
            val args = Bundle()
            args.putString("path", path)
            args.putString("device_name", deviceName)
            fragment.setArguments(args)
            return fragment
        }
    }


    /**
     * Also false when containerActivity is null, so loadFileList does nothing while the fragment
     * is detached.
     */
    private fun hasStoragePermission(): Boolean {
        val activity = containerActivity
        return activity != null && ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Null until the first listFiles call, so refreshFileList and createDirectory do nothing
     * before a folder has been listed.
     */
    private var currentDir: File? = null

    /**
     * 문서 목록을 생성한다
     */
    private fun buildRootEntries(): ArrayList<BrowseEntry> {
        // Runs on a background thread from loadFileList, and the tree walk can be long on a full
        // storage.
        val entries = ArrayList<BrowseEntry>()
        // A placeholder row with an empty path keeps position 0 reserved in the document list, the
        // same as in folder listings.
        entries.add(BrowseEntry("..", ""))

        // 외부 공용 저장소의 외부 파일들을 재귀적으로 수집
        val root = Environment.getExternalStorageDirectory()
        // Walks depth-first from the external storage root; the result is in listFiles order,
        // unsorted and unfiltered for hidden entries.
        collectDocuments(root, entries)
        return entries

    }


    /**
     * Recurses into every subdirectory, hidden ones included; a null from listFiles (unreadable or
     * not a directory) ends that branch silently.
     */
    private fun collectDocuments(dir: File, out: ArrayList<BrowseEntry>) {
        val files = dir.listFiles() ?: return
        for (f in files) {
            if (f.isDirectory) {
                // 하위 폴더 재귀
                collectDocuments(f, out)
            } else {
                val type = Utils.getFileType(f.name)
                // Keeps only files whose Utils.getFileType code is 503, the same code loadFileList
                // reports when documentItems is ready.
                if (type == 503) {
                    out.add(BrowseEntry(f.name,f.path))
                }
            }
        }
    }


    /**
     * 내부 파일들을 리스트로 보여주기 위해 파일 리스트 설정
     */
    private fun setupListView() {
        // 파일 또는 폴더 리스트가 만들어지는 곳
        listView = rootView.findViewById<AbsListView>(R.id.listViewExplorer)

        // Without a "path" argument no adapter is created, and the listeners below attach to a
        // list that shows nothing.
        arguments?.getString("path")?.let { path ->
            // path 파라미터는 선택된 폴더의 경로가 들어있음
            val dirToLoad = File(path)
            // The resource boolean landscape_mode picks the grid or list adapter, and either one
            // gets the same entries.
            fileAdapter = (
                if (resources.getBoolean(R.bool.landscape_mode)) LandscapeFileAdapter()
                else PortraitFileAdapter()
            )
            // allItems keeps this first listing; listFiles also sets currentDir as a side effect.
            allItems = listFiles(dirToLoad)
            fileAdapter?.setFileData(this.allItems!!)
            listView?.adapter = fileAdapter
        }

        // 리스트를 클릭하였을 때
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            // Row 0 either resets the category tab or goes up one level. A directory row relists,
            // and a selectable file row is dispatched by its type code. A null path or "/storage"
            // falls back to refreshParentList.
            override fun onItemClick(
                arrayAdapter: AdapterView<*>?,
                view: View?, position: Int, id: Long
            ) {
                // explorer의 리스트는 항상 READ_STORAGE 권한 필요
                if (!Utils.hasPermission(
                        activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) return // 처리한 경우 빠져나감
                // The permission check returns before the selection-mode reset at the end, so a
                // denied click leaves selection mode as it was.
                fileAdapter?.run {
                    // 첫 항목 클릭 시 카테고리 탭 상태로 되돌림
                    if (position == 0 && !skipFirst) {
                        val tabLayout = findView(R.id.layoutExplorerCategoryTab) as LinearLayout
                        setCategory(
                            tabLayout,
                            0,
                            typeStrings,
                            categoryClickListeners,
                            findView(R.id.listViewExplorer)
                        )
                        // position is 0 here, so this always replays categoryClickListeners[0].
                        categoryClickListeners[position].onClick(view)
                    } else {
                        val item = getItem(position)
                                                as BrowseEntry
                        // At the external storage root listFiles gives the parent row a null path,
                        // so tapping it there reaches refreshParentList instead of opening a File.
                        val itemPath = item.path
                        // 목록 중에 상위 디렉토리 목록이 항상 최상위에 위치한다고 가정함
                        if (itemPath != null && "/storage" != itemPath) {
                            val selectedDir = File(itemPath)
                            // Checked against the file system at click time, so a row whose folder
                            // was removed meanwhile is treated as a file.
                            if (selectedDir.isDirectory) {
                                // 다중선택 상태를 해제하고 파일을 재로드
                                isSelectionMode = false
                                // listFiles moves currentDir to the chosen folder, which the next
                                // refresh or new-folder action uses.
                                setFileData(this@ExplorerFragment3.listFiles(selectedDir))

                                // Row 0 is the parent entry, so going up pops the last navigation
                                // item while any other folder pushes its name.
                                when (position) {
                                    // 상위 디렉토리로 이동
                                    0 -> removeLastExplorerNavigationBarText()
                                    else -> addNavigationItem(selectedDir.name)
                                }
                            } else if (isPositionSelectable(position)) {
                                // Code 500 builds an audio playlist, 502 opens the image viewer,
                                // and every other code goes to an external app through
                                // ACTION_VIEW.
                                val type = Utils.getFileType(item.path)

                                when (type) {
                                    500 ->
                                        playAudioSelection(item)

                                    502 ->
                                        openImageViewer(item)

                                    else ->
                                        openFile(item)
                                }
                            }
                        } else {
                            refreshParentList()
                        }
                    }
                }

                // 파일을 열었다면 항상 선택 모드 해제
                isSelectionMode = false
            }
        }

        //롱 클릭으로 체크처리
        listView?.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            // Only rows above 0 can be toggled, which keeps the parent entry out of every
            // selection; returning true marks the long press as handled, so no click follows it.
            override fun onItemLongClick(
                arg0: AdapterView<*>?,
                view: View?,
                position: Int,
                arg3: Long,
            ): Boolean {
                fileAdapter?.run {
                    if (position > 0) {
                        setItemChecked(position, !isItemChecked(position))
                        notifyDataSetChanged()
                    }
                }
                return true
            }
        }

        // Hides the default row highlight, leaving the checked state to the adapter's own drawing.
        listView?.selector?.alpha = 0
    }

    /**
     * Runs from onViewCreated: resets the category tab, rebuilds the navigation bar from the
     * arguments, and binds the top-menu buttons through the cached findView.
     */
    private fun refreshNavigationStyle() {
        val tabLayout = findView(R.id.layoutExplorerCategoryTab) as LinearLayout
        setCategory(
            tabLayout,
            0,
            typeStrings,
            categoryClickListeners,
            findView(R.id.listViewExplorer)
        )

        arguments?.let {
            val deviceName = it.getString("device_name") ?: ""
            addNavigationItem(deviceName)

            // For path "/storage/USB1/Music/Pop" and device "USB1", the split gives "", "storage",
            // "USB1", "Music", "Pop". The flag turns on at "USB1" after that segment's check, so
            // only "Music" and "Pop" are added. If the device name never appears, no segments are
            // added, and a trailing "/" adds an empty item.
            var isName = false
            val path: String? = it.getString("path", null)
            if (path != null) {
                // 경로 구분자로 나눈 경로 문자열 배열
                path.split("/").forEach { splitLabel ->
                    // 디바이스명 이후의 경로만 표시한다.
                    if (isName) addNavigationItem(splitLabel)
                    if (splitLabel == deviceName) isName = true
                }
            }
        }

        // Links focus moving down from the top menu into the list.
        linkFocusDown(
            findView(R.id.layoutTopMenu) as LinearLayout?,
            findView(R.id.listViewExplorer)
        )

        // iso 마운트 해제 버튼
        (findView(R.id.btnDiscEject) as ImageView?)?.setOnClickListener {
            containerActivity?.ejectDiscWithMessage()
        }


        // 파일 or 폴더 정보
        (findView(R.id.btnFileInfo) as ImageView?)?.setOnClickListener {
            // Info, share, copy, delete and move only act when at least one row is selected;
            // new-folder and select-all need no selection.
            if (hasSelectedItems()) {
                showFileInfo()
            }
        }

        // 파일 공유
        (findView(R.id.btnFileShare) as ImageView?)?.setOnClickListener {
            if (hasSelectedItems()) {
                shareFiles()
            }
        }
// 파일 copy
        (findView(R.id.btnExplorerCopy) as ImageView?)?.setOnClickListener {
            if (hasSelectedItems()) {
                showDestinationPicker()
            }
        }

        // 파일 삭제
        (findView(R.id.btnExplorerDelete) as ImageView?)?.setOnClickListener {
            if (hasSelectedItems()) {
                startDeleteFlow()
            }
        }

        // 폴더 만들기
        (findView(R.id.btnExplorerDirectory) as ImageView?)?.setOnClickListener {
            showCreateDirectoryDialog()
        }


        // 이동
        (findView(R.id.btnExplorerMove) as ImageView?)?.setOnClickListener {
            if (hasSelectedItems()) {
                startMove()
            }
        }






        // 모두 선택
        (findView(R.id.btnSelectAll) as LinearLayout?)?.setOnClickListener {
            // Only flips isSelectionMode; no row's selected flag is changed here.
            isSelectionMode = !isSelectionMode
        }

    }

    /**
     * 선택된 파일 공유
     */
    private fun shareSelected() {
        // Reached through the executeWhenReady callback, which has just recounted fileCount across
        // every selected file and the files inside selected folders.
        fileAdapter?.let { adapter ->
            containerActivity?.let { activity ->



                if (fileCount > 1000) {
                    // Counts files, not selected rows: one file plus a folder holding 1200 files
                    // gives fileCount 1201 and shows this dialog.
                    CommonMsgDialog(activity).apply {
                        setDialogTitle(HLDS.getStringById(R.string.error))
                        setMessage(
                            this@ExplorerFragment3.resources.getString(
                                R.string.share_error_count_limit,
                                1000
                            )
                        )
                        show()
                    }
                } else {
                    // 선택된 항목의 파일 Uri 수집
                    val attachUrls: ArrayList<Uri> = ArrayList()
                    // A selected file adds its own Uri, and a selected folder adds Uris for its
                    // contents through collectFileUris, all gathered into one multi-item share.
                    for (i in adapter.fileItems) {
                        if (i.selected) {
                            val file = File(i.path)
                            if (file.isFile) {
                                attachUrls.add(Utils.getUriForFile(activity, file))
                            } else {
                                collectFileUris(file, attachUrls)
                            }
                        }
                    }

                    // 파일 공유 실행
                    shareMultiple(attachUrls)
                }
            }
        }
    }

    /**
     * Mirrors a local folder tree under targetDir, reusing or creating a same-named Drive folder
     * at each level. An exception from findOrCreateFolder propagates to the loop in
     * onDriveFileReady, which abandons the rest of that selected item.
     */
    private fun uploadDirToDrive(
        targetDir: com.google.api.services.drive.model.File,
        dir: File
    ) {
        // 클라우드에 동일한 이름의 폴더를 생성하고
        val newFolder = DriveServiceHelper.getInstance().findOrCreateFolder(targetDir, dir.name)
        // 폴더에 포함된 파일들을 업로드 한다
        val files = dir.listFiles() ?: return
        for (file in files) {
            // 하위 폴더도 동일하게 처리하고
            if (file.isDirectory) {
                uploadDirToDrive(newFolder, file)
            } else {
                uploadFileToDrive(newFolder, file)
            }
        }
    }

    /**
     * createFolderV2 is called with autorename true, so a folder name that already exists in
     * Dropbox produces a renamed new folder rather than reusing the old one. The children then go
     * into that new folder.
     */
    private fun uploadDirToDropbox(
        targetDir: FolderMetadata,
        dir: File
    ) {
        val path = targetDir.pathLower + "/" + dir.name
        val newFolder = DbxUserClient.getClient().files().createFolderV2(path, true)
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                uploadDirToDropbox(newFolder.metadata, file)
            } else {
                uploadFileToDropbox(newFolder.metadata, file)
            }
        }
    }

    /**
     * Holds the created target document; its onComplete deletes that document whenever
     * copyWithProgress calls it.
     */
    class FileCopyCallback(private val docFile: DocumentFile) : VoidCallback {
        override fun onComplete() {
            docFile.delete()
        }
    }

    /**
     * targetDir is the local source and dir the destination; subfolders are mirrored with
     * createDirectory, and one that cannot be created (null) is skipped with its whole subtree.
     */
    private fun copyDirToDocument(
        targetDir: File, dir: DocumentFile
    ) {

        val files = targetDir.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                dir.createDirectory(file.name)?.let {
                    copyDirToDocument(file, it)
                }
            } else {
                copyFileToDocument(file, dir)
            }
        }

    }

    /**
     * targetDir is the source and dir the destination. mkdir makes only one level, which is enough
     * because the recursion creates each parent before its children.
     */
    private fun copyDirectory(targetDir: File, dir: File) {

        if (!dir.exists()) {
            dir.mkdir()
        }

        // 이동 대상 이름
        val files = targetDir.listFiles() ?: return
        for (file in files) {
            val name = file.name
            val newFile = File(dir, name)
            if (file.isDirectory) {
                copyDirectory(file, newFile)
            } else {
                copyFileOrDir(file, newFile)
            }
        }

    }

    /**
     * Drive upload failures are logged and swallowed, so the caller's loop moves on to the next
     * file.
     */
    private fun uploadFileToDrive(targetDir: com.google.api.services.drive.model.File, file: File) {
        try {
            // 업로드 진행률을 핸들러로 전달하는 스트림
            val stream = CountingInputStream(FileInputStream(file), file.length()).apply {
                // ProgressMonitor posts progress for this counting stream to the handler as
                // message 102, the same code copyFile uses for copied bytes.
                ProgressMonitor.startFullReporter(this, handler, 102)
            }
            // Kept in the copyStream field so code outside this call can reach the stream of the
            // upload in progress.
            copyStream = stream

            DriveServiceHelper.getInstance().uploadFile(
                targetDir,
                copyStream,
                file.name,
                file.length()
            )
        } catch (e: Exception) {
            HLDS.onError(e)
        }
    }



    /**
     * The input stream opens before the try, so a file that cannot be opened throws to the caller,
     * where onRemoteFileReady's per-item catch logs it.
     */
    private fun uploadFileToDropbox(targetDir: FolderMetadata, file: File) {
        val istream = FileInputStream(file)
        var byteRead: Long = 0
        val fileTask = DbxUserClient
            .getClient()
            .files()
            .uploadBuilder(targetDir.pathLower + "/" + file.name).apply {
                // Autorename keeps an existing Dropbox file by giving the upload a new name
                // instead of overwriting it.
                withAutorename(true)
                // 수정일 동기화
                withClientModified(Date(file.lastModified()))
            }
        try {
            copySource = fileTask.start()
            copySource?.let {
                val metaData = it.uploadAndFinish(
                    istream,
                    object : IOUtil.ProgressListener {
                        override fun onProgress(newValue: Long) {
                            // The listener gets cumulative byte totals and the handler wants
                            // deltas: callbacks of 300 then 800 send messages carrying 300 and
                            // 500.
                            val progress = (newValue - byteRead).toInt()
                            Message.obtain(handler, 102, progress, 0).sendToTarget()
                            byteRead = newValue
                        }
                    })
            }
        } catch (e: Exception) {
            HLDS.logDebug("ExplorerBaseFragment", "dropbox upload start")
            HLDS.onError(e)
        } finally {
            istream.close()
            // Closes both the local stream and the upload held in copySource, whether the upload
            // finished or failed.
            copySource?.close()
        }
    }

    /**
     * Deletes one entry only. Removable storage below API 29 goes through its DocumentFile, and
     * anything else uses File.delete, which fails on a non-empty directory, so deleteTree empties
     * folders first.
     */
    private fun deleteRecursively(file: File): Boolean {

        // 삭제 대상 파일이 외부 SD 저장소 위치라면 처리 필요
        return if (Utils.isRemovableStoragePath(file.path) && Build.VERSION.SDK_INT < 29) {
            StorageAccessUtils.findDocumentFile(containerActivity, file, file.isDirectory).delete()
        } else {
            file.delete()
        }
    }

    // 하위 항목을 먼저 삭제한 뒤 폴더 자신을 삭제
    private fun deleteTree(file: File): Boolean {
        // A plain file is deleted directly and, on success, dropped from the cached category
        // lists.
        if (file.isFile) {
            val deleted = deleteRecursively(file)
            if (deleted) {
                removeFromLists(file)
            }
            return deleted
        }
        // result stays true only if every deletion below succeeds, but the walk goes on after a
        // failure so as much as possible is removed.
        var result = true
        val files = file.listFiles()
        if (files != null) {
            for (f in files) {
                if (f.isFile) {
                    val deleted = deleteRecursively(f)
                    if (deleted) {
                        removeFromLists(f)
                    }
                    result = result and deleted
                } else {
                    // The recursive call already tries to delete the subfolder itself; the exists
                    // check retries it only if it is still there.
                    result = result and deleteTree(f)
                    if (f.exists()) {
                        result = result and deleteRecursively(f)
                    }
                }
            }
        }
        // Kotlin's and does not short-circuit, so the folder itself is still attempted when a
        // child failed, and the result is false in that case.
        return deleteRecursively(file) and result
    }

    /**
     * Removes entries with exactly this path from all four cached category lists, so deleted files
     * no longer appear in the category views; lists not yet loaded are skipped.
     */
    private fun removeFromLists(file: File) {
        musicItems?.removeAll((musicItems
                                                       ?.filter { it.path == (file.path)
                                                       }) ?: emptyList())
        videoItems?.removeAll((videoItems
                                                      ?.filter { it.path == (file.path)
                                                      }) ?: emptyList())
        imageItems?.removeAll((imageItems
                                                     ?.filter { it.path == (file.path) }) ?: emptyList())
        documentItems?.removeAll((documentItems
                                             ?.filter { it.path == (file.path) }) ?: emptyList())
    }


    /**
     * Copies through file channels in chunks of at most 1 MiB, sending message 102 with each
     * chunk's byte count. A 2.5 MiB file goes as 1 MiB, 1 MiB and 0.5 MiB, then transferFrom
     * returns 0 and the loop ends. An empty source gives a chunk size of 0, so it stops at once
     * and leaves an empty destination.
     */
    private fun copyFile(src: File, dst: File) {
        var fcin: FileChannel? = null
        var fcout: FileChannel? = null
        var size: Long
        var position: Long = 0
        try {
            fcin = FileInputStream(src).channel
            fcout = FileOutputStream(dst).channel
            size = Math.min(1024 * 1024.toLong(), fcin.size())
            // Polled before every chunk, so clearing the copying state stops the copy between
            // chunks.
            while (isCopying()) {
                val copied = fcout.transferFrom(fcin, position, size)
                if (copied <= 0) {
                    break
                }
                position += copied
                val msg = Message.obtain(handler, 102, copied.toInt(), 0)
                msg.sendToTarget()
            }
            // When copyState is 104 after the loop, the partly written destination is deleted.
            if (copyState == 104 && dst != null) {
                dst.delete()
            }
        } catch (e: Exception) {
            HLDS.onError(e)
            // A failed copy posts message 104 to the handler after logging.
            handler.sendEmptyMessage(104)
        } finally {
            fcin?.close()
            fcout?.close()
        }
    }

    ///////////////
    private fun copyFileToDocument(file: File, dir: DocumentFile) {
        // 새로만들 파일의 유형
        val mimeType = Utils.mimeTypeMap[file.extension]
        // 대상 디렉토리에 파일을 생성하고
        dir.createFile(mimeType ?: "application/octet-stream", file.name)?.let { targetFile ->
            // 새로 파일에 쓰기 위한 Output 스트림
            val ostream: OutputStream? = HLDS.getAppContext()
                .getContentResolver()
                .openOutputStream(targetFile.uri)

            // 기존에 파일에서 읽기 위한 Input 스트림 생성
            val istream: InputStream = FileInputStream(file)

            // 복제 되는 크기를 계산하여 진행률을 계산
            if (ostream != null) copyWithProgress(
                istream,
                ostream,
                FileCopyCallback(targetFile)
            )
        }
    }


    private fun copyFileOrDir(file: File, newFile: File) {
        // A single entry point so callers need not check whether the source is a file or a folder.
        if (file.isDirectory) {
            copyDirectory(file, newFile)
        } else {
            copyFile(file, newFile)
        }
    }

    /**
     * Builds a playlist from the selected type-500 entries in list order, then appends the tapped
     * entry unless it was already among them or is not audio. With A and B selected, tapping C
     * gives [A, B, C] and tapping B gives [A, B].
     */
    private fun playAudioSelection(info: BrowseEntry) {
        fileAdapter?.run {
            val list: ArrayList<MediaFileItem> = ArrayList<MediaFileItem>()
            // 선택 항목에 현재 항목이 없으면 마지막에 추가
            var addCurrent = true
            for (i in fileItems) {
                if (i.selected && 500 == Utils.getFileType(i.path)) {
                    list.add(LocalTrackItem(i.path))
                    addCurrent = addCurrent && i.path != info.path
                }
            }
            if (addCurrent && 500 == (Utils.getFileType(info.path))) {
                list.add(LocalTrackItem(info.path))
            }
            containerActivity
                ?.getPlayerFragment()?.setPlaylist(list, null)

        }
    }

    /**
     * Sums file lengths recursively and, as a side effect, increments fileCount and folderCount
     * for everything below file, not counting file itself. Callers must reset those counters
     * first, as executeWhenReady does, and an unreadable folder adds 0.
     */
    private fun calculateSize(file: File): Long {
        var size: Long = 0
        val files = file.listFiles()
        if (files != null) {
            for (i in files) {
                if (i.isFile) {
                    size += i.length()
                    fileCount = fileCount + 1
                } else {
                    size += calculateSize(i)
                    folderCount = folderCount + 1
                }
            }
        }
        return size
    }

    /**
     * Opens the file in another app through a content Uri from Utils.getUriForFile, granting read
     * and write. A missing handler shows the choose-application dialog, and any other failure
     * shows the generic error dialog.
     */
    private fun openFile(info: BrowseEntry) {
        val file = File(info.path!!)
        val intent = Intent(Intent.ACTION_VIEW)

        // 파일의 유형을 판별
        val mimeType: String? = Utils.getMimeType(info.path)
        val uri = Utils.getUriForFile(getActivity(), file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, mimeType)

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // 연결된 어플리케이션이 없습니다.
            CommonMsgDialog(containerActivity).apply {
                setDialogTitle(HLDS.getStringById(R.string.dialog_explorer_choose_application))
                setMessage(HLDS.getStringById(R.string.dialog_explorer_choose_application_error))
                show()
            }
        } catch (e: Exception) {
            CommonMsgDialog(containerActivity).apply {
                setDialogTitle(HLDS.getStringById(R.string.error))
                setMessage(HLDS.getStringById(R.string.unknown_error))
                show()
            }
        }
    }

    /**
     * 특정 경로의 하위 파일, 폴더 목록을 가져온다
     *
     * @param   path    리스트를 가져올 파일, 디렉토리 경로
     * @return  해당 경로의 하위 파일 리스트 반환
     */

    private fun listFiles(path: File): ArrayList<BrowseEntry> {
        // 현재 디렉토리를 지정하기 위해 책갈피
        currentDir = path

        // Row 0 of the result is always the parent entry, and the click handler and
        // notifyContainer rely on that position.
        val pathsArray = ArrayList<BrowseEntry>()

        // 해당 경로의 상위 디렉토리를 가져온다

        // 최상위 디렉토리는 "/storage" 가 최상위임
        var parentDirPath: String? = null
        // At the directory Environment.getExternalStorageDirectory returns, or at "/storage", the
        // parent path stays null, which the click handler and notifyContainer treat as a cue to
        // call refreshParentList. Paths are compared as plain strings.
        if (path.path != Environment.getExternalStorageDirectory().toString()) {
            if (path.path != "/storage") {
                parentDirPath = path.parent
            }
        }

        pathsArray.add(BrowseEntry(HLDS.getStringById(R.string.goto_parent_directory), parentDirPath))

        // 해당 경로의 하위 파일 목록
        val files = path.listFiles()
        // 파일 정렬 적용
        val fileType: Int = sortType
        // Sorted by the shared sortType before hidden entries are filtered; a null array from an
        // unreadable folder is passed through and yields only the parent row.
        FileUtils.sortFiles(files, fileType)

        // 지정 경로의 하위 파일, 디렉토리를 목록에 추가
        if (files != null) {
            for (i in files) {
                // 리스트에 표시
                if (i != null && !i.isHidden) {
                    pathsArray.add(BrowseEntry(i.name, i.path))
                }
            }
        }

        // 스크롤을 위 경로로 올려주는 시간 딜레이
        listView?.postDelayed(
            {
                // Delayed by 100 ms so the scroll back to the top happens after the adapter has
                // taken the new entries.
                listView?.smoothScrollToPosition(0)
            },
            100 // value in milliseconds
        )

        return pathsArray
    }

    /**
     * MediaStore 나 별도의 검색을 통해서 원하는 파일 목록을 조회한다
     *
     * @param   type    파일 유형
     * @return  파일 목록
     */
    private fun queryMediaList(type: Int): ArrayList<BrowseEntry> {
        // Row 0 is a ".." placeholder with an empty path, matching the parent-row slot of folder
        // listings.
        val list = ArrayList<BrowseEntry>()

        // 상위 디렉토리 경로
        list.add(BrowseEntry("..", ""))



        // 미디어 스토어 조회
        val columns = arrayOf(MediaStore.Audio.Media._ID)
        // 501 picks the video collection, 502 the image collection, and any other code, 500
        // included, the audio collection.
        var contentUri = when (type) {
            501 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            502 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val resolver = HLDS.getAppContext().getContentResolver()
        val cursor = resolver.query(contentUri, columns, null, null, null)

        if (cursor?.moveToFirst() == true) {
            do {
                val contentId = cursor.getString(cursor.getColumnIndex(columns[0]))
                val matchUri = Uri.withAppendedPath(contentUri, contentId)
                // Only the _ID column is queried; each row's file path is then resolved from its
                // content Uri.
                val dataPath: String = FileUtils.queryDataPath(matchUri)

                // 경로를 추출 해당 파일의 경로만 리스트에 담음
                val file = File(dataPath)
                // Entries whose length is 0, which covers files missing on disk, are dropped. So
                // are files whose name-derived type code differs from the requested one.
                if (file.length() > 0 && Utils.getFileType(file.name) == type) {
                    list.add(BrowseEntry(file.name, dataPath))
                }
            } while (cursor.moveToNext())
        }
        // A null or empty cursor leaves the list holding only the ".." row.
        cursor?.close()

        BrowseEntry.sortEntries(list, sortType)
        return list

    }


    /**
     * 상위 디렉토리로 이동
     */
    override fun notifyContainer() {
        // 첫 번째 항목은 상위 디렉토리 경로로 고정
        val item = fileAdapter?.getItem(0) as BrowseEntry
        // 조건 체크
        item.path?.let { path ->
            File(path).apply {
                // Relists the parent and pops one navigation item, unless the parent is "/storage"
                // or the path is null, in which case refreshParentList takes over.
                if (absolutePath != "/storage") {
                    fileAdapter?.setFileData(this@ExplorerFragment3.listFiles(this))
                    removeLastExplorerNavigationBarText()
                } else {
                    refreshParentList()
                }
            }
        } ?: refreshParentList()
    }


    override fun loadFileList() {
        // Each category list is queried only while its field is null, each on its own thread; when
        // a query finishes, message 10002 is posted with the type code in arg1.
        if (!hasStoragePermission()) return // 처리한 경우 빠져나감
        // 최초 파일 로드가 된 이후 따로 시도하지 않음
        if (musicItems == null) {
            Thread {
                musicItems = queryMediaList(500)
                Message.obtain(handler, 10002, 500, 0).sendToTarget()
            }.start()
        }

        if (videoItems == null) {
            Thread {
                videoItems = queryMediaList(501)
                Message.obtain(handler, 10002, 501, 0).sendToTarget()
            }.start()
        }

        if (imageItems == null) {
            Thread {
                imageItems = queryMediaList(502)
                Message.obtain(handler, 10002, 502, 0).sendToTarget()
            }.start()
        }

        if (documentItems == null) {
            Thread {
                documentItems = buildRootEntries()
                Message.obtain(handler, 10002, 503, 0)
                    .sendToTarget()
            }.start()
        }
    }

    /**
     * Relists the folder last shown, which keeps the user in place after a copy, delete or new
     * folder.
     */
    override fun refreshFileList() {
        currentDir?.let { dir ->
            fileAdapter?.setFileData(listFiles(dir))
        }
    }

    override fun onReady() {
    }



    
    /**
     * With exactly one selection a file is shared directly, and a single selected folder shares
     * nothing. Two or more selections go through executeWhenReady and shareSelected, which applies
     * the 1000-file limit.
     */
    override fun shareFiles() {
        fileAdapter?.run {
            // 1개만 선택된 경우 추가적으로 처리
            var cnt = 0
            lateinit var lastInfo: BrowseEntry
            for (info in fileItems) {
                if (info.selected) {
                    cnt++
                    lastInfo = info
                }
            }
            if (cnt == 0) {
                return
            }
            if (cnt == 1) {
                val toShare = File(lastInfo.path)

                // 해당항목이 폴더가 아닐 때 공유 이벤트 발송
                if (toShare.isFile) {
                    containerActivity?.let { activity ->
                        // 공유 실행
                        shareUri(Utils.getUriForFile(activity, toShare))
                    }
                }
            } else {
                executeWhenReady(object : VoidCallback {
                    override fun onComplete() {
                        this@ExplorerFragment3.shareSelected()
                    }
                })
            }
        }

    }

    /**
     * Copies each selected row into documentFile on a background thread, mirroring folders with
     * createDirectory.
     */
    override fun startDocumentFileCopy() {
        Thread {
            fileAdapter?.let { adapter ->
                fileCopyStart()
                for (i in adapter.fileItems) {
                    if (i.selected) {
                        val file = File(i.path)
                        if (file.isDirectory) {
                            documentFile?.let {
                                it.createDirectory(file.name)?.let {
                                    copyDirToDocument(file, it)
                                }
                            }
                        } else {
                            documentFile?.let { copyFileToDocument(file, it) }
                        }
                    }
                }
            }
        }.start()
    }

    override fun onOperationFinished() {

    }

    /**
     * Copies the selected items into the picked folder (currentPath) on a background thread.
     */
    override fun startLocalCopy() {
        // Called before the thread starts so isCopying is already true when the loop first checks
        // it.
        fileCopyStart()
        Thread {
            // 임시 폴더를 생성
            val tempDir = File(currentPath)
            if (!tempDir.exists()) tempDir.mkdirs()
            // 파일 임시폴더로 복제
            fileAdapter?.let { f ->
                for (i in f.fileItems) {
                    // Checked per item, so once copying stops, the remaining selected items are
                    // skipped.
                    if (this.isCopying() && i.selected) {
                        val file = File(i.path)
                        var newFile =
                            File(currentPath, file.name)
                        // 이름이 겹치는 파일명이 있다면 마지막 '사본'을 붙힘
                        if (file == newFile) {
                            // The names only clash when the destination equals the source, that
                            // is, when copying into the same folder. "a.txt" becomes "a" +
                            // copy_postfix + ".txt", and a folder gets only the postfix because
                            // isFile is false for it.
                            var newName =
                                newFile.nameWithoutExtension + HLDS.getStringById(R.string.copy_postfix)
                            if (newFile.isFile) {
                                newName += "." + newFile.extension
                            }
                            newFile =
                                File(currentPath, newName)
                        }
                        copyFileOrDir(file, newFile)
                    }
                }
            }
        }.start()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView must be set before refreshNavigationStyle and the later setupListView use it.
        rootView = view

        refreshNavigationStyle()
    }


    /**
     * Resets and recomputes totalSize, fileCount and folderCount over the selection, then runs
     * callback on the calling thread. A 10-byte file plus a folder whose one subfolder holds two
     * 5-byte files gives totalSize 20, fileCount 3 and folderCount 2. The callback is skipped when
     * there is no adapter.
     */
    override fun executeWhenReady(callback: VoidCallback) {
        totalSize = 0L
        fileCount = 0
        folderCount = 0
        fileAdapter?.let { adapter ->
            for (i in adapter.fileItems) {
                if (i.selected) {
                    val file = File(i.path)
                    // 기본 문서경로에 복사 및 백업을 시도하려는 경우 중지
                    if (file.isDirectory && i.path == pathTempDoc) {
                        handler.sendEmptyMessage(104)
                        return
                    }

                    if (file.isDirectory) {
                        totalSize = totalSize + calculateSize(file)
                        folderCount = folderCount + 1
                    } else {
                        totalSize = totalSize + file.length()
                        fileCount = fileCount + 1
                    }
                    HLDS.logDebug("ExplorerBaseFragment", "file size2 " + totalSize)
                }
            }
            callback.onComplete()
        }

    }

    override fun deleteItem(info: BrowseEntry)
            : Boolean {
        // deleteTree empties folders bottom-up, because deleteRecursively removes only one entry
        // at a time.
        return deleteTree(File(info.path))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached views, which belong to the hierarchy just destroyed.
        clearCache()
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // Every activity result, whatever its request and result codes, refreshes the parent list.
        containerActivity?.addListener(object :
                                                   ContainerActivity.ActivityResultListener {
            override fun onActivityResultReceived(
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
                context: ContainerActivity,
            ) {

                refreshParentList()
            }
        }
        )
        // The list is set up after onViewCreated, so rootView is already assigned.
        setupListView()
    }

    /**
     * Each selected item uploads inside its own try, so one failure does not stop the rest.
     * Message 103 is sent after the loop even if items failed, but not when there is no adapter.
     */
    override fun onDriveFileReady(targetDir: com.google.api.services.drive.model.File) {
        Thread {
            fileAdapter?.let { adapter ->
                fileCopyStart()
                for (i in adapter.fileItems) {
                    try {
                        if (i.selected) {
                            val file = File(i.path)
                            if (file.isDirectory) {
                                uploadDirToDrive(targetDir, file)
                            } else {
                                uploadFileToDrive(targetDir, file)
                            }
                        }
                    } catch (e: Exception) {
                        HLDS.onError(e)
                    }
                }
                handler.sendEmptyMessage(103)
            }
        }.start()
    }

    /**
     * Same flow as onDriveFileReady but for Dropbox: a per-item try, then message 103 once all
     * selected items have been tried.
     */
    override fun onRemoteFileReady(targetDir: FolderMetadata) {
        Thread {
            fileAdapter?.let { f ->
                fileCopyStart()
                for (i in f.fileItems) {
                    try {
                        if (i.selected) {
                            val file = File(i.path)
                            if (file.isDirectory) {
                                uploadDirToDropbox(targetDir, file)
                            } else {
                                uploadFileToDropbox(targetDir, file)
                            }
                        }
                    } catch (e: Exception) {
                        HLDS.onError(e)
                    }
                }
                handler.sendEmptyMessage(103)
            }
        }.start()
    }

    /**
     * True when any row of the listing is selected.
     */
    override fun hasSelectedItems(): Boolean {
        return fileAdapter?.fileItems?.any { it.selected } ?: false
    }

    /**
     * Looks up ids through viewCache; a null result is not remembered as found, so a missing id is
     * searched again on each call, and null is returned while the fragment has no view.
     */
    override fun findView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()

        var result = viewCache?.get(id)
        if (result == null) {
            view?.let { view ->
                result = view.findViewById(id)
                viewCache?.set(id, result)
            } ?: return null
        }
        return result
    }

    /**
     * Nothing happens, and no message is sent, when no folder has been listed or the name already
     * exists. Otherwise the mkdirs result is sent as the obj of message 108.
     */
    override fun createDirectory(name: String) {
        currentDir?.let { dir ->
            val newDir = File(dir, name)

            if (!newDir.exists()) {
                // 결과를 디렉토리 생성 후 핸들러로 전송
                val result = newDir.mkdirs()
                Message.obtain(handler, 108, result).sendToTarget()
            }
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu, v: View,
        menuInfo: ContextMenu.ContextMenuInfo?,
    ) {
        // Inflates context_menu_explorer into the menu; nothing is added while the fragment has no
        // activity.
        val inflater = activity?.menuInflater
        inflater?.inflate(R.menu.context_menu_explorer, menu)
    }

    override fun clearCache() {
        viewCache?.clear()
    }

    /**
     * Compares path strings, so an equivalent path spelled differently does not match pathTempDoc.
     */
    fun isTempDocDir(): Boolean {
        return currentDir?.path == pathTempDoc
    }
}
