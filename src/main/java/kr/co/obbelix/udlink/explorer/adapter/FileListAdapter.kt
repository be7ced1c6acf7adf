/*
 * Backs an explorer view with one of two data sets. One is a flat list of BrowseEntry rows from
 * setFileData. The other is a list of FileEntry levels from setFolderData, whose last element's
 * children are the rows. When folder data is set it takes precedence in getCount and getItem, and
 * setFileData does not clear it. The per-row helpers for names, sizes, checks and thumbnails all
 * go through getItem and branch on FileEntry or BrowseEntry.
 */
package kr.co.obbelix.udlink.explorer.adapter

import android.text.TextUtils
import android.widget.BaseAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dropbox.core.v2.files.FileMetadata
import java.io.File
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.media.FileEntry
import kr.co.obbelix.udlink.util.Utils

abstract class FileListAdapter : BaseAdapter() {

    private var fileList: ArrayList<BrowseEntry>? = null
    var folderItems: ArrayList<FileEntry>? = null
        private set
    var selectionMode = false
        private set
    /**
     * Set by both setters from keepPageVisiblePosition. Only setAllChecked reads it, and when it
     * is true row 0 is left unchecked.
     */
    var skipFirst = true
        private set

    /**
     * Returns "" for positions past the end and for items of any other type.
     */
    fun getItemName(i: Int): String {
        val item = getItem(i)
        return if (item != null) {
            when (item) {
                is FileEntry -> item.name
                is BrowseEntry -> item.name
                else -> ""
            }
        } else ""
    }

    /**
     * Only model sections 502 and 501 get a real thumbnail. A DbxFile with metadata loads through
     * Picasso. Otherwise the URI is taken from a Drive thumbnail link, a BrowseEntry path, or the
     * entry's document URI, in that order.
     */
    fun loadThumbnail(
        i: Int,
        modelSection: Int,
        loadingId: Int,
        imageView: ImageView
    ) {
        val item = getItem(i)
        // only these categories show a thumbnail
        if (modelSection == 502 || modelSection == 501) {
            if (item is DbxFile && item.getItem() != null) {
                val dbxUri = DbxPicassoRequestHandler.uriFor(item.getItem() as FileMetadata)
                val builder = DbxPicassoHolder.getPicasso()
                    .load(dbxUri)
                builder.placeholder(loadingId)
                builder.into(imageView)
                return
            }
            var uri = ""
            if (item is DriveFile) {
                val df: DriveFile = item
                val thumbnailLink = df.driveFile?.thumbnailLink
                if (thumbnailLink != null) uri = thumbnailLink
            } else if (item is BrowseEntry) {
                val path = item.path
                if (path != null) {
                    uri = path
                } else {
                    val doc = item.document
                    if (doc != null) uri = doc.uri.toString()
                }
            }
            // When no URI is found, control falls through to the loadingId fallback below.
            if (!TextUtils.isEmpty(uri)) {
                Glide.with(imageView)
                    .load(uri)
                    .placeholder(loadingId)
                    .centerCrop()
                    .into(imageView)
                return
            }
        }
        // Shows the loadingId resource itself instead of a thumbnail.
        Glide.with(imageView)
            .load(loadingId)
            .into(imageView)
    }

    /**
     * FileEntry rows store the flag in checked, and BrowseEntry rows store it in selected.
     */
    fun setItemChecked(i: Int, checked: Boolean) {
        val item = getItem(i)
        if (item != null) {
            if (item is FileEntry) item.checked = checked else if (item is BrowseEntry) item.selected = checked
        }
    }

    fun setFolderData(
        fNpis: ArrayList<FileEntry>,
        keepPageVisiblePosition: Boolean = true
    ) {
        skipFirst = keepPageVisiblePosition
        folderItems = fNpis
        notifyDataSetChanged()
    }

    fun setFileData(
        fNpis: ArrayList<BrowseEntry>,
        keepPageVisiblePosition: Boolean = true,
        isSelectMode: Boolean = false
    ) {
        skipFirst = keepPageVisiblePosition
        fileList = fNpis
        selectionMode = isSelectMode
        notifyDataSetChanged()
    }

    /**
     * Example: with skipFirst true, three rows and bCheck true, row 0 becomes false and rows 1 and
     * 2 become true. If both data sets are set, both are updated. Folder data needs at least one
     * level, since last() throws on an empty list.
     */
    fun setAllChecked(bCheck: Boolean) {
        var i = 0
        var iSize: Int
        if (folderItems != null) {
            // folder data shows the children of the last level
            val children = folderItems!!.last().children
            iSize = children.size
            while (i < iSize) {
                children[i].checked = if (i == 0 && skipFirst) false else bCheck
                i++
            }
        }
        if (fileList != null) {
            i = 0
            iSize = fileList!!.size
            while (i < iSize) {
                fileList!![i].selected = if (i == 0 && skipFirst) false else bCheck
                i++
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Drive entries use their metadata size. Other entries use the file length at their path, or
     * else the document's length. A size of zero, such as File.length() for a missing file, yields
     * "".
     */
    fun getItemSize(i: Int): String {

        var fileSize = 0L
        val item = getItem(i)
        if (item != null) {
            if (item is FileEntry) {
                fileSize = item.getSize()
            } else if (item is BrowseEntry) {
                fileSize = 0
                if (item is DriveFile) {
                    // The driveFile!! requires a DriveFile row to carry its metadata.
                    fileSize = (item as DriveFile).driveFile!!.getSize() ?: 0L
                } else {
                    val path = item.path
                    if (path != null) {
                        fileSize = File(path).length()
                    } else {
                        val documentFile = item.document
                        if (documentFile != null) {
                            fileSize = documentFile.length()
                        }
                    }
                }
            }
        }
        return if (fileSize > 0) Utils.formatSize(fileSize.toDouble()) else ""
    }

    /**
     * Returns a new empty list when no file data is set, so changes made to that list are not
     * kept.
     */
    val fileItems: ArrayList<BrowseEntry>
        get() = fileList ?: ArrayList<BrowseEntry>()

    override fun getCount(): Int {
        // Folder data wins over file data whenever both are set.
        if (folderItems != null) return folderItems!!.last().children.size else if (fileList != null) return fileList!!.size
        return 0
    }

    override fun getItem(position: Int): Any? {
        // Positions at or past the count return null.
        if (position < getCount()) {
            if (folderItems != null) {
                return folderItems!!.last().children[position]
            } else if (fileList != null) {
                return fileList!![position]
            }
        }
        return null
    }

    /**
     * A FileEntry is selectable only when it is not a folder, but a BrowseEntry is selectable only
     * when it is a directory.
     */
    fun isItemSelectable(i: Int): Boolean {
        val item = getItem(i)
        if (item != null) {
            if (item is FileEntry) return !item.getIsFolder()
            if (item is BrowseEntry) return item.isDirectory
        }
        return false
    }

    fun isItemChecked(i: Int): Boolean {
        val item = getItem(i)
        if (item != null) {
            if (item is FileEntry) return item.checked else if (item is BrowseEntry) return item.selected
        }
        return false
    }

    /**
     * The row position doubles as the item id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Re-sorts only file data, storing the list that sortKeepingParentFirst returns. Folder data
     * keeps its order.
     */
    fun setSortType(sortType: Int) {
        fileList?.let {
            fileList = BrowseEntry.sortKeepingParentFirst(it, sortType)
        }
        notifyDataSetChanged()
    }
}
