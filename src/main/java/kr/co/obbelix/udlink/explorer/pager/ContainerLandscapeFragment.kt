/*
 * Landscape container that shows one of six category pages beside a side navigation, switching the
 * page, header and navigation colors as the user moves between them. selectMenu is the central
 * path. It builds the page for a position, marks that position in the navigation and commits the
 * page into layoutContainerLandscape. It then records the page in currentFragment and menuIndex,
 * drawing the audio page with the dark theme and every other page with the light one. The other
 * overrides forward activity events to currentFragment, some after first switching pages, and
 * views are fetched through getViewById, which caches them until the view is destroyed.
 */
package kr.co.obbelix.udlink.explorer.pager

import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.audio.container.AudioContainerFragment
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.backup3.BackupFragment
import kr.co.obbelix.udlink.cloud2.ContainerFragment as CloudContainerFragment
import kr.co.obbelix.udlink.settings.callback.DiscInfoFragment
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment
import kr.co.obbelix.udlink.settings.menu.SettingsFragment
import kr.co.obbelix.udlink.util.Utils

class ContainerLandscapeFragment : ContainerFragment(R.layout.fragment_container_landscape),
	View.OnClickListener {
	private val TAG = "ContainerLandscapeFragment"
	/**
	 * Order matters: a button's index here is the position selectMenu takes, so btnMenuAudio is 2,
	 * and the audio page is the one drawn dark.
	 */
	private val menuIds = arrayOf(
		R.id.btnMenuDeviceSearch,
		R.id.btnMenuExplorer,
		R.id.btnMenuAudio,
		R.id.btnMenuBackup,
		R.id.btnMenuCloud,
		R.id.btnMenuSettings
	)
	private val menuViews = ArrayList<View>()
	private var menuIndex: Int = 0
	private var currentFragment: CategoryFragment? = null
	/**
	 * Set in onActivityCreated; while it is null, showAudioFiles and onEject skip their calls to
	 * the activity.
	 */
	private var containerActivity: ContainerActivity? = null

	private var viewCache: HashMap<Int, View?>? = null

	/**
	 * The dark look is used for the audio page. It pushes the navigation below the header with a
	 * top margin of actionbar_height, where the light theme uses top padding instead.
	 */
	private fun applyDarkTheme() {
		val layoutLandscapeRoot: LinearLayout =
			getViewById(R.id.layoutLandscapeRoot) as LinearLayout
		layoutLandscapeRoot.setBackgroundColor(HLDS.getColorById(R.color.landscape_header_color_dark))

		val logo: ImageView = getViewById(R.id.imgAppLogo) as ImageView
		logo.setImageResource(R.drawable.img_logo_web_white)

		val layoutLandscapeHeader: FrameLayout =
			getViewById(R.id.layoutLandscapeHeader) as FrameLayout
		layoutLandscapeHeader.setBackgroundColor(HLDS.getColorById(R.color.landscape_header_color_dark))

		val layoutNavigation: LinearLayout =
			getViewById(R.id.layoutLandscapeNavigationView) as LinearLayout
		layoutNavigation.setBackgroundColor(HLDS.getColorById(R.color.body_color_dark))

		val count = layoutNavigation.childCount
		// Every navigation child must be a LinearLayout whose second child is its TextView label,
		// or these casts fail.
		for (i in 0 .. count - 1) {
			val child = layoutNavigation.getChildAt(i) as LinearLayout
			child.background =
				ContextCompat.getDrawable(
					layoutNavigation.context,
					R.drawable.selector_navigation_item_bg_dark
				)

			val textView = child.getChildAt(1) as TextView
			textView.setTextColor(HLDS.getColorById(R.color.white))
		}

		val actionBarHeight: Int = layoutNavigation.resources.getDimension(R.dimen.actionbar_height).toInt()
		Utils.setMargins(layoutNavigation, 0, actionBarHeight, 0, 0)
		Utils.setPadding(layoutNavigation, 0, 0, 0, 0)
	}

	private fun applyLightTheme() {
		val layoutLandscapeRoot: LinearLayout =
			getViewById(R.id.layoutLandscapeRoot) as LinearLayout
		layoutLandscapeRoot.setBackgroundColor(HLDS.getColorById(R.color.white))

		val logo: ImageView = getViewById(R.id.imgAppLogo) as ImageView
		logo.setImageResource(R.drawable.img_logo_web)

		val layoutLandscapeHeader: FrameLayout =
			getViewById(R.id.layoutLandscapeHeader) as FrameLayout
		layoutLandscapeHeader.setBackgroundResource(R.drawable.img_120_menu_top)

		val layoutNavigation: LinearLayout =
			getViewById(R.id.layoutLandscapeNavigationView) as LinearLayout
		layoutNavigation.setBackgroundColor(HLDS.getColorById(R.color.landscape_navigation_view_color_light))

		val count = layoutNavigation.childCount
		for (i in 0 .. count - 1) {
			val child = layoutNavigation.getChildAt(i) as LinearLayout
			child.background =
				ContextCompat.getDrawable(layoutNavigation.context, R.drawable.selector_navigation_item_bg_light)

			val textView = child.getChildAt(1) as TextView
			textView.setTextColor(layoutNavigation.resources.getColorStateList(R.color.selector_navigation_item_text_color_light))
		}

		val actionBarHeight: Int = layoutNavigation.resources.getDimension(R.dimen.actionbar_height).toInt()
		// The margin is reset to zero because an earlier dark theme may have set it.
		Utils.setMargins(layoutNavigation, 0, 0, 0, 0)
		Utils.setPadding(layoutNavigation, 0, actionBarHeight, 0, 0)
	}

	private fun showFragment(fragment: Fragment) {
		val transaction = childFragmentManager.beginTransaction()
		transaction.replace(R.id.layoutContainerLandscape, fragment)
		// Committed at once, so showAudioFiles can hand the playlist to the page it has just shown.
		transaction.commitNowAllowingStateLoss()
	}

	private fun initMenuViews(view: View) {
		menuViews.clear()

		for (menuId in menuIds) {
			val v: View = view.findViewById<View>(menuId)!!
			v.setOnClickListener(this)
			menuViews.add(v)
		}
	}

	/**
	 * The isInserted flag reaches the new page as its INSERTED boolean argument. A position
	 * outside 0..5 shows the explorer page but still stores that position in menuIndex.
	 */
	override fun selectMenu(position: Int, isInserted: Boolean) {
		menuIndex = position

		val fragment = when (position) {
			0 -> DiscInfoFragment.newInstance()
			1 -> ExplorerContainerFragment.FACTORY.create()
			2 -> AudioContainerFragment.newInstance()
			3 -> BackupFragment.newInstance()
			4 -> CloudContainerFragment.create()
			5 -> SettingsFragment.factory.newInstance()
			else -> ExplorerContainerFragment.FACTORY.create()
		}

		val args = Bundle()
		args.putBoolean("INSERTED", isInserted)
		fragment.arguments = args

		// The cast is nullable because getViewById returns null before the view exists, and
		// highlighting is then skipped.
		val layoutNavigation: LinearLayout? = getViewById(R.id.layoutLandscapeNavigationView) as LinearLayout?
		if (layoutNavigation != null) {
			val size = layoutNavigation.childCount
			for (i in 0 .. size - 1) {
				val child = layoutNavigation.getChildAt(i) as LinearLayout
				val textView = child.getChildAt(1) as TextView
				if (position == i) {
					textView.setTypeface(null, Typeface.BOLD)
					textView.setTextColor(HLDS.getColorById(R.color.colorAccent))
				} else {
					textView.setTypeface(null, Typeface.NORMAL)
					// When the audio page is chosen, unselected labels keep their color here, and
					// applyDarkTheme below then sets all labels to white.
					if (position != 2) {
						textView.setTextColor(layoutNavigation.resources.getColorStateList(R.color.selector_navigation_item_text_color_light))
					}
				}
			}
		}

		showFragment(fragment)
		currentFragment = fragment

		if (position == 2) {
			applyDarkTheme()
		} else {
			applyLightTheme()
		}
	}

	override fun onUriSelected(uri: Uri?) {
		currentFragment?.onUriChanged(uri)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		initMenuViews(view)
	}

	override fun onDeviceSelected(deviceName: String, path: String) {
		// selectMenu commits at once and stores the new page, so this cast finds the explorer page
		// it has just created and opens the folder there.
		selectMenu(1, false)
		(currentFragment as? ExplorerContainerFragment)?.showFolderDetail(path, deviceName)
	}

	/**
	 * Shows the audio page directly instead of through selectMenu, so menuIndex becomes 2 but the
	 * navigation highlight is left unchanged. The playlist goes to the activity's service before
	 * updatePlayback is handed that service.
	 */
	override fun showAudioFiles(audioFileList: ArrayList<MediaFileItem>, defaultBitmap: Bitmap?) {
		applyDarkTheme()

		val fragment = AudioContainerFragment.newInstance()
		menuIndex = 2
		showFragment(fragment)
		currentFragment = fragment
		containerActivity?.audioFileService?.setPlaylist(audioFileList)
		fragment.updatePlayback(containerActivity?.audioFileService, defaultBitmap)
	}

	override fun onEject(ejectType: DiscMode) {
		containerActivity?.clearDiscSession()
		currentFragment?.bindContainer(ejectType)
	}

	override fun selectMenuByType(type: DiscMode, isInserted: Boolean) {
		// For example, DiscMode.BURNER opens position 3, the backup page, while EXPLORER and any
		// other mode open position 1.
		val position = when (type) {
			DiscMode.AUDIO_PLAY -> 2
			DiscMode.BURNER -> 3
			else -> 1
		}
		selectMenu(position, isInserted)
	}

	override fun onDestroyView() {
		super.onDestroyView()

		clearViewCache()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		containerActivity = activity as? ContainerActivity

		val menuExplorer : LinearLayout = getViewById(R.id.btnMenuExplorer) as LinearLayout
		// At start-up the explorer button gets focus and the explorer page, position 1, is shown
		// with isInserted false.
		menuExplorer.requestFocus()
		selectMenuByType(DiscMode.EXPLORER, false)
	}

	override fun onQueryChanged(name: String) {
		currentFragment?.setName(name)
	}

	/**
	 * Takes a view id, not a position: R.id.btnMenuAudio returns 2, and any id not in menuIds
	 * returns 0, the device-search position.
	 */
	override fun getMenuId(position: Int): Int {
		return if (menuIds.contains(position)) menuIds.indexOf(position) else 0
	}

	/**
	 * A cached null does not stick, because a missing view is searched for again on the next call;
	 * the method returns null while the fragment has no view.
	 */
	fun getViewById(resourceId: Int): View? {
		val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
		var view: View? = cache[resourceId]
		if (view == null) {
			val rootView = this.view ?: return null
			view = rootView.findViewById(resourceId)
			cache[resourceId] = view
		}
		return view
	}

	override fun setSubMenuVisible(visible: Boolean) {
		currentFragment?.onNetworkChanged(visible)
	}

	override fun onClick(view: View?) {
		// Clicks from views with no menu id are ignored; a menu click rebuilds its page with
		// isInserted false even when that page is already shown.
		val id = view?.id ?: return
		if (menuIds.contains(id)) {
			selectMenu(menuIds.indexOf(id), false)
		}
	}

	override fun clearViewCache() {
		viewCache?.clear()
	}

	override fun getCurrentMenuIndex(): Int {
		return menuIndex
	}

	/**
	 * Acts only when the current page is the audio or cloud page; any other page is left alone.
	 */
	override fun pausePlayback() {
		(currentFragment as? AudioContainerFragment)?.reloadAlbum()
		(currentFragment as? CloudContainerFragment)?.refreshCurrentPage()
	}

	override fun stopAll() {
		currentFragment?.onContainerReady()
	}

	companion object {
		@JvmStatic
		fun getInstance(): ContainerLandscapeFragment {
			return ContainerLandscapeFragment()
		}
	}
}
