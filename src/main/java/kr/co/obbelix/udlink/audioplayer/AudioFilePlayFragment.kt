/*
 * Runs a playlist audio player screen on top of an AudioFilePlayService held in audioService. The
 * list view, the buttons and the service's callbacks all drive that service. A track change goes
 * through stopPlayback, which posts loadTrack; loadTrack and loadTrackInBackground then work on
 * worker threads, setting media info, reading cover art, artist and duration with
 * MediaMetadataRetriever, and starting the player. Workers never touch views: they post numbered
 * messages to uiHandler on the main looper, and its callback updates the seek bar, times, covers
 * and list state. initHandler must run before bindService so the service gets a non-null handler,
 * which onActivityCreated guarantees.
 */
package kr.co.obbelix.udlink.audioplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import java.net.URLDecoder
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.audio.container.AudioBaseFragment
import kr.co.obbelix.udlink.cloud.drive.DriveMediaDataSource
import kr.co.obbelix.udlink.dropbox.DbxMediaDataSource
import kr.co.obbelix.udlink.service.AudioFilePlayService
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

/**
 * 재생 목록을 선택할 수 있는 플레이어.
 * 이전/다음 버튼등으로 플레이 리스트를 변경할 수 있음.
 *
 */
class AudioFilePlayFragment : AudioBaseFragment(R.layout.fragment_audio_file_play) {

	/**
	 * Replaced only by bindService, and read both on the UI thread and on the worker threads
	 * started by loadTrack, loadTrackInBackground and PlaybackProgressThread.
	 */
	private var audioService: AudioFilePlayService? = null

	/**
	 * At most one poller is kept here. applyDuration starts one when this is null; stopPlayback,
	 * requestAudioFocus, loadTrackInBackground, bindContainer and onDestroyView stop it and drop
	 * the reference.
	 */
	private var progressThread: PlaybackProgressThread? = null
	/**
	 * Set in stopPlayback and cleared only at the end of the loadTrackInBackground worker, so playNext and
	 * playPrevious are ignored while a track is being reloaded.
	 */
	private var transitioning = false

	/**
	 * Created once by initHandler on the main looper. Worker threads reach the views only by
	 * posting messages to it.
	 */
	private var uiHandler: Handler? = null

	lateinit var fileListView: ListView

	private val tag = "AudioFilePlayFragment"
	private val adapter = PlayerTrackAdapter()

	/**
	 * Does nothing unless activateTab returns true. It then marks the transition, clears the
	 * player views, and stops the service, the equalizer, the progress poller and the container's
	 * CD service, before scheduling a reload of the service's current item.
	 */
	private fun stopPlayback() {
		if (!activateTab())
			return

		transitioning = true;

		resetPlayerViews()

		if (audioService != null)
			audioService!!.stop()

		adapter.stopEqualizer()

		if (progressThread != null)
			progressThread!!.setRunning(false)

		progressThread = null

		if (containerActivity != null && containerActivity!!.audioCdService != null)
			containerActivity!!.audioCdService!!.stop()

		if (audioService != null && audioService!!.currentItem != null) {
			val f = audioService!!.currentItem
			// loadTrack runs on the main thread 300 ms later with seek 0, which takes its
			// full-load path. It still returns at once if the item is already loading or the
			// service reports playing.
			Handler(Looper.getMainLooper()).postDelayed({ loadTrack(f!!, 0) }, 300L)
		}
	}

	/**
	 * Used as the scroll step in playNext and playPrevious: 1 in landscape resources, otherwise 2.
	 */
	private fun getColumnCount() : Int {
		val isLandscape = HLDS.getAppContext().resources.getBoolean(R.bool.landscape_mode)

		return if(isLandscape) 1 else 2
	}

	private fun initViews() {

		// The tab strip is built only when the layout contains it, and 1 is the same value
		// getTabPosition returns.
		val layoutCategroy = view?.findViewById<LinearLayout>(R.id.layoutAudioCategoryTab)

		if (layoutCategroy != null) {
			setCategory(layoutCategroy, 1, getTabTitleIds(), getTabClickListeners())
		}

		fileListView.adapter = adapter

		// Tapping a different row while no transition is running moves currentIndex and stops the
		// service first. togglePlayback then decides: a released service goes through stopPlayback
		// and a reload, otherwise the player pauses or resumes. Tapping the current row only
		// pauses or resumes.
		fileListView.onItemClickListener = object : AdapterView.OnItemClickListener {
			override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
				if (!transitioning) {
					if (audioService != null && audioService!!.currentIndex != position) {
						audioService!!.currentIndex = position
						audioService!!.stop()
					}
				}

				togglePlayback()
			}
		}

		// bindService runs before initViews in onActivityCreated, so an already bound service
		// fills the list here, and the playing row is marked only while playing.
		if (audioService != null) {
			adapter.setTracks(audioService!!.playlist)
			adapter.notifyDataSetChanged()

			if (isPlaying) {
				adapter.setPlayingIndex(audioService!!.currentIndex)
			}
		}

		requireView().findViewById<SeekBar>(R.id.player_seekbar)!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			private var tracking = false

			// User drags seek straight away. Programmatic changes, such as those from the 1008
			// progress message, rewrite the elapsed-time label as m:ss; for example progress
			// 125000 gives minutes 2 and seconds 5, shown as "2:05".
			override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
				if (fromUser) {
					audioService?.seek(progress)
				} else {
					val minutes = progress / (1000 * 60)
					val seconds = progress % (1000 * 60) / 1000

					val tvTotalTime = requireView().findViewById<TextView>(R.id.tvPlayerPlayTime)!!
					tvTotalTime.text = "${minutes}:${String.format("%02d", seconds)}"
				}
			}

			// Pauses only if something is playing, and tracking remembers that, so
			// onStopTrackingTouch resumes only playback that this drag paused.
			override fun onStartTrackingTouch(seekBar: SeekBar?) {
				if (audioService != null && isPlaying) {
					tracking = true
					audioService!!.pause()
				}
			}

			override fun onStopTrackingTouch(seekBar: SeekBar?) {
				if (tracking) {
					tracking = false
					audioService?.seek(seekBar?.progress ?: 0)
					audioService?.play()
				}
			}
		})

		// Play, next and previous are all guarded by hasPlaylist, which shows a toast instead when
		// the list is empty.
		requireView().findViewById<ImageView>(R.id.btnPlay)!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (hasPlaylist())
					togglePlayback()
			}
		})

		requireView().findViewById<ImageView>(R.id.btnNext)!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (hasPlaylist())
				playNext()
			}
		})
		requireView().findViewById<ImageView>(R.id.btnPrev)!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (hasPlaylist())
					playPrevious()
			}
		})


		val btnLargeView = view?.findViewById<ImageView>(R.id.btnAudioLargeView)

		if(btnLargeView != null) {
			btnLargeView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					// When isContainerReady is true a toast is shown instead. Otherwise the list
					// panel and the large panel each get their visibility from Utils.toVisibility,
					// applied to whether that panel is currently GONE.
					if(isContainerReady()) {
						Toast.makeText(containerActivity, "Not support large view in tv mode.", Toast.LENGTH_LONG).show()
					} else {
						var layoutAudioPlayListView =
							view?.findViewById<LinearLayout>(R.id.layoutAudioPlayListView)

						if (layoutAudioPlayListView != null) {
							layoutAudioPlayListView.visibility =
								Utils.toVisibility(layoutAudioPlayListView.visibility == View.GONE)
						}

						var layoutAudioPlayLargeView =
							view?.findViewById<LinearLayout>(R.id.layoutAudioPlayLargeView)

						if (layoutAudioPlayLargeView != null) {
							layoutAudioPlayLargeView.visibility =
								Utils.toVisibility(layoutAudioPlayLargeView.visibility == View.GONE)
						}
					}
				}
			})
		}

		val btnPlayerToggleMute = view?.findViewById<ImageView>(R.id.btnPlayerToggleMute)

		if (btnPlayerToggleMute != null) {
			// Toggles mute, then sets volume 0 when muted and 1 otherwise, and picks the icon from
			// the same isMuted result.
			btnPlayerToggleMute.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					audioService?.toggleMute()

					val volume = if (audioService?.isMuted() == true) 0f else 1f

					audioService?.setVolume(volume)

					val drawableId = if (audioService?.isMuted() == true)
						R.drawable.btn_60_volume_selected
					else
						R.drawable.ic_64_sound

					requireView().findViewById<ImageView>(R.id.btnPlayerToggleMute)!!.setImageResource(drawableId)
				}
			})
		}

		// clipToOutline makes the image draw only inside the view's outline, which normally comes
		// from its background shape.
		val ivPlayerCoverImage = view?.findViewById<ImageView>(R.id.ivPlayerCoverImage)

		if (ivPlayerCoverImage != null)
			ivPlayerCoverImage.clipToOutline = true

		val layoutPlayerCoverImage = view?.findViewById<FrameLayout>(R.id.layoutPlayerCoverImage)

		if (layoutPlayerCoverImage != null)
			layoutPlayerCoverImage.clipToOutline = true

		val layoutPlayerCoverImageLarge = view?.findViewById<FrameLayout>(R.id.layoutPlayerCoverImage)

		if (layoutPlayerCoverImageLarge != null) {
			// Tapping the cover routes through performClick on the play button, so the hasPlaylist
			// check and the toggle logic apply.
			layoutPlayerCoverImageLarge.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					val vBtnPlay = view?.findViewById<ImageView>(R.id.btnPlay)

					if (vBtnPlay != null) {
						vBtnPlay.performClick()
					}
				}
			})
		}
	}

	/**
	 * Counts the adapter's rows, not the service playlist. When there are none it shows a toast if
	 * a container activity exists, and returns false.
	 */
	private fun hasPlaylist() : Boolean {
		if (adapter.count > 0)
			return true
		else {
			if (containerActivity != null) {
				Toast.makeText(containerActivity, R.string.no_added_files, Toast.LENGTH_LONG).show()
			}
		}

		return false
	}

	private fun togglePlayback() {
		// The local copy lets the null check smart-cast, since the field can change between reads.
		val audioService = this.audioService ?: return

		// A released service cannot simply resume, so the current item is reloaded through
		// stopPlayback.
		if (audioService.isReleased()) {
			val btnPlay = view?.findViewById<ImageView>(R.id.btnPlay)
			btnPlay?.setImageResource(R.drawable.selector_player_pause_button)

			stopPlayback()
			return;
		}

		if (audioService.isPlaying()) {
			pausePlayback()
		} else {
			startPlayback()
		}
	}

	/**
	 * Clears keep-screen-on whenever the container is ready, even when no service is bound.
	 */
	private fun pausePlayback() {
		if (audioService != null) {
			audioService!!.pause()

			val vBtnPlay = view?.findViewById<ImageView>(R.id.btnPlay)

			if (vBtnPlay != null) {
				vBtnPlay.setImageResource(R.drawable.selector_player_play_button)
			}

			adapter.stopEqualizer()
		}

		if (isContainerReady() && activity != null && activity?.window != null) {
			requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
    }


	/**
	 * Ignored during a transition. Past the last track the index wraps to 0: with 5 tracks, index
	 * 4 becomes 5 and then 0, and the list scrolls to the top.
	 */
	private fun playNext() {
		if(transitioning) {
			return
		}

		if(audioService != null) {

			audioService!!.currentIndex = audioService!!.currentIndex + 1

			if(audioService!!.currentIndex >= audioService!!.playlist.size) {
				audioService!!.currentIndex = 0;
			}

			stopPlayback()

			if(audioService!!.currentIndex == 0) {
				Utils.scrollListTo(containerActivity , fileListView, 0)
			} else {

				val firstVisibledPosition = fileListView.firstVisiblePosition

				// Scrolls forward one row width once the new index nears the bottom. For example,
				// with index 7 and last visible position 8, 8 <= 8 holds, so in portrait the list
				// scrolls to first visible + 2.
				if (fileListView.lastVisiblePosition <= audioService!!.currentIndex + 1) {
					Utils.scrollListTo(containerActivity, fileListView, firstVisibledPosition + getColumnCount())
				}
			}
		}
	}

	/**
	 * Unlike playNext this clamps at 0 instead of wrapping, so pressing previous on the first
	 * track reloads that track.
	 */
	private fun playPrevious() {

		if (transitioning)
			return

		if (audioService != null) {
			audioService!!.currentIndex = audioService!!.currentIndex - 1
			audioService!!.currentIndex = if (audioService!!.currentIndex < 0) 0 else audioService!!.currentIndex

			val firstVisibledPosition = fileListView.firstVisiblePosition

			// Equivalent to firstVisible > new index. For example, first visible 4 and new index 3
			// scrolls to 4 - 2 = 2 in portrait. Here the scroll comes before stopPlayback, while
			// playNext scrolls after it.
			if (firstVisibledPosition + 1 > audioService!!.currentIndex + 1) {
				Utils.scrollListTo(containerActivity, fileListView, firstVisibledPosition - getColumnCount())
			}

			stopPlayback()
		}
	}

	/**
	 * A null service only clears audioService. Otherwise it installs the handler and new callback
	 * objects. The service's next callback calls notifyCompletion rather than playNext, while
	 * previous, play and close map to playPrevious, togglePlayback, and stop(true) plus stopping
	 * the equalizer.
	 */
	private fun bindService(service: AudioFilePlayService?) {
		audioService = service

		if (service != null) {

			service.setHandler(uiHandler)

			service.setPrevListener(object: VoidCallback {
				override fun onComplete() {
					playPrevious();
				}
			});

			service.setNextListener(object: VoidCallback {
				override fun onComplete() {
					service.notifyCompletion()
				}
			});

			service.setPlayListener(object: VoidCallback {
				override fun onComplete() {
					togglePlayback();
				}
			});

			service.setCloseListener(object: VoidCallback {
				override fun onComplete() {
					service.stop(true);

					adapter.stopEqualizer();
				}
			});

		}
	}

	private fun resetPlayerViews() {

		// Called from stopPlayback and bindContainer, which may run while the fragment is not
		// added; in that case nothing is touched.
		if(!isAdded()) { return }

		val seekBar = view?.findViewById<SeekBar>(R.id.player_seekbar)

		if (seekBar != null) {
			seekBar.progress = 0
		}

		val tvPlayTime = view?.findViewById<TextView>(R.id.tvPlayerPlayTime)

		if (tvPlayTime != null)
			tvPlayTime.text = "0:00"

		val tvPlayEndTime = view?.findViewById<TextView>(R.id.tvPlayerPlayEndTime)

		if (tvPlayEndTime != null)
			tvPlayEndTime.text = "0:00"

		val btnPlay = view?.findViewById<ImageView>(R.id.btnPlay)

		if (btnPlay != null)
			btnPlay.setImageResource(R.drawable.selector_player_play_button)
	}

	/**
	 * Runs on the worker threads of loadTrack and loadTrackInBackground and reports results as
	 * messages. It posts 1002 with the decoded cover or null, then stores artist and formatted
	 * duration on the current item, releases the retriever, and posts 1003 with the artist.
	 */
	private fun extractMetadata(f: MediaFileItem)
	{

		val metaRetriver = MediaMetadataRetriever();

		try {
			if (f is DriveFileTrackItem) {

				// For the cloud item types, an existing largeIcon ends the method early after
				// releasing the retriever. A source is set only on API 23 and above, where
				// MediaMetadataRetriever accepts a MediaDataSource.
				if (audioService != null) {
					if (audioService!!.largeIcon != null) {
						metaRetriver.release()
						return
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

							val dataSource = DriveMediaDataSource(f.file)
							metaRetriver.setDataSource(dataSource)
						}
					}
				}

			} else if (f is DriveTrackItem) {

				if (audioService != null) {
					if (audioService!!.largeIcon != null) {
						metaRetriver.release()
						return
					} else {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

							val dataSource = DbxMediaDataSource(f.fileMetadata)
							metaRetriver.setDataSource(dataSource);

						}
					}
				}
			} else if (f is LocalTrackItem) {
				metaRetriver.setDataSource(f.path)
			} else if (f is UriTrackItem) {
				metaRetriver.setDataSource(HLDS.getAppContext(), f.uri)
			} else if (f is UrlTrackItem) {
				// The URL variant of setDataSource sends this header map with the request.
				val headerMap = HashMap<String, String>()

				headerMap["hlds"] = "player"

				metaRetriver.setDataSource(f.path, headerMap)
			}

			var msg: Message?

			if (metaRetriver.embeddedPicture == null) {
				msg = Message.obtain(uiHandler, 1002, null)
				msg.sendToTarget()
			} else {
				val bytes = metaRetriver.embeddedPicture

				if (bytes != null) {
					val cover = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
					msg = Message.obtain(uiHandler, 1002, cover)
					msg.sendToTarget()
				}
			}
		} catch (e: Exception) {

			if(uiHandler != null) {
				val msg = Message.obtain(uiHandler, 1002, null)
				msg.sendToTarget()
			}

			HLDS.onError(e);
		}

		// Starts as the fallback string and becomes the extracted artist when one exists. The same
		// value is later sent as 1003.
		var unknownArtist = HLDS.getStringById(R.string.player_unknown_artist)

		try {
			unknownArtist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: unknownArtist

			if (audioService != null && audioService!!.currentItem != null)
				audioService!!.currentItem!!.setArtist(unknownArtist)

		} catch (e: Exception) {
			HLDS.onError(e)
		}

		try {
			val durationStr =
				metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

			if (audioService != null && audioService!!.currentItem != null && durationStr != null)
				// The duration string is in milliseconds. A value that does not parse throws
				// inside this try and is only reported.
				audioService!!.currentItem!!.setDuration(Utils.formatMilliSeccond(durationStr.toLong()))

		} catch (e: Exception) {
			HLDS.onError(e)
		}

		// Releases after both reads. The early-return branches above release before returning.
		metaRetriver.release()

		if (uiHandler != null)
			Message.obtain(uiHandler, 1003, unknownArtist).sendToTarget()
	}

	/**
	 * Needs activateTab like stopPlayback. Keep-screen-on is added whenever the container is
	 * ready, even without a service.
	 */
	private fun startPlayback()
	{
		if (audioService != null) {

			if (!activateTab())
				return

			audioService!!.play()

			requireView().findViewById<ImageView>(R.id.btnPlay)!!
				.setImageResource(R.drawable.selector_player_pause_button)

			adapter.startEqualizer()
		}

		if (isContainerReady() && activity != null && activity?.window != null) {
			requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	/**
	 * Stops the service with stop(true), the equalizer and the progress poller, leaving the
	 * playlist untouched. bindContainer calls it before clearing the list.
	 */
	fun requestAudioFocus() {

		if (audioService != null)
			audioService!!.stop(true)

		adapter.stopEqualizer()

		if (progressThread != null)
			progressThread!!.setRunning(false)

		progressThread = null
	}

	/**
	 * Polls every 100 ms and posts 1008 with the position as a Long while the service plays. It
	 * catches every exception, including interruption of sleep, so the loop ends only through
	 * setRunning(false).
	 */
	inner class PlaybackProgressThread : Thread() {
		private var running = true

		fun setRunning(running: Boolean) {
			this.running = running
		}

		override fun run() {
			while (running) {
				try {
					sleep(100)

					if (audioService != null && audioService!!.isPlaying()) {

						val currentPos =
							if (audioService != null) {
								audioService!!.currentPosition.toLong()
							} else {
								0L
							}

						if (uiHandler != null)
							Message.obtain(uiHandler, 1008, currentPos).sendToTarget()
					}
				} catch (e: Exception) {
					HLDS.onError(e)
				}
			}
		}
	}

	/**
	 * Handles message 1001 with the duration in ms, and returns when the view or its seek bar is
	 * gone. It sets the seek bar max and end time, titles and artists in both sizes, play/pause
	 * icon, equalizer and mute icon, and starts a poller if none exists.
	 */
	private fun applyDuration(duration: Int) {

		if (view?.findViewById<SeekBar>(R.id.player_seekbar) == null)
			return

		val timetext = Utils.formatMilliSeccond(duration.toLong())

		requireView().findViewById<SeekBar>(R.id.player_seekbar)!!.max = duration

		requireView().findViewById<TextView>(R.id.tvPlayerPlayEndTime)!!.text =
			timetext

		if (audioService != null) {
			val currentItem = audioService!!.currentItem

			if (currentItem != null) {

				requireView().findViewById<TextView>(R.id.tvPlayerAlbumTitle)!!.text =
					currentItem.name

				val tvPlayerAlbumTitleLarge = view?.findViewById<TextView>(R.id.tvPlayerAlbumTitleLarge)

				if(tvPlayerAlbumTitleLarge != null) {
					tvPlayerAlbumTitleLarge.text = currentItem.name
				}

				requireView().findViewById<TextView>(R.id.tvPlayerAlbumArtist)!!
					.setText(currentItem.artist)

				val tvPlayerAlbumArtistLarge = view?.findViewById<TextView>(R.id.tvPlayerAlbumArtistLarge)

				if(tvPlayerAlbumArtistLarge != null) {
					tvPlayerAlbumArtistLarge.text = currentItem.artist
				}
			}
		}

		if (isPlaying) {
			requireView().findViewById<ImageView>(R.id.btnPlay)!!
				.setImageResource(R.drawable.selector_player_pause_button)

			adapter.startEqualizer()
		} else {
			requireView().findViewById<ImageView>(R.id.btnPlay)!!
				.setImageResource(R.drawable.selector_player_play_button)

			adapter.stopEqualizer()
		}

		// The only place a progress thread is started. Every 1001 message, from
		// loadTrackInBackground, onHiddenChanged or onResume, therefore restarts polling when it
		// was stopped.
		if (progressThread == null) {
			progressThread = PlaybackProgressThread()
			progressThread!!.start()
		}

		val drawableId = if (audioService != null && audioService?.isMuted() == true)
			R.drawable.btn_60_volume_selected
		else
			R.drawable.ic_64_sound

		requireView().findViewById<ImageView>(R.id.btnPlayerToggleMute)!!
			.setImageResource(drawableId)

		if (isContainerReady() && activity != null && activity?.window != null) {
			requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	/**
	 * Calling it again has no effect, so the handler and its message codes are set up once per
	 * fragment.
	 */
	fun initHandler() {
		if (uiHandler != null)
			return

		uiHandler = Handler(Looper.getMainLooper(), object : Handler.Callback {

			override fun handleMessage(msg: Message): Boolean {

				when (msg.what) {

					1001 -> {
						applyDuration(msg.arg1)

						adapter.notifyDataSetChanged()

						return true
					}

					// Clears largeIcon first, so a later onResume shows albumArt. Null or
					// non-Bitmap objects become the default square drawable with the default
					// background; the result is stored as the service's album art and shown in
					// both image views.
					1002 -> {

						if (audioService != null) {
							audioService!!.setLargeIcon(null)
						}

						var cover = msg.obj as? Bitmap

						if (cover == null) {
							cover = BitmapFactory.decodeResource(HLDS.getAppContext().getResources(), R.drawable.img_1920_bg_square)
							containerActivity?.setDefaultBackground()
						} else {
							containerActivity?.setBackgroundBitmap(cover, true)
						}

						if (audioService != null) {
							audioService!!.setAlbumArt(cover)
						}

						val ivPlayerCoverImage = view?.findViewById<ImageView>(R.id.ivPlayerCoverImage)

						if (ivPlayerCoverImage != null) {
							ivPlayerCoverImage.setImageBitmap(cover)
						}

						val ivPlayerCoverImageLarge = view?.findViewById<ImageView>(R.id.ivPlayerCoverImageLarge)

						if (ivPlayerCoverImageLarge != null) {
							ivPlayerCoverImageLarge.setImageBitmap(cover)
						}

						return true

					}

					// The artist string sent by extractMetadata is accepted without further
					// action.
					1003 -> {
						return true
					}

					// 1006 is posted when loadTrack starts and disables the list. 1007 is posted
					// when loading ends and re-enables and focuses it.
					1006 -> {
						fileListView.isEnabled = false
						adapter.notifyDataSetChanged()
						return true
					}

					1007 -> {
						fileListView.isEnabled = true
						fileListView.requestFocus()
						adapter.notifyDataSetChanged()
						return true
					}

					1008 -> {
						// The progress thread boxes the position as Long, so this cast matches its
						// sender.
						val currentTime = msg.obj as Long

						val tvPlayTime = view?.findViewById<TextView>(R.id.tvPlayerPlayTime)

						if (tvPlayTime != null)
							tvPlayTime.text = Utils.formatMilliSeccond(currentTime)

						val seekBar = view?.findViewById<SeekBar>(R.id.player_seekbar)

						if (seekBar != null)
							seekBar.progress = currentTime.toInt()

						return true
					}

					// Goes through playNext, so a message arriving during a transition is dropped.
					1009 -> {
						playNext()
						return true
					}

					// The cloud counterpart of 1002. A real cover is stored as largeIcon and
					// albumArt is left alone; either way the location label is set to the cloud
					// album text.
					1010 -> {
						var cover = msg.obj as? Bitmap

						if (cover == null) {
							cover = BitmapFactory.decodeResource(HLDS.getAppContext().getResources(), R.drawable.img_1920_bg_square)
							containerActivity?.setDefaultBackground()
						} else {
							containerActivity?.setBackgroundBitmap(cover, true)

							if (audioService != null) {
								audioService!!.setLargeIcon(cover)
							}
						}

						val ivPlayerCoverImage = view?.findViewById<ImageView>(R.id.ivPlayerCoverImage)

						if (ivPlayerCoverImage != null) {
							ivPlayerCoverImage.setImageBitmap(cover)
						}

						val ivPlayerCoverImageLarge = view?.findViewById<ImageView>(R.id.ivPlayerCoverImageLarge)

						if (ivPlayerCoverImageLarge != null) {
							ivPlayerCoverImageLarge.setImageBitmap(cover)
						}

						val tvAlbumLocation = view?.findViewById<TextView>(R.id.tvAlbumLocation)

						if (tvAlbumLocation != null) {
							tvAlbumLocation.setText(R.string.cloud_audio_album)
						}

						return true
					}
				}

				// Unlisted codes are also reported as handled.
				return true
			}
		});
	}

	/**
	 * False when no service is bound.
	 */
	val isPlaying: Boolean
		get() = audioService?.isPlaying() ?: false

	/**
	 * Assigns the lateinit fileListView, which initViews and later list code depend on, and hides
	 * the refresh button.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState);

		fileListView = view.findViewById<ListView>(R.id.listViewAudioFilePlay)!!;

		val btnAlgoDwlod = this.view?.findViewById<ImageView>(R.id.btnGraceNoteInfoRefresh)

		if (btnAlgoDwlod != null)
			btnAlgoDwlod.visibility = View.GONE
	}

	/**
	 * Acts only when the current item is a UrlTrackItem. The list is cleared, and reattaching the
	 * same service then shows an empty list with default art and skips the delayed autoplay,
	 * because the playlist is empty. Finally the title and artist texts are blanked.
	 */
	override fun bindContainer(ejectType : DiscMode) {
		if (audioService != null && audioService!!.currentItem != null && audioService!!.currentItem is UrlTrackItem) {

			if (progressThread != null)
				progressThread!!.setRunning(false)

			progressThread = null

			requestAudioFocus()

			if (audioService != null) {
				val playlist = audioService!!.playlist
				playlist?.clear()
			}

			attachService(audioService, null)

			resetPlayerViews()

			requireView().findViewById<TextView>(R.id.tvPlayerAlbumTitle)!!.text = ""

			val tvPlayerAlbumTitleLarge = view?.findViewById<TextView>(R.id.tvPlayerAlbumTitleLarge)

			if(tvPlayerAlbumTitleLarge != null) {
				tvPlayerAlbumTitleLarge.text = ""
			}

			requireView().findViewById<TextView>(R.id.tvPlayerAlbumArtist)!!.text = ""

			val tvPlayerAlbumArtistLarge = view?.findViewById<TextView>(R.id.tvPlayerAlbumArtistLarge)

			if(tvPlayerAlbumArtistLarge != null) {
				tvPlayerAlbumArtistLarge.text = ""
			}
		}
	}

	/**
	 * Binds the service, stops it and rewinds to index 0 before refreshing the list. A non-empty
	 * playlist starts playback and selects row 0 after 1 s. A cloud first item switches the cover
	 * message to 1010; the cover, possibly null, is sent even when service is null.
	 */
	fun attachService(service: AudioFilePlayService?, cover:Bitmap?) {
		bindService(service)

		var msgWhat = 1002

		if(service != null) {

			service.stop()
			service.currentIndex = 0

			adapter.setTracks(service.playlist)
			adapter.notifyDataSetChanged()

			if (service.playlist.size > 0) {
				Handler(Looper.getMainLooper()).postDelayed({
					togglePlayback()
					fileListView.requestFocus()
					fileListView.setSelection(0)
				}, 1000L)

				if (service.playlist[0] is DriveFileTrackItem) {
					msgWhat = 1010
				} else if (service.playlist[0] is DriveTrackItem) {
					msgWhat = 1010
				}
			}
		}

		if(uiHandler != null)
			Message.obtain(uiHandler, msgWhat, cover).sendToTarget()
	}

	/**
	 * Stops the poller so it no longer posts progress for a destroyed view. The handler itself is
	 * kept.
	 */
	override fun onDestroyView() {
		super.onDestroyView()

		if (progressThread != null) {
			progressThread!!.setRunning(false)
		}

		progressThread = null
	}

	override fun onReady() {

	}

	/**
	 * Order matters: the handler must exist before bindService passes it on, and the service must
	 * be bound before initViews fills the list from it.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState);

		initHandler()
		bindService(containerActivity?.audioFileService)
		initViews()
	}

	/**
	 * Worker thread that stops the service, waits 300 ms, stops the poller, reads metadata and
	 * calls startPlayer. It then updates the equalizer and playing index on the UI thread, clears
	 * the loading flag, posts 1007, stores the duration on the item and posts 1001, whose
	 * applyDuration starts a fresh poller.
	 */
	private fun loadTrackInBackground(f: MediaFileItem)
	{
		Thread {
			if (audioService != null)
				audioService!!.stop()

			Thread.sleep(300L)

			if (progressThread != null)
				progressThread!!.setRunning(false)

			progressThread = null

			extractMetadata(f)

			var playError: Int? = null

			if (audioService != null)
				playError = audioService!!.startPlayer()

			HLDS.logDebug(tag, "id : $id")

			val container = containerActivity

			container?.runOnUiThread {

				adapter.stopEqualizer();

				if (playError == null) {
					adapter.stopEqualizer();
				} else {
					val playService = container.audioFileService

					if (playService != null) {
						adapter.setPlayingIndex(playService.currentIndex);
					}
				}
			}

			if (audioService != null && audioService!!.currentItem != null)
				audioService!!.currentItem!!.setLoading(false)

			if (uiHandler != null)
				uiHandler!!.sendEmptyMessage(1007)

			// Uses 0 when no service is bound, which the formatter turns into the duration stored
			// on the item.
			val duration = if(audioService != null) audioService!!.duration else 0
			val strDuration = Utils.formatMilliSeccond(duration.toLong())

			f.setDuration(strDuration)

			if (uiHandler != null) {
				Message.obtain(uiHandler, 1001, duration, 0).sendToTarget()
			}
			// Only now is the new player running: a next or previous accepted earlier would start a second one.
			transitioning = false
		}.start();
	}

	/**
	 * Skips items already loading, which blocks double loads, and does nothing while the service
	 * plays. Only seek 1002 takes the metadata-only path; the 0 from stopPlayback and the 1010
	 * from onResume both take the full load.
	 */
	private fun loadTrack(f: MediaFileItem, seek : Int)
	{

		if(f.isLoading()) {
			return
		}

		if(audioService != null && audioService!!.isPlaying())
			return;

		Thread {
			if (audioService != null)
				audioService!!.setMediaInfo(f)

			if(audioService != null && audioService!!.currentItem != null)
				audioService!!.currentItem!!.setLoading(true)

			if(uiHandler != null)
				uiHandler!!.sendEmptyMessage(1006)

			var trackItem = f

			//UrlTrackItem 처리 루틴
			if (f is UrlTrackItem) {
				val url = f.path

				// Only URLs ending in .m4a or .mp3 are handled. The decoded URL is cut at a fixed
				// offset to form the file name passed to discSession.
				if (url.endsWith(".m4a") || url.endsWith(".mp3")) {
					val urlDecoded = URLDecoder.decode(f.path, "utf-8")
					val urlLength = urlDecoded.length

					val audipFileName = urlDecoded.substring(28, urlLength)

					var audioFilePath : String? = null

					val hostActivity = getActivity() as? ContainerActivity

					if (hostActivity != null) {
						audioFilePath =
							hostActivity.discSession?.prepareAudioFile(audipFileName, getActivity())
					}

					// When no local path comes back, a wait dialog is shown and the original URL
					// item is loaded. Otherwise a LocalTrackItem for that path replaces it.
					if (audioFilePath == null) {

						val waitActivity = containerActivity

						waitActivity?.runOnUiThread {
							waitActivity.showWaitDialog()
						}

					} else {
						trackItem = LocalTrackItem(audioFilePath)
					}
				}
			}

			// The metadata-only refresh clears the loading flag before reading, re-enables the
			// list, and does not restart the player.
			if (seek == 1002) {

				if(audioService != null && audioService!!.currentItem != null)
					audioService!!.currentItem!!.setLoading(false)

				extractMetadata(trackItem)

				if(uiHandler != null) {
					uiHandler!!.sendEmptyMessage(1007)
				}
			} else {

				if(audioService != null)
					audioService!!.setMediaInfo(trackItem)

				loadTrackInBackground(trackItem)
			}

			// The full-load path leaves transitioning set; loadTrackInBackground clears it once
			// the player has started.
			if (seek == 1002) transitioning = false
		}.start();
	}

	override fun getTabPosition() : Int {
		return 1;
	}

	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)

		// On hide, a 1001 message refreshes the player state, which can also restart the poller,
		// and the log listener is cleared.
		if(hidden) {

			if(uiHandler != null)
				Message.obtain(uiHandler, 1001, if (audioService != null) audioService!!.duration else 0, 0).sendToTarget()

			HLDS.setLogListener(null)
		}
	}

	override fun onAudioFocusChange(focusChange: Int) {
		super.onAudioFocusChange(focusChange)

		// Only permanent focus loss pauses, and only once playback is past 1000 ms.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

			if (audioService != null && audioService!!.currentPosition > 1000)
				pausePlayback()
		}
	}

	override fun onResume() {
		super.onResume();

		if (audioService != null) {
			val currentItem = audioService!!.currentItem

			if (currentItem != null) {

				if (uiHandler != null)
					Message.obtain(uiHandler, 1001, if (audioService != null) audioService!!.duration else 0, 0).sendToTarget()

				// Prefers the cloud largeIcon over albumArt, matching how 1010 and 1002 store
				// covers.
				var cover = if (audioService!!.largeIcon != null) audioService!!.largeIcon else audioService!!.albumArt

				val ivPlayerCoverImage = view?.findViewById<ImageView>(R.id.ivPlayerCoverImage)

				if (ivPlayerCoverImage != null) {
					ivPlayerCoverImage.setImageBitmap(cover)
				}

				val ivPlayerCoverImageLarge = view?.findViewById<ImageView>(R.id.ivPlayerCoverImageLarge)

				if (ivPlayerCoverImageLarge != null) {
					ivPlayerCoverImageLarge.setImageBitmap(cover)
				}

				if (audioService!!.isPlaying())
					// Passes 1010 when a largeIcon exists and 1002 otherwise, and only while the
					// service reports playing.
					loadTrack(currentItem, if (audioService!!.largeIcon != null) 1010 else  1002)
			}
		}
	}

	companion object {

		fun newInstance(): AudioFilePlayFragment {
			return AudioFilePlayFragment()
		}
	}
}
