/*
 * Drives the audio CD playback screen: it binds to the container's CD player and AudioCDService,
 * shows the disc's tracks in a list, and turns button, list and seek bar input into service calls.
 * Once the disc is in AUDIO_PLAY, a background poller waits for the table of contents and then
 * posts to MainHandler, which loads album data. That data comes from the local album database, or
 * else from a remote lookup whose replies also arrive as MainHandler messages. A second background
 * thread polls the playback position, refreshing the seek bar and time label and moving to the
 * next track at track boundaries. Both threads stop when the shared running flag is cleared in
 * onDestroy.
 */
package kr.co.obbelix.udlink.audiocd.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedInputStream
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.R.id as ViewIds
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.audiocdplayer.CdPlayer
import kr.co.obbelix.udlink.dialog.GnInfoDialogFragment
import kr.co.obbelix.udlink.dialog.GracenoteLoadingDialog
import kr.co.obbelix.udlink.audio.container.AudioBaseFragment
import kr.co.obbelix.udlink.media.Album
import kr.co.obbelix.udlink.media.TrackSummary
import kr.co.obbelix.udlink.media.TrackInfo
import kr.co.obbelix.udlink.lookup.AlbumDatabase
import kr.co.obbelix.udlink.lookup.GraceNoteInfo
import kr.co.obbelix.udlink.lookup.LookupSelector
import kr.co.obbelix.udlink.service.AudioCDService
import kr.co.obbelix.udlink.util.Utils

/**
 * Shows audio CD playback and implements the service's prev, next, close and play callbacks, so
 * the service calls back into the same navigation code the buttons use.
 */
class AudioCDPlayFragment : AudioBaseFragment(R.layout.fragment_audio_file_play),
                            AudioCDService.OnPrevListener,
                            AudioCDService.OnNextListener,
                            AudioCDService.OnCloseListener,
                            AudioCDService.OnPlayListener {
    /**
     * Re-reads containerActivity on each access, so it is null while the fragment is detached and
     * every use is null-guarded.
     */
    private val container get()   = containerActivity
    private val logTag            = "AudioCDPlayFragment"
    /**
     * Rows backing the playlist adapter, one per disc track, rebuilt by bindContainer(Album?) and
     * emptied on eject.
     */
    private val tracks            = ArrayList<TrackTimeInfo>()
    /**
     * Bound to the main looper so that messages from the TOC poller, the progress thread and
     * lookup callbacks are all handled on the UI thread.
     */
    private val handler           = MainHandler(Looper.getMainLooper())
    /**
     * Per-track durations in seconds, filled from the CD player before a lookup; used to build
     * placeholder rows and passed to lookups and saveDefaultTracks.
     */
    private val playtimeList      = ArrayList<Int>()

    private var albumData: Album?                = null

    /**
     * Same CD player as container.audioCdPlayer, captured in bindAudioService; onNext and
     * requestAudioFocus read offsets from this reference.
     */
    private var audioPlayPreparation: CdPlayer?  = null
    private var audioCDService: AudioCDService?  = null
    /**
     * Candidate list from the last SEND_TRACK_INFO_1 reply, shown in the selection dialog.
     */
    private var albumInfos: ArrayList<TrackSummary>? = null
    private var updateThread: ProgressThread?    = null
    private var tocWaitThread: Thread?           = null
    private var loadingDialog: GracenoteLoadingDialog? = null
    private var playlistAdapter: PlayerTrackAdapter?   = null

    /**
     * Set by onReady and consumed once by loadAlbumInfo, which then auto-clicks the first row
     * after a one-second delay.
     */
    private var pendingAutoPlay   = false
    /**
     * Absolute start offset of the current track, written by refreshPlayerView, onNext and onClose
     * before playTrack seeks to it.
     */
    private var trackStartTime    = 0L
    /**
     * Last playback position seen by ProgressThread, so it refreshes only when the position has
     * changed.
     */
    private var playPosition      = 0
    /**
     * Row of the track last started from the list or buttons; -1 means none, so the first row
     * click always takes the track-change path.
     */
    private var currentTrackIndex = -1
    /**
     * Loop condition shared by ProgressThread and the TOC poller; cleared in onDestroy to end both
     * loops.
     */
    private var running           = true
    /**
     * Passed as the overwrite flag when the user picks a candidate in requestAlbumInfo: true after
     * a manual refresh, false after an automatic lookup.
     */
    private var gracenoteFetching = false
    /**
     * Becomes false when requestGraceNoteLookup finds an empty product id; from then on refreshes,
     * automatic lookups and lookup replies in MainHandler are ignored.
     */
    private var networkAvailable  = true

    /**
     * Wires every control once the view exists; called from onViewCreated, so each view lookup
     * here returns a real view.
     */
    private fun setupControls() {
        // Tab index 2 matches getTabPosition().
        view?.findViewById<LinearLayout>(ViewIds.layoutAudioCategoryTab)?.also { l ->
            setCategory(l, 2, getTabTitleIds(), getTabClickListeners())
        }

        // Every transport button first passes isPlayable(), which shows a toast and blocks the
        // action when no valid audio disc is ready.
        view?.findViewById<ImageView>(ViewIds.btnPlay)?.setOnClickListener {
            if(isPlayable()) {
                onPlay()
            }
        }
        view?.findViewById<ImageView>(ViewIds.btnNext)?.setOnClickListener {
            if(isPlayable()) {
                onNext()
            }
        }
        view?.findViewById<ImageView>(ViewIds.btnPrev)?.setOnClickListener {
            if(isPlayable()) {
                onPrev()
            }
        }

        // Clicking the row already current toggles play and pause through onPlay; clicking another
        // row switches tracks and starts it.
        view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.setOnItemClickListener { _, _, p, _ ->
            audioCDService?.let { audioCDService ->
                if(currentTrackIndex == p) {
                    onPlay()
                } else {
                    // When nothing is playing, switching tracks is gated on activateTab(); a false
                    // result leaves the current track unchanged.
                    if (!audioCDService.isPlaying() && !activateTab()) {
                        return@setOnItemClickListener
                    }

                    audioCDService.trackPosition = p
                    // Must run before playTrack, because refreshPlayerView recomputes
                    // trackStartTime for the new trackPosition, and playTrack seeks to that value.
                    refreshPlayerView()

                    container?.audioCdPlayer?.also { cdPlayer ->
                        view?.findViewById<ImageView>(ViewIds.btnPlay)?.setImageResource(
                            R.drawable.selector_player_pause_button
                        )
                        getTrackAt(p)?.also { track ->
                            playTrack(track.info, trackStartTime)
                            cdPlayer.release()
                        }
                    }
                }

                // Recorded whether the click toggled or switched, so a second click on the same
                // row toggles.
                currentTrackIndex = p
            }
        }

        view?.findViewById<SeekBar>(ViewIds.player_seekbar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Remembers whether this drag paused playback, so only a drag that began while playing
            // resumes it on release.
            private var trackingTouch = false

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if(!isPlayable()) {
                    return
                }
                // Progress is relative to the track start (refreshPlayerView sets max to the track
                // length), so the track offset is added to get an absolute seek target. Example:
                // offset 1000 and progress 250 seek to 1250.
                if (fromUser) {
                    audioCDService?.also { audioCDService ->
                        container?.audioCdPlayer?.also { cdPlayer ->
                            audioCDService.seek(progress + cdPlayer.getTrackOffset(audioCDService.trackPosition))
                            // Refreshes the time label and seek bar at once, and advances if the
                            // new position already lies past the next track's offset.
                            requestAudioFocus()
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                audioCDService?.also { audioCDService ->
                    if (audioCDService.isPlaying()) {
                        trackingTouch = true
                        audioCDService.pause()
                    }
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                container?.audioCdPlayer?.also {
                    // With no disc or the wrong disc the drag ends without releasing the player or
                    // resuming.
                    if(it.isNoDisc() || it.isWrongDisc()) {
                        return
                    }
                    it.release()
                    if (trackingTouch) {
                        trackingTouch = false
                        audioCDService?.play()
                        requestAudioFocus()
                    }
                }
            }
        })

        view?.findViewById<ImageView>(ViewIds.btnAudioLargeView)?.also { button ->
            button.setOnClickListener {
                // Each layout's new visibility is computed separately from whether it is currently
                // GONE.
                view?.findViewById<LinearLayout>(ViewIds.layoutAudioPlayListView)?.also {
                    it.visibility = Utils.toVisibility(it.visibility == View.GONE)
                }
                view?.findViewById<LinearLayout>(ViewIds.layoutAudioPlayLargeView)?.also {
                    it.visibility = Utils.toVisibility(it.visibility == View.GONE)
                }
            }
        }

        view?.findViewById<ImageView>(ViewIds.btnPlayerToggleMute)?.also { button ->
            button.setOnClickListener {
                // After toggleRepeat(), volume becomes 0 when isShuffle() reports true and 1
                // otherwise, and the icon follows the same flag; onResume restores the icon from
                // that flag too.
                audioCDService?.toggleRepeat()
                val value   = (audioCDService?.isShuffle() == true).let { if(it) 0.0f else 1.0f }
                audioCDService?.setVolume(value)
                val imageId = (audioCDService?.isShuffle() == true).let { if(it) R.drawable.btn_60_volume_selected else R.drawable.ic_64_sound }
                view?.findViewById<ImageView>(ViewIds.btnPlayerToggleMute)?.setImageResource(imageId)
            }
        }

        view?.findViewById<ImageView>(ViewIds.btnGraceNoteInfoRefresh)?.also { button ->
            button.setOnClickListener {
                refreshGraceNoteInfo()
            }
        }

        view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImage)?.also {
            it.clipToOutline = true
        }

        view?.findViewById<FrameLayout>(ViewIds.layoutPlayerCoverImage)?.also {
            it.clipToOutline = true
        }
        // Tapping the cover acts like the play button, including its isPlayable() check.
        view?.findViewById<FrameLayout>(ViewIds.layoutPlayerCoverImage)?.also {
            it.setOnClickListener {
                view?.findViewById<ImageView>(ViewIds.btnPlay)?.performClick()
            }
        }
    }

    /**
     * Playable only when the container is in AUDIO_PLAY and its CD player reports neither no disc
     * nor a wrong disc; every false result with a container present also shows the insert-disc
     * toast.
     */
    private fun isPlayable(): Boolean {
        container?.also { c ->
            if(c.getDiscState() == DiscMode.AUDIO_PLAY) {
                c.audioCdPlayer?.also { p ->
                    if(!p.isNoDisc() && !p.isWrongDisc()) {
                        return true
                    }
                }
            }
            Toast.makeText(c, R.string.gn_insertDisc, Toast.LENGTH_LONG).show()
        }
        return false
    }

    /**
     * selectedIndex is the 0-based row from the candidate dialog and is sent 1-based; e.g. row 0
     * requests candidate 1. gracenoteFetching is passed as the overwrite flag.
     */
    private fun requestAlbumInfo(toc: String, selectedIndex: Int) {
        container?.also { c ->
            LookupSelector.getInstance(c).lookup(toc, handler, playtimeList, selectedIndex + 1, gracenoteFetching)
        }
    }

    /**
     * Stops the file-audio service first so the two services do not play together, then seeks
     * before setting the track.
     */
    private fun playTrack(trackInfo: TrackInfo, startTime: Long) {
        container?.also { c ->
            c.audioFileService?.stop()
        }

        audioCDService?.seek(startTime)
        audioCDService?.setTrack(trackInfo)
    }

    /**
     * The service's album art is updated only when the portrait_mode resource is true; both cover
     * views and the container background always get the bitmap, including null.
     */
    fun setCoverImage(bitmap: Bitmap?) {
        if (HLDS.getAppContext().resources.getBoolean(R.bool.portrait_mode)) {
            audioCDService?.setAlbumArt(bitmap)
        }
        view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImage)?.setImageBitmap(bitmap)
        view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImageLarge)?.setImageBitmap(bitmap)
        container?.setBackgroundBitmap(bitmap, true)
    }

    /**
     * Manual lookup: stops the player, reloads the TOC, rebuilds playtimeList and requests a
     * lookup that overwrites stored data.
     */
    fun refreshGraceNoteInfo() {
        if(!networkAvailable) {
            return
        }
        container?.also { c ->
            if(!isPlayable()) {
                return
            }
            if (Utils.isNetworkConnected()) {
                c.audioCdPlayer?.also { p ->
                    p.stop()
                    p.loadToc()

                    // Count of entries is findLastTrack() + 1 - getTrackCount(); e.g. 12 and 1
                    // give 12 durations, indices 0..11.
                    val playList = (p.findLastTrack() + 1) - p.getTrackCount()
                    playtimeList.clear()
                    for (i in 0 until playList) {
                        playtimeList.add(p.trackDurationSeconds(i))
                    }
                }
                // Makes the later candidate pick in requestAlbumInfo overwrite as well.
                gracenoteFetching = true
                requestGraceNoteLookup(true)
            } else {
                Toast.makeText(c, R.string.checkInternet, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on the main thread when the TOC poller reports the TOC ready. If the album database has
     * tracks for this TOC dump they are loaded and shown; otherwise placeholder rows are built
     * from track durations and, if the network flag still allows, a non-overwriting lookup starts.
     */
    fun loadAlbumInfo() {
        container?.also { c ->
            c.audioCdPlayer?.also { p ->
                if (AlbumDatabase.getInstance(c).hasTracks(p.getTocDump())) {
                    albumData = LookupSelector.getInstance(c).loadAlbum(p.getTocDump())
                    applyAlbumInfo(albumData)
                } else {
                    playtimeList.clear()

                    HLDS.logDebug(logTag, "headerLastTrackNumber ${p.findLastTrack()}")
                    HLDS.logDebug(logTag, "headerFirstTrackNumber ${p.getTrackCount()}")

                    // Same track count as in refreshGraceNoteInfo, e.g. 12 and 1 give 12 entries.
                    val playList = (p.findLastTrack() + 1) - p.getTrackCount()
                    for (i in 0 until playList) {
                        playtimeList.add(p.trackDurationSeconds(i))
                    }

                    // Shows placeholder rows at once, before any lookup reply arrives.
                    applyAlbumInfo(null)

                    if(networkAvailable) {
                        gracenoteFetching = false
                        requestGraceNoteLookup(false)
                    }
                }

                // Only the load that follows onReady auto-starts; the delayed click goes through
                // the list item handler, so it follows the same rules as a user tap on row 0.
                if (pendingAutoPlay) {
                    pendingAutoPlay = false
                    if (tracks.size > 0) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                                it.performItemClick(it, 0, 0L)
                                it.requestFocus()
                            }
                        }, 1000L)
                    }
                }
            }
        }
    }

    /**
     * Syncs end time, list selection, seek bar range, adapter highlight and cover to
     * service.trackPosition, and sets trackStartTime as a side effect; does nothing before any
     * rows exist.
     */
    private fun refreshPlayerView(animated : Boolean = true) {
        if(tracks.size == 0) {
            return
        }
        audioCDService?.also { service ->
            view?.findViewById<TextView>(ViewIds.tvPlayerPlayEndTime)?.text = (container?.audioCdPlayer?.formatTrackTime(service.trackPosition) ?: HLDS.getStringById(R.string.player_0_00))

            view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.setSelection(service.trackPosition)

            container?.also { c ->
                c.audioCdPlayer?.apply {
                    trackStartTime = getTrackOffset(service.trackPosition)
                    // Track length is the next track's offset minus this track's; e.g. offsets
                    // 1000 and 1750 give a seek bar max of 750, and progress restarts at 0.
                    val trackEndTime = (getTrackOffset(service.trackPosition + 1) - trackStartTime)
                    view?.findViewById<SeekBar>(ViewIds.player_seekbar)?.progress = 0
                    view?.findViewById<SeekBar>(ViewIds.player_seekbar)?.max = trackEndTime.toInt()
                }
            }
            playlistAdapter?.setPlaybackState(service.trackPosition, animated)
        }
        // Reapplies the album cover so it stays shown after track changes.
        setCoverImage(albumData?.cover)
    }

    /**
     * Marks the next album load to auto-play the first track, then binds and refreshes.
     */
    override fun onReady() {
        pendingAutoPlay = true
        bindAudioService()
        refreshPlayerView()
    }

    override fun getTabPosition(): Int = 2

    /**
     * Rebuilds the rows and creates a new adapter around them; the adapter is created only when
     * the service is bound.
     */
    fun applyAlbumInfo(album: Album?) {
        bindContainer(album)
        audioCDService?.also { service ->
            playlistAdapter = PlayerTrackAdapter(tracks, container, service.trackPosition)
            view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.adapter = playlistAdapter
        }
    }

    fun bindContainer(album: Album?) {
        // Rows are cleared first, so each call replaces the list rather than appending.
        tracks.clear()
        if(album == null) {
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumTitle)?.text    = HLDS.getStringById(R.string.burner_unknown_album)
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumTitleLarge)?.text    = HLDS.getStringById(R.string.burner_unknown_album)
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumArtist)?.text    = HLDS.getStringById(R.string.player_unknown_artist)
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumArtistLarge)?.text    = HLDS.getStringById(R.string.player_unknown_artist)
        } else {
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumTitle)?.text    = album.artist
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumTitleLarge)?.text    = album.artist
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumArtist)?.text    = album.albumName
            view?.findViewById<TextView>(ViewIds.tvPlayerAlbumArtistLarge)?.text    = album.albumName
        }

        if(album == null) {
            // Placeholder rows get 1-based, two-digit numbers; e.g. t = 0 is labeled with the
            // track string plus "01", using the duration playtimeList[0].
            for (t in 0 until playtimeList.size) {
                tracks.add(TrackTimeInfo(TrackInfo(t, HLDS.getStringById(R.string.player_unknown_artist), HLDS.getStringById(R.string.burner_track) + String.format("%02d", t + 1), playtimeList[t], "")))
            }
        } else {
            var coverBitmap : Bitmap? = null
            // The fallback cover is decoded from an app-private file whose name is album.genre; a
            // missing file or decode error goes to HLDS.onError and leaves the fallback null.
            album.genre?.let {
                if(it.isNotEmpty()) {
                    activity?.also { a ->
                        try {
                            coverBitmap = a.openFileInput(it).use { s -> BitmapFactory.decodeStream(BufferedInputStream(s)) }
                        } catch (e: Exception) {
                            HLDS.onError(e)
                        }
                    }
                }
            }
            // album.cover takes priority over the file-based bitmap.
            setCoverImage(album.cover ?: coverBitmap)

            for(trackTimeInfo in album.tracks) {
                tracks.add(TrackTimeInfo(trackTimeInfo))
            }
        }
    }

    fun getHandler() : Handler = handler

    /**
     * Does nothing unless the disc is in AUDIO_PLAY. It registers this fragment for service
     * callbacks, adopts the service's position and track when playback is already running, and
     * starts at most one progress thread and one live TOC poller.
     */
    fun bindAudioService() {
        container?.also { c ->
            if((c.getDiscState() == DiscMode.AUDIO_PLAY)) {
                audioPlayPreparation = c.audioCdPlayer
                val s = c.audioCdService
                audioCDService = s
                s?.apply {
                    setOnPrevListener(this@AudioCDPlayFragment)
                    setOnNextListener(this@AudioCDPlayFragment)
                    setOnCloseListener(this@AudioCDPlayFragment)
                    setOnPlayListener(this@AudioCDPlayFragment)

                    // Keeps a return to this screen during playback from treating the playing
                    // track as a new selection.
                    if (s.isPlaying()) {
                        playPosition        = s.getCurrentPosition()
                        currentTrackIndex   = s.trackPosition
                    }
                }

                if (updateThread == null) {
                    updateThread = ProgressThread().also {
                        it.start()
                    }
                }

                // Wait until the disc's table of contents has been read
                if (tocWaitThread?.isAlive != true) {
                    // Polls every 300 ms; it stops without notifying when the disc leaves
                    // AUDIO_PLAY, the player becomes null or running is cleared, and notifies
                    // exactly once when the TOC is ready.
                    tocWaitThread = Thread {
                        container?.also { cc ->
                            while (running) {
                                Thread.sleep(300)
                                if (cc.getDiscState() != DiscMode.AUDIO_PLAY) {
                                    break
                                }
                                val player = cc.audioCdPlayer ?: break
                                if (player.isTocReady) {
                                    getHandler().sendEmptyMessage(SEND_AUDIO_CD_LOAD_TRACK_INFO)
                                    break
                                }
                            }
                        }
                    }.also { it.start() }
                }
            }
        }
    }

    /**
     * Acts only while playing, so calling it when paused or stopped leaves icons and state alone.
     */
    fun pausePlayback() {
        audioCDService?.also { service ->
            if (service.isPlaying()) {
                view?.findViewById<ImageView>(ViewIds.btnPlay)?.setImageResource(R.drawable.selector_player_play_button)
                playlistAdapter?.stopEqualizer()
                audioCDService?.pause()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog is created once and reused for every lookup.
        if(loadingDialog == null) {
            loadingDialog = GracenoteLoadingDialog(activity)
        }

        val action = pendingAction
        // When pendingAction is set, its onComplete runs instead of bindAudioService.
        if (action == null) {
            bindAudioService()
        } else {
            action.onComplete()
        }
    }

    /**
     * Eject and disc-change reset: ignored for any mode other than AUDIO_PLAY. It clears album
     * data, rows, durations and the fetch flag, and puts default text, images and times back.
     */
    override fun bindContainer(ejectType: DiscMode) {
        if(ejectType != DiscMode.AUDIO_PLAY) {
            return
        }
        albumData = null

        playlistAdapter?.clearTracks()
        view?.findViewById<TextView>(ViewIds.tvPlayerAlbumTitle)?.setText(R.string.burner_unknown_album)
        view?.findViewById<TextView>(ViewIds.tvPlayerAlbumTitleLarge)?.setText(R.string.burner_unknown_album)
        view?.findViewById<TextView>(ViewIds.tvPlayerAlbumArtist)?.setText(R.string.player_unknown_artist)
        view?.findViewById<TextView>(ViewIds.tvPlayerAlbumArtistLarge)?.setText(R.string.player_unknown_artist)
        container?.setDefaultBackground()
        view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImage)?.setImageResource(R.drawable.img_1920_bg_square)
        view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImageLarge)?.setImageResource(R.drawable.img_1920_bg_square)
        playtimeList.clear()
        tracks.clear()
        gracenoteFetching = false
        view?.findViewById<TextView>(ViewIds.tvPlayerPlayTime)?.text = HLDS.getStringById(R.string.player_0_00)
        view?.findViewById<TextView>(ViewIds.tvPlayerPlayEndTime)?.text = HLDS.getStringById(R.string.player_0_00)
        view?.findViewById<SeekBar>(ViewIds.player_seekbar)?.progress = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupControls()
    }

    override fun onDestroy() {
        // Clearing running ends both loops; interrupt only cuts the progress thread's current 100
        // ms sleep short, and the loop then sees running is false.
        running = false
        updateThread?.interrupt()
        updateThread = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        audioCDService?.also { s ->
            refreshPlayerView(s.isPlaying())

            val playImage = if(s.isPlaying()) {
                    R.drawable.selector_player_pause_button
                } else {
                    R.drawable.selector_player_play_button
                }
            view?.findViewById<ImageView>(ViewIds.btnPlay)?.setImageResource(playImage)
            val muteImage = (audioCDService?.isShuffle() == true).let { if(it) R.drawable.btn_60_volume_selected else R.drawable.ic_64_sound }
            view?.findViewById<ImageView>(ViewIds.btnPlayerToggleMute)?.setImageResource(muteImage)
        }
    }

    /**
     * Moves back one track unless getTrackCount() equals position + 1, where it returns without
     * change; e.g. with getTrackCount() 1 at position 0 it does nothing.
     */
    override fun onPrev() {
        audioCDService?.also { service ->
            container?.also { c ->
                c.audioCdPlayer?.also { p ->
                    val position = service.trackPosition
                    if(p.getTrackCount() == (position + 1)) {
                        return
                    }
                    service.trackPosition = position - 1
                    currentTrackIndex = service.trackPosition
                    // Sets trackStartTime for the new position, which playTrack below seeks to.
                    refreshPlayerView()
                    view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                        val firstVisiblePosition = it.firstVisiblePosition
                        // Scrolls up two rows when the new track is more than one row above the
                        // first visible row.
                        if(firstVisiblePosition > service.trackPosition + 1) {
                            Utils.scrollListTo(container, view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay), firstVisiblePosition - 2)
                        }
                    }
                    getTrackAt(service.trackPosition)?.also { info ->
                        playTrack(info.info, trackStartTime)
                    }
                }
            }
        }
    }

    /**
     * Advances one track, wrapping to 0 when findLastTrack() equals position + 1; e.g. with
     * findLastTrack() 12 at position 11 it restarts at track 0. It can be reached from
     * ProgressThread through requestAudioFocus, which is why the view refresh is posted with
     * runOnUiThread.
     */
    override fun onNext() {
        audioCDService?.also { service ->
            audioPlayPreparation?.also { preparation ->
                if(preparation.findLastTrack() == (service.trackPosition + 1)) {
                    service.trackPosition = 0
                    container?.also { c ->
                        c.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                            Utils.scrollListTo(container, it, 0)
                        }
                    }
                } else {
                    service.trackPosition = service.trackPosition + 1
                    container?.also { c ->
                        c.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                            // Scrolls down two rows once the new track reaches the last visible
                            // row.
                            if (it.lastVisiblePosition <= service.trackPosition + 1) {
                                Utils.scrollListTo(container, it, it.firstVisiblePosition + 2)
                            }
                        }
                    }
                }
                currentTrackIndex = service.trackPosition
                container?.runOnUiThread {
                    refreshPlayerView()
                }
                getTrackAt(service.trackPosition)?.also { info ->
                    trackStartTime = preparation.getTrackOffset(service.trackPosition)
                    playTrack(info.info, trackStartTime)
                }
            }
        }
    }

    /**
     * Playback-ended callback: resets to track 0, seeks to its start and stops the service; view
     * resets are posted with runOnUiThread.
     */
    override fun onClose() {
        view?.findViewById<ImageView>(ViewIds.btnPlay)?.setImageResource(R.drawable.selector_player_play_button)
        playlistAdapter?.stopEqualizer()
        audioCDService?.also { service ->
            service.trackPosition = 0
            playlistAdapter?.setPlaybackState(0, false)
            container?.also { c ->
                c.audioCdPlayer?.also { p ->
                    trackStartTime = p.getTrackOffset(service.trackPosition)
                    audioCDService?.seek(trackStartTime)
                    audioCDService?.stop()
                    container?.also { uiContainer ->
                        uiContainer.runOnUiThread {
                            view?.findViewById<TextView>(ViewIds.tvPlayerPlayTime)?.text = HLDS.getStringById(R.string.player_0_00)
                            Utils.scrollListTo(uiContainer, view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay), 0)
                            view?.findViewById<SeekBar>(ViewIds.player_seekbar)?.progress = 0
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles: pauses when playing; otherwise, gated on activateTab(), updates the UI and either
     * starts the current track from trackStartTime when the service is stopped or resumes a paused
     * one.
     */
    override fun onPlay() {
        audioCDService?.also { service ->
            if(service.isPlaying()) {
                pausePlayback()
            } else {
                if (!activateTab()) {
                    return
                }

                view?.findViewById<ImageView>(ViewIds.btnPlay)?.setImageResource(R.drawable.selector_player_pause_button)
                // Computes trackStartTime for the current position before it is used below.
                refreshPlayerView()

                playlistAdapter?.startEqualizer()

                container?.also { c ->
                    c.audioCdPlayer?.also { audioCdPlayer ->
                        getTrackAt(service.trackPosition)?.also { info ->
                            audioCdPlayer.release()
                            if (service.isStopped()) {
                                playTrack(info.info, trackStartTime)
                            } else {
                                service.play()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * View Handler
     */
    inner class MainHandler(looper : Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Messages arriving after the fragment is detached are dropped.
            if(!isAdded()) {
                return
            }

            when (msg.what) {
                // arg1 holds minutes and arg2 seconds, as built in requestAudioFocus; e.g. 2 and 5
                // display "2:05".
                UPDATE_PLAYER_TIME -> {
                    view?.findViewById<TextView>(ViewIds.tvPlayerPlayTime)?.also {
                        it.text = "${msg.arg1}:${String.format("%02d", msg.arg2)}"
                    }
                }

                SEND_AUDIO_CD_LOAD_TRACK_INFO -> {
                    loadAlbumInfo()
                }

                // Lookup found nothing: the placeholder rows stay, and after a second the first
                // row is clicked if nothing is playing.
                NO_SEND_TRACK_INFO -> {
                    if(!networkAvailable) {
                        return
                    }
                    loadingDialog?.dismiss()
                    Toast.makeText(activity, HLDS.getStringById(R.string.gn_noData), Toast.LENGTH_SHORT).show()
                    Handler(Looper.getMainLooper()).postDelayed({
                        audioCDService?.also { s ->
                            if (!s.isPlaying()) {
                                view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                                    it.performItemClick(it, 0, 0L)
                                }
                            }
                        }
                    }, 1000L)
                }

                // Several candidates: the dialog lists them, and the TOC for later requests is
                // read from the first entry's path. Delete keeps the placeholder rows and saves
                // default tracks; picking a row shows the loading dialog and requests that
                // candidate.
                SEND_TRACK_INFO_1 -> {
                    if(!networkAvailable) {
                        return
                    }
                    container?.also { c ->
                        @Suppress("UNCHECKED_CAST")
                        albumInfos = msg.obj as ArrayList<TrackSummary>

                        albumInfos?.also { list ->
                            val toc = list[0].path
                            GnInfoDialogFragment().also { d ->
                                d.show(c.supportFragmentManager, null)
                                d.setItems(list)
                                d.setDeleteClickListener { _ ->
                                    applyAlbumInfo(null)
                                    AlbumDatabase.getInstance(HLDS.getAppContext()).saveDefaultTracks(toc, playtimeList)
                                    getContainerFragment()?.applyAlbumMetadata(null)
                                    d.dismiss()
                                }
                                d.setItemClickListener { _, _, position, _ ->
                                    loadingDialog?.show()
                                    d.dismiss()
                                    requestAlbumInfo(toc, position)
                                }
                            }
                        }
                    }

                    loadingDialog?.dismiss()
                }

                // Chosen candidate resolved: album and cover are stored and shown, passed to the
                // container fragment, then the first row auto-plays after a second if idle.
                SEND_TRACK_INFO_2 -> {
                    if(!networkAvailable) {
                        return
                    }
                    val info = msg.obj as GraceNoteInfo.TrackSummary
                    albumData = info.album
                    setCoverImage(info.cover)
                    applyAlbumInfo(info.album)
                    getContainerFragment()?.applyAlbumMetadata(info.album)
                    loadingDialog?.dismiss()

                    Handler(Looper.getMainLooper()).postDelayed({
                        audioCDService?.also { s ->
                            if (!s.isPlaying()) {
                                view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                                    it.performItemClick(it, 0, 0L)
                                }
                            }
                        }
                    }, 1000L)
                }

                // A non-Album payload becomes null through as?, which shows the unknown-album
                // placeholders; the cover is reset first so an older image does not stay until new
                // art arrives.
                SEND_ALBUM_INFO -> {
                    if(!networkAvailable) {
                        return
                    }
                    container?.setDefaultBackground()
                    view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImage)?.setImageResource(R.drawable.img_1920_bg_square)
                    view?.findViewById<ImageView>(ViewIds.ivPlayerCoverImageLarge)?.setImageResource(R.drawable.img_1920_bg_square)
                    val album = msg.obj as? Album
                    albumData = album
                    applyAlbumInfo(album)
                    getContainerFragment()?.applyAlbumMetadata(album)

                    loadingDialog?.dismiss()

                    Handler(Looper.getMainLooper()).postDelayed({
                        audioCDService?.also { s ->
                            if (!s.isPlaying()) {
                                view?.findViewById<ListView>(ViewIds.listViewAudioFilePlay)?.also {
                                    it.performItemClick(it, 0, 0L)
                                }
                            }
                        }
                    }, 1000L)
                }

                SEND_ALBUM_ART_2 -> {
                    if(!networkAvailable) {
                        return
                    }
                    // kept with the album, so refreshPlayerView() shows it again on play, next and prev
                    albumData?.cover = msg.obj as? Bitmap
                    setCoverImage(msg.obj as? Bitmap)
                }
            }
        }
    }

    /**
     * 재생 정보 업데이트 Thread
     */
    inner class ProgressThread : Thread() {

        /**
         * Every 100 ms while running, and only while playing, a changed position triggers
         * requestAudioFocus for display and track-boundary handling; an interrupt is logged and
         * the loop continues to its running check.
         */
        override fun run() {
            while (running) {
                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                audioCDService?.also { service ->
                    if (service.isPlaying()) {
                        if (service.getCurrentPosition() != playPosition) {
                            requestAudioFocus()
                            playPosition = service.getCurrentPosition()
                        }
                    }
                }
            }
        }
    }

    /**
     * GraceNote 정보 요청
     */
    fun requestGraceNoteLookup(overwrite: Boolean) {
        // Records whether the CD player reports a non-empty product id into networkAvailable, and
        // starts a lookup from track 0 only when that holds and the device is connected, showing
        // the loading dialog.
        container?.also { c ->
            c.audioCdPlayer?.also { p ->
                networkAvailable = !Utils.isEmptyString(p.getProductId(isContainerReady()))
                if(networkAvailable && Utils.isNetworkConnected()) {
                    LookupSelector.getInstance(c).lookup(p.getTocDump(), handler, playtimeList, 0, overwrite)
                    loadingDialog?.show()
                }
            }
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        super.onAudioFocusChange(focusChange)
        // Pauses only on a permanent focus loss and only once getPosition() exceeds 75.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && audioCDService != null && audioCDService!!.getPosition() > 75) {
            pausePlayback()
        }
    }

    /**
     * Despite the name it requests no focus: it checks whether the position reached the next
     * track's offset and calls onNext, otherwise it updates the seek bar and posts the time. On
     * the last track 45 is added first, so advancing triggers 45 units before that offset.
     */
    fun requestAudioFocus() {
        audioCDService?.also { s->
            audioPlayPreparation?.also { p ->
                val offset = p.getTrackOffset(s.trackPosition)
                val nextOffset = p.getTrackOffset(s.trackPosition + 1)
                val currentPosition = s.getPosition()
                val lastTrack   = p.findLastTrack() == (s.trackPosition + 1)
                val compensation = if(lastTrack) 45 else 0
                if ((currentPosition + compensation) >= nextOffset) {
                    onNext()
                } else {
                    // Progress is relative to the track start; e.g. position 1300 with offset 1000
                    // sets progress 300.
                    val elapsed = currentPosition - offset
                    view?.findViewById<SeekBar>(ViewIds.player_seekbar)?.progress = elapsed.toInt()
                    val seconds = p.secondsFromTrackStart(s.trackPosition, currentPosition)
                    // e.g. 125 seconds posts arg1 2 and arg2 5.
                    Message.obtain(handler, UPDATE_PLAYER_TIME, seconds / 60, seconds % 60).sendToTarget()
                }
            }
        }
    }

    /**
     * Returns null when the index is past the end, so callers skip playback while the rows are not
     * built yet.
     */
    private fun getTrackAt(index: Int): TrackTimeInfo? {
        return if (tracks.size > index) tracks[index] else null
    }

    companion object {
        /**
         * Message codes for MainHandler; each value is distinct, so every message reaches exactly
         * one branch.
         */
        private const val UPDATE_PLAYER_TIME                        = 1
        private const val SEND_AUDIO_CD_LOAD_TRACK_INFO             = 999

        private const val SEND_TRACK_INFO_1                         = 100
        private const val SEND_TRACK_INFO_2                         = 101
        private const val NO_SEND_TRACK_INFO                        = 102

        private const val SEND_ALBUM_INFO                           = 123123

        private const val SEND_ALBUM_ART_2                          = 234234

        /**
         * Plain factory with no arguments; all setup happens in the lifecycle callbacks.
         */
        fun newInstance(): AudioCDPlayFragment {
            return AudioCDPlayFragment()
        }
    }
}
