/*
 * Plays one audio track at a time with MediaPlayer and shows its state in a media-style
 * notification. Clients bind to it through PlayerBinder, give it a playlist and index, set the
 * current MediaFileItem with setMediaInfo, and then call startPlayer. startPlayer builds a fresh
 * player for that item's source kind. Notification buttons and media keys come back through
 * onStartCommand as action intents, which are only passed on to the VoidCallback listeners the
 * client registered. The end of a track is reported to the client's Handler as message 1009.
 */
package kr.co.obbelix.udlink.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.KeyEvent
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.HashMap
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.audioplayer.DriveFileTrackItem
import kr.co.obbelix.udlink.audioplayer.DriveTrackItem
import kr.co.obbelix.udlink.audioplayer.LocalTrackItem
import kr.co.obbelix.udlink.audioplayer.MediaFileItem
import kr.co.obbelix.udlink.audioplayer.UriTrackItem
import kr.co.obbelix.udlink.audioplayer.UrlTrackItem
import kr.co.obbelix.udlink.cloud.drive.DriveMediaDataSource
import kr.co.obbelix.udlink.dropbox.DbxMediaDataSource
import kr.co.obbelix.udlink.util.VoidCallback

class AudioFilePlayService() : Service() {
    companion object {
        // Maps a media button key code to the matching service action intent, or null if the key is not handled
        @JvmStatic
        fun getActionIntent(keyCode:Int, context: Context) : Intent? {
            var action = ""

            // Play, pause, play-pause and stop all map to the same play action, so the play
            // listener receives all four keys and must act on the current player state itself.
            when(keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP -> action = "kr.co.obbelix.udlink.service.AudioFilePlayService.action.play"
                KeyEvent.KEYCODE_MEDIA_NEXT -> action = "kr.co.obbelix.udlink.service.AudioFilePlayService.action.next"
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> action = "kr.co.obbelix.udlink.service.AudioFilePlayService.action.prev"
            }

            if(action != "") {
                return Intent(action, null, context, AudioFilePlayService::class.java)
            }

            return null
        }
    }

    /**
     * A null player means released; startPlayer creates a new MediaPlayer for each track and stop
     * sets this back to null.
     */
    private var player:MediaPlayer? = null
    /**
     * While this is null, updateNotification does nothing and startPlayer returns null.
     */
    private var mediaInfo: MediaFileItem? = null
    private var handler: Handler? = null
    /**
     * The flag only affects volume when startPlayer runs; toggleMute does not change the volume of
     * a track already playing.
     */
    private var muted = false
    var albumArt:Bitmap? = null
        private set
    var largeIcon:Bitmap? = null
        private set
    private var nextListener:VoidCallback? = null
    private var prevListener:VoidCallback? = null
    private var closeListener:VoidCallback? = null
    private var playListener:VoidCallback? = null
    var playlist = ArrayList<MediaFileItem>()
        private set
    /**
     * -1 means nothing is selected; currentItem returns null for it.
     */
    var currentIndex = -1
    private val binder = PlayerBinder()

    /**
     * Unlike setLargeIcon, this rebuilds the notification at once so the new art appears without
     * waiting for a state change.
     */
    fun setAlbumArt(albumArt: Bitmap?) {
        this.albumArt = albumArt

        updateNotification()
    }

    fun setLargeIcon(largeIcon: Bitmap?) {
        this.largeIcon = largeIcon
    }

    /**
     * The playing argument only decides whether control buttons are added. Foreground status
     * follows the player's real isPlaying() state.
     */
    private fun updateNotification(playing:Boolean = true) {
        if(mediaInfo == null) {
            return
        }

        val builder: Notification.Builder
        val context = this

        // From Android O the builder needs a channel id, and HLDS.packageName is passed for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = Notification.Builder(context, HLDS.packageName)
        else
            builder = Notification.Builder(context)

        builder.setContentTitle(mediaInfo!!.name)
                .setContentText(mediaInfo!!.artist)
                .setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        Intent(context, ContainerActivity::class.java), 0))

        // A set large icon wins over album art. When neither is set, the launcher icon is decoded
        // again on every call.
        val icon = largeIcon ?: albumArt ?: BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        builder.setLargeIcon(icon)

        val mediaStyle = if(playing) {

            val itPlay = Intent("kr.co.obbelix.udlink.service.AudioFilePlayService.action.play", null, context, AudioFilePlayService::class.java)
            val itNext = Intent("kr.co.obbelix.udlink.service.AudioFilePlayService.action.next", null, context, AudioFilePlayService::class.java)
            val itPrev = Intent("kr.co.obbelix.udlink.service.AudioFilePlayService.action.prev", null, context, AudioFilePlayService::class.java)
            val itClose = Intent("kr.co.obbelix.udlink.service.AudioFilePlayService.action.close", null, context, AudioFilePlayService::class.java)

            // All four use request code 0, but their actions differ, so the system keeps them as
            // four separate PendingIntents.
            val piPlay = PendingIntent.getService(context, 0, itPlay, 0)
            val piNext = PendingIntent.getService(context, 0, itNext, 0)
            val piPrev = PendingIntent.getService(context, 0, itPrev, 0)
            val piClose = PendingIntent.getService(context, 0, itClose, 0)


            // Buttons are added in the order prev, play/pause, next, close, so compact-view
            // indices 0, 1 and 2 show the first three and close appears only in the expanded view.
            builder.addAction(Notification.Action(R.drawable.ic_64_rewind, "", piPrev))

            // The icon reflects the state when the notification is built, so after pause() the
            // play icon is shown.
            val playRes = if(isPlaying())
                R.drawable.selector_player_pause_button
            else
                R.drawable.selector_player_play_button
            builder.addAction(Notification.Action(playRes, "", piPlay))
            builder.addAction(Notification.Action(R.drawable.ic_64_preview, "", piNext))

            builder.addAction(Notification.Action(R.drawable.ic_x_close, "", piClose))

            Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2)

        } else {
            Notification.MediaStyle()
        }

        builder.setStyle(mediaStyle)

        val notification = builder.build()

        // The service stays foreground only while audio plays. When paused, stopForeground(false)
        // keeps the notification, and notify with the same id 1234 replaces its content.
        if(isPlaying()) {
            startForeground(1234, notification)
        }
        else {
            stopForeground(false)

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(1234, notification)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return this.binder
    }

    override fun onDestroy() {
        super.onDestroy()
        HLDS.logDebug("AudioFilePlayService", "onDestroy")
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, which the null check
     * skips. Unknown actions leave listener null and do nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var listener:VoidCallback?

        if(intent != null && intent.action != null) {

            when(intent.action) {
                "kr.co.obbelix.udlink.service.AudioFilePlayService.action.play" -> { listener = playListener }
                "kr.co.obbelix.udlink.service.AudioFilePlayService.action.next" -> { listener = nextListener }
                "kr.co.obbelix.udlink.service.AudioFilePlayService.action.prev" -> { listener = prevListener }
                "kr.co.obbelix.udlink.service.AudioFilePlayService.action.close" -> { listener = closeListener }
                else -> listener = null
            }

            if(listener != null) {
                listener.onComplete()
            }
        }

        return Service.START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        HLDS.logDebug("AudioFilePlayService", "onUnBind")
        // When clients unbind, the notification is removed along with foreground status.
        stopForeground(true)
        return super.onUnbind(intent)
    }

    /**
     * The caller's list object is stored as is, so later changes to it are seen here.
     */
    fun setPlaylist(playlist_:ArrayList<MediaFileItem>) {
        playlist = playlist_
    }

    inner class PlayerBinder(): Binder() {
        val service:AudioFilePlayService
            get() = this@AudioFilePlayService
    }

    /**
     * Example: with 3 items, index 3 or -1 gives null and index 2 gives the last item.
     */
    val currentItem : MediaFileItem? get() {
        return if(currentIndex < playlist.size && currentIndex != -1)
            playlist[currentIndex]
        else
            null
    }

    val currentPosition : Int get() {
        return player?.currentPosition ?: 0
    }

    val duration : Int get() {
        // MediaPlayer throws IllegalStateException in some states, such as after a failed prepare,
        // so 0 is returned instead.
        return try {
            player?.duration ?: 0
        } catch (e:Exception) {
            0
        }
    }

    fun isReleased() : Boolean {
        return player == null
    }

    fun isMuted() : Boolean {
        return muted
    }

    fun isPlaying() : Boolean {
        return try {
            player?.isPlaying ?: false
        } catch (e:Exception) {
            false
        }
    }

    /**
     * After pausing, updateNotification sees isPlaying() false, so it leaves foreground and shows
     * the play icon.
     */
    fun pause() {
        if(isPlaying()) {
            player?.pause()
            updateNotification()
        }
    }

    fun play() {
        try {
            player?.start()
            updateNotification()
        } catch (e:Exception) { e.printStackTrace() }
    }

    /**
     * This does not touch the muted flag, so the next startPlayer may override the volume set
     * here.
     */
    fun setVolume(volume:Float) {
        player?.setVolume(volume, volume)
    }

    fun seek(pos:Int) {
        player?.seekTo(pos)
    }

    /**
     * Returns the new player's audio session id, or null if there is no media info or setup fails.
     */
    fun startPlayer() : Int? {
        mediaInfo ?: return null

        player = MediaPlayer()

        try {
            val info = mediaInfo!!

            if(info is LocalTrackItem) {
                // The stream is closed once setDataSource returns.
                FileInputStream(File(info.path)).use { player?.setDataSource(it.fd) }

            } else if(info is UriTrackItem) {
                player?.setDataSource(HLDS.getAppContext(), info.uri)

            } else if(info is UrlTrackItem) {
                val headers = HashMap<String, String>()
                // This header is sent with the HTTP request for the stream.
                headers["hlds"] = "player"
                try {
                    // A failure here is only reported. prepare then runs without a data source and
                    // throws, which the outer catch handles.
                    player?.setDataSource(applicationContext, Uri.parse(info.path), headers)
                } catch (e: Exception) {
                    HLDS.onError(e)
                }
            } else if(info is DriveFileTrackItem) {
                // MediaDataSource needs API 23. On older devices no source is set, so prepare
                // fails and startPlayer returns null.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val ds = DriveMediaDataSource(info.file)
                    player?.setDataSource(ds)
                }

            } else if(info is DriveTrackItem) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val ds = DbxMediaDataSource(info.fileMetadata)
                    player?.setDataSource(ds)

                }
            }

            player?.setOnCompletionListener({ notifyCompletion() })
            // prepare is synchronous, so a network or cloud source blocks the calling thread until
            // it is ready.
            player?.prepare()
            player?.start()

            // The muted state is applied to each new player here.
            val volume = if(muted) 0f else 1f
            player?.setVolume(volume, volume)
            updateNotification()

        } catch (e:Exception) {
            e.printStackTrace()
            // The half-built player is released and cleared, so isReleased() is true after a
            // failed start.
            stop()
            return null
        }

        return player?.audioSessionId
    }

    fun setHandler(handler_:Handler?) {
        this.handler = handler_
    }

    fun setNextListener(callback: VoidCallback?) { this.nextListener = callback }

    fun setPlayListener(callback: VoidCallback?) { this.playListener = callback }

    fun setPrevListener(callback: VoidCallback?) { this.prevListener = callback }

    fun setCloseListener(callback: VoidCallback?) { this.closeListener = callback }

    /**
     * If no handler is set, the completion goes unreported.
     */
    fun notifyCompletion() {
        // tells the handler that the current track has finished
        handler?.sendEmptyMessage(1009)
    }

    /**
     * Passing false builds a notification without control buttons for the new track, before
     * playback starts.
     */
    fun setMediaInfo(msg_:MediaFileItem) {
        mediaInfo = msg_

        updateNotification(false)
    }

    fun stop(clearNotification:Boolean = false) {
        try {
            // The completion listener is removed first, so this player sends no completion message
            // to the handler.
            player?.setOnCompletionListener(null)
            player?.stop()
            player?.release()

            // Without clearNotification, the last notification stays visible after the player is
            // released.
            if(clearNotification) {
                stopForeground(true)
                HLDS.logDebug("AudioFilePlayService", "audio stop, stopForeground")
            }
        } catch (e:Exception) { e.printStackTrace() }

        player = null
    }

    fun release(clearNotification:Boolean) {
        // Called when the host activity is destroyed: the player is torn down like stop().
        stop(clearNotification)
    }

    /**
     * Only the flag changes here; see the muted field.
     */
    fun toggleMute() {
        muted = muted.not()
    }
}
