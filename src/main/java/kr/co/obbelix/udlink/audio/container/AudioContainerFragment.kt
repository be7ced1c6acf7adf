/*
 * Hosts the five audio screens (album, file play, CD play, ripper, burner) in one of two layouts,
 * chosen by whether the inflated view contains view_pager. With a pager, an
 * AudioContainerPagerAdapter keeps all five pages. Activity calls are then sent to every page or
 * to one page picked by index. Without a pager, a single child is swapped into
 * layoutAudioContainer and tracked in currentFragment, and calls go to that child only. Child
 * screens reach this class through parentFragment to switch screens, and most entry points return
 * early when the fragment is not added.
 */
package kr.co.obbelix.udlink.audio.container

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.R.id as ViewIds
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.audio.album.AudioAlbumFragment
import kr.co.obbelix.udlink.ui.audioburner.AudioBurnerFragment
import kr.co.obbelix.udlink.audiocd.player.AudioCDPlayFragment
import kr.co.obbelix.udlink.audioplayer.AudioFilePlayFragment
import kr.co.obbelix.udlink.fragment.audio.ripper.RipperFragment
import kr.co.obbelix.udlink.media.Album
import kr.co.obbelix.udlink.service.AudioCDService
import kr.co.obbelix.udlink.service.AudioFilePlayService

class AudioContainerFragment : CategoryFragment(R.layout.fragment_container_dark) {
    /**
     * create only delegates to newInstance, and neither sets arguments. In the pagerless layout,
     * onViewCreated therefore finds no bundle and shows nothing until onReady or a show method is
     * called.
     */
    companion object FACTORY {
        fun newInstance(): AudioContainerFragment {
            val fragment: AudioContainerFragment = AudioContainerFragment()
            HLDS.logDebug("AudioContainerFragment", "newInstance")
            return fragment
        }

        fun create(): AudioContainerFragment {
            return newInstance()
        }
    }

    /**
     * Created once in onViewCreated and reused if the view is recreated. It stays null in the
     * pagerless layout, where the helper methods that check it do nothing.
     */
    private var pagerAdapter: AudioContainerPagerAdapter? = null
    /**
     * Set only by showFragment, so it is meaningful only in the pagerless layout, where onReady,
     * reloadAlbum and bindContainer read it.
     */
    private var currentFragment: CategoryFragment? = null

    /**
     * currentFragment is updated before the replace. commitNow runs the replace synchronously, so
     * callers such as updatePlayback can attach a service right after this returns.
     */
    private fun showFragment(fragment: AudioBaseFragment) {
        this.currentFragment = fragment
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.layoutAudioContainer, fragment)
        transaction.commitNow()
    }

    /**
     * Only the pager layout responds: pauseAll calls onContainerReady on every page. In the
     * pagerless layout nothing is forwarded.
     */
    override fun onContainerReady() {
        if (!isAdded()) {
            return
        }
        val pager: ViewPager? = view?.findViewById(ViewIds.view_pager)
        if (pager != null) {
            if (pagerAdapter != null) {
                pagerAdapter!!.pauseAll()
            }
        }
    }

    override fun onReady() {
        val pager: ViewPager? = view?.findViewById(ViewIds.view_pager)
        if (pager == null) {
            // Layout without a pager hosts one fragment at a time
            this.showCDFragment()
            // showCDFragment has just stored the new CD screen in currentFragment, so that screen
            // gets runWhenReady. If the fragment is not added, showCDFragment returns early and
            // the previous child is the one started.
            if (currentFragment != null) {
                currentFragment!!.runWhenReady()
            }
        } else {
            // Every page gets runWhenReady, and the pager moves to index 2, which is the
            // AudioCDPlayFragment in the adapter's list. If no adapter is set, nothing happens.
            val adapter: PagerAdapter? = pager.getAdapter()
            if (adapter != null) {
                (adapter as AudioContainerPagerAdapter).resumeAll()
                val pager: ViewPager = view?.findViewById<ViewPager>(ViewIds.view_pager)!!
                pager.setCurrentItem(2)
            }
        }
    }

    /**
     * Only the pager layout is served; without an adapter this does nothing.
     */
    fun requestAlbumRefresh() {
        if (pagerAdapter != null) {
            val fragment: AudioAlbumFragment? = pagerAdapter!!.getAlbumFragment()
            if (fragment != null) {
                fragment.updateEmptyView()
            }
        }
    }

    fun reloadAlbum() {
        if (!isAdded()) {
            return
        }
        val pager: ViewPager? = view?.findViewById(ViewIds.view_pager)
        // In the pagerless layout the album reloads only if it is the screen currently shown. In
        // the pager layout, page 0 of the adapter's list is always the album page.
        val fragment: Fragment? = if (pager == null) currentFragment else if (pagerAdapter == null) null else pagerAdapter!!.getItem(0)
        if (fragment is AudioAlbumFragment) {
            fragment.reload()
        }
    }

    fun showAlbumFragment() {
        if (!isAdded()) {
            return
        }
        // The adapter builds its album page with false, while this single-screen path passes true.
        showFragment(AudioAlbumFragment.newInstance(true))
    }

    fun showBurnerFragment() {
        if (!isAdded()) {
            return
        }
        val newFragment: AudioBurnerFragment = AudioBurnerFragment.newInstance()
        showFragment(newFragment)
    }

    fun showCDFragment() {
        if (!isAdded()) {
            return
        }
        showFragment(AudioCDPlayFragment.newInstance())
    }

    fun showFilePlayFragment() {
        if (!isAdded()) {
            return
        }
        showFragment(AudioFilePlayFragment.newInstance())
    }

    fun showRipperFragment() {
        if (!isAdded()) {
            return
        }
        showFragment(RipperFragment.newInstance())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager: ViewPager? = this.view?.findViewById(ViewIds.view_pager)
        if (pager != null) {
            val pager: ViewPager? = this.view?.findViewById(ViewIds.view_pager)
            if (pager != null) {
                // An existing adapter is reused so its page list survives view recreation. Because
                // it is built on childFragmentManager, its pages become children of this fragment.
                if (pagerAdapter == null) {
                    pagerAdapter = AudioContainerPagerAdapter(childFragmentManager)
                }
                pager.setAdapter(pagerAdapter)
                val tabLayout: TabLayout? = this.view?.findViewById(ViewIds.tabs)
                if (tabLayout != null) {
                    tabLayout.setupWithViewPager(pager)
                }
                val tabs: TabLayout? = this.view?.findViewById(ViewIds.tabs)
                // Mode 0 is TabLayout.MODE_SCROLLABLE.
                tabs?.setTabMode(0)
            }
        } else {
            val bundle: Bundle? = arguments
            if (bundle != null) {
                // "INSERTED" set to true goes through onReady, which shows and starts the CD
                // screen; false shows the album screen. Without arguments no child is shown.
                if (bundle.getBoolean("INSERTED", false)) {
                    onReady()
                } else {
                    showAlbumFragment()
                }
            }
        }
        val ejectButton: ImageView? = this.view?.findViewById(ViewIds.btnDiscEject)
        if (ejectButton != null) {
            ejectButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val activity: ContainerActivity? = containerActivity
                    if (activity != null) {
                        activity.ejectDiscWithMessage()
                    }
                }
            })
        }
        val refreshButton: ImageView? = this.view?.findViewById(ViewIds.btnGraceNoteInfoRefresh)
        if (refreshButton != null) {
            refreshButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val pager: ViewPager = this@AudioContainerFragment.view?.findViewById<ViewPager>(ViewIds.view_pager)!!
                    // The refresh reaches only the CD page, and only while it is the current page
                    // (index 2).
                    if (pager.getCurrentItem() == 2 && pagerAdapter != null) {
                        val f: AudioCDPlayFragment? = pagerAdapter!!.getCDFragment()
                        if (f != null) {
                            f.refreshGraceNoteInfo()
                        }
                    }
                }
            })
        }
    }

    /**
     * With a pager, the disc mode goes to every page through dispatchEject. Otherwise it goes only
     * to the current child, and a burner child is skipped.
     */
    override fun bindContainer(ejectType: DiscMode) {
        val pager: ViewPager? = view?.findViewById(ViewIds.view_pager)
        if (pager != null) {
            val pager: ViewPager? = view?.findViewById(ViewIds.view_pager)
            val adapter: PagerAdapter? = pager!!.getAdapter()
            (adapter as AudioContainerPagerAdapter).dispatchEject(ejectType)
        } else {
            val fragment: CategoryFragment? = currentFragment
            if (!(fragment is AudioBurnerFragment)) {
                fragment?.bindContainer(ejectType)
            }
        }
    }

    /**
     * Only the ripper page of the pager receives the album. In the pagerless layout pagerAdapter
     * is null and the call does nothing.
     */
    fun applyAlbumMetadata(album: Album?) {
        if (pagerAdapter != null) {
            val f: RipperFragment? = pagerAdapter!!.getRipperFragment()
            if (f != null) {
                f.applyAlbumMetadata(album)
            }
        }
    }

    /**
     * Pager layout: the file-play page gets the service and bitmap, the activity's CD service is
     * stopped and the pager switches to page 1. Pagerless layout: a new file-play screen is
     * installed first and then given the service; the CD service is not stopped on this path.
     */
    fun updatePlayback(service: AudioFilePlayService?, bitmap: Bitmap?) {
        if (!isAdded()) {
            return
        }
        val pager: ViewPager? = view?.findViewById(ViewIds.view_pager)
        if (pager != null) {
            if (pagerAdapter != null) {
                pagerAdapter!!.getFilePlayFragment().attachService(service, bitmap)
                val activity: ContainerActivity? = containerActivity
                if (activity != null) {
                    val cdService: AudioCDService? = activity.audioCdService
                    cdService?.stop()
                }
                val pager: ViewPager = view?.findViewById<ViewPager>(ViewIds.view_pager)!!
                pager.setCurrentItem(1)
            }
        } else {
            val fragment: AudioFilePlayFragment = AudioFilePlayFragment.newInstance()
            showFragment(fragment)
            fragment.attachService(service, bitmap)
        }
    }
}
