/*
 * Binds rows of a cloud file browser: each row shows an icon or thumbnail, the name, a size line
 * for files and a background that marks selection. A ".." entry at position 0 is drawn as the link
 * to the parent directory, folders get the folder icon, and files are split by Utils.getFileType
 * into thumbnail, music icon or blank. Thumbnails come through Glide for Drive files and through
 * Picasso with a Dropbox request URI for Dropbox files.
 */
package kr.co.obbelix.udlink.cloud.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dropbox.core.v2.files.FileMetadata
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.drive.DriveFile
import kr.co.obbelix.udlink.dropbox.DbxFile
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler
import kr.co.obbelix.udlink.util.Utils

class CloudMediaAdapter : FileListAdapterBase() {
    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        if (convertView == null) {
            val Inflater = LayoutInflater.from(parent.context)
            // Inflated without a parent, so the root's layout_ attributes are not applied here.
            convertView = Inflater.inflate(R.layout.item_cloud_media_list, null)
        }
        val ivMediaView = convertView!!.findViewById<ImageView>(R.id.ivMediaView)!!
        val tvFileName = convertView.findViewById<TextView>(R.id.tvFileName)!!
        val tvFileInfo = convertView.findViewById<TextView>(R.id.tvFileInfo)!!
        val itemCloudListViewBg = convertView.findViewById<LinearLayout>(R.id.itemCloudListViewBg)!!
        val item = list[position]
        // Only a ".." at the first position counts as the parent link; a ".." anywhere else is
        // shown as a normal entry.
        if (position == 0 && item.name == "..") {
            ivMediaView.setImageResource(R.drawable.ic_item_directory)
            tvFileName.setText(R.string.goto_parent_directory)
            tvFileInfo.text = ""
        } else {
            tvFileName.text = item.name
            if (item.isDirectory) {
                // Loading the icon through Glide also replaces any Glide request left on this
                // recycled view.
                Glide.with(ivMediaView).load(R.drawable.ic_item_directory).into(ivMediaView)
                tvFileInfo.text = ""
            } else {
                when (Utils.getFileType(item.name)) {
                    // file types shown with a thumbnail
                    501, 502 -> {
                        // Drive files load their thumbnail link, Dropbox files go through the
                        // Picasso request handler, and any other entry class leaves the previous
                        // image in place.
                        if (item is DriveFile) {
                            Glide.with(ivMediaView)
                                .load(item.gdFile.thumbnailLink)
                                .placeholder(R.drawable.ic_item_image_light)
                                .centerCrop()
                                .into(ivMediaView)
                        } else if (item is DbxFile) {
                            val pic = DbxPicassoHolder.getPicasso()
                                .load(DbxPicassoRequestHandler.uriFor(item.metaData as FileMetadata))
                            pic.placeholder(R.drawable.ic_60_img)
                            pic.into(ivMediaView)
                        }
                    }
                    // file type shown with the music icon
                    500 -> Glide.with(ivMediaView).load(R.drawable.ic_60_music).into(ivMediaView)
                    else -> {
                        // Cancels pending Glide and Picasso loads and empties the image, so a
                        // recycled row shows nothing from its previous file.
                        Glide.with(ivMediaView).clear(ivMediaView)
                        DbxPicassoHolder.getPicasso().cancelRequest(ivMediaView)
                        ivMediaView.setImageDrawable(null)
                    }
                }
                // Size text is set only for files; directories and the parent link get empty text.
                tvFileInfo.text = Utils.formatSize(item.size.toDouble())
            }
        }
        // Set on every bind so a recycled row does not keep another item's selection colour.
        itemCloudListViewBg.setBackgroundColor(HLDS.getColorById(if (item.selected) R.color.item_explorer_list_selected_bg else R.color.white))
        return convertView
    }
}
