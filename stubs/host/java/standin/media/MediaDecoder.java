/*
 * Stand-in for the device's media decoders, under Robolectric: not app code. Robolectric's MediaPlayer
 * plays nothing and prepares only sources it was told about; this reads each source the app hands the
 * player (a file descriptor, a path, a content or file Uri, an http URL), works out its format from its
 * first bytes and its length and tags with jaudiotagger, so the player prepares the files a device
 * could play, with their real duration, and fails on the others as a device does.
 * ShadowTagRetriever gives MediaMetadataRetriever the same tags (artist, title, duration, picture).
 */
package standin.media;

import android.net.Uri;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaDecoder {
    private static final Map<String, byte[]> descriptors = new ConcurrentHashMap<>();
    /** The MediaDataSources players were given (ShadowStreamingPlayer), by their DataSource name. */
    static final Map<String, android.media.MediaDataSource> streams = new ConcurrentHashMap<>();
    private static final java.util.logging.Logger tagLog = java.util.logging.Logger.getLogger("org.jaudiotagger");

    /** What a decoder finds in a source. */
    public static final class Media {
        public final int durationMs;
        public final String artist, title, album;
        public final byte[] picture;

        Media(int durationMs, String artist, String title, String album, byte[] picture) {
            this.durationMs = durationMs;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.picture = picture;
        }
    }

    /** Makes MediaPlayer decode what it is given (Host.boot calls this). */
    public static void install() {
        tagLog.setLevel(java.util.logging.Level.WARNING);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            descriptors.put(key, readFrom(fd, offset));   // a device's player holds its own copy of the descriptor
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Media m = read(key(source), Collections.emptyMap());
            return m == null ? null : new ShadowMediaPlayer.MediaInfo(m.durationMs, 0);
        });
    }

    /** What the player was given, decoded (null if nothing a device plays). */
    public static Media media(DataSource source) {
        return read(key(source), Collections.emptyMap());
    }

    /** The source a DataSource names (its string form). */
    public static String key(DataSource source) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a source, or null when it can't be read or is no audio a device plays. */
    public static Media read(String source, Map<String, String> headers) {
        File tmp = null;
        try (InputStream in = open(source, headers)) {
            if (in == null) return null;
            byte[] head = new byte[12];
            int n = in.readNBytes(head, 0, head.length);
            String ext = extension(head, n);
            if (ext == null) return null;
            tmp = File.createTempFile("decode", "." + ext);
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(head, 0, n);
                in.transferTo(out);
            }
            AudioFile af = AudioFileIO.read(tmp);
            int ms = (int) Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = af.getTag();
            String artist = null, title = null, album = null;
            byte[] picture = null;
            if (tag != null) {
                artist = field(tag, FieldKey.ARTIST);
                title = field(tag, FieldKey.TITLE);
                album = field(tag, FieldKey.ALBUM);
                Artwork art = tag.getFirstArtwork();
                if (art != null) picture = art.getBinaryData();
            }
            return new Media(ms, artist, title, album, picture);
        } catch (Exception e) {
            return null;
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private static String field(Tag tag, FieldKey key) {
        String v = tag.getFirst(key);
        return v == null || v.isEmpty() ? null : v;
    }

    private static InputStream open(String source, Map<String, String> headers) throws IOException {
        byte[] bytes = descriptors.get(source);
        if (bytes != null) return new java.io.ByteArrayInputStream(bytes);
        android.media.MediaDataSource stream = streams.get(source);
        if (stream != null) {                       // read through the app's readAt, from the start
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[65536];
            for (int n; (n = stream.readAt(all.size(), b, 0, b.length)) > 0; ) all.write(b, 0, n);
            return new java.io.ByteArrayInputStream(all.toByteArray());
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            return c.getResponseCode() / 100 == 2 ? c.getInputStream() : null;
        }
        if (source.startsWith("/")) return new FileInputStream(source);
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(source));
    }

    /** What a descriptor holds from offset on, read while the app still has it open. */
    private static byte[] readFrom(FileDescriptor fd, long offset) {
        try {
            FileChannel ch = new FileInputStream(fd).getChannel();
            ByteBuffer buf = ByteBuffer.allocate((int) (ch.size() - offset));
            while (buf.hasRemaining() && ch.read(buf, offset + buf.position()) > 0) { }
            return Arrays.copyOf(buf.array(), buf.position());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** The format of a file from its first bytes, as the extension jaudiotagger reads it by. */
    private static String extension(byte[] h, int n) {
        if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'A') return "wav";
        if (n >= 4 && h[0] == 'f' && h[1] == 'L' && h[2] == 'a' && h[3] == 'C') return "flac";
        if (n >= 8 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') return "m4a";
        if (n >= 3 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') return "mp3";
        if (n >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0) return "mp3";
        return null;
    }

    private MediaDecoder() { }
}
