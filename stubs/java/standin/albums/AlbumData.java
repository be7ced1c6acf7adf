/*
 * The local album data behind the album-lookup stand-ins (the MusicBrainz server in stubs/host and the
 * Gracenote SDK replacement in com.gracenote.gnsdk): not app code. UTF-8 text, one block per album,
 * blocks separated by a blank line:
 *   toc: 150 20000 42000 180000      (LBA+150 of each track, lead-out last, as the app lists a TOC)
 *   title: Album title
 *   artist: Album artist
 *   track: 245000 | Track title | Track artist     (length in ms; one line per track, in order)
 *   cover: cover.png                 (optional, relative to the data file)
 * Several blocks may share a TOC: the disc then has several matches.
 */
package standin.albums;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AlbumData {

    public static class Track {
        public final int lengthMs;
        public final String title, artist;

        Track(int lengthMs, String title, String artist) {
            this.lengthMs = lengthMs;
            this.title = title;
            this.artist = artist;
        }
    }

    public static class Album {
        public String id, toc, title = "", artist = "";
        public File cover;
        public final List<Track> tracks = new ArrayList<>();
    }

    public final List<Album> albums = new ArrayList<>();

    public AlbumData(File file) throws IOException {
        Album a = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) { a = null; continue; }
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon < 0) continue;
            String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
            if (a == null) {
                a = new Album();
                a.id = "album-" + (albums.size() + 1);
                albums.add(a);
            }
            switch (key) {
                case "toc": a.toc = value.replaceAll("\\s+", " "); break;
                case "title": a.title = value; break;
                case "artist": a.artist = value; break;
                case "cover": a.cover = new File(file.getParentFile(), value); break;
                case "track": {
                    String[] t = value.split("\\s*\\|\\s*", 3);
                    a.tracks.add(new Track(Integer.parseInt(t[0]), t.length > 1 ? t[1] : "", t.length > 2 ? t[2] : ""));
                    break;
                }
            }
        }
    }

    /** The albums whose TOC is the given one. */
    public List<Album> byToc(String toc) {
        List<Album> found = new ArrayList<>();
        String key = toc.trim().replaceAll("\\s+", " ");
        for (Album a : albums) if (key.equals(a.toc)) found.add(a);
        return found;
    }

    public Album byId(String id) {
        for (Album a : albums) if (a.id.equals(id)) return a;
        return null;
    }
}
