/*
 * Holds a media file's name, path, duration in seconds with its "mm:ss" text, a subtitle and a
 * checked flag that toggles.
 */
package kr.co.obbelix.udlink.media;

public class MediaFile {
    public String name;
    public String path;
    public long durationSeconds;
    public String durationText;
    public String subtitle;
    boolean isChecked = false;

    public MediaFile(String name, String path, long durationSeconds, String artistName, int mediaKind) {
        this.name = name;
        this.path = path;
        this.durationSeconds = durationSeconds;

        // Minutes are not folded into hours. Example: 3725 seconds gives 62 and 5, shown as
        // "62:05".
        long m = durationSeconds/60;
        long s = durationSeconds%60;

        this.durationText = String.format("%02d:%02d", m, s);
        // The subtitle is the artist name passed in.
        this.subtitle = artistName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void toggleChecked() {
        this.isChecked = !this.isChecked;
    }
}
