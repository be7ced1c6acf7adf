/*
 * Caches album and track metadata in one SQLite table, with one row per track, keyed by a toc
 * string; the album fields repeat on every row. Save methods delete the rows for their toc before
 * inserting, so each save replaces what was stored, and loadAlbum rebuilds an Album from those
 * rows. The toc "tmp_burn" holds a working album: saveTemporaryAlbum writes a marker row,
 * saveTemporaryTracks replaces it with real tracks, and clearTemporary and the update methods act
 * on every tmp_burn row.
 */
package kr.co.obbelix.udlink.lookup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gracenote.gnsdk.GnAlbum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.media.Album;
import kr.co.obbelix.udlink.media.MediaFile;
import kr.co.obbelix.udlink.media.TrackInfo;

public class AlbumDatabase {
	private static AlbumDatabase instance;
	private Context context = null;
	/**
	 * Most methods reset this from helper. Those that insert without doing so rely on deleteTracks
	 * or loadAlbum, called just before, having set it.
	 */
	SQLiteDatabase database;
	private DbHelper helper;
	
	private AlbumDatabase(Context context) {
		// If the file on disk has another version, onUpgrade drops the table and every cached
		// album with it.
		helper = new DbHelper(context, "AlbumInfo.sqlite", null, 4);
		this.context = context;
	}
	
	 /**
	  * The Context from the first call is the one kept; later arguments are ignored.
	  */
	 public static AlbumDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumDatabase(context);
        }
        return instance;
	}
	 
	public void clearTemporary() {
		database = helper.getWritableDatabase();
		database.delete("trackinfo", "toc=?", new String[] {"tmp_burn"});
	}
	
	/**
	 * Stores a Gracenote album with tracks numbered from 1. Old rows are deleted before the size
	 * check, so when trackSizes and trackCount differ, toc is left with no rows. An exception ends
	 * the loop silently and keeps the rows already inserted.
	 */
	synchronized public void saveAlbum(String toc, GnAlbum album, ArrayList<Integer> trackSizes) {
		deleteTracks(toc);
		loadAlbum(toc);
		database = helper.getWritableDatabase();
		if(trackSizes.size() == album.trackCount()) {
			try {
				for(int i=0; i<album.trackCount(); i++) {
					ContentValues values=new ContentValues();
					values.put("toc", toc);
					values.put("albumTitle", album.title().display());
					values.put("artist", album.artist().name().display());
					values.put("trackNumber", i+1);
					values.put("trackTitle", album.track(i+1).title().display());
					String trackartist = album.track(i+1).artist().name().display();
					// An empty track artist falls back to the album artist.
					if(trackartist.isEmpty()) trackartist = album.artist().name().display();
					values.put("trackArtist", trackartist);
					// trackSizes is matched by position: entry i is the play time of track i+1.
					values.put("playTime", trackSizes.get(i));
					database.insert("trackinfo", null, values);
				}
			} catch(Exception e) {
			}
		}
	}
	
	synchronized public void saveAlbumWithCover(String toc, GnAlbum album, ArrayList<Integer> trackSizes, Bitmap bmCover) {
		deleteTracks(toc);
		loadAlbum(toc);
		database = helper.getWritableDatabase();
		if(trackSizes.size() == album.trackCount()) {
			try {
				for(int i=0; i<album.trackCount(); i++) {
					ContentValues values=new ContentValues();
					values.put("toc", toc);
					values.put("albumTitle", album.title().display());
					values.put("artist", album.artist().name().display());
					// The cover is PNG-encoded on each pass, so every row holds its own full copy,
					// though loadAlbum decodes only the first row's.
					if(bmCover != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmCover.compress(Bitmap.CompressFormat.PNG, 100, baos);
						values.put("coverArtImage", baos.toByteArray());
					}

					values.put("trackNumber", i+1);
					values.put("trackTitle", album.track(i+1).title().display());
					String trackartist = album.track(i+1).artist().name().display();
					if(trackartist.isEmpty()) trackartist = album.artist().name().display();
					values.put("trackArtist", trackartist);
					values.put("playTime", trackSizes.get(i));
					database.insert("trackinfo", null, values);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the marker row, numbered 0 and titled tmp_burn, that saveTemporaryTracks looks for.
	 * It carries the album title and cover file name until real tracks arrive.
	 */
	public void saveTemporaryAlbum(String albumTitle, String coverFile) {
		deleteTracks("tmp_burn");
		String temptoc = "tmp_burn";
		ContentValues values=new ContentValues();
		values.put("toc", temptoc);
		values.put("albumTitle", albumTitle);
		values.put("artist", context.getString(R.string.player_unknown_artist));
		values.put("coverImgFileName", coverFile);
		values.put("trackNumber", 0);
		values.put("trackTitle", temptoc);
		values.put("trackArtist", "");
		values.put("playTime", "");
		values.put("path", "");
		database.insert("trackinfo", null, values);
	}
	
	/**
	 * Writes one row per file, numbered from 0 in list order; an empty list just clears toc.
	 * loadAlbum reads the path column back only for tmp_burn.
	 */
	public void saveTrackList(String toc, String albumTitle, String artistName, String coverFile, ArrayList<MediaFile> al) {
		deleteTracks(toc);
		for(int i=0; i<al.size(); i++) {
			MediaFile mf = al.get(i);
			ContentValues values=new ContentValues();
			values.put("toc", toc);
			values.put("albumTitle", albumTitle);
			values.put("artist", artistName);
			values.put("coverImgFileName", coverFile);
			values.put("trackNumber", i);
			values.put("trackTitle", mf.name);
			values.put("trackArtist", mf.path);
			values.put("playTime", mf.durationSeconds);
			values.put("path", mf.subtitle);
			database.insert("trackinfo", null, values);
		}
	}

	/**
	 * Writes placeholder rows for an unmatched disc, one per trackSizes entry; for example, the
	 * third entry becomes track 3 with a title formatted from player_track and 3.
	 */
	synchronized public void saveDefaultTracks(String toc, ArrayList<Integer> trackSizes) {
		deleteTracks(toc);
		loadAlbum(toc);
		database = helper.getWritableDatabase();
		for(int i=0; i<trackSizes.size(); i++) {
			ContentValues values=new ContentValues();
			values.put("toc", toc);
			values.put("albumTitle", context.getString(R.string.burner_unknown_album));
			values.put("artist", context.getString(R.string.player_unknown_artist));
			values.put("trackNumber", i+1);
			values.put("trackTitle", String.format(context.getString(R.string.player_track), i+1));
			values.put("trackArtist", context.getString(R.string.player_unknown_artist));
			values.put("playTime", trackSizes.get(i));
			database.insert("trackinfo", null, values);
		}
	}
	
	/**
	 * Keeps each TrackInfo's id as trackNumber and writes no cover columns, so loadAlbum returns
	 * no cover file name or image for this toc.
	 */
	public void saveAlbumInfo(String toc, Album album) {
		deleteTracks(toc);
		database = helper.getWritableDatabase();
		for(int i=0; i<album.tracks.size(); i++) {
			ContentValues values=new ContentValues();
			TrackInfo track = album.tracks.get(i);
			values.put("toc", toc);
			values.put("albumTitle", album.artist);
			values.put("artist", album.albumName);
			values.put("trackNumber", track.id);
			values.put("trackTitle", track.title);
			values.put("trackArtist", track.artist);
			values.put("playTime", track.playTime);
			database.insert("trackinfo", null, values);
		}
	}

	/**
	 * If tmp_burn rows exist, the album title and cover file name written here come from the Album
	 * that loadAlbum builds for them. The marker row is deleted only when it is the first row
	 * loaded. Otherwise the existing rows stay and these are added beside them, numbered again
	 * from 0.
	 */
	public void saveTemporaryTracks(ArrayList<MediaFile> al) {
		String albumTitle = context.getString(R.string.burner_unknown_album);
		String artistName = context.getString(R.string.player_unknown_artist);
		String coverFile = "";
		Album album = loadAlbum("tmp_burn");
		if(album.tracks.size() > 0) {
			albumTitle = album.artist;
			coverFile = album.genre;
			if(album.tracks.get(0).title.equals("tmp_burn")) deleteTracks("tmp_burn");
		}
		for(int i=0; i<al.size(); i++) {
			MediaFile mf = al.get(i);
			ContentValues values=new ContentValues();
			String temptoc = "tmp_burn";
			values.put("toc", temptoc);
			values.put("albumTitle", albumTitle);
			values.put("artist", artistName);
			values.put("coverImgFileName", coverFile);
			values.put("trackNumber", i );
			values.put("trackTitle", mf.name);
			values.put("trackArtist", mf.path);
			values.put("playTime", mf.durationSeconds);
			values.put("path", mf.subtitle);
			database.insert("trackinfo", null, values);
		}
	}
	
	/**
	 * Any error is printed and reported as false.
	 */
	public boolean hasTracks(String toc) {
		boolean bResult = false;
		try {
			database = helper.getReadableDatabase();
			String sql = "select * from trackinfo where toc=?";
			Cursor c = database.rawQuery(sql, new String[] {toc});
			if(c.getCount() > 0) bResult = true;
			c.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	public void deleteTracks(String toc) {
		database = helper.getWritableDatabase();
		database.delete("trackinfo", "toc=?", new String[] {toc});
	}
	
	/**
	 * Each row becomes a TrackInfo, and the album fields come from the first row. With no rows,
	 * the Album has no tracks, appendix 0, the unknown album and artist strings, an empty cover
	 * file name and no bitmap.
	 */
	public Album loadAlbum(String toc) {
		
		database = helper.getReadableDatabase();
		String sql = "select * from trackinfo where toc=?";
		Cursor c = database.rawQuery(sql, new String[] {toc});
		
		String albumTitle = context.getString(R.string.burner_unknown_album);
		String artistName = context.getString(R.string.player_unknown_artist);
		String coverFile = "";
		int appendix = 0;
		ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
		while(c.moveToNext())  {
			try {
				// A row that fails to convert is printed and skipped, so tracks can be shorter
				// than the row count. path is read only for tmp_burn; other albums get null.
				tracks.add(new TrackInfo(
						c.getInt(c.getColumnIndex("trackNumber")),
						c.getString(c.getColumnIndex("trackArtist")),
						c.getString(c.getColumnIndex("trackTitle")),
						c.getInt(c.getColumnIndex("playTime")),
						toc.equals("tmp_burn") ? c.getString(c.getColumnIndex("path")) : null
				));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		Bitmap bm = null;
		if(c.getCount() > 0) {
			// The loop left the cursor past the last row, so it must be moved back before the
			// album fields are read.
			c.moveToFirst();
			appendix = c.getInt(c.getColumnIndex("appendix"));
			albumTitle = c.getString(c.getColumnIndex("albumTitle"));
			artistName = c.getString(c.getColumnIndex("artist"));
			coverFile = c.getString(c.getColumnIndex("coverImgFileName"));
			final byte[] byteCoverArt = c.getBlob(c.getColumnIndex("coverArtImage"));
			if(byteCoverArt != null) bm = BitmapFactory.decodeByteArray(byteCoverArt, 0, byteCoverArt.length);
		}	
		c.close();
		Album album = new Album(appendix, toc, albumTitle, artistName, coverFile, tracks, bm);
		return album;
	}
	
	/**
	 * Applies to every tmp_burn row, including the marker row.
	 */
	public void updateCoverFileName(String coverFileName) {
		database = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("coverImgFileName", coverFileName);
		database.update("trackinfo", values, "toc = ?", new String[] {"tmp_burn"});
	}
	
	/**
	 * SQLite matches column names regardless of case, so albumtitle sets albumTitle.
	 */
	public void updateTempAlbumTitle(String albumTitle) {
		database = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("albumtitle", albumTitle);
		database.update("trackinfo", values, "toc = ?", new String[] {"tmp_burn"});
	}
	
	class DbHelper extends SQLiteOpenHelper	{
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);	
		}
		@Override
		public void onCreate(SQLiteDatabase database) {		
			// toc is not unique: an album spans several rows, each with its own id.
			database.execSQL("create table trackinfo (id integer primary key autoincrement, appendix integer, toc text, albumTitle text, artist text, coverImgFileName text, coverArtImage binary, trackNumber integer, trackTitle text, trackArtist text, playTime Integer, path text )");
		}	
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			database.execSQL("drop table if exists trackinfo");
			onCreate(database);
		}	
	}

}
