/*
 * Hosts a portrait layout whose swipeable pager pages line up by index with six header titles and
 * six navigation item ids: search, explorer, audio, backup, cloud and settings. onActivityCreated
 * builds the pager adapter once and caches the host activity; until then, calls that go through
 * pagerAdapter do nothing. Pages change either through selectMenu/selectMenuByType or through user
 * swipes, and both paths set the header title from titleResIds and switch to the white, immersive
 * style only on page 2. Views are looked up with findViewById on every use rather than held.
 */
package kr.co.obbelix.udlink.explorer.pager

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.audio.container.AudioContainerFragment
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment
import kr.co.obbelix.udlink.ui.SwipeableViewPager

class PortraitContainerFragment : ContainerFragment(R.layout.fragment_container_portrait) {
    private val tag = "PortraitContainerFragment"

    // Adapter
    private var pagerAdapter: ExplorerPagerAdapter? = null

    // Activity
    private var containerActivity: ContainerActivity? = null

    // Titles
    private val titleResIds: Array<Int> = arrayOf(
        R.string.title_activity_device_search,
        R.string.title_activity_disc_explorer,
        R.string.title_activity_player,
        R.string.title_activity_data_backup,
        R.string.title_cloud,
        R.string.action_settings,
    )

    // Navigation Menu items
    private val navigationItemIds: Array<Int> = arrayOf(
        R.id.navigation_item_search,
        R.id.navigation_item_explorer,
        R.id.navigation_item_audio,
        R.id.navigation_item_data_backup,
        R.id.navigation_item_cloud,
        R.id.navigation_item_setting,
    )

    /**
     * Reverse lookup from a navigation item id to its page position, e.g.
     * R.id.navigation_item_audio gives 2; any id not in the list falls back to 0, the search page.
     */
    override fun getMenuId(index: Int): Int {
        return if (index in navigationItemIds) {
            navigationItemIds.indexOf(index)
        } else {
            0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        HLDS.logDebug(tag, "onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getCurrentMenuIndex(): Int {
        // requireView throws if the view is not created yet or already destroyed.
        return requireView().findViewById<SwipeableViewPager>(R.id.container_viewpager)!!.currentItem
    }

    override fun selectMenu(menuIndex: Int, showMenu: Boolean) {
        view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)
            ?.setCurrentItem(menuIndex)

        // menuIndex must lie in 0..5 or this array access throws.
        val resId = titleResIds[menuIndex]
        requireView().findViewById<TextView>(R.id.tvFragmentTitle)!!.setText(resId)

        // The non-null cast requires the adapter to be attached already, so showMenu=true is only
        // usable after onActivityCreated has run.
        if (showMenu) {
            (view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)?.adapter as ExplorerPagerAdapter)
                .getFragment(menuIndex).runWhenReady()
        }

        // Only the audio page (2) gets the white header and immersive mode; every other page
        // reverts to the light style.
        when (menuIndex) {
            2 -> {
                applyWhiteStyle()
            }

            else -> {
                applyLightStyle()
            }
        }
    }

    override fun setSubMenuVisible(show: Boolean) {
        pagerAdapter?.dispatchOnlineStatus(show)
    }

    override fun onEject(ejectType: DiscMode) {
        // The disc session is cleared before the new disc type is pushed to the pages; the
        // safe-cast chain skips the dispatch when the view or adapter is missing.
        containerActivity?.clearDiscSession()
        (view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)?.adapter as? ExplorerPagerAdapter)?.dispatchDiscType(
            ejectType
        )
    }

    override fun onUriSelected(uri: Uri?) {
        pagerAdapter?.dispatchUri(uri)
    }

    override fun onQueryChanged(name: String) {
        pagerAdapter?.dispatchName(name)
    }

    /**
     * AUDIO_PLAY goes to page 2 and BURNER to page 3; EXPLORER and any other mode land on page 1.
     */
    override fun selectMenuByType(type: DiscMode, showMenu: Boolean) {
        val menuId = when (type) {
            DiscMode.AUDIO_PLAY -> 2
            DiscMode.BURNER -> 3
            else -> 1
        }
        selectMenu(menuId, showMenu)
    }

    /**
     * Nothing is paused here directly: the audio page reloads its album and the cloud page
     * refreshes, and each step is skipped when that page is absent or of another type.
     */
    override fun pausePlayback() {
        (pagerAdapter?.getFragment(2) as? AudioContainerFragment)?.reloadAlbum()
        (pagerAdapter?.getFragment(4) as? kr.co.obbelix.udlink.cloud2.ContainerFragment)?.refreshCurrentPage()
    }

    override fun stopAll() {
        pagerAdapter?.refreshAll()
    }

    /**
     * Nothing to drop: this host looks its views up with findViewById on each use.
     */
    override fun clearViewCache() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens the navigation drawer
        requireView().findViewById<ImageView>(R.id.btnShowNavigationView)?.setOnClickListener {
            containerActivity?.openDrawer()
        }

        HLDS.logDebug(tag, "onViewCreated")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Guards against building a second adapter or registering a second page listener if this
        // runs again for the same fragment.
        if (pagerAdapter == null) {
            activity?.let {
                containerActivity = it as ContainerActivity
                pagerAdapter = ExplorerPagerAdapter(it, childFragmentManager)
                view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)
                    ?.adapter = pagerAdapter

                view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)
                    ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        // Repeats selectMenu's title and style switch for swipes, without calling
                        // runWhenReady on the page.
                        override fun onPageSelected(position: Int) {
                            val resId = titleResIds[position]
                            requireView().findViewById<TextView>(R.id.tvFragmentTitle)!!
                                .setText(resId)
                            when (position) {
                                2 -> {
                                    applyWhiteStyle()
                                }

                                else -> {
                                    applyLightStyle()
                                }
                            }
                        }
                    })
            }
        }

        // Set default menu
        selectMenuByType(DiscMode.EXPLORER, false)
    }

    override fun showAudioFiles(audioFileList: ArrayList<MediaFileItem>, bitmap: Bitmap?) {
        // Switching to the audio page first makes sure its header style is applied before playback
        // is updated.
        selectMenu(2, false)
        view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)
            ?.setCurrentItem(2)
        // The playlist goes to the activity's audio service before the audio page is handed that
        // service and the artwork; page 2 must be an AudioContainerFragment or the cast throws.
        if (view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)?.adapter != null) {
            val audioFragment =
                (view?.findViewById<SwipeableViewPager>(R.id.container_viewpager)?.adapter as ExplorerPagerAdapter)
                    .getFragment(2) as AudioContainerFragment
            containerActivity?.audioFileService?.setPlaylist(audioFileList)
            audioFragment.updatePlayback(containerActivity?.audioFileService, bitmap)
        }
    }

    /**
     * Moves to the explorer page, then asks it to show the folder at path for the chosen device;
     * skipped if page 1 is another type.
     */
    override fun onDeviceSelected(deviceName: String, path: String) {
        selectMenu(1, false)

        (pagerAdapter?.getFragment(1) as? ExplorerContainerFragment)?.showFolderDetail(
            path,
            deviceName
        )
    }

    /**
     * Dark-on-light header colours for every page except audio, and immersive mode turned off.
     */
    private fun applyLightStyle() {
        requireView().findViewById<TextView>(R.id.tvFragmentTitle)!!
            .setTextColor(HLDS.getColorById(R.color.textcolor_light))
        requireView().findViewById<ImageView>(R.id.btnShowNavigationView)!!
            .setColorFilter(HLDS.getColorById(R.color.textcolor_light), PorterDuff.Mode.SRC_IN)
        containerActivity?.setImmersiveMode(false)
    }

    /**
     * White header colours for the audio page, paired with immersive mode on.
     */
    private fun applyWhiteStyle() {
        requireView().findViewById<TextView>(R.id.tvFragmentTitle)!!
            .setTextColor(HLDS.getColorById(R.color.white))
        requireView().findViewById<ImageView>(R.id.btnShowNavigationView)!!
            .setColorFilter(HLDS.getColorById(R.color.white), PorterDuff.Mode.SRC_IN)
        containerActivity?.setImmersiveMode(true)
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle to restore.
         */
        @JvmStatic
        fun newInstance() = PortraitContainerFragment()
    }
}
