package kr.co.obbelix.udlink.lookup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.gracenote.gnsdk.GnAlbum;
import com.gracenote.gnsdk.GnException;
import com.gracenote.gnsdk.GnMusicId;

import java.util.ArrayList;
import java.util.List;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.media.TrackSummary;

/**
 * Looks up a disc on Gracenote from its TOC string on a background thread and reports results
 * only through Handler messages: 100 with the matches to choose from, 101 with the chosen album
 * and its cover, 102 when nothing was found.
 */
public class GracenoteLookup implements LookupStrategy {

	Context context;
	Handler resultHandler = null;

	GracenoteLookup(Context context) {
		this.context = context;
	}

	/**
	 * lenSectors holds the track durations in seconds. choice is the 1-based match the user
	 * picked, or 0 to decide automatically (several matches are then offered to choose from).
	 */
	@Override
	public void lookup(String toc, Handler handler, ArrayList<Integer> lenSectors, int choice, boolean overwrite) {
		resultHandler = handler;
		new Thread(new LookupTask(toc, lenSectors, choice)).start();
	}

	class LookupTask implements Runnable {

		String toc;
		ArrayList<Integer> trackList;
		int choice;

		LookupTask(String toc, ArrayList<Integer> trackList, int choice) {
			this.toc = toc;
			this.trackList = trackList;
			this.choice = choice;
		}

		private Bitmap cover(GnAlbum album) throws GnException {
			byte[] art = album.coverArt();
			return art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
		}

		private void send(int what, Object obj) {
			Message msg = resultHandler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			resultHandler.sendMessage(msg);
		}

		@Override
		public void run() {
			AlbumDatabase db = AlbumDatabase.getInstance(context);
			try {
				List<GnAlbum> albums = new GnMusicId().findAlbums(toc);
				if (albums.isEmpty()) {
					db.saveDefaultTracks(toc, trackList);
					send(102, null);
					return;
				}
				if (choice == 0 && albums.size() > 1) {
					// every row carries the TOC in its path, for the lookup that follows the choice
					ArrayList<TrackSummary> matches = new ArrayList<TrackSummary>();
					for (int i = 0; i < albums.size(); i++) {
						GnAlbum a = albums.get(i);
						matches.add(new TrackSummary(i + 1, toc, a.title().display(), a.artist().name().display(), cover(a)));
					}
					send(100, matches);
					return;
				}
				GnAlbum album = albums.get(choice > 0 && choice <= albums.size() ? choice - 1 : 0);
				Bitmap cover = cover(album);
				if (cover != null) db.saveAlbumWithCover(toc, album, trackList, cover);
				else db.saveAlbum(toc, album, trackList);
				send(101, new GraceNoteInfo.TrackSummary(db.loadAlbum(toc), cover));
			} catch (GnException e) {
				HLDS.onError(e);
				send(102, null);
			}
		}
	}
}
