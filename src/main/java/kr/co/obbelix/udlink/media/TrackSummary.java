/*
 * Holds one track's number, path, title, artist name and thumbnail bitmap as public fields.
 */
package kr.co.obbelix.udlink.media;

import android.graphics.Bitmap;

public class TrackSummary {
    public int trackNumber;
    public String path;
    public String title;
    public String artistName;
    public Bitmap thumbnail;

    public TrackSummary(int trackNumber, String path, String title, String artistName, Bitmap thumbnail) {
        this.trackNumber = trackNumber;
        this.path = path;
        this.title = title;
        this.artistName = artistName;
        this.thumbnail = thumbnail;
    }

    public String toString() {
        // Example: track 3 titled "Intro" prints as "3 : Intro".
        String summary = "" + trackNumber + " : " + title;
        return summary;
    }
}
