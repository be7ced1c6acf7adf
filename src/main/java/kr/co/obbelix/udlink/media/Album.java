/*
 * Holds an album's metadata, cover bitmap and track list as public fields.
 */
package kr.co.obbelix.udlink.media;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Album {
    public String title;
    public String artist;
    public String albumName;
    public String genre;
    public Bitmap cover;
    public ArrayList<TrackInfo> tracks;

    public Album(int id, String title, String artist, String albumName, String genre, ArrayList<TrackInfo> tracks, Bitmap cover) {
        this.title = title;
        this.artist = artist;
        this.albumName = albumName;
        this.genre = genre;
        // The caller's list is kept by reference, so later changes to it show here.
        this.tracks = tracks;
        this.cover = cover;
    }

}
