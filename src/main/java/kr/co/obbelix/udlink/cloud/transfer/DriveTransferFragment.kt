/*
 * Copies selected Google Drive items into a storage-framework folder, a local directory, another
 * Drive folder or a Dropbox folder, and also trashes items, creates folders and queues selected
 * items for playback. Each copy entry point reads the selected entries of fileAdapter on a new
 * thread and walks folders recursively through DriveServiceHelper.listFolder, copying files as it
 * goes. Results reach the UI as handler messages: 10001 carries an exception, 103 follows a Drive
 * or Dropbox copy, 102 carries upload progress and 108 reports folder creation. executeWhenReady
 * must finish first, since it fills fileCount, totalSize and folderCount.
 */
package kr.co.obbelix.udlink.cloud.transfer

import android.os.Message
import androidx.documentfile.provider.DocumentFile
import com.google.api.services.drive.model.File
import com.dropbox.core.v2.files.FolderMetadata
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.dialog.ProgressDialog2
import kr.co.obbelix.udlink.audioplayer.DriveFileTrackItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.backup.drive.item.DirInfo
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

class DriveTransferFragment : BaseExplorerFragment() {
    /**
     * Recreates folder under parent, then recurses into each subfolder with the new folder as its
     * parent. A failed file copy goes to HLDS.onError and the loop continues, but a failed folder
     * creation or listing propagates to the caller.
     */
    private fun copyFolderToDrive(
        parent: File,
        folder: File,
    ) {
        val helper = DriveServiceHelper.getInstance()
        val newFolder = helper.createFolder("", folder.name, parent)
        val result = helper.listFolder(folder)
        val list = result.files

        for (file in list) {
            if (DriveServiceHelper.isFolder(file)) {
                copyFolderToDrive(newFolder, file)
            } else {
                try {
                    helper.copyFile(file, newFolder)
                } catch (e: Exception) {
                    HLDS.onError(e)
                }
            }
        }
    }

    /**
     * Copies the children of parent into folder; the caller creates folder itself, so only the
     * contents are written here. A subfolder whose createDirectory returns null is skipped along
     * with everything inside it.
     */
    private fun copyFolderToDocument(
        parent: File,
        folder: DocumentFile,
    ) {
        val result = DriveServiceHelper.getInstance().listFolder(parent)

        for (file in result.files) {
            if (DriveServiceHelper.isFolder(file)) {
                val newFolder = folder.createDirectory(file.name)

                if (newFolder != null) {
                    copyFolderToDocument(file, newFolder)
                }
            } else {
                copyFileToDocument(file, folder)
            }
        }
    }

    /**
     * Creates the directory named after parent inside path, then recurses with that directory's
     * path. mkdirs runs only when the directory is missing, so copying into an existing tree of
     * the same name merges into it.
     */
    private fun copyFolderToLocal(
        parent: File,
        path: String,
    ) {
        val folder = childOf(path, parent.name)

        if (!folder.exists()) {
            folder.mkdirs()
        }

        val result = DriveServiceHelper.getInstance().listFolder(parent)

        for (file in result.files) {
            if (DriveServiceHelper.isFolder(file)) {
                copyFolderToLocal(file, folder.path)
            } else {
                copyFileToLocal(file, folder.path)
            }
        }
    }

    /**
     * The download is opened before the target document is created. Nothing is copied when
     * createFile or either stream returns null.
     */
    private fun copyFileToDocument(
        file: File,
        folder: DocumentFile,
    ) {
        val inputStream = DriveServiceHelper.getInstance().downloadFile(file)
        val newFile = folder.createFile(file.mimeType, file.name)

        if (newFile != null) {
            val outputStream =
                HLDS
                    .getAppContext()
                    .contentResolver
                    .openOutputStream(newFile.uri)

            if (inputStream != null && outputStream != null) {
                copyWithProgress(inputStream, outputStream, object : VoidCallback {
                    override fun onComplete() {
                        newFile.delete()
                    }
                })
            }
        }
    }

    private fun copyFileToLocal(
        file: File,
        path: String,
    ) {
        val inputStream = DriveServiceHelper.getInstance().downloadFile(file)
        val target = childOf(path, file.name)
        // Opening the stream creates target, or truncates an existing file of the same name,
        // before the input stream is checked for null.
        val outputStream = target.outputStream()

        if (inputStream != null) {
            copyWithProgress(inputStream, outputStream, object : VoidCallback {
                override fun onComplete() {
                    target.delete()
                }
            })
        }
    }

    /**
     * Resolves name inside path and refuses any name whose canonical parent is not path itself.
     * Example: path "/sdcard/Music" with "a.mp3" passes; "../x" resolves under "/sdcard" and
     * "sub/a" under "/sdcard/Music/sub", so both throw IOException.
     */
    private fun childOf(
        path: String,
        name: String,
    ): java.io.File {
        val baseDir = java.io.File(path, ".").canonicalFile
        val target = java.io.File(path, name)
        if (target.canonicalFile.parentFile != baseDir) {
            throw java.io.IOException("Invalid file name: $name")
        }
        return target
    }

    override fun bindContainer(ejectType: DiscMode) {
        // do nothing
    }

    override fun onOperationFinished() {
        // do nothing
    }

    override fun onReady() {
        // do nothing
    }

    /**
     * Returns a fixed DriveFile built from ".." and a constant; no free space is measured.
     */
    override fun checkLocalCopySpace(): CloudItem {
        return DriveFile("..", "UDLINK_ROOT_PATH")
    }

    /**
     * Compares the shown file's id with the last entry of pathStack. If that entry is not a
     * DriveFile and getFile() has no id, both sides are null and this returns true.
     */
    override fun hasSelectedItems(): Boolean {
        val last = pathStack.last()
        val parent = last as? DriveFile
        val current = driveFile?.id

        return current == parent?.gdFile?.id
    }

    /**
     * Does nothing, not even fileCopyStart, when documentFile or fileAdapter is null. Each
     * top-level folder is created here and its contents are filled by copyFolderToDocument. Any
     * exception ends the remaining items and goes to HLDS.onError.
     */
    override fun startDocumentFileCopy() {
        Thread {
            val folder = documentFile
            if (folder != null) {
                val adapter =
                    fileAdapter
                        ?: return@Thread

                fileCopyStart()

                try {
                    val items = adapter.fileItems

                    for (item in items) {
                        if (item.selected) {
                            // Assumes every adapter item is a DriveFile; any other type throws
                            // ClassCastException, which the catch below reports.
                            val driveItem = item as DriveFile

                            if (DriveServiceHelper.isFolder(driveItem.gdFile)) {
                                val file = driveItem.gdFile
                                val newFolder = folder.createDirectory(file.name)
                                if (newFolder != null) {
                                    copyFolderToDocument(driveItem.gdFile, newFolder)
                                }
                            } else {
                                copyFileToDocument(driveItem.gdFile, folder)
                            }
                        }
                    }
                } catch (e: Exception) {
                    HLDS.onError(e)
                }
            }
        }.start()
    }

    override fun startLocalCopy() {
        // Unlike startDocumentFileCopy, fileCopyStart runs before the adapter check, so it is
        // called even when there is nothing to copy.
        fileCopyStart()

        val adapter = fileAdapter
            ?: return

        // Every selected item is copied into currentPath. An exception stops the remaining
        // items.
        Thread {
            try {
                val items = adapter.fileItems

                for (item in items) {
                    if (item.selected) {
                        val driveItem = item as DriveFile

                        if (DriveServiceHelper.isFolder(driveItem.gdFile)) {
                            copyFolderToLocal(driveItem.gdFile, currentPath)
                        } else {
                            copyFileToLocal(driveItem.gdFile, currentPath)
                        }
                    }
                }
            } catch (e: Exception) {
                HLDS.onError(e)
            }
        }.start()
    }

    /**
     * Resets the three counters, shows a progress dialog when containerActivity is set, and totals
     * the selection. total counts selected items; count rises at once for files and inside the
     * scan callback for folders. callback and dismiss run when count reaches total, either in a
     * scan callback or in the final check. Example: two selected files and no folders reach count
     * 2 in the loop, so the final check completes.
     */
    override fun executeWhenReady(callback: VoidCallback) {
        fileCount = 0
        totalSize = 0
        folderCount = 0

        val adapter = fileAdapter
        if (adapter != null) {
            val progressDialog =
                containerActivity?.let {
                    ProgressDialog2(it).apply {
                        show()
                    }
                }

            var total = 0

            // 선택된 파일과 폴더 개수 계산
            val items = adapter.fileItems
            for (item in items) {
                if (item.selected) {
                    total++
                }
            }

            // 하나씩 진행
            var count = 0

            for (item in items) {
                if (item.selected) {
                    if ((item as DriveFile).isDirectory) {
                        val root = item.gdFile

                        // Selecting the folder currently shown stops the whole pass with message
                        // 104; counters already added stay as they are and callback is not called.
                        if (root.id == driveFile?.id) {
                            progressDialog?.dismiss()
                            handler.sendEmptyMessage(104)
                            return
                        }
                    }

                    if (item.isDirectory) {
                        // 폴더 트리 스캔
                        val dirSize = DirInfo(0, 0, 0)

                        // folderCount grows by one per selected folder, while fileCount adds the
                        // item count the scan gathered for the whole tree.
                        DriveServiceHelper.getInstance().scanFolderTree(item.gdFile, dirSize, object : VoidCallback {
                            override fun onComplete() {
                                // 결과 취합
                                totalSize = totalSize + dirSize.getDirSize()
                                fileCount = fileCount + dirSize.getItemCount()
                                folderCount = folderCount + 1
                                count++

                                // 결과 출력
                                if (count == total) {
                                    callback.onComplete()
                                    progressDialog?.dismiss()
                                }
                            }
                        })
                    } else {
                        // 총 파일 크기 지정
                        totalSize = totalSize + (item.gdFile.getSize() ?: 0L)
                        fileCount = fileCount + 1
                        count++
                    }
                }
            }

            if (count == total) {
                callback.onComplete()
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Moves the item to Drive's trash. The result is true even when trashing throws or info is not
     * a DriveFile; the exception goes out as message 10001.
     */
    override fun deleteItem(info: BrowseEntry): Boolean {
        if (info is DriveFile) {
            try {
                DriveServiceHelper.getInstance().trashFile(info.gdFile)
            } catch (e: Exception) {
                val msg = Message.obtain(handler, 10001, e)
                msg.sendToTarget()
            }
        }

        return true
    }

    override fun shareFiles() {
        // do nothing
    }

    /**
     * Copies the selection into the Drive folder to on a worker thread. Each item has its own try,
     * so a failure is reported as 10001 and the loop goes on; 103 is sent after the loop, and
     * nothing at all when fileAdapter is null.
     */
    override fun onDriveFileReady(to: File) {
        Thread {
            val adapter = fileAdapter

            if (adapter != null) {
                fileCopyStart()

                val items = adapter.fileItems

                for (item in items) {
                    if (item.selected) {
                        val driveItem = item as DriveFile
                        try {
                            if (DriveServiceHelper.isFolder(driveItem.gdFile)) {
                                copyFolderToDrive(to, driveItem.gdFile)
                            } else {
                                DriveServiceHelper.getInstance().copyFile(driveItem.gdFile, to)
                            }
                        } catch (e: Exception) {
                            val msg = Message.obtain(handler, 10001, e)
                            msg.sendToTarget()
                        }
                    }
                }

                handler.sendEmptyMessage(103)
            }
        }.start()
    }

    override fun onRemoteFileReady(targetDir: FolderMetadata) {
        // Drive items are streamed down and uploaded into the Dropbox folder on a worker thread.
        // As in onDriveFileReady, one failed item is reported and the others still copy, and
        // message 103 follows after all of them.
        Thread {
            val adapter = fileAdapter

            if (adapter != null) {
                fileCopyStart()

                for (item in adapter.fileItems) {
                    if (item.selected) {
                        try {
                            copyToDropbox((item as DriveFile).gdFile, targetDir.pathLower)
                        } catch (e: Exception) {
                            Message.obtain(handler, 10001, e).sendToTarget()
                        }
                    }
                }

                handler.sendEmptyMessage(103)
            }
        }.start()
    }

    /**
     * A folder is created in Dropbox (renamed on a clash) and walked; a file is uploaded with the
     * same upload the cloud backup uses, its progress sent as 102 increments.
     */
    private fun copyToDropbox(file: File, path: String) {
        // The target is built by joining the Dropbox path and the Drive name with "/". Children of
        // a folder go under the returned folder's pathLower, so they follow the name Dropbox chose
        // if autorename applied.
        val target = path + "/" + file.name
        if (DriveServiceHelper.isFolder(file)) {
            val folder = DbxUserClient.getClient().files().createFolderV2(target, true).metadata
            for (child in DriveServiceHelper.getInstance().listFolder(file).files) {
                copyToDropbox(child, folder.pathLower)
            }
        } else {
            var uploaded = 0L
            // The progress listener reports running totals, so each message carries the difference
            // from the last one. Example: callbacks at 4000 and 10000 bytes send 4000 and then
            // 6000.
            DriveServiceHelper.getInstance().downloadFile(file).use { input ->
                DbxUserClient.getClient().files().uploadBuilder(target).withAutorename(true)
                    .uploadAndFinish(input) { bytes ->
                        Message.obtain(handler, 102, (bytes - uploaded).toInt(), 0).sendToTarget()
                        uploaded = bytes
                    }
            }
        }
    }

    override fun refreshFileList() {
        // Lists the current folder again, so the new folder shows.
        navigateInto(pathStack.removeAt(pathStack.size - 1))
    }

    override fun loadFileList() {
        // do nothing
    }

    /**
     * Runs on a worker thread. parentName is empty when pathStack has fewer than two entries,
     * otherwise it is the name of the last entry, the same folder the new one is created in.
     * Message 108 carries true when createFolder returned a folder; exceptions, including a failed
     * cast, go out as 10001.
     */
    override fun createDirectory(name: String) {
        Thread {
            try {
                val parent = pathStack.last()
                val parentName =
                    if (pathStack.size < 2) "" else (pathStack[pathStack.size - 1] as DriveFile).gdFile.name

                val folder = DriveServiceHelper.getInstance().createFolder(parentName, name, (parent as DriveFile).gdFile)

                Message.obtain(handler, 108, folder != null).sendToTarget()
            } catch (e: Exception) {
                val msg = Message.obtain(handler, 10001, e)
                msg.sendToTarget()
            }
        }.start()
    }

    /**
     * Builds a play list from selected items that are not directories and whose type code is 500,
     * then appends the tapped item only when its name is not already among them and it passes the
     * same checks. Example: selected a and b, tapped c gives [a, b, c]; tapped a gives [a, b].
     */
    override fun openFile(item: BrowseEntry) {
        val adapter = fileAdapter ?: return

        // 선택된 항목들을 재생 목록에 등록
        val list = ArrayList<MediaFileItem>()
        var newTarget = true

        val allItems = adapter.fileItems

        for (fi in allItems) {
            if (fi.selected && 500 == Utils.getFileType(fi.name)) {
                val file = (fi as DriveFile).gdFile
                if (!fi.isDirectory) {
                    list.add(DriveFileTrackItem(file))

                    if (fi.name.equals(item.name)) {
                        newTarget = false
                    }
                }
            }
        }

        if (newTarget && 500 == Utils.getFileType(item.name) && !item.isDirectory) {
            val file = (item as DriveFile).gdFile

            list.add(DriveFileTrackItem(file))
        }

        // The list goes to the player fragment with null as the second argument; nothing happens
        // when containerActivity or its player fragment is null.
        containerActivity?.playerFragment?.setItems(list, null)
    }

    companion object {
        fun newInstance(): DriveTransferFragment {
            return DriveTransferFragment()
        }
    }
}
