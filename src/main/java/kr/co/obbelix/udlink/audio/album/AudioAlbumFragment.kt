/*
 * Shows a local album grid and a cloud album grid inside one scroll container, and starts playback
 * when an album is tapped. The local grid is set up when the activity is created. The cloud grid
 * is set up only when the container reports it is ready or the network comes back, and it is
 * either created or cleared and reloaded at that point. The cloud adapter reports back through a
 * main-thread handler, whose messages hide the wait spinner, toggle the empty notice and refresh
 * or reload the grid. Tapping a local album scans its folder into a playlist for the container's
 * audio service; tapping a cloud album passes it to the player fragment, but only while the
 * network is up.
 */
package kr.co.obbelix.udlink.audio.album

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.audio.container.AudioBaseFragment
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAlbumGridAdapter
import kr.co.obbelix.udlink.audioplayer.LocalTrackItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.ui.ExpandableHeightGridView
import kr.co.obbelix.udlink.util.FileUtils
import kr.co.obbelix.udlink.util.Utils
import java.io.File

class AudioAlbumFragment : AudioBaseFragment(R.layout.fragment_audio_album) {

    private var localAlbumAdapter: LocalAlbumGridAdapter? = null
    private var cloudAlbumAdapter: CloudAlbumGridAdapter? = null

    // 뷰 재생성 시 복원할 앨범 컨테이너 표시 상태
    private var containerAlbumVisibility = View.VISIBLE
    /**
     * Bound to the main looper, so messages sent by the cloud adapter are handled on the UI
     * thread, where views can be touched.
     */
    private val messageHandler = AlbumMessageHandler()

    companion object Factory {
        // The flag is read back in onCreate under the same key; it decides whether focus is
        // handled.
        fun newInstance(createdFromContainer: Boolean): AudioAlbumFragment {
            return AudioAlbumFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("CREATED_FROM_CONTAINER", createdFromContainer)
                }
            }
        }
    }

    private fun setupLocalAlbumGrid() {
        // The adapter is created once and kept across view recreation; the empty-notice check
        // below reads its count, so it must run after this line.
        if (localAlbumAdapter == null) localAlbumAdapter = LocalAlbumGridAdapter()

        // ✅ 로컬 앨범 비어있는지에 따라 empty 안내 표시
        view?.findViewById<LinearLayout>(R.id.layoutNoAudioAlbum)?.let { view ->
            view.visibility = Utils.toVisibility(localAlbumAdapter?.count == 0)
        }

        view?.findViewById<ExpandableHeightGridView>(R.id.localAlbumGridView)!!.let {
            it.setAdapter(localAlbumAdapter)
            it.isExpanded = true  // 부모 ScrollView와 연동
            // The listener holds the grid and the fragment so it can read the tapped item and
            // reach the container's audio service.
            it.onItemClickListener = LocalAlbumItemClickListener(it, this)
        }

        // The same grid is looked up again as a plain GridView only to hide the press highlight.
        view?.findViewById<GridView>(R.id.localAlbumGridView)?.let { view ->
            view.selector?.alpha = 0  // 전체 투명 처리
        }

        // 카테고리 탭
        view?.findViewById<LinearLayout>(R.id.layoutAudioCategoryTab)?.let { view ->
            setCategory(view, 0, getTabTitleIds(), getTabClickListeners())
        }
    }

    private fun setupCloudAlbumGrid() {
        // The spinner is shown only when signed in; handler messages 20, 21 and 2000 hide it
        // again.
        val isCloudSignedIn = containerActivity?.isCloudSignedIn ?: false
        if (isCloudSignedIn) {
            view?.findViewById<LinearLayout>(R.id.waitProgressView)?.visibility = View.VISIBLE
        }

        // 이미 있으면 목록을 비우고 다시 불러옴
        if (cloudAlbumAdapter == null) cloudAlbumAdapter = CloudAlbumGridAdapter(true, messageHandler)
        else {
            cloudAlbumAdapter?.albumList?.clear()
            cloudAlbumAdapter?.loadAlbums()
        }

        view?.findViewById<ExpandableHeightGridView>(R.id.cloudAlbumGridView)?.apply {
            adapter = cloudAlbumAdapter
            isExpanded = true  // 부모 ScrollView와 연동
            setOnItemClickListener { _, _, position, _ ->

                if (Utils.isNetworkConnected()) {
                    cloudAlbumAdapter?.getItem(position)?.let { info ->
                        containerActivity?.getPlayerFragment()?.loadCloudAlbum(info)
                    }
                } else {
                    containerActivity?.let { Toast.makeText(it, R.string.checkInternet, Toast.LENGTH_LONG).show() }
                }
            }
        }

        view?.findViewById<GridView>(R.id.cloudAlbumGridView)?.let { view ->
            view.selector?.alpha = 0  // 전체 투명 처리
        }

        // View.setOnScrollChangeListener exists only from API 23, so on older devices the title is
        // never updated while scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // One Rect is shared by every scroll callback; each getLocalVisibleRect call
            // overwrites it, so only the returned booleans matter.
            Rect().also { rect ->
                view?.findViewById<ScrollView>(R.id.container_album_layout)?.getHitRect(rect)

                // 스크롤 시 보이는 앨범 종류로 제목 갱신
                view?.findViewById<ScrollView>(R.id.container_album_layout)?.setOnScrollChangeListener { _, _, _, _, _ ->
                    val localAlbum = view?.findViewById<ExpandableHeightGridView>(R.id.localAlbumGridView)!!.getLocalVisibleRect(rect)
                    val cloudAlbum = view?.findViewById<ExpandableHeightGridView>(R.id.cloudAlbumGridView)!!.getLocalVisibleRect(rect)

                    // Local visible (alone or with cloud) gives playable_album; anything else,
                    // including neither grid visible, gives cloud_audio_album.
                    val tabTitleType = if (localAlbum && cloudAlbum) R.string.playable_album else if (localAlbum) R.string.playable_album else R.string.cloud_audio_album
                    view?.findViewById<TextView>(R.id.tvAlbumType)?.apply {
                        setText(tabTitleType)
                    }

                    HLDS.logDebug(
                        "AudioAlbumFragment", "localAlbumGridView : ${view?.findViewById<ExpandableHeightGridView>(R.id.localAlbumGridView)!!.getLocalVisibleRect(rect)} " +
                            "cloudAlbumGridView : ${view?.findViewById<ExpandableHeightGridView>(R.id.cloudAlbumGridView)!!.getLocalVisibleRect(rect)}"
                    )
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments focus handling is left as set by the base class; with arguments but no
        // key it defaults to false.
        arguments?.let { args ->
            setFocusHandled(args.getBoolean("CREATED_FROM_CONTAINER", false))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 1️⃣ 리스트 설정
        setupLocalAlbumGrid()

        // 2️⃣ 네트워크 상태 반영
        refreshNetworkState()
    }

    override fun onContainerReady() {
        // Guards against calls made after the fragment has been detached, such as from a network
        // callback.
        if (!isAdded()) return

        setupCloudAlbumGrid()
    }

    override fun onReady() {}

    override fun getTabPosition(): Int
        = 0

    override fun onNetworkChanged(isConnected: Boolean) {
        if (!isAdded()) return

        view?.findViewById<TextView>(R.id.tvLoginState)?.apply {
            // A restored connection clears the message and rebuilds the cloud grid through
            // onContainerReady.
            if (isConnected) text = ""
            else setText(R.string.checkInternet)
        }
        if (isConnected) onContainerReady()
    }

    /**
     * Declared inner so it can reach the fragment's view and cloud adapter.
     */
    private inner class AlbumMessageHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // 목록 갱신
                21, 2000 -> {
                    view?.findViewById<LinearLayout>(R.id.waitProgressView)?.visibility = View.GONE

                    cloudAlbumAdapter?.let { adapter ->
                        view?.findViewById<LinearLayout>(R.id.layoutNoAudioCloudAlbum)?.visibility =
                            Utils.toVisibility(adapter.count == 0)
                        adapter.notifyDataSetChanged()
                    }
                }
                // 앨범 다시 불러오기
                20 -> {
                    view?.findViewById<LinearLayout>(R.id.waitProgressView)?.visibility = View.GONE

                    cloudAlbumAdapter?.let { adapter ->
                        view?.findViewById<LinearLayout>(R.id.layoutNoAudioCloudAlbum)?.visibility =
                            Utils.toVisibility(adapter.count == 0)
                        adapter.loadAlbums()
                    }
                }
            }
        }
    }

    /**
     * Only the local adapter rescans its albums; the cloud adapter just redraws what it already
     * holds.
     */
    fun reload() {
        localAlbumAdapter?.reloadAlbums()
        localAlbumAdapter?.notifyDataSetChanged()

        cloudAlbumAdapter?.notifyDataSetChanged()
    }

    /**
     * Recomputes the local empty notice from the current count without rescanning.
     */
    fun updateEmptyView() {
        view?.findViewById<LinearLayout>(R.id.layoutNoAudioAlbum)?.apply {
            this.visibility = Utils.toVisibility(this@AudioAlbumFragment.localAlbumAdapter?.count == 0)
        }
        localAlbumAdapter?.notifyDataSetChanged()
    }

    // 저장해 둔 앨범 컨테이너 표시 상태 복원
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ScrollView>(R.id.container_album_layout)!!.apply {
            visibility = containerAlbumVisibility
        }
    }

    // 앨범 컨테이너 표시 상태 저장
    override fun onDestroyView() {
        // Saves the container's visibility so that the next onViewCreated restores it.
        super.onDestroyView()
        requireView().findViewById<ScrollView>(R.id.container_album_layout)!!.apply {
            containerAlbumVisibility = visibility
        }
    }

    override fun bindContainer(ejectType: DiscMode) { }

    // 로컬 앨범 클릭 시 폴더의 오디오 파일로 재생 목록 구성
    private class LocalAlbumItemClickListener(
        private val gridView: ExpandableHeightGridView,
        private val fragment: AudioAlbumFragment
    ) : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val adapter = gridView.adapter
            // The local adapter's items are expected to be LocalAlbumInfo; any other type would
            // throw here.
            val album = adapter.getItem(position) as LocalAlbumInfo

            // ✅ 앨범 폴더 스캔해서 오디오 파일 목록 생성
            val files = File(album.path).listFiles()
            files?.let {
                // The queue follows the array's order after this call.
                FileUtils.sortFiles(it, 0)

                // ✅ 앨범 안의 오디오 파일만 추출
                val audioQueue = arrayListOf<MediaFileItem>()
                files?.forEach { file ->
                    if (file.isFile) {
                        val mimeType = Utils.getFileType(file.name)
                        // Only plain files whose type code from Utils.getFileType is 500 are
                        // queued; subfolders are skipped.
                        if (mimeType == 500) {
                            audioQueue.add(LocalTrackItem(file.absolutePath))
                        }
                    }
                }

                // ✅ 음원 서비스에 큐(플레이리스트) 전달
                fragment.containerActivity?.audioFileService?.setPlaylist(audioQueue)

                // Playback is refreshed with the same service that received the playlist.
                fragment.getContainerFragment()?.updatePlayback(fragment.containerActivity?.audioFileService, null)
            }
        }
    }
}
