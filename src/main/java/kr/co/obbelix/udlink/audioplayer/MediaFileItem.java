/*
 * Holds the display fields that PlayerTrackAdapter renders for one track: name, duration text,
 * artist and a loading flag. The no-argument constructor starts with empty strings and loading
 * false, and subclasses overwrite these from their source. While loading is true, the adapter
 * shows the row's progress bar and hides its equalizer.
 */
package kr.co.obbelix.udlink.audioplayer;

import java.io.Serializable;

public class MediaFileItem implements Serializable {
	private String name;
	private String duration;
	private String artist;
	private boolean loading;

	public MediaFileItem() {
		this("", "", "", false);
	}

	public MediaFileItem(String name, String duration, String artist, boolean loading) {
		super();
		this.name = name;
		this.duration = duration;
		this.artist = artist;
		this.loading = loading;
	}

	public final String getArtist() {
		return this.artist;
	}

	public final void setArtist(String artist) {
		this.artist = artist;
	}

	public final String getDuration() {
		return this.duration;
	}

	public final void setDuration(String duration) {
		this.duration = duration;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final boolean isLoading() {
		return this.loading;
	}

	public final void setLoading(boolean loading) {
		this.loading = loading;
	}
}
