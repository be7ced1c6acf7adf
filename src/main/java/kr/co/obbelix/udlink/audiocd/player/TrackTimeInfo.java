/*
 * Pairs a CD track's TrackInfo with a display label, which starts as the playTime formatted as
 * minutes and seconds and can be replaced through setLabel.
 */
package kr.co.obbelix.udlink.audiocd.player;

import java.util.Arrays;

import kr.co.obbelix.udlink.media.TrackInfo;

public final class TrackTimeInfo {
	private TrackInfo info;
	private String label;

	public TrackTimeInfo(TrackInfo info) {
		this.info = info;

		// playTime is taken in seconds and minutes are not capped: 125 gives "02:05" and 3725
		// gives "62:05".
		int minute = info.playTime / 60;
		int second = info.playTime % 60;

		Object[] args = new Object[] {minute, second};
		String text = String.format("%02d:%02d", Arrays.copyOf(args, args.length));

		this.label = text;
	}

	public final TrackInfo getInfo() {
		return this.info;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}
}
