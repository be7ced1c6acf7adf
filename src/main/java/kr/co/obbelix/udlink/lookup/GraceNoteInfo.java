package kr.co.obbelix.udlink.lookup;

import android.graphics.Bitmap;

import kr.co.obbelix.udlink.media.Album;

/**
 * Results of the Gracenote album lookup as they reach AudioCDPlayFragment.
 */
public class GraceNoteInfo {

	/**
	 * Payload of message 101: the album chosen for the disc (with the field order of Album as
	 * AlbumDatabase.loadAlbum builds it) and its cover art, which may be null.
	 */
	public static class TrackSummary {
		public Album album;
		public Bitmap cover;

		public TrackSummary(Album album, Bitmap cover) {
			this.album = album;
			this.cover = cover;
		}
	}
}
