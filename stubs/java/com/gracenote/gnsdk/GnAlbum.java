/* Stand-in for the Gracenote SDK (GNSDK), which no registry serves: not app code. See GnMusicId. */
package com.gracenote.gnsdk;

import java.io.IOException;
import java.nio.file.Files;

import standin.albums.AlbumData;

public class GnAlbum {
    private final AlbumData.Album album;

    GnAlbum(AlbumData.Album album) { this.album = album; }

    public int trackCount() { return album.tracks.size(); }

    public GnTitle title() { return new GnTitle(album.title); }

    public GnArtist artist() { return new GnArtist(album.artist); }

    /** Track n, counted from 1. */
    public GnTrack track(int n) { return new GnTrack(album.tracks.get(n - 1)); }

    /** The front cover image bytes, or null when the album has none. */
    public byte[] coverArt() throws GnException {
        if (album.cover == null) return null;
        try {
            return Files.readAllBytes(album.cover.toPath());
        } catch (IOException e) {
            throw new GnException(e.getMessage());
        }
    }
}
