/*
 * Builds a track from a content Uri. The display name comes from FileUtils.queryDisplayName, and
 * duration and artist are read through Utils during construction. A missing name or artist falls
 * back to the localized unknown-track or unknown-artist string.
 */
package kr.co.obbelix.udlink.audioplayer;

import android.net.Uri;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.FileUtils;
import kr.co.obbelix.udlink.util.Utils;

public final class UriTrackItem extends MediaFileItem {
	private final Uri uri;

	public UriTrackItem(Uri uri) {
		super();
		this.uri = uri;
		String name = FileUtils.queryDisplayName(this.uri);
		if (name == null) {
			name = HLDS.getStringById(R.string.dialog_burner_unknown_track);
		}

		this.setName(name);
		String duration = Utils.getAudioUriDurationString(this.uri);
		this.setDuration(duration);
		String artist = Utils.getAudioUriArtist(this.uri);
		if (artist == null) {
			artist = HLDS.getStringById(R.string.player_unknown_artist);
		}

		this.setArtist(artist);
	}

	public final Uri getUri() {
		return this.uri;
	}
}
