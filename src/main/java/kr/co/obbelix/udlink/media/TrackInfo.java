/*
 * Plain holder of an audio track's id, artist, title, play time and path, which can be cloned and
 * printed as a one-line summary.
 */
package kr.co.obbelix.udlink.media;

/**
 * This class contains information about audio tracks: metadata
 *
 */
public class TrackInfo implements Cloneable {
    public int id;
    public String artist;
    public String title;
    public int playTime;
    public String path;

    /**
     * Make an empty instance of TrackInfo
     */
    public TrackInfo() {
        // Fills in placeholder artist and title text; id stays 0 and path is an empty string.
        artist = "Unknown artist";
        title = "Unknown title";
        playTime = 0;
        path = "";
    }

    public TrackInfo(int id, String artist, String title, int playTime, String path) {
        this.id = id;
        this.artist = artist;
        this.title = title;
        this.playTime = playTime;
        this.path = path;
    }

    public TrackInfo clone() throws CloneNotSupportedException {
        // super.clone copies each field, so the clone shares the same String objects, which cannot
        // change.
        return (TrackInfo) super.clone();
    }

    public String toString() {
        String summary = "artist : " + artist + " title : " + title + " playTime : " + playTime + " path : " + path;
        return summary;
    }
}
