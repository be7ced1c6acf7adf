/*
 * Stand-in for the Gracenote SDK (GNSDK) and its music service, which no registry serves: not app code.
 * GnMusicId finds the albums of a CD from its TOC. Instead of the Gracenote service it answers from a
 * local album data file (standin.albums.AlbumData), named by the system property gnsdk.data; without
 * it the service cannot be reached and every query fails.
 */
package com.gracenote.gnsdk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.albums.AlbumData;

public class GnMusicId {

    /** The albums whose TOC matches: "150 20000 42000 180000" (track offsets + 150, lead-out last). */
    public List<GnAlbum> findAlbums(String cdToc) throws GnException {
        String path = System.getProperty("gnsdk.data");
        if (path == null) throw new GnException("no connection to the music service");
        try {
            List<GnAlbum> found = new ArrayList<>();
            for (AlbumData.Album a : new AlbumData(new File(path)).byToc(cdToc)) found.add(new GnAlbum(a));
            return found;
        } catch (IOException e) {
            throw new GnException(e.getMessage());
        }
    }
}
