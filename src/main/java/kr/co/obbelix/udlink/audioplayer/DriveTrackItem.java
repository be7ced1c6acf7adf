/*
 * Wraps a Dropbox file's metadata as a track named after the file as given. Duration is the fixed
 * "0:00" and artist the empty default, so the player row shows only the duration.
 */
package kr.co.obbelix.udlink.audioplayer;

import com.dropbox.core.v2.files.FileMetadata;

public final class DriveTrackItem extends MediaFileItem {
	private final FileMetadata fileMetadata;

	public DriveTrackItem(FileMetadata fileMetadata) {
		super();
		this.fileMetadata = fileMetadata;
		String name = this.fileMetadata.getName();
		this.setName(name);
		this.setDuration("0:00");
	}

	public final FileMetadata getFileMetadata() {
		return this.fileMetadata;
	}
}
