/*
 * Hosts the cloud category screen in one of two layouts: when a view_pager exists, a
 * CloudPagerAdapter with tabs holds the pages; otherwise a single CloudListFragment is swapped
 * into layoutAudioContainer. Sign-in and network state decide which panels are visible. The login
 * panel appears only when neither a Google account nor a Dropbox user id is present, and the
 * connection notice appears when offline. Container callbacks go to the active list fragment or
 * refresh the pager, and findCachedView keeps view lookups until onDestroyView clears them.
 */
package kr.co.obbelix.udlink.cloud2

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.tabs.TabLayout
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.cloud.fragment.CloudMusicFragment
import kr.co.obbelix.udlink.cloud.fragment.CloudPhotoFragment
import kr.co.obbelix.udlink.cloud.fragment.CloudVideoFragment
import kr.co.obbelix.udlink.util.Utils
import android.os.Build
import java.util.HashMap
import java.util.Locale

class ContainerFragment : CategoryFragment(R.layout.fragment_container_light) {
    /**
     * Non-null only in the paged layout; created in onViewCreated.
     */
    private var pagerAdapter: CloudPagerAdapter? = null
    /**
     * Set only by setAudioFragment, so it stays null in the paged layout.
     */
    private var audioFragment: CloudListFragment? = null

    private var portraitView: ImageView? = null
    private var audioContainer: FrameLayout? = null
    private var viewPager: ViewPager? = null
    /**
     * Created lazily by findCachedView.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var connectionText: TextView? = null

    private fun updateLoginState() {
        // Signed out means both providers lack a session; a Google account alone or a Dropbox id
        // alone counts as signed in.
        val signed_out = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext()) == null && DbxAuth.getUserId() == null
        findCachedView(R.id.layoutCloudLogin)?.visibility = Utils.toVisibility(signed_out)
        audioContainer?.visibility = Utils.toVisibility(!signed_out)
        portraitView?.visibility = Utils.toVisibility(!signed_out)
    }

    private fun setupCloudLoginButton() {
        (findCachedView(R.id.btnCloudLogin) as Button?)?.setOnClickListener {
            // Devices whose manufacturer is amazon use Dropbox login; all others use Google
            // sign-in, whose result goes back to the container activity.
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())

            if (manufacturer == "amazon") {
                DbxAuth.startLogin()
            } else {
                containerActivity?.let { containerActivity ->
                    containerActivity.buildSignInClient()?.run {
                        val signInIntent = this.signInIntent
                        // 9001: request code of the Google sign-in result
                        @Suppress("DEPRECATION")
                        containerActivity.startActivityForResult(signInIntent, 9001)
                    }
                }
            }
        }
    }

    /**
     * Uses replace, so a fragment added earlier is removed from the container;
     * audioFragment keeps only the newest one.
     */
    private fun setAudioFragment(fragment: CloudListFragment) {
        audioFragment = fragment
        childFragmentManager.beginTransaction().run {
            replace(R.id.layoutAudioContainer, fragment)
            // commit schedules the transaction, so the fragment is attached after this returns,
            // not during the call.
            commit()
        }
    }

    override fun onContainerReady() {
        // Returns early when the fragment is detached or has no container activity, since the view
        // and child fragment work below needs both.
        if (!isAdded) return
        containerActivity ?: return
        updateLoginState()
        // The single-fragment layout forwards readiness to its list fragment; the paged layout
        // asks the adapter to refresh its pages.
        if (viewPager == null) {
            audioFragment?.onContainerReady()
        } else {
            pagerAdapter?.refreshFragments()
        }
    }

    override fun onReady() {
        // In the paged layout audioFragment is null, so nothing runs.
        audioFragment?.runWhenReady()
    }

    /**
     * Only video listings reload. In the paged layout the video page (2) is the one reloaded.
     */
    fun refreshCurrentPage() {
        if (!isAdded) return
        updateLoginState()      // signed in or out: the login panel follows
        (if (viewPager == null) {
            // If the current fragment is not a video listing, the as? cast gives null and nothing
            // reloads.
            audioFragment as? CloudVideoFragment
        } else {
            pagerAdapter?.getItem(2) as? CloudVideoFragment
        })?.reloadListing()
    }

    fun showVideoFragment() {
        if (!isAdded) return
        // In the paged layout these show calls do nothing.
        if (viewPager == null) {
            setAudioFragment(CloudVideoFragment.FACTORY.newInstance())
        }
    }

    fun showPhotoFragment() {
        if (!isAdded) return
        if (viewPager == null) {
            setAudioFragment(CloudPhotoFragment.newInstance())
        }
    }

    fun showMusicFragment() {
        if (!isAdded) return
        if (viewPager == null) {
            setAudioFragment(CloudMusicFragment.FACTORY.newInstance(true))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        portraitView = view.findViewById(R.id.ivPortraitProfile)
        audioContainer = view.findViewById(R.id.layoutAudioContainer)
        viewPager = view.findViewById(R.id.view_pager)
        connectionText = view.findViewById(R.id.tvInternetConnection)

        val tabView = view.findViewById<TabLayout>(R.id.tabs)
        val ejectBtn = view.findViewById<ImageView>(R.id.btnDiscEject)

        tabView?.setTabTextColors(HLDS.getColorById(R.color.textcolor_light), HLDS.getColorById(R.color.cloud_focused))
        tabView?.setSelectedTabIndicatorColor(HLDS.getColorById(R.color.cloud_focused))
        // A missing view_pager selects the single-fragment layout, which starts on the video
        // listing.
        viewPager?.let {
            pagerAdapter = CloudPagerAdapter(childFragmentManager)
            it.adapter = pagerAdapter
            tabView?.setupWithViewPager(it)
            tabView?.tabMode = TabLayout.MODE_SCROLLABLE
        } ?:showVideoFragment()

        ejectBtn?.setOnClickListener {
            containerActivity?.ejectDiscWithMessage()
        }

        // The eject button gets a listener but is hidden right away, so the listener only fires if
        // the button is later made visible.
        ejectBtn?.visibility = View.GONE

        portraitView?.setOnClickListener {
            containerActivity?.showLogoutDialog()
        }
    }

    override fun bindContainer(ejectType: DiscMode) {
        // Only the single list fragment receives the disc mode; in the paged layout the call does
        // nothing.
        audioFragment?.bindContainer(ejectType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so the map is emptied and the next view
        // is searched afresh.
        viewCache?.clear()
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Applies the current network state once the activity exists, then wires the login button.
        onNetworkChanged(Utils.isNetworkConnected())
        setupCloudLoginButton()
    }

    /**
     * Looks up id in the cache first, then in the fragment's view. A null result is not cached, so
     * a view missing now is searched again on the next call, and null is returned when the
     * fragment has no view.
     */
    fun findCachedView(id:Int): View? {
        if (viewCache==null) viewCache = HashMap()

        var v = viewCache!![id]
        if (v==null) {
            v = view?.findViewById(id)
            if (v==null) return null
            viewCache!![id] = v
            return v
        }
        return v
    }

    override fun onNetworkChanged(isConnected: Boolean) {
        if (isAdded.not()) return
        connectionText?.visibility = Utils.toVisibility(!isConnected)

        // The login panel and portrait follow connectivity first; when online, updateLoginState
        // then narrows them by sign-in state, so offline both stay hidden.
        findCachedView(R.id.layoutCloudLogin)?.visibility = Utils.toVisibility(isConnected)
        portraitView?.visibility = Utils.toVisibility(isConnected)
        if (isConnected) updateLoginState()
    }

    /**
     * create and newInstance both return a new fragment with no arguments.
     */
    companion object Factory {
        fun create(): ContainerFragment {
            return ContainerFragment()
        }

        fun newInstance(): ContainerFragment = create()
    }
}
