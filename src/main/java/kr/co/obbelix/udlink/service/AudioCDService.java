/*
 * Plays audio CD tracks through a streaming AudioTrack while a background thread pushes blocks
 * read by an AudioPlayer, and keeps a media notification with previous, play, next and close
 * buttons in step with the playing state. Bound clients get the service through LocalBinder,
 * register listeners, attach a drive with setDrive and start sound with setTrack or play.
 * Notification buttons come back as start commands, which onStartCommand forwards to the matching
 * listener. Pacing rests on the shared volatile bufferReady flag: the AudioTrack position callback
 * sets it, and the pump thread clears it before writing each block. Only the thread stored in
 * pumpThread may keep pumping, so starting a new pump or stopping first waits for the old one to
 * end.
 */
package kr.co.obbelix.udlink.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.FileNotFoundException;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.audiocdplayer.AudioPlayer;
import kr.co.obbelix.udlink.media.TrackInfo;

public class AudioCDService extends Service {


    /**
     * Set to true by the pump thread when writeNextBlock reports failure, just before it pauses
     * playback.
     */
    boolean playbackFailed;
    TrackInfo currentTrack;
    /**
     * Large icon for the notification; when it is null, updateNotification falls back to the
     * launcher icon.
     */
    private Bitmap albumArt = null;
    private OnNextListener nextListener = null;
    private OnPrevListener prevListener = null;
    private OnCloseListener closeListener = null;
    private OnPlayListener playListener = null;
    private OnEjectListener ejectListener = null;
    String channelName = "ANDROID_AUDIOSERVICE";
    /**
     * Output rate in Hz used for buffer sizing and by the pre-26 constructor; the Builder path
     * passes 44100 directly.
     */
    int sampleRate = 44100;
    //set by the position listener when the track can take the next block
    volatile boolean bufferReady = false;
    /**
     * Volatile because the pump thread reads it in its loop condition while pause, play and stop
     * change it from other threads.
     */
    volatile boolean playing = false;
    //the thread currently allowed to pump blocks
    private volatile Thread pumpThread = null;
    /**
     * Set by stop and cleared again by play and setTrack.
     */
    boolean stopped = false;
    /**
     * Flipped by toggleRepeat and returned by isShuffle.
     */
    boolean repeat = false;
    //track playback position
    public int trackPosition = 0;
    /**
     * Created lazily by play through initAudioTrack, then released and nulled by stop, so a play
     * after stop builds a new track.
     */
    AudioTrack track = null;
    /**
     * Created on first need by seek, setDrive, getPosition or onStartCommand; play expects it to
     * exist already.
     */
    AudioPlayer player = null;
    private final IBinder binder = new LocalBinder();

    /**
     * Maps a media key code to a start Intent for this service. Pause, play and play/pause all
     * share one toggle action, and stop maps to the eject action. Any other key, for example
     * KEYCODE_MEDIA_REWIND, leaves strAction empty and returns null.
     */
    public static Intent intentForAction(int action, Context ctx) {
        String strAction = "";
        switch (action) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                strAction = "kr.co.obbelix.udlink.service.AudioService.action.play";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                strAction = "kr.co.obbelix.udlink.service.AudioService.action.next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                strAction = "kr.co.obbelix.udlink.service.AudioService.action.prev";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                strAction = "kr.co.obbelix.udlink.eject";
                break;
        }
        if (strAction.isEmpty()) {
            return null;
        }
        return new Intent(strAction, null, ctx, AudioCDService.class);
    }

    private void startPlaybackThread() {
        // Join the previous pump first so that two threads never write blocks to the same track at
        // once.
        endPumpThread();
        player.startPlayback(track);
        // Start as ready so the loop writes on its first pass instead of waiting for the first
        // position callback.
        bufferReady = true;
        //create a thread to periodically pump data to the audio buffer
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Primes the track with one block; because bufferReady was set above, the first
                // loop pass writes a second block straight away.
                player.writeNextBlock();
                // The loop ends when playback stops, or when endPumpThread or a newer start
                // replaces pumpThread, which lets the join in endPumpThread return.
                while (playing && pumpThread == Thread.currentThread()) {
                    if (bufferReady) {
                        // Cleared before the write, so a callback that arrives during the write is
                        // kept and triggers the next write.
                        bufferReady = false;
                        if (!player.writeNextBlock()) {
                            //stream read error
                            playbackFailed = true;
                            // Runs on the pump thread itself; clearing playing inside pause ends
                            // this loop on its next check.
                            pause();
                        }
                    } else SystemClock.sleep(5);
                }
            }
        });
        // Stored before start so the new thread's ownership check sees itself on its first pass.
        pumpThread = t;
        t.start();
    }

    /**
     * Clears pumpThread so the running pump leaves its loop, then waits for that thread to finish.
     * The join is skipped on the pump thread itself, because a thread that joins itself never
     * returns.
     */
    private void endPumpThread() {
        Thread old = pumpThread;
        pumpThread = null;
        if (old != null && old != Thread.currentThread()) {
            try {
                old.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void initAudioTrack() throws FileNotFoundException {
        //initialize the buffer
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Below API 26 the stream-type constructor is used; both branches build the same 16-bit
        // stereo streaming format.
        if (Build.VERSION.SDK_INT < 26) {
            //noinspection deprecation
            track =
                    new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBufSize * 4, AudioTrack.MODE_STREAM);
        } else {
            //noinspection AndroidLintNewApi
            track =
                    new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(44100)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .build())
                            .setBufferSizeInBytes(minBufSize * 4)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
        }
        track.flush();
        // 960 frames at 44100 Hz is about 21.8 ms between callbacks, and each callback lets the
        // pump write one more block.
        track.setPositionNotificationPeriod(960);
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            public void onMarkerReached(AudioTrack ack) {
            }

            public void onPeriodicNotification(AudioTrack ack) {
                //signal buffer ready
                bufferReady = true;
            }
        });
    }

    /**
     * Builds the media-style notification from currentTrack and posts it under id 1234. While
     * playing, it pins the service in the foreground; otherwise it drops foreground status but
     * leaves the notification showing. Does nothing when no track is set.
     */
    private void updateNotification() {
        if (currentTrack == null) {
            return;
        }

        String currentSongTitle = currentTrack.title;
        String currentSonArtist = currentTrack.artist;

        Intent prevIntent = new Intent(this, AudioCDService.class);
        prevIntent.setAction("kr.co.obbelix.udlink.service.AudioService.action.prev");
        // Each of the four Intents has its own action string, so these PendingIntents stay
        // distinct even though all use request code 0.
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent playIntent = new Intent(this, AudioCDService.class);
        playIntent.setAction("kr.co.obbelix.udlink.service.AudioService.action.play");
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent nextIntent = new Intent(this, AudioCDService.class);
        nextIntent.setAction("kr.co.obbelix.udlink.service.AudioService.action.next");
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent closeIntent = new Intent(this, AudioCDService.class);
        closeIntent.setAction("kr.co.obbelix.udlink.service.AudioService.action.close");
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a channel id is required; the package name is used as the id.
            builder = new Notification.Builder(this, HLDS.packageName);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(currentSongTitle)
                .setContentText(currentSonArtist)
                .setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ContainerActivity.class), 0))
        ;

        Bitmap art = albumArt;
        if (art == null) {
            art = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        builder.setLargeIcon(art);

        // While playing, the middle button shows the pause icon instead of the play icon.
        int playButtonRes = R.drawable.selector_player_play_button;
        if (playing) {
            playButtonRes = R.drawable.selector_player_pause_button;
        }

        builder.addAction(new Notification.Action(R.drawable.ic_64_rewind, "", prevPendingIntent))
                .addAction(new Notification.Action(playButtonRes, "", playPendingIntent))
                .addAction(new Notification.Action(R.drawable.ic_64_preview, "", nextPendingIntent))
                .addAction(new Notification.Action(R.drawable.ic_x_close, "", closePendingIntent))
                .setStyle(
                        new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2)
                );

        Notification notification = builder.build();

        if (playing) {
            startForeground(1234, notification);
        } else {
            stopForeground(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(1234, notification);
        }
    }

    /**
     * Applies the same gain to both channels; this is a no-op until play has created the track.
     */
    public void setVolume(float volume) {
        if (track != null) {
            track.setStereoVolume(volume, volume);
        }
    }

    /**
     * Creates the player if needed so a seek made before setDrive still stores the position.
     */
    public void seek(long bigPos) {
        if (player == null) {
            player = new AudioPlayer();
        }
        player.setPosition(bigPos);
    }

    public void setAlbumArt(Bitmap art) {
        albumArt = art;
        updateNotification();
    }

    public void setDrive(AtapiCommandBase reader) {
        if (player == null) {
            player = new AudioPlayer();
        }
        player.setReader(reader);
    }

    /**
     * Starts playback only when not already playing; during playback it just replaces the track
     * info shown in the notification.
     */
    public void setTrack(TrackInfo track) {
        stopped = false;
        currentTrack = track;
        updateNotification();
        if (!playing)
            play();
    }

    public void setEjectListener(OnEjectListener listener) {
        ejectListener = listener;
    }

    public void setOnNextListener(OnNextListener listener) {
        nextListener = listener;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        playListener = listener;
    }

    public void setOnPrevListener(OnPrevListener listener) {
        prevListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isShuffle() {
        return repeat;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void toggleRepeat() {
        repeat = !repeat;
    }

    /**
     * While playing, the notification is tied to foreground status, so stopForeground(true)
     * removes it; otherwise it is cancelled by its id.
     */
    public void cancelNotification() {
        if (playing) {
            stopForeground(true);
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(1234);
        }
    }

    public long getPosition() {
        if (player == null) {
            player = new AudioPlayer();
        }
        return player.getPosition();
    }

    /**
     * Frames played by the AudioTrack since it started, or 0 when there is no track or the query
     * throws.
     */
    public int getCurrentPosition() {
        if (track != null) {
            try {
                return track.getPlaybackHeadPosition();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Errors go to HLDS.onError instead of propagating. The notification is refreshed even when
     * playback was already paused.
     */
    public void pause() {
        try {
            if (playing) {
                track.pause();
                playing = false;
            }
            updateNotification();
        } catch (Exception e) {
            HLDS.onError(e);
        }
    }

    /**
     * Returns early when already playing. Otherwise it creates the track if needed and marks
     * playing before starting the pump, so the new thread's loop condition holds. A failure in
     * initAudioTrack is only printed.
     */
    public void play() {
        stopped = false;
        if (playing) {
            return;
        }
        if (track == null) {
            try {
                initAudioTrack();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        player.selectTrack(1);
        playing = true;
        track.play();
        updateNotification();
        //start the playback thread
        startPlaybackThread();
    }

    public void stop() {
        // Clears playing and joins the pump before releasing the track, so no block is written to
        // a released track.
        playing = false;
        endPumpThread();
        if (track != null) {
            track.stop();
            track.flush();
            track.release();
        }
        track = null;
        playing = false;
        // Posted while currentTrack is still set, so the notification remains in its paused form;
        // clearing currentTrack afterwards makes later updateNotification calls do nothing.
        updateNotification();
        currentTrack = null;
        stopped = true;
    }

    /**
     * Stops playback and rewinds to the first track, so the next play starts from the beginning.
     */
    public void restart() {
        stop();
        trackPosition = 0;
    }

    /**
     * Brings the notification in line with the current state: a stopped service (no current
     * track) removes it, otherwise it is posted again.
     */
    public void refresh() {
        if (currentTrack == null) {
            cancelNotification();
        } else {
            updateNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Makes sure a player exists, then dispatches notification and media-key actions. Close and
     * eject go to their listeners and then cancel the notification. Play, prev and next go to
     * their listeners and repost the notification. A null intent, as after a sticky restart, just
     * returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            player = new AudioPlayer();
        }
        if (null == intent) {
            return START_STICKY;
        }
        if (null != intent.getAction()) {
            if (intent.getAction().equals("kr.co.obbelix.udlink.service.AudioService.action.close")) {
                if (null != closeListener) {
                    closeListener.onClose();
                }
            } else if (intent.getAction().equals("kr.co.obbelix.udlink.eject")) {
                // With no eject listener, it returns before cancelling, so the notification stays.
                if (null == ejectListener) {
                    return START_STICKY;
                }
                ejectListener.onEject();
            } else {
                if (intent.getAction().equals("kr.co.obbelix.udlink.service.AudioService.action.play")) {
                    if (null != playListener) {
                        playListener.onPlay();
                    }
                } else if (intent.getAction().equals("kr.co.obbelix.udlink.service.AudioService.action.prev")) {
                    if (null != prevListener) {
                        prevListener.onPrev();
                    }
                } else if (intent.getAction().equals("kr.co.obbelix.udlink.service.AudioService.action.next")) {
                    if (null != nextListener) {
                        nextListener.onNext();
                    }
                }
                updateNotification();
                return START_STICKY;
            }
            cancelNotification();
        }
        return START_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds, the notification is removed whether or not playback is
        // running.
        cancelNotification();
        return super.onUnbind(intent);
    }


    public interface OnNextListener {
        void onNext();
    }

    public interface OnPlayListener {
        void onPlay();
    }

    public interface OnPrevListener {
        void onPrev();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnEjectListener {
        void onEject();
    }

    /**
     * Hands bound clients in the same process a direct reference to the service, so they can call
     * its public methods.
     */
    public class LocalBinder extends Binder {
        public AudioCDService getService() {
            return AudioCDService.this;
        }
    }
}
