/* Stand-in for the Gracenote SDK (GNSDK), which no registry serves: not app code. See GnMusicId. */
package com.gracenote.gnsdk;

import standin.albums.AlbumData;

public class GnTrack {
    private final AlbumData.Track track;

    GnTrack(AlbumData.Track track) { this.track = track; }

    public GnTitle title() { return new GnTitle(track.title); }

    public GnArtist artist() { return new GnArtist(track.artist); }
}
