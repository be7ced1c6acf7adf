package kr.co.obbelix.udlink.fragment.audio.album.cloud.repository;

import g.v.d.i_2;

import java.util.List;

import kr.co.obbelix.udlink.dropbox.DbxMusicListTask;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;

/**
 * Album repository for one Dropbox account. Stored rows are keyed by the Dropbox user id passed
 * in.
 */
public final class DropboxAudioAlbumRepository extends CloudAudioAlbumRepository {
	private final String dropboxId;
	
	public DropboxAudioAlbumRepository(String dropboxId) {
		super();
		i_2.c(dropboxId, "dropboxId");
		
		this.dropboxId = dropboxId;
	}
	
	@Override
	public void sync() {
		// The folder list is handled in DropboxSyncCallback, which does the database and download
		// work on a separate thread.
		DbxMusicListTask.loadMusicFiles(new DropboxSyncCallback(this));
	}
	
	@Override
	public void deleteAlbum(CloudAudioAlbumInfoEntity info) {
		i_2.c(info, "info");
		// remove the album folder from Dropbox, then the local record
		DbxUserClient.getClient().c().b(DbxMusicListTask.musicPath(info.getAlbumName()));
		// The local row is removed only after the remote call returns. If that call throws, the
		// row stays.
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
