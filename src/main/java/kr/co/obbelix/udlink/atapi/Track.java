package kr.co.obbelix.udlink.atapi;

/**
 * One audio track of a disc as the ripper reads it: its track number and its sectors, from the
 * start sector up to, but not including, the end sector (the start of the next TOC entry).
 */
public class Track {
    private int trackNumber;
    private long startSector;
    private long endSector;

    public Track(int trackNumber, long startSector, long endSector) {
        this.trackNumber = trackNumber;
        this.startSector = startSector;
        this.endSector = endSector;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public long getStartSector() {
        return startSector;
    }

    public long getEndSector() {
        return endSector;
    }
}
