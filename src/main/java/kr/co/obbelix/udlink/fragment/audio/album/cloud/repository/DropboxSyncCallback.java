/*
 * Receives the Dropbox folder listing and, if it is an ArrayList, starts a new thread that runs
 * DropboxSyncRunnable over it. Any other result type is dropped and no sync happens.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud.repository;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import kr.co.obbelix.udlink.util.ObjectCallback;

public final class DropboxSyncCallback implements ObjectCallback {
	final DropboxAudioAlbumRepository repository;
	
	DropboxSyncCallback(DropboxAudioAlbumRepository objectCallback) {
		repository = objectCallback;
	}
	
	@Override
	public void onResult(Object obj) {
		// A null result throws here rather than being treated as an empty listing.
		Intrinsics.checkNotNullParameter(obj, "obj");
		if (!(obj instanceof ArrayList)) {
			obj = null;
		}
		ArrayList folders = (ArrayList) obj;
		if (folders != null) {
			new Thread(new DropboxSyncRunnable(folders, this)).start();
		}
	}
}
