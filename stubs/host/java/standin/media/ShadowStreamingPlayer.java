/*
 * Stand-in for the part of the device's MediaPlayer that plays from an app's MediaDataSource (not app code):
 * the player keeps the source it is given, and MediaDecoder reads the media through its readAt, as the
 * device's decoder does. A test class that plays such sources names this shadow in its @Config.
 */
package standin.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowStreamingPlayer extends ShadowMediaPlayer {
    @Implementation(minSdk = 23)
    @Override
    protected void setDataSource(MediaDataSource source) throws IOException {
        String key = "mediadatasource:" + System.identityHashCode(source);
        MediaDecoder.streams.put(key, source);
        setDataSource(DataSource.toDataSource(key));
    }
}
