/*
 * Base for track encoders: turns a PCM input into WAV, hands it to the subclass's runEncoder, then
 * tags the result. The result then goes to cloud storage or a caller's stream, or is left for the
 * media scanner. encode runs encodeFile inline when handler is null, and otherwise on a new
 * thread. Progress reaches handler as messages: 6 at start, 7 with the WAV size, 8 for accumulated
 * progress, 9 after encoding, 11 for upload bytes and 12 at the end.
 */
package kr.co.obbelix.udlink.audiocdripper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.UploadBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.audiocdplayer.CdPlayer;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.f.stream.CountingInputStream;
import kr.co.obbelix.udlink.f.stream.ProgressMonitor;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import kr.co.obbelix.udlink.lookup.LookupSelector;
import kr.co.obbelix.udlink.media.Album;
import kr.co.obbelix.udlink.media.TrackInfo;
import kr.co.obbelix.udlink.util.IntCallback;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.reference.PictureTypes;

public abstract class PcmEncoder {
	protected Handler handler = null;
	protected int progress;
	TrackInfo trackInfo;
	Context context;
	CdPlayer cdPlayer;
	String outputName = "";
	/**
	 * Checked only at the start of encodeFile; setting it during a track does not stop that track.
	 */
	public volatile boolean cancelled = false;
	// Set when the encoder, the upload or the copy fails; message 12 then carries 1 as arg1.
	protected volatile boolean failed = false;

	/**
	 * Null when there is no player or context, the album database has no entry for the TOC dump,
	 * or the album has no cover; otherwise the cover as PNG bytes.
	 */
	private byte[] getCoverArtPng() {

		if (cdPlayer == null || context == null) return null;

		String tocData = cdPlayer.getTocDump();

		if (!AlbumDatabase.getInstance(context).hasTracks(tocData)) {
			return null;
		}

		Album album = LookupSelector.getInstance(context).loadAlbum(tocData);
		if (album.cover == null) return null;

		ByteArrayOutputStream artStream = new ByteArrayOutputStream();
		album.cover.compress(Bitmap.CompressFormat.PNG, 100, artStream);
		byte coverPng[] = artStream.toByteArray();

		return coverPng;
	}

	abstract String getFileExtension();

	/**
	 * Works in two passes: artist and title are committed first, then the file is read again to
	 * add the cover. An error in the first pass is reported, and the cover pass still runs.
	 */
	void tagFile(File f) {
		try {
			AudioFile af = AudioFileIO.read(f);
			Tag tag = af.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.ARTIST, trackInfo.artist);
			tag.setField(FieldKey.TITLE, trackInfo.title);
			af.commit();
		} catch (Exception e) {
			HLDS.onError(e);
		}

		byte coverPng[] = null;
		int width = 0;
		int height = 0;

		if (cdPlayer != null && context != null) {
			String tocData = cdPlayer.getTocDump();

			if (AlbumDatabase.getInstance(context).hasTracks(tocData)) {
				Album album = LookupSelector.getInstance(context).loadAlbum(
						tocData);
				if (album.cover != null) {
					ByteArrayOutputStream artStream = new ByteArrayOutputStream();
					album.cover.compress(Bitmap.CompressFormat.PNG, 100,
							artStream);
					coverPng = artStream.toByteArray();
					width = album.cover.getWidth();
					height = album.cover.getHeight();
				}
			}
		}

		if (coverPng != null) {
			try {
				AudioFile af;

				// The text after the last dot; a name with no dot yields the whole name, which
				// takes the non-FLAC branch.
				String extension = f.getName().substring(
						f.getName().lastIndexOf(".") + 1);

				if (extension.equals("flac")) {
					af = AudioFileIO.read(f);
					FlacTag flacTag = (FlacTag) af.getTag();
					// The FLAC artwork carries the cover's width and height, a colour depth of 24
					// and 0 indexed colours.
					flacTag.setField(flacTag.createArtworkField(coverPng,
							PictureTypes.DEFAULT_ID.intValue(), "image/png",
							"UDLINK", width, height, 24, 0));
				} else {
					af = AudioFileIO.read(f);
					Tag tag = af.getTagOrCreateAndSetDefault();

					// Create artwork field
					AndroidArtwork artwork = new AndroidArtwork();
					artwork.setBinaryData(coverPng);

					// Add the field to the tag
					tag.setField(artwork);
				}
				af.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses Google Drive when a Google account is signed in and Dropbox otherwise; the folder is
	 * outputName, or UDLinkMusic when that is empty. ins is closed in finally on every path.
	 */
	void uploadFile(File f, final Handler h) {
		CountingInputStream ins = null;
		try {
			ins = new CountingInputStream(
					new FileInputStream(f), f.length());
			String path = TextUtils.isEmpty(outputName) ? "UDLinkMusic" : outputName;

			if (GoogleSignIn.getLastSignedInAccount(context) != null) {
				ProgressMonitor.startFullReporter(ins, h, 11);

				//CD 이름을 가진 폴더를 찾는다.
				com.google.api.services.drive.model.File cdFolder = DriveServiceHelper.getInstance().findMusicFile(path);
				//CD 이름을 가진 폴더 안에 곡 파일을 업로드한다.
				DriveServiceHelper.getInstance().uploadFile(cdFolder, ins, f.getName(), f.length());

				//앨범 표지 이미지를 불러온다.
				byte[] png = getCoverArtPng();
				if (png != null) {
					//.thumbnail 폴더를 찾는다.
					com.google.api.services.drive.model.File thumbFile = DriveServiceHelper.getInstance().findOrCreateFolder(cdFolder, ".thumbnail");
					//.thumbnail 폴더에 CD 이름을 가진 파일 이름으로 표지 이미지 파일을 추가한다.
					ByteArrayInputStream albumCover = new ByteArrayInputStream(png);
					DriveServiceHelper.getInstance().uploadIfAbsent(thumbFile, albumCover, path+".png", png.length);
				}
			} else {
				//Music 폴더 + CD 이름을 가진 폴더를 찾아온다.
				String destPath = DbxMusicListTask.musicPath(path);

				final DbxUserFilesRequests dbxClient = DbxUserClient.getClient().files();

				try {
					// A failure is ignored, since the folder may already exist; the upload below
					// still runs.
					dbxClient.createFolderV2(destPath);
				} catch (Exception e) {
					// 실패해도 계속 진행
				}

				try {
					UploadBuilder builder =
							dbxClient.uploadBuilder(destPath + "/" + f.getName());

					// With autorename, a name clash saves the upload under another name instead of
					// failing.
					builder.withAutorename(Boolean.valueOf(true));

					builder.uploadAndFinish(ins, new IOUtil.ProgressListener() {
						@Override
						public void onProgress(long uploaded) {
							// arg1 is the bytes sent and arg2 the file size; the int casts assume
							// files under 2 GiB.
							int progress = (int) uploaded;
							int size = (int) f.length();

							Message.obtain(h, 11, progress, size).sendToTarget();
						}
					});

				} catch (Exception e) {
					failed = true;
					HLDS.onError(e);
				}

				//앨범 표지 이미지를 불러온다.
				byte[] png = getCoverArtPng();
				if (png != null) {
					final InputStream ins2 = new ByteArrayInputStream(png);
					final String destPath2 = destPath + "/.thumbnail";

					try {
						dbxClient.createFolderV2(destPath2);
					} catch (Exception e) {
						// 실패해도 계속 진행
					}

					// The cover is uploaded only when the callback reports 2.
					DbxMusicListTask.checkFileExists(destPath2, path + ".png", false, new IntCallback() {
						@Override
						public void onProgress(int progress) {
							if (progress == 2) {
								try {
									dbxClient.uploadBuilder(destPath2 + "/" + path + ".png").uploadAndFinish(ins2);
								} catch (Exception e) {
									HLDS.onError(e);
								}
							}
						}
					});
				}
			}
		} catch (Exception e) {
			failed = true;
			HLDS.onError(e);
		} finally {
			try {
				if (ins != null) ins.close();
			} catch (Exception e) {
				HLDS.onError(e);
			}
		}
	}

	public void encode(final File inputFile, final String outputName,
			final OutputStream outputStream, final boolean upload) {

		progress = 0;

		if (handler == null) {
			encodeFile(inputFile, outputName, outputStream, upload);
			return;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Send start entry action
				handler.sendEmptyMessage(6);

				encodeFile(inputFile, outputName, outputStream, upload);

			}
		});

		thread.start();
	}

	/**
	 * Uploaded files are deleted locally afterwards. With no stream, the file is kept and
	 * announced to the media scanner. Otherwise it is copied in 4 KB chunks, then deleted along
	 * with its parent folder, which File.delete removes only if empty. outputStream is closed
	 * here.
	 */
	protected void copyToStream(String path, OutputStream outputStream,
			boolean upload) {

		File dstFile = new File(path);

		tagFile(dstFile);

		if (upload) {
			uploadFile(dstFile, handler);
			dstFile.delete();
			return;
		}

		if (outputStream == null) {
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
							.fromFile(dstFile)));
			return;
		}

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(dstFile);

			int read = 0;
			byte[] bytes = new byte[4096];

			while ((read = inputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, read);
			}
		} catch (Exception e) {
			failed = true;
			HLDS.onError(e);
		} finally {
			dstFile.delete();
			dstFile.getParentFile().delete();
			try {
				if (inputStream != null) inputStream.close();
				outputStream.close();
			} catch (Exception e) {
				HLDS.onError(e);
			}
		}
	}

	abstract void runEncoder(String wavFile, String destFile);

	protected void encodeFile(File inputFile, String outputName,
			OutputStream outputStream, boolean upload) {

		if (cancelled) return;
		
		// The WAV pass must finish before runEncoder reads wavPath; encode runs it inline only
		// when that encoder's handler is null.
		PcmEncoder wavEncoder = new WavFileEncoder(null);
		String completePath = inputFile.getAbsolutePath();
		// Strips the extension: /x/track01.pcm becomes /x/track01, and the WAV is then looked for
		// at /x/track01.wav. A path with no dot makes substring throw.
		String encodedPath = completePath.substring(0, completePath
				.lastIndexOf("."));
		String fileExtension = this.getFileExtension();
		// The outputName parameter shadows the field, and uploadFile uses the field as its folder
		// name.
		String destFile = outputName + "." + fileExtension;

		wavEncoder.encode(inputFile, encodedPath, null, false);

		String wavPath = encodedPath + ".wav";
		File wavFile = new File(wavPath);

		if (handler != null) {
			Message.obtain(handler, 7, 0, (int) wavFile.length()).sendToTarget();
		}
		// Encoding
		runEncoder(wavPath, destFile);

		wavFile.delete();

		if (handler != null) {
			handler.sendEmptyMessage(9);
		}

		// Copy encoded file to appropriate stream
		copyToStream(destFile, outputStream, upload);

		if (handler != null) {
			// Send the encoding complete entry action; arg1 1 tells that the track failed
			Message.obtain(handler, 12, failed ? 1 : 0, 0).sendToTarget();
		}
	}

	/**
	 * Adds to the running total, so arg1 of message 8 grows across calls until encode resets
	 * progress; handler must be non-null here.
	 */
	protected void setProgress(int progress) {
		this.progress += progress;

		Message msg = handler.obtainMessage();
		msg.what = 8;
		msg.arg1 = this.progress;

		handler.sendMessage(msg);
	}
}
