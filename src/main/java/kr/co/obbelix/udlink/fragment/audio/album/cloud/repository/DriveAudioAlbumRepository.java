/*
 * Google Drive repository for one account. sync lists the Drive albums and upserts them under this
 * account, then sends message 20 to the handler. It then removes local rows whose id is missing
 * from the listing. Finally it downloads each album image into
 * cloud_album_img_root_dir/<accountId> under the files dir, sending 21 after each download.
 * deleteAlbum trashes the Drive file before removing the local row.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud.repository;

import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.GoogleDriveAudioAlbumInfo;

public final class DriveAudioAlbumRepository extends CloudAudioAlbumRepository {
	private final String accountId;

	public DriveAudioAlbumRepository(String accountId) {
		super();
		Intrinsics.checkNotNullParameter(accountId, "accountId");

		this.accountId = accountId;
	}

	@Override
	public void sync() throws Exception {
		// A sync already in progress makes this call return at once. The flag is set before the
		// try block, so the finally block always clears it.
		if (isSyncing()) {
			return;
		}
		setSyncing(true);
		try {
		DriveServiceHelper driveServiceHelper = DriveServiceHelper.getInstance();
		Intrinsics.checkNotNullExpressionValue(driveServiceHelper, "DriveServiceHelper.newInstance()");
		// This is a remote listing, and any exception from it propagates out of sync.
		ArrayList<GoogleDriveAudioAlbumInfo> driveAlbumList = driveServiceHelper.listAlbums();

		for (GoogleDriveAudioAlbumInfo ai : driveAlbumList) {
			// The Drive id becomes the row id, so each sync replaces rows from earlier passes
			// instead of duplicating them.
			CloudAudioAlbumInfoEntity entity = new CloudAudioAlbumInfoEntity(ai.getId(), accountId, ai.getAlbumName());
			getDatabase().getAlbumDao().insertAlbum(entity);
		}
		Handler handler = getHandler();
		if (handler != null) {
			// Sent once the table is upserted, which is before stale rows are removed and images
			// are fetched.
			handler.sendEmptyMessage(20);
		}

		// drop stored albums that are no longer on Drive
		for (CloudAudioAlbumInfoEntity album : loadAlbums()) {
			Intrinsics.checkNotNullExpressionValue(driveAlbumList, "cloudList");
			// Gathers the Drive entries matching this stored album's id. For example, if stored
			// ids are A and B and Drive lists only A, B gets no match and is deleted.
			ArrayList<GoogleDriveAudioAlbumInfo> arrayList = new ArrayList<>();
			Iterator<GoogleDriveAudioAlbumInfo> it = driveAlbumList.iterator();
			while (it.hasNext()) {
				GoogleDriveAudioAlbumInfo t = it.next();
				if (Intrinsics.areEqual((Object) t.getId(), (Object) album.getId())) {
					arrayList.add(t);
				}
			}
			if (arrayList.isEmpty()) {
				getDatabase().getAlbumDao().deleteAlbum(album);
			}
		}

		for (GoogleDriveAudioAlbumInfo ai2 : driveAlbumList) {
			// Rebuilt on every pass, but mkdirs only has an effect the first time the folder is
			// missing.
			File rootDir = new File(HLDS.getAppContext().getFilesDir(), "cloud_album_img_root_dir");
			File driveRootDir = new File(rootDir, this.accountId);
			if (!driveRootDir.exists()) {
				driveRootDir.mkdirs();
			}
			com.google.api.services.drive.model.File gdFile = ai2.getGdFile();
			if (gdFile != null) {
				String imgName = gdFile.getName();
				File imgFile = new File(driveRootDir, imgName);
				// The file name comes from Drive. A name such as "../x" resolves outside the
				// account folder and is skipped.
				if (!isInsideDir(driveRootDir, imgFile)) {
					continue;
				}
				// download unless a local copy of the same size exists
				if (!imgFile.exists() || gdFile.getSize() == null || imgFile.length() != gdFile.getSize().longValue()) {
					// The download runs as part of building the log message. A failure in
					// downloadFile or copyStream ends the sync with an exception.
					HLDS.logDebug("CloudAudioAlbumRepository", "img file name ("
							+ kr.co.obbelix.udlink.util.FileUtils.copyStream(
									DriveServiceHelper.getInstance().downloadFile(gdFile), imgFile, null, 0)
							+ "): " + imgFile.getAbsolutePath()
							+ " " + getHandler());
					Handler handler2 = getHandler();
					if (handler2 != null) {
						// Sent once per image actually downloaded, not for images skipped as
						// unchanged.
						handler2.sendEmptyMessage(21);
					}
				}
			}
		}
		} finally {
			// Cleared on failure too, so a later sync can run.
			setSyncing(false);
		}
	}

	@Override
	public void deleteAlbum(CloudAudioAlbumInfoEntity info) throws Exception {
		Intrinsics.checkNotNullParameter(info, "info");
		DriveServiceHelper driveServiceHelper = DriveServiceHelper.getInstance();
		// The file is trashed on Drive first. If getFileById or trashFile throws, the local row is
		// kept.
		driveServiceHelper.trashFile(driveServiceHelper.getFileById(info.getId()));
		getDatabase().getAlbumDao().deleteAlbum(info);
	}

	@Override
	public List<CloudAudioAlbumInfoEntity> loadAlbums() {
		return getDatabase().getAlbumDao().getAlbumsByAccountId(accountId);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Appending the separator stops a sibling with a shared prefix from passing. For
			// example, a dir /a/b does not contain /a/bc/x. A canonicalisation failure counts as
			// outside.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
}
