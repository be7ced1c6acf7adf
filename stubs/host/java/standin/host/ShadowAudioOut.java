/*
 * Stand-in for the device's audio output behind android.media.AudioTrack, under Robolectric: not app
 * code. Robolectric's AudioTrack takes every write at once and never plays, so a streaming player
 * that waits for the track never moves on. This one plays in real time: once started, the playback
 * head advances at the track's sample rate (never past what was written), a blocking write waits
 * while the track plays and its buffer is full, and the periodic position notifications the app asked
 * for (setPositionNotificationPeriod) arrive as the head passes each period. Pause and stop halt the
 * head; a paused or stopped track takes writes at once. What is written still reaches
 * ShadowAudioTrack's data listeners, so a test sees the samples, and volume() tells the volume set. Use with
 * {@code @Config(shadows = ShadowAudioOut.class)}.
 */
package standin.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(AudioTrack.class)
public class ShadowAudioOut extends ShadowAudioTrack {
    @RealObject private AudioTrack real;

    private long written;           // frames taken
    private long playedBefore;      // frames played before the current start
    private long startedAt = -1;    // System.nanoTime() of the current start, -1 while halted
    private int period;             // frames between position notifications, 0 for none
    private long nextNotify;

    private synchronized long played() {
        long p = playedBefore;
        if (startedAt >= 0) p += (System.nanoTime() - startedAt) * real.getSampleRate() / 1_000_000_000L;
        return Math.min(p, written);
    }

    private int frameBytes() { return Math.max(1, real.getChannelCount() * 2); }

    @Implementation
    protected int getPlaybackHeadPosition() { return (int) played(); }

    @Implementation
    protected int native_set_pos_update_period(int frames) {
        period = frames;
        nextNotify = played() + frames;
        return 0;
    }

    @Implementation
    protected void native_start() {
        synchronized (this) {
            if (startedAt >= 0) return;
            startedAt = System.nanoTime();
        }
        Thread clock = new Thread(this::tick, "audio-out");
        clock.setDaemon(true);
        clock.start();
    }

    private synchronized void halt() {
        playedBefore = played();
        startedAt = -1;
    }

    @Implementation protected void native_pause() { halt(); }

    @Implementation protected void native_stop() { halt(); }

    @Implementation
    protected void flush() {
        super.flush();
        synchronized (this) { written = playedBefore = 0; nextNotify = period; }
    }

    @Implementation public void native_release() { halt(); }

    /** Sends the position notifications while the track plays. */
    private void tick() {
        while (true) {
            synchronized (this) { if (startedAt < 0) return; }
            while (period > 0 && played() >= nextNotify) {
                nextNotify += period;
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(real)), ClassParameter.from(int.class, 4),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
    }

    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int n = super.native_write_byte(data, offset, size, format, blocking);
        synchronized (this) { written += n / frameBytes(); }
        long capacity = Math.max(real.getBufferSizeInFrames(), 1);
        while (blocking && isPlaying() && written - played() > capacity) {
            try { Thread.sleep(2); } catch (InterruptedException e) { break; }
        }
        return n;
    }

    private synchronized boolean isPlaying() { return startedAt >= 0; }

    private float volume = 1f;

    @Implementation protected void native_setVolume(float left, float right) { volume = Math.max(left, right); }

    /** The output volume the app set, 0 (silent) to 1. */
    public float volume() { return volume; }
}
