/*
 * Builds grid cells for a cloud media listing, reusing convertView when one is given. Each call
 * first hides the thumbnail, mask and folder icon, then shows only what the entry needs: a
 * parent-folder cell, a folder icon, or a media thumbnail loaded from Google Drive with Glide or
 * from Dropbox with Picasso. Files without thumbnails clear both loaders and the drawable, because
 * a recycled cell may still hold an earlier image or pending request.
 */
package kr.co.obbelix.udlink.cloud.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dropbox.core.v2.files.FileMetadata
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.util.Utils

/**
 * isVideo only controls the play icon overlay and is fixed for the adapter's lifetime.
 */
class CloudMediaGridAdapter(private val isVideo: Boolean) : FileListAdapterBase() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_cloud_media_grid, null)

        // Clips the cell's children to the view's outline.
        v.clipToOutline = true
        
        val ivMediaView = v.findViewById<ImageView>(R.id.ivMediaView)!!
        // Visibility is reset on every call because a recycled cell keeps the state of the entry
        // it showed before.
        ivMediaView.visibility = View.GONE

        val ivCloudImgMask = v.findViewById<ImageView>(R.id.ivCloudImgMask)!!
        ivCloudImgMask.visibility = View.GONE

        val ivItemDirectory = v.findViewById<ImageView>(R.id.ivItemDirectory)!!
        ivItemDirectory.visibility = View.GONE
        val tvMediaName = v.findViewById<TextView>(R.id.tvMediaName)!!

        // The icon is only ever made visible here, never hidden, so all cells of one adapter share
        // the same overlay state.
        if (isVideo)
            v.findViewById<ImageView>(R.id.ivVideoIcon)!!.visibility = View.VISIBLE

        // The cast requires every list entry to be a BrowseEntry.
        val item = list[position] as BrowseEntry
        when {
            // The '..' entry is treated as the parent link only at position 0; a '..' name
            // elsewhere is shown as a plain name.
            position == 0 && item.name == ".." -> { // back to parent folder
                ivItemDirectory.visibility = View.VISIBLE
                tvMediaName.setText(R.string.goto_parent_directory)
            }
            else -> {
                tvMediaName.setText(item.name)
                when  {
                    item.isDirectory -> {
                        ivItemDirectory.visibility = View.VISIBLE
                    }
                    else -> {
                        ivMediaView.visibility = View.VISIBLE
                        ivCloudImgMask.visibility = View.VISIBLE
                        // thumbnails only for the media types 502 and 501
                        when (Utils.getFileType(item.name)) {
                            502, 501 -> {
                                // Entries of these file types that are neither Drive nor Dropbox
                                // files show the mask but start no load.
                                if (item is DriveFile) {
                                    val file = item.gdFile
                                    Glide.with(ivMediaView)
                                        .load(file.thumbnailLink)
                                        .placeholder(R.drawable.ic_launcher)
                                        .into(ivMediaView)
                                } else if (item is DbxFile) {
                                    val uri = DbxPicassoRequestHandler.uriFor(item.metaData as FileMetadata)
                                    DbxPicassoHolder.getPicasso().load(uri).placeholder(R.drawable.ic_launcher).into(ivMediaView)
                                }
                            }
                            else -> {
                                // Cancelling both Glide and Picasso requests stops an earlier load
                                // for a recycled cell from finishing into this view after it is
                                // cleared.
                                Glide.with(ivMediaView).clear(ivMediaView)
                                DbxPicassoHolder.getPicasso().cancelRequest(ivMediaView)
                                ivMediaView.setImageDrawable(null)
                            }
                        }
                    }
                }
            }
        }
        return v
    }
}
