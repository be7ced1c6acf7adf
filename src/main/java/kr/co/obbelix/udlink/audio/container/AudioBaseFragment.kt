/*
 * Hosts one audio screen that is a child of AudioContainerFragment and builds its row of five
 * category tabs. Clicking a tab asks the parent container to swap in the matching screen.
 * Activating a tab requests media audio focus and, if focus is granted, stores the tab position as
 * the activity's play mode. Subclasses supply getTabPosition, which selects the title, the
 * listener and the child view of the tab row at the same index. setFocusHandled only has an effect
 * if it is called before the view is created.
 */
package kr.co.obbelix.udlink.audio.container

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.onboarding.CategoryFragment

abstract class AudioBaseFragment constructor(layoutRes: Int) : CategoryFragment(layoutRes), AudioManager.OnAudioFocusChangeListener {

    companion object {
    }

    /**
     * The order matches tabClickListeners index for index, and both arrays go to setCategory with
     * getTabPosition(). Position 2, for example, pairs the CD play title with showCDFragment.
     */
    private val tabTitleIds: Array<Int> = arrayOf(
            R.string.audio_album,
            R.string.audio_file_play,
            R.string.audio_cd_play,
            R.string.title_activity_ripping,
            R.string.title_activity_burnner
    )

    /**
     * Each listener looks up the parent at click time instead of caching it. If this fragment is
     * not hosted by AudioContainerFragment, getContainerFragment returns null and the click does
     * nothing.
     */
    private val tabClickListeners: Array<View.OnClickListener> = arrayOf(
            View.OnClickListener {
                val fragment: AudioContainerFragment? = getContainerFragment()
                fragment?.showAlbumFragment()
            },
            View.OnClickListener {
                val fragment: AudioContainerFragment? = getContainerFragment()
                fragment?.showFilePlayFragment()
            },
            View.OnClickListener {
                val fragment: AudioContainerFragment? = getContainerFragment()
                fragment?.showCDFragment()
            },
            View.OnClickListener {
                val fragment: AudioContainerFragment? = getContainerFragment()
                fragment?.showRipperFragment()
            },
            View.OnClickListener {
                val fragment: AudioContainerFragment? = getContainerFragment()
                fragment?.showBurnerFragment()
            }
    )

    private var categoryTabLayout: LinearLayout? = null
    /**
     * When true, setupCategoryTabs does not move focus onto the current tab button. It is read
     * only during setupCategoryTabs, so it must be set before onViewCreated runs.
     */
    private var focusHandled: Boolean = false

    /**
     * Focus changes are ignored; this fragment is the listener only so that requestAudioFocus can
     * register it.
     */
    override fun onAudioFocusChange(focusChange: Int) {}

    /**
     * Returns the AudioManager result code, which activateTab compares with
     * AUDIOFOCUS_REQUEST_GRANTED. On API 26 and above an AudioFocusRequest with media and music
     * attributes is used; older versions use the stream-based call on STREAM_MUSIC. Both paths
     * register this fragment as the listener and ask for AUDIOFOCUS_GAIN.
     */
    private fun requestAudioFocus(): Int {
        val audioManager: AudioManager = HLDS.getAppContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= 26) {
            val mPlaybackAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            val mFocusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(mPlaybackAttributes)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            return audioManager.requestAudioFocus(mFocusRequest)
        } else {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    override fun onResume() {
        super.onResume()
        // Landscape layouts drop the HLDS listener here
        val isTablet: Boolean = HLDS.getAppContext().getResources().getBoolean(R.bool.landscape_mode)
        if (isTablet) {
            HLDS.setLogListener(null)
        }
    }

    override fun onHiddenChanged(value: Boolean) {
        super.onHiddenChanged(value)
        // The resource check runs only when the fragment becomes hidden, not when it is shown
        // again.
        if (value) {
            // Portrait layouts drop the HLDS listener here
            val isTablet: Boolean = HLDS.getAppContext().getResources().getBoolean(R.bool.portrait_mode)
            if (isTablet) {
                HLDS.setLogListener(null)
            }
        }
    }

    /**
     * Returns null when there is no parent or the parent is of another type, so callers use safe
     * calls.
     */
    fun getContainerFragment(): AudioContainerFragment? {
        val fragment: Fragment? = parentFragment
        if (fragment is AudioContainerFragment) {
            return fragment
        }
        return null
    }

    /**
     * Must be a valid index into the five-entry tab arrays and a child index of
     * layoutAudioCategoryTab.
     */
    abstract fun getTabPosition(): Int

    /**
     * Only a granted result changes the play mode and returns true. Any other result returns false
     * and leaves playMode unchanged.
     */
    fun activateTab(): Boolean {
        val result: Int = requestAudioFocus()
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // With no container activity, focus is still kept and true is returned, but playMode
            // is not set.
            val activity: ContainerActivity? = containerActivity
            if (activity != null) {
                activity.playMode = getTabPosition()
            }
            return true
        }
        return false
    }

    override fun getLightTextColorRes(): Int {
        return R.color.white
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lookup is nullable because not every subclass layout has an eject button; layouts
        // without one skip the listener.
        val ejectButton: View? = view.findViewById(R.id.btnDiscEject)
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
        setupCategoryTabs(view)
    }

    fun getTabTitleIds(): Array<Int> {
        return tabTitleIds
    }

    fun getTabClickListeners(): Array<View.OnClickListener> {
        return tabClickListeners
    }

    fun setupCategoryTabs(rootView: View) {
        val layout: LinearLayout? = rootView.findViewById(R.id.layoutAudioCategoryTab)
        categoryTabLayout = layout
        if (layout != null) {
            val tabTitleIds: Array<Int> = getTabTitleIds()
            val tabClickListeners: Array<View.OnClickListener> = getTabClickListeners()
            // Passes the tab row, the current position and the two index-aligned arrays to
            // setCategory in CategoryFragment.
            setCategory(layout, getTabPosition(), tabTitleIds, tabClickListeners)
            if (!focusHandled) {
                // Focus goes to the child at the same index as the tab position, so the child
                // order of the tab row must follow tabTitleIds.
                val tabButton: View = layout.getChildAt(getTabPosition())
                tabButton.requestFocus()
            }
        }
    }

    fun setFocusHandled(focusHandled: Boolean) {
        this.focusHandled = focusHandled
    }
}
