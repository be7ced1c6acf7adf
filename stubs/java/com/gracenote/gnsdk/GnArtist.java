/* Stand-in for the Gracenote SDK (GNSDK), which no registry serves: not app code. See GnMusicId. */
package com.gracenote.gnsdk;

public class GnArtist {
    private final GnName name;

    GnArtist(String name) { this.name = new GnName(name); }

    public GnName name() { return name; }
}
