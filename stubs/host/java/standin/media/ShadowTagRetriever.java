/*
 * MediaMetadataRetriever on the stand-in decoder (MediaDecoder): what it extracts is what the file's
 * tags and audio header hold. Not app code. Tests that show tags declare it in @Config(shadows).
 */
package standin.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Collections;
import java.util.Map;

/**
 * Answers metadata and embedded-picture requests from what MediaDecoder reads out of the given
 * path or URI.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowTagRetriever extends ShadowMediaMetadataRetriever {
    private MediaDecoder.Media media;

    private void load(String source, Map<String, String> headers) {
        media = MediaDecoder.read(source, headers);
        if (media == null) throw new IllegalArgumentException("cannot decode " + source);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        load(path, Collections.emptyMap());
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        load(uri.toString(), Collections.emptyMap());
    }

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        load(uri, headers);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (media == null) return null;
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_ARTIST: return media.artist;
            case MediaMetadataRetriever.METADATA_KEY_TITLE: return media.title;
            case MediaMetadataRetriever.METADATA_KEY_ALBUM: return media.album;
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(media.durationMs);
            // Gives "yes" for every decodable source, whereas the platform reports whether the
            // source actually has an audio track.
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO: return "yes";
            default: return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return media == null ? null : media.picture;
    }
}
