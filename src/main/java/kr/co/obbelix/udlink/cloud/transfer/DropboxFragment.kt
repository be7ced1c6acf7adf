/*
 * Browses a Dropbox account as an explorer screen and acts on the entries selected in fileAdapter.
 * It can download them into currentPath, copy them to another Dropbox folder, delete them, create
 * folders, total their counts and sizes before a transfer, and queue them in the player. Remote
 * calls run on new threads, and each reports back by posting numbered messages to the inherited
 * handler. A local copy goes from startLocalCopy to downloadItem, which walks folders through
 * DbxMusicListTask listings and starts one thread per file. The selection, currentPath, pathStack,
 * remoteFile and the counters all come from the base fragment.
 */
package kr.co.obbelix.udlink.cloud.transfer

import android.os.Message
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.ListFolderResult
import com.dropbox.core.v2.files.Metadata
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.audioplayer.DriveTrackItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.dialog.ProgressDialog2
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback
import java.io.File
import java.io.FileOutputStream

class DropboxFragment : BaseExplorerFragment() {

    override fun onReady() {

    }

    override fun bindContainer(ejectType: DiscMode) {

    }

    override fun loadFileList() {

    }

    override fun checkLocalCopySpace(): CloudItem {
        return DbxFile("..", "UDLINK_ROOT_PATH")
    }

    override fun startDocumentFileCopy() {

    }

    /**
     * Posts fileCopyStart on the calling thread, then does the directory setup and the per-entry
     * dispatch on one background thread; the file transfers themselves run on further threads
     * started by downloadFile.
     */
    override fun startLocalCopy() {
        fileCopyStart();

        Thread(Runnable {
            val localDir = File(currentPath)
            if (!localDir.exists()) {
                localDir.mkdirs();
            }

            val adapter = fileAdapter
            if (adapter != null) {
                for (file in adapter.fileItems) {
                    if (file.selected) {
                        val targetFile = File(currentPath, file.name)
                        var localTargetFile = targetFile
                        // On a name clash the copy_postfix string goes before the extension, so
                        // with an existing "song.mp3" the target becomes "song" + postfix +
                        // ".mp3"; a folder gets no extension. Only one new name is tried.
                        if (targetFile.exists()) {
                            val targetFileName = targetFile.nameWithoutExtension + HLDS.getStringById(R.string.copy_postfix)
                            var finalName = targetFileName
                            if (targetFile.isFile) {
                                finalName += "." + targetFile.extension
                            }

                            localTargetFile = File(currentPath, finalName)
                        }

                        // The cast assumes every adapter entry is a DbxFile.
                        downloadItem((file as DbxFile).item, localTargetFile)
                    }
                }
            }

        }).start()

    }

    private fun downloadItem(metadata: Metadata, target: File) {
        if (metadata is FolderMetadata) {
            downloadFolder(metadata, target)
        } else {
            downloadFile(metadata, target)
        }
    }

    /**
     * Creates the local folder first, then lists the remote folder asynchronously; each child
     * folder recurses with a File under target, and each child file is handed to downloadFile.
     */
    private fun downloadFolder(metadata: Metadata, target: File) {
        val folder = metadata as FolderMetadata
        if (!target.exists()) {
            target.mkdirs();
        }

        DbxMusicListTask(DbxUserClient.getClient(), object : DbxMusicListTask.MusicListCallback {
            // A listing failure is only reported; that branch of the tree is skipped and the other
            // downloads carry on.
            override fun onError(e: java.lang.Exception?) {
                HLDS.onError(e)
            }

            override fun onResult(result: ListFolderResult?) {
                result?.let {
                    it.entries?.let {
                        for (child in it) {
                            val name = child.name

                            val file = File(target, name)
                            if (child is FolderMetadata) {
                                downloadFolder(child, file)
                            } else {
                                downloadFile(child, file)
                            }
                        }
                    }
                }
            }

        }).execute(folder.pathLower)
    }

    /**
     * Runs on its own thread, so the downloads of one folder run at the same time and report
     * progress through the handler independently.
     */
    private fun downloadFile(metadata: Metadata, target: File) {
        Thread(Runnable {
            val fileOutputStream = FileOutputStream(target)

            var totalTransferedBytes = 0L
            // The listener reports a running total, so the change since the last call is sent as
            // message 102; for example, totals of 4096 then 10000 send 4096 and then 5904.
            val callback = IOUtil.ProgressListener { bytesWritten ->
                var incrementBytes = bytesWritten - totalTransferedBytes

                Message.obtain(handler, 102, incrementBytes.toInt(), 0).sendToTarget()

                totalTransferedBytes = bytesWritten
            }

            try {
                val downloader = DbxUserClient.getClient().files().download(metadata.pathLower)
                // The open downloader is stored in the inherited inputResource field; with several
                // files in flight, it holds the one that started last.
                inputResource = downloader
                downloader.use {
                    it.download(fileOutputStream, callback)
                }
            } catch (e: Exception) {
                handler.sendEmptyMessage(104)

                target.delete()

                HLDS.onError(e)
            } finally {
                fileOutputStream.close()
            }
        }).start()
    }

    override fun onDriveFileReady(targetDir: com.google.api.services.drive.model.File) {

    }

    /**
     * Copies are made on the server with autorename, so a name clash in targetDir yields a renamed
     * copy rather than an error.
     */
    override fun onRemoteFileReady(targetDir: FolderMetadata) {
        Thread(Runnable {
            fileAdapter?.let {
                fileCopyStart();

                for (file in it.fileItems) {
                    if (file.selected) {
                        val fromPath = (file as DbxFile).item.pathLower
                        val toPath = targetDir.pathLower + "/" + file.name

                        try {
                            val builder = DbxUserClient.getClient().files().copyV2Builder(fromPath, toPath)
                            builder.withAutorename(true)
                            builder.start()
                        } catch (e: Exception) {
                            HLDS.onError(e)
                        }
                    }
                }

                // Message 103 is posted once after every selected entry has been tried, whether or
                // not each copy succeeded.
                handler.sendEmptyMessage(103)

            }

        }).start()
    }

    override fun onOperationFinished() {
        fileAdapter?.notifyDataSetChanged()
    }

    /**
     * Resets fileCount, totalSize and folderCount, then fills them on a background thread. The
     * callback runs only if every selected entry was measured without error.
     */
    override fun executeWhenReady(callback: VoidCallback) {
        fileCount = 0
        totalSize = 0
        folderCount = 0

        val adapter = fileAdapter
        if (adapter != null) {
            var pd: ProgressDialog2? = null
            if (containerActivity != null) {
                // The dialog is shown only when containerActivity exists; every path that ends the
                // thread dismisses it if it was created.
                pd = ProgressDialog2(containerActivity)
                pd.show()
            }

            for (file in adapter.fileItems) {
                if (file.selected) {
                }
            }

            Thread(Runnable {
                try {
                for (file in adapter.fileItems) {
                    if (file.selected) {

                        val item = file as DbxFile
                        if (item.isDirectory) {
                            val folder = item.item as FolderMetadata
                            // A selected folder that is the remoteFile target itself stops the
                            // whole count with message 104, and the callback is not called.
                            if (folder.pathLower == remoteFile?.pathLower) {
                                handler.sendEmptyMessage(104)
                                pd?.dismiss()
                                return@Runnable
                            }
                        }

                        if (item.isDirectory) {
                            val rootFolder = item.item as FolderMetadata
                            val builder = DbxUserClient.getClient().files().listFolderBuilder(rootFolder.pathLower)
                            builder.withRecursive(true)
                            var result = builder.start()
                            // The entries of every page of the listing are counted. Folders add to
                            // folderCount, and files add to fileCount and their size to totalSize.
                            while (true) {
                                for (child in result.entries) {
                                    if (child is FolderMetadata) {
                                        ++folderCount
                                    } else {
                                        ++fileCount
                                        totalSize += (child as FileMetadata).size
                                    }
                                }
                                // Further pages are fetched with the cursor of the last one. For
                                // example, a page holding two folders and three 100-byte files
                                // adds 2 to folderCount, 3 to fileCount and 300 to totalSize.
                                if (!result.hasMore) {
                                    break
                                }
                                result = DbxUserClient.getClient().files().listFolderContinue(result.cursor)
                            }
                        } else {
                            // A selected file adds its own size, with no listing call.
                            totalSize += (item.item as FileMetadata).size
                            ++fileCount
                        }
                    }
                }
                } catch (e: Exception) {
                    HLDS.onError(e)
                    handler.sendEmptyMessage(104)
                    pd?.dismiss()
                    return@Runnable
                }

                callback.onComplete()

                if (pd != null) {
                    pd.dismiss()
                }

            }).start()
        }
    }

    /**
     * Returns true at once; the deletion runs later on a thread, and any failure goes only to
     * HLDS.onError.
     */
    override fun deleteItem(info: BrowseEntry): Boolean {

        Thread(Runnable {
            try {
                if (info is DbxFile) {
                    val dbxClient = DbxUserClient.getClient().files()
                    dbxClient.deleteV2((info as DbxFile).item.pathLower)
                }
            } catch (e: Exception) {
                HLDS.onError(e)
            }

        }).start()

        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // true when the current folder has the same path as the remote target folder
    override fun hasSelectedItems(): Boolean {
        // When remoteFile is null and the top of pathStack is not a DbxFile folder, both sides are
        // null, so the result is true.
        return remoteFile?.pathLower == ((pathStack.lastOrNull() as? DbxFile)?.item as? FolderMetadata)?.pathLower
    }

    override fun shareFiles() {

    }

    override fun refreshFileList() {
        // Pops the top of pathStack and passes it to navigateInto; if pathStack is empty, removeAt
        // throws IndexOutOfBoundsException.
        navigateInto(pathStack.removeAt(pathStack.size - 1))
    }

    override fun createDirectory(name: String) {

        Thread(Runnable {
            // The parent prefix is the type of the top DbxFile on pathStack, or empty when the
            // stack is empty, which gives "/name".
            val lastNode = pathStack.lastOrNull()
            var parentItem = ""
            if (lastNode != null) {
                parentItem = (lastNode as DbxFile).type;
            }

            val filePath = "$parentItem/$name"

            try {
                val resultObj = DbxUserClient.getClient().files().createFolderV2(filePath)
                // Message 108 carries whether a result came back; any exception goes out as
                // message 10001 with the exception as its object.
                Message.obtain(handler, 108, resultObj != null).sendToTarget()
            } catch (e: Exception) {
                Message.obtain(handler, 10001, e).sendToTarget()
            }

        }).start()

    }

    /**
     * Builds the playlist from the selected non-directory entries whose type code is 500, in
     * adapter order. The tapped item is added at the end only when it qualifies and was not
     * already among them, matched by name.
     */
    override fun openFile(item: BrowseEntry) {
        var isExists = false
        fileAdapter?.run {
            val list = ArrayList<MediaFileItem>()
            for (fileItem in fileItems) {
                if (fileItem.selected) {
                    if (500 == Utils.getFileType(fileItem.name) && !fileItem.isDirectory) {
                        list.add(DriveTrackItem((fileItem as DbxFile).item as FileMetadata))
                        if (item.name == fileItem.name) {
                            isExists = true
                        }
                    }
                }
            }

            if (!isExists && 500 == Utils.getFileType(item.name) && !item.isDirectory) {
                list.add(DriveTrackItem((item as DbxFile).item as FileMetadata))
            }

            // The list goes to the player even when it is empty.
            containerActivity?.playerFragment?.setPlaylist(list, null)
        }
    }

    companion object FACTORY {
        fun create(): DropboxFragment {
            val fragment = DropboxFragment()

            return fragment
        }
    }

}
