/*
 * Supplies five audio pages to a ViewPager in a fixed order: album, file play, CD play, ripper,
 * burner. The typed getters and the page indices used by AudioContainerFragment depend on that
 * order. The page list starts with new instances, and each entry is replaced by the instance
 * instantiateItem returns, so the list follows the fragments the manager actually attached. The
 * broadcast helpers forward container events to every entry in the list.
 */
package kr.co.obbelix.udlink.audio.container

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.audio.album.AudioAlbumFragment
import kr.co.obbelix.udlink.ui.audioburner.AudioBurnerFragment
import kr.co.obbelix.udlink.audiocd.player.AudioCDPlayFragment
import kr.co.obbelix.udlink.audioplayer.AudioFilePlayFragment
import kr.co.obbelix.udlink.fragment.audio.ripper.RipperFragment

class AudioContainerPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    companion object {
    }

    /**
     * Fixed order: getAlbumFragment, getFilePlayFragment, getCDFragment and getRipperFragment read
     * indices 0, 1, 2 and 3.
     */
    private val fragments: ArrayList<CategoryFragment> = ArrayList()
    private val tabTitleIds: Array<Int>

    init {
        fragments.add(AudioAlbumFragment.newInstance(false))
        fragments.add(AudioFilePlayFragment.newInstance())
        fragments.add(AudioCDPlayFragment.newInstance())
        fragments.add(RipperFragment.newInstance())
        fragments.add(AudioBurnerFragment.newInstance())
        // Index-aligned with fragments, so getPageTitle(3) gives the ripper title.
        tabTitleIds = arrayOf(
            R.string.audio_album_portrait,
            R.string.audio_file_play,
            R.string.audio_cd_play,
            R.string.title_activity_ripping_portrait,
            R.string.title_activity_burnner_portrait
        )
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * super.instantiateItem can return a fragment the FragmentManager already holds, such as a
     * restored one, instead of the instance created in init. Storing it keeps the getters and
     * broadcasts pointing at the attached instance.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position)
        fragments[position] = item as CategoryFragment
        return item
    }

    override fun getPageTitle(position: Int): CharSequence {
        return HLDS.getStringById(tabTitleIds[position])
    }

    /**
     * Every page gets the disc mode, including the burner, unlike the pagerless path in
     * AudioContainerFragment, which skips it.
     */
    fun dispatchEject(discCheckType: DiscMode) {
        for (fragment: CategoryFragment in fragments) {
            fragment.bindContainer(discCheckType)
        }
    }

    /**
     * FragmentPagerAdapter calls this only when the manager has no fragment for that position, so
     * the list entry is handed over.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position] as Fragment
    }

    fun getAlbumFragment(): AudioAlbumFragment {
        return fragments[0] as AudioAlbumFragment
    }

    fun getCDFragment(): AudioCDPlayFragment {
        return fragments[2] as AudioCDPlayFragment
    }

    fun getFilePlayFragment(): AudioFilePlayFragment {
        return fragments[1] as AudioFilePlayFragment
    }

    fun getRipperFragment(): RipperFragment {
        return fragments[3] as RipperFragment
    }

    /**
     * pauseAll and resumeAll loop over the list entries, whether or not the pager has created
     * those pages yet.
     */
    fun pauseAll() {
        for (fragment: CategoryFragment in fragments) {
            fragment.onContainerReady()
        }
    }

    fun resumeAll() {
        for (fragment: CategoryFragment in fragments) {
            fragment.runWhenReady()
        }
    }
}
