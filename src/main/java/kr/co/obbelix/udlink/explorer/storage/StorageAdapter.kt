/*
 * Builds each row of a storage-device list. The row name from the inherited FileListAdapter may be
 * replaced by a readable volume description, and the displayed text then selects an icon and a
 * background. Portrait and landscape use separate icon lookups chosen by the landscape_mode
 * boolean resource, with the same keyword rules.
 */
package kr.co.obbelix.udlink.explorer.storage

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.explorer.adapter.FileListAdapter
import kr.co.obbelix.udlink.util.StorageAccessUtils

/**
 * When legacy is true, names are shown as-is and never passed to the volume-description lookup.
 */
class StorageAdapter(private val legacy: Boolean) : FileListAdapter() {

    companion object

    /**
     * Matching is a case-insensitive substring search, so "Internal SD" and "sdcard1" both take
     * the sd branch; "usb" is tested first, so a name containing both keywords gets the USB icon.
     */
    private fun getPortraitIcon(item: String): Int {
        val lowerCase = item.lowercase()
        return when {
            lowerCase == null -> R.drawable.ic_122_storage_unselected
            lowerCase.contains("usb") -> R.drawable.ic_122_memory_unselected_green
            lowerCase.contains("sd") -> R.drawable.ic_122_sdcard_unselected_yellow
            HLDS.getStringById(R.string.optical_disc_drive) == item -> R.drawable.selector_device_odd
            else -> R.drawable.selector_device_storage
        }
    }

    private fun getLandscapeIcon(item: String): Int {
        val lowerCase = item.lowercase()
        return when {
            lowerCase == null -> R.drawable.ic_122_storage_unselected
            lowerCase.contains("usb") -> R.drawable.selector_usb_memory
            lowerCase.contains("sd") -> R.drawable.ic_122_sdcard_unselected
            HLDS.getStringById(R.string.optical_disc_drive) == item -> R.drawable.selector_device_odd
            else -> R.drawable.selector_device_storage
        }
    }

    private fun getBackgroundRes(item: String): Int {
        val lowerCase = item.lowercase()
        return when {
            // Here "sd" is tested before "usb", so for a name containing both keywords this order
            // decides which background is used.
            lowerCase.contains("sd") -> R.drawable.selector_device_storage_sdcard_bg
            lowerCase.contains("usb") -> R.drawable.selector_device_storage_usb_bg
            HLDS.getStringById(R.string.optical_disc_drive) == item -> R.drawable.selector_device_storage_odd_bg
            else -> R.drawable.selector_device_storage_bg
        }
    }

    /**
     * A recycled convertView still holds the previous row's data, so every view set below must be
     * set on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val _convertView =
                convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_explorer_device_storage, null)

        var name = getItemName(position)

        // The optical-drive test uses the raw name, so that entry keeps its localized label
        // instead of being looked up as a volume.
        val isOpticalDevice = name == HLDS.getStringById(R.string.optical_disc_drive)
        if (!legacy && !isOpticalDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The icon and background below are chosen from this description, not from the raw
            // name.
            name = StorageAccessUtils.getVolumeDescription(parent.context, name)
        }

        val item_storage = _convertView.findViewById<TextView>(R.id.tvStorage)!!
        item_storage.text = name

        val item_icon = _convertView.findViewById<ImageView>(R.id.ivStorage)!!
        item_icon.setImageResource(
                when (_convertView.context.resources.getBoolean(R.bool.landscape_mode)) {
                    true -> getLandscapeIcon(name)
                    else -> getPortraitIcon(name)
                }
        )

        val layoutDevice_bg = _convertView.findViewById<FrameLayout>(R.id.layoutDeviceBg)
        // The null-check lets layouts without layoutDeviceBg keep their default background.
        layoutDevice_bg?.setBackgroundResource(getBackgroundRes(name))

        return _convertView
    }
}
