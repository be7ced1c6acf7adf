/*
 * Builds a track from a local file path, reading its duration and artist through Utils during
 * construction, so creating one touches the file. A null artist becomes the localized
 * unknown-artist string.
 */
package kr.co.obbelix.udlink.audioplayer;

import java.io.File;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.Utils;

public final class LocalTrackItem extends MediaFileItem {
	private final String path;

	public LocalTrackItem(String path) {
		super();
		this.path = path;
		File file = new File(this.path);

		String name = file.getName();
		this.setName(name);

		String duration = Utils.getAudioFileDurationString(file);
		this.setDuration(duration);

		String artist = Utils.getAudioFileArtist(file);
		if (artist == null) {
			artist = HLDS.getStringById(R.string.player_unknown_artist);
		}

		this.setArtist(artist);
	}

	public final String getPath() {
		return this.path;
	}
}
