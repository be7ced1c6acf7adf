/*
 * Holds one local album: its folder name, artist label, absolute folder path and optional cover
 * bitmap, as built by LocalAlbumGridAdapter.reloadAlbums. equals and hashCode cover all four
 * fields, so two instances match only when every field matches under Objects.equals.
 */
package kr.co.obbelix.udlink.audio.album;

import android.graphics.Bitmap;

import java.util.Objects;

public final class LocalAlbumInfo {
	private final String albumName;
	private final String artistName;
	private final String path;
	private final Bitmap coverImg;

	public LocalAlbumInfo(String albumName, String artistName, String path, Bitmap coverImg) {
		this.albumName = albumName;
		this.artistName = artistName;
		this.path = path;
		this.coverImg = coverImg;
	}

	public final String getAlbumName() {
		return albumName;
	}

	public final String getArtistName() {
		return artistName;
	}

	public final Bitmap getCoverImg() {
		return coverImg;
	}

	public final String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof LocalAlbumInfo) {
				LocalAlbumInfo info = (LocalAlbumInfo) other;
				if (Objects.equals(this.albumName, info.albumName) && Objects.equals(this.artistName, info.artistName) && Objects.equals(this.path, info.path) && Objects.equals(this.coverImg, info.coverImg)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int albumHash = this.albumName != null ? this.albumName.hashCode() : 0;
		int artistHash = this.artistName != null ? this.artistName.hashCode() : 0;
		int pathHash = this.path != null ? this.path.hashCode() : 0;
		int coverHash = this.coverImg != null ? this.coverImg.hashCode() : 0;

		// A null field hashes as 0, and the four hashes fold left with multiplier 31. With every
		// field null the result is 0; with only albumName set, hashing to h, it is h * 29791.
		return ((albumHash * 31 + artistHash) * 31 + pathHash) * 31 + coverHash;
	}

	@Override
	public String toString() {
		return "LocalAlbumInfo(albumName=" + this.albumName + ", artistName=" + this.artistName + ", path=" + this.path + ", coverImg=" + this.coverImg + ")";
	}
}
