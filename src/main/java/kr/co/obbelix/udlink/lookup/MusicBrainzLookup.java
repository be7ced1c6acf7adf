/*
 * Looks a disc up on MusicBrainz on a worker thread and reports back through a Handler. lookup
 * keeps the handler in a shared field and starts a LookupTask, which resolves the toc to a disc id
 * and release id, then reads the release's titles and tracks, then its front cover. Results arrive
 * as messages: 102 after placeholder tracks are saved when there is no match or the details fail,
 * 123123 with the saved Album or null, and 234234 with the cover Bitmap. A second lookup before
 * the first ends sends both tasks' messages to the newest handler.
 */
package kr.co.obbelix.udlink.lookup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kr.co.obbelix.udlink.media.Album;
import kr.co.obbelix.udlink.media.TrackInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MusicBrainzLookup implements LookupStrategy {

	Context context;
	Handler resultHandler = null;
	
	MusicBrainzLookup(Context context) {
		this.context = context;
	}

	/** The base URL of a web service: the setting of that name in MyPref, else the real host. */
	private String serviceUrl(String key, String realHost) {
		return context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString(key, realHost);
	}

	@Override
    public void lookup(String toc, Handler handler, ArrayList<Integer> lenSectors, int burnOrFlac, boolean bFullTxt) {
		resultHandler = handler;
		new Thread(new LookupTask(toc, lenSectors)).start();
    }
	
	class LookupTask implements Runnable {
		
		/**
		 * These are set as run proceeds: the ids by fetchDiscId, the title and artist by
		 * fetchReleaseDetails.
		 */
		String toc, discId, releaseId, albumTitle, artistName;
		/**
		 * Used only to build placeholder tracks when the lookup fails.
		 */
		ArrayList<Integer> trackList;
		
		LookupTask(String toc, ArrayList<Integer> trackList) {
			this.toc = toc;
			this.trackList = trackList;
		}
		
		/**
		 * Builds the discid query from the space-separated toc, taking its last number as the
		 * lead-out and the rest as track offsets; "150 18000 30000 200000" gives
		 * "1+3+200000+150+18000+30000".
		 */
		private void fetchDiscId() {
			String[] tracks = toc.split(" ");
			int trackCount = tracks.length-1;
			String leadout = tracks[tracks.length-1];
			String freeDbQuery = "1+" + trackCount + "+" + leadout;
			for(int i=0; i<trackCount; i++) {
				freeDbQuery += "+" + tracks[i];
			}
			String url = serviceUrl("MusicBrainzUrl", "http://musicbrainz.org") + "/ws/2/discid/-?toc=" + freeDbQuery;
			HttpURLConnection con = null;
			InputStream is = null;
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				is = con.getInputStream();
				// Returning leaves discId null, which run treats as no match.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return;
				
				byte[] byteBuffer = new byte[1024];
				byte[] byteData = null;
				int nLength = 0;
				while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
					baos.write(byteBuffer, 0, nLength);
				}
				byteData = baos.toByteArray();
				baos.close();
				String resStr = new String(byteData);
				con.disconnect();
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(resStr));
				int eventType = xpp.getEventType(); 

				// parse XML file
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						// Each later disc or release tag overwrites the id, so the last one in the
						// response wins.
						if("disc".equals(xpp.getName())) {
							discId = xpp.getAttributeValue(null, "id");
						} else if ("release".equals(xpp.getName())){
							releaseId = xpp.getAttributeValue(null, "id");
						}
					}
					eventType = xpp.next();
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (con != null) con.disconnect();
			}
		}
		
		/**
		 * Reads the XML in one forward pass, split into stages that must stay in this order, each
		 * resuming where the last stopped. The first title text is the album title and the next
		 * name text is the artist, followed by the track-list count and then the tracks. Any
		 * failure stores placeholder tracks and sends 102.
		 */
		private void fetchReleaseDetails(String discId) {
			String url = serviceUrl("MusicBrainzUrl", "http://musicbrainz.org") + "/ws/2/discid/" + discId + "?inc=recordings+artist-credits";
			HttpURLConnection con = null;
			InputStream is = null;
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				is = con.getInputStream();
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("release: HTTP " + con.getResponseCode());
				
				byte[] byteBuffer = new byte[1024];
				byte[] byteData = null;
				int nLength = 0;
				while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
					baos.write(byteBuffer, 0, nLength);
				}
				byteData = baos.toByteArray();
				baos.close();
				String resStr = new String(byteData);
				con.disconnect();
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(resStr));
				int eventType = xpp.next();
				
				// get title
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if("title".equals(xpp.getName())) {
							eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) {
								albumTitle = xpp.getText();
								break;
							}
						}
					}
					eventType = xpp.next();
				}
				
				// get artist name
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if("name".equals(xpp.getName())) {
							eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) {
								artistName = xpp.getText();
								break;
							}
						}
					}
					eventType = xpp.next();
				}
				
				// get track-list count
				int tracks = 0;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if("track-list".equals(xpp.getName())) {
							// The count drives the track loop. A missing count attribute makes
							// parseInt throw, and then placeholder tracks are saved and 102 sent.
							tracks = Integer.parseInt(xpp.getAttributeValue(null, "count"));
							break;
						}
					}
					eventType = xpp.next();
				}

				// get track details; the album is saved and reported once all counted tracks are read
				ArrayList<TrackInfo> lTrack = new ArrayList<TrackInfo>();
				TrackInfo track = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if("track".equals(xpp.getName())) {
							// A number, length, title or name tag before the first track tag meets
							// a null track, which also ends in the placeholder path.
							track = new TrackInfo();
						} else if("number".equals(xpp.getName())) {
							eventType = xpp.next();
							// A non-numeric number makes parseInt throw, which ends in placeholder
							// tracks and 102.
							if(eventType == XmlPullParser.TEXT) track.id = Integer.parseInt(xpp.getText());
						} else if("length".equals(xpp.getName())) {
							eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) {
								// Integer division turns milliseconds into whole seconds: 245678
								// becomes 245.
								track.playTime = Integer.parseInt(xpp.getText());
								track.playTime /= 1000;
							}
						} else if("title".equals(xpp.getName())) {
							eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) track.title = xpp.getText();
						} else if("name".equals(xpp.getName())) {
							eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) {
								// While the artist still reads "Unknown artist", the name replaces
								// it. Otherwise it is appended after a dash, so names A then B
								// give "A-B".
								if(track.artist.equals("Unknown artist")) track.artist = xpp.getText();
								else track.artist += "-" + xpp.getText();
							}
						}
					} else if(eventType == XmlPullParser.END_TAG) {
						if("track".equals(xpp.getName())) {
							lTrack.add(track);
							tracks--;
						}
					}
					// This is tested after every event: a count of 0 saves at once with no tracks,
					// and with count 2 the second closing track tag reaches 0. If the document
					// ends first, nothing is saved or sent.
					if(tracks<1) {
						Album album = new Album(0, toc, albumTitle, artistName, "no image path", lTrack, null);
						AlbumDatabase db = AlbumDatabase.getInstance(context);
						db.saveAlbumInfo(toc, album);
						
						Message msg = resultHandler.obtainMessage();
						msg.what = 123123;
						msg.obj = null;
						// Receivers get null, not an empty Album, when no track was read.
						if(lTrack.size() > 0) msg.obj = album;
						resultHandler.sendMessage(msg);
						return;
					}
					eventType = xpp.next();
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				// As with no disc id: placeholder tracks are stored and the page is told there is no data (102).
				AlbumDatabase.getInstance(context).saveDefaultTracks(toc, trackList);
				resultHandler.sendEmptyMessage(102);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (con != null) con.disconnect();
			}
		}
		
		/**
		 * Fetches the release's image list from the Cover Art Archive and sends the first image
		 * marked front as message 234234. A non-OK status, no front image or any error sends
		 * nothing. It runs even when fetchReleaseDetails failed, with whatever releaseId
		 * fetchDiscId left.
		 */
		private void fetchCoverArt(String releaseId) {
			String url = serviceUrl("CoverArtArchiveUrl", "http://coverartarchive.org") + "/release/" + releaseId;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = null;
				is = con.getInputStream();
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					is.close();
					con.disconnect();
					return;
				}
				
				byte[] byteBuffer = new byte[1024];
				byte[] byteData = null;
				int nLength = 0;
				while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
					baos.write(byteBuffer, 0, nLength);
				}
				byteData = baos.toByteArray();
				baos.close();
				is.close();
				String resStr = new String(byteData);
				con.disconnect();
				
				JSONObject json = new JSONObject(resStr);
				JSONArray imgs = json.getJSONArray("images");
				for(int i=0; i<imgs.length(); i++) {
					JSONObject img = imgs.getJSONObject(i);
					if(img.getBoolean("front") == true) {
						String imgUrl = img.getString("image");
						
						URL imgURL = new URL(imgUrl);
						HttpURLConnection myConnect = (HttpURLConnection) imgURL.openConnection();
						Bitmap bitmap;
						try {
							myConnect.getDoInput();
							myConnect.connect();
							InputStream imgIs = myConnect.getInputStream();
							try {
								// decodeStream returns null for data it cannot decode, so the
								// message may carry a null bitmap.
								bitmap = BitmapFactory.decodeStream(imgIs);
							} finally {
								imgIs.close();
							}
						} finally {
							myConnect.disconnect();
						}
						Message msg = resultHandler.obtainMessage();
						msg.what = 234234;
						msg.obj = bitmap;
						resultHandler.sendMessage(msg);
						return;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			// The steps run one after another on this worker thread, each reading fields the
			// previous one set.
			fetchDiscId();
			// No disc id means no match was found. Placeholder tracks are stored instead and the
			// page is told there is no data (102).
			if(discId == null) {
				AlbumDatabase db = AlbumDatabase.getInstance(context);
				db.saveDefaultTracks(toc, trackList);
				resultHandler.sendEmptyMessage(102);
			} else {
				fetchReleaseDetails(discId);
				fetchCoverArt(releaseId);
			}
		}
	}
}
