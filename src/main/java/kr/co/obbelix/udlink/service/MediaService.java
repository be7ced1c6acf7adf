/*
 * Exposes a media browser endpoint backed by a MediaSession that is created in onCreate and
 * released in onDestroy. Browsing returns a root named after the app and sends no child items.
 */
package kr.co.obbelix.udlink.service;

import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.service.media.MediaBrowserService;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;

public final class MediaService extends MediaBrowserService {

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSession(HLDS.getAppContext(), "MediaService");
        // Browser clients connect through this session token, so it must be set during onCreate.
        setSessionToken(mediaSession != null ? mediaSession.getSessionToken() : null);

    }

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid, with no extras.
        BrowserRoot browserRoot = new BrowserRoot(getString(R.string.app_name), null);
        return browserRoot;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // Sends null instead of a list, so clients receive no items for any parent id.
        result.sendResult(null);
    }

    private MediaSession mediaSession;

    /**
     * Has no members; the static block creates one instance when the class loads and discards it.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }


    static {
        new Companion((DefaultConstructorMarker) null);
    }
}
