/*
 * Wraps a Google Drive file as a track named after the file, or "" when it has no name. Duration
 * stays the fixed "0:00" and artist the empty default, so the player row shows only the duration.
 */
package kr.co.obbelix.udlink.audioplayer;

import com.google.api.services.drive.model.File;

public final class DriveFileTrackItem extends MediaFileItem {
	private final File file;

	public DriveFileTrackItem(File file) {
		super();
		this.file = file;
		String fileName = this.file.getName();
		String name = fileName;
		if (fileName == null) {
			name = "";
		}

		this.setName(name);
		this.setDuration("0:00");
	}

	public final File getFile() {
		return this.file;
	}
}
