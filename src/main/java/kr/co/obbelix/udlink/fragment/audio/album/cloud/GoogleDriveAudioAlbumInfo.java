/*
 * Immutable value holding one album as listed from Google Drive: its id, account, name, and the
 * Drive file used as its image. The constructor rejects a null id, accountId or albumName, but
 * gdFile may be null. equals and hashCode both cover all four fields, so two entries with the same
 * id but a different Drive file are unequal.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import com.google.api.services.drive.model.File;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleDriveAudioAlbumInfo {
	private final String id;
	private final String accountId;
	private final String albumName;
	private final File gdFile;
	
	public GoogleDriveAudioAlbumInfo(String id, String accountId, String albumName, File gdFile) {
		Intrinsics.checkNotNullParameter(id, "id");
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(albumName, "albumName");
		
		this.id = id;
		this.accountId = accountId;
		this.albumName = albumName;
		this.gdFile = gdFile;
	}
	
	public String getAlbumName() {
		return albumName;
	}
	
	public File getGdFile() {
		return  gdFile;
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GoogleDriveAudioAlbumInfo)) {
			return false;
		}
		GoogleDriveAudioAlbumInfo psi = (GoogleDriveAudioAlbumInfo) obj;
		return Intrinsics.areEqual(this.id, psi.id) && Intrinsics.areEqual(this.accountId, psi.accountId)
				&& Intrinsics.areEqual(this.albumName, psi.albumName) && Intrinsics.areEqual(this.gdFile, psi.gdFile);
	}
	
	@Override
	public int hashCode() {
		String string = id;
		// Combines the fields in equals order with a multiplier of 31, and a null field counts as
		// 0. This keeps the hash consistent with equals.
		int result = (string == null ? 0 : string.hashCode());
		result = (31 * result) + (accountId == null ? 0 : accountId.hashCode());
		result = (31 * result) + (albumName == null ? 0 : albumName.hashCode());
		result = (31 * result ) + (gdFile == null ? 0 : gdFile.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "GoogleDriveAudioAlbumInfo(id=" + id + ", accountId=" + accountId + ", albumName="
				+ albumName + ", gdFile=" + gdFile + ")";
	}
}
