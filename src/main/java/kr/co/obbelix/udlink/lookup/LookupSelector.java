/*
 * Keeps one lookup strategy, chosen by the TypeTrackDB value in the MyPref preferences. Lookups go
 * to that strategy and album loads go to AlbumDatabase.
 */
package kr.co.obbelix.udlink.lookup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

import kr.co.obbelix.udlink.media.Album;

public class LookupSelector {
	private static LookupSelector instance;
	Context context;
	LookupStrategy strategy;
	
	private LookupSelector(Context context) {
		this.context = context;
		// stored lookup type ( 2 = MusicBrainz, otherwise Gracenote )
		setStorageType(getStoredType());
	}
	
	public static  LookupSelector getInstance(Context context) {
        if (instance == null) {
            instance = new LookupSelector(context);
        }
        return instance;
	}
	
	public int getStoredType() {
		SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// Defaults to 1, which selects Gracenote.
		return pref.getInt("TypeTrackDB", 1);
	}
	
	public Album loadAlbum(String toc) {
		AlbumDatabase db = AlbumDatabase.getInstance(context);
		return db.loadAlbum(toc);
	}
	
	/**
	 * Builds the strategy and then saves the type, so the choice survives restarts; commit writes
	 * synchronously before returning.
	 */
	public void setStorageType(int type) {
		strategy = (type==2) ? new MusicBrainzLookup(context) : new GracenoteLookup(context);
		
		SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("TypeTrackDB", type);
		editor.commit();
	}
	
	public void lookup(String toc, Handler handler, ArrayList<Integer> lenSectors, int burnOrFlac, boolean bFullTxt) {
		// strategy is never null here, since the constructor always sets it.
		strategy.lookup(toc, handler, lenSectors, burnOrFlac, bFullTxt);
	}
	
}
