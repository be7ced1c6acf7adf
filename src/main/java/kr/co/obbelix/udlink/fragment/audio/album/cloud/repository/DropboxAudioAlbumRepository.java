/*
 * Dropbox repository keyed by the Dropbox user id. sync only hands a DropboxSyncCallback to
 * DbxMusicListTask.loadMusicFiles and returns; the table update happens later through that
 * callback. deleteAlbum removes the album's folder path on Dropbox, then the local row. loadAlbums
 * reads the rows for this user id.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud.repository;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import kr.co.obbelix.udlink.dropbox.DbxMusicListTask;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;

public final class DropboxAudioAlbumRepository extends CloudAudioAlbumRepository {
	private final String dropboxId;
	
	public DropboxAudioAlbumRepository(String dropboxId) {
		super();
		Intrinsics.checkNotNullParameter(dropboxId, "dropboxId");
		
		this.dropboxId = dropboxId;
	}
	
	@Override
	public void sync() {
		// Returns before any album work is done and never sets the syncing flag, so repeated calls
		// each start a listing.
		DbxMusicListTask.loadMusicFiles(new DropboxSyncCallback(this));
	}
	
	@Override
	public void deleteAlbum(CloudAudioAlbumInfoEntity info) throws Exception {
		Intrinsics.checkNotNullParameter(info, "info");
		// remove the album folder from Dropbox, then the local record
		DbxUserClient.getClient().files().deleteV2(DbxMusicListTask.musicPath(info.getAlbumName()));
		// Reached only if deleteV2 returned without throwing, so a failed remote delete keeps the
		// row.
		getDatabase().getAlbumDao().deleteAlbum(info);
	}
	
	@Override
	public List<CloudAudioAlbumInfoEntity> loadAlbums() {
		return getDatabase().getAlbumDao().getAlbumsByAccountId(dropboxId);
	}
	
	public final String getDropboxId() {
		return dropboxId;
	}
}
