package kr.co.obbelix.udlink.cloud.backup;

import android.os.Handler;
import android.os.Message;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.UploadBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.dropbox.DbxFile;
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.backup3.BackupBaseFragment;
import kr.co.obbelix.udlink.backup4.BackupDiscFragment;
import kr.co.obbelix.udlink.backup4.PhotoBackupFragment;
import kr.co.obbelix.udlink.backup4.SnsBackupFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.util.ObjectCallback;

public final class DropboxBackup extends BackupProvider {
	private final String tag = "CloudBackupDropbox";
	private int progress;
	private String downloadPath;

	static final class CopyTaskRunnable implements Runnable {
		final DropboxBackup backup;
		final ArrayList<BackupItem> items;
		final BackupBaseFragment fragment;
		final ObjectCallback callback;

		public static final class SizeCallback implements ObjectCallback {
			final CopyTaskRunnable task;
			final long total;

			SizeCallback(CopyTaskRunnable copyTaskRunnable, long total) {
				this.task = copyTaskRunnable;
				this.total = total;
			}

			@Override
			public void onResult(Object obj) {
				// Work goes on only when the summed size is strictly below the reported free
				// space. Otherwise nothing happens and no callback runs. The result is cast to
				// Long.
				if (this.total < ((Long) obj).longValue()) {
					BackupBaseFragment backupBaseFragment = this.task.fragment;
					// A photo backup first scans the remote files so that names already there can
					// be skipped. Other fragments get a destination path for copyItem.
					if (backupBaseFragment instanceof PhotoBackupFragment) {
						this.task.backup.scanRemoteFiles(this.task.items);
					} else {
						this.task.backup.resolveDestination(this.task.callback, backupBaseFragment);
					}
				}
			}
		}

		CopyTaskRunnable(DropboxBackup dropboxBackup, ArrayList<BackupItem> arrayList, BackupBaseFragment backupBaseFragment, ObjectCallback objectCallback) {
			this.backup = dropboxBackup;
			this.items = arrayList;
			this.fragment = backupBaseFragment;
			this.callback = objectCallback;
		}

		@Override
		public final void run() {
			// The sum of all item sizes. An empty list gives 0, which passes the check whenever
			// any free space is reported.
			long total = 0;
			for (BackupItem backupItem : items) {
				total = total + backupItem.getSize();
			}
			DbxAuth.requestFreeSpace(new SizeCallback(this, total));
		}
	}

	public static final class DropboxListCallback implements DbxMusicListTask.MusicListCallback {
		final ArrayList<BackupItem> list;
		final DropboxBackup backup;

		public static final class DropboxFolderCallback implements DbxMusicListTask.MusicListCallback {
			final DropboxListCallback listCallback;
			final ListFolderResult metadata;

			static final class ScanRetryRunnable implements Runnable {
				final DropboxFolderCallback folderCallback;

				ScanRetryRunnable(DropboxFolderCallback dropboxFolderCallback) {
					this.folderCallback = dropboxFolderCallback;
				}

				@Override
				public final void run() {
					DropboxListCallback dropboxListCallback = folderCallback.listCallback;
					dropboxListCallback.backup.backupPhotos(dropboxListCallback.list);
				}
			}

			DropboxFolderCallback(DropboxListCallback dropboxListCallback, ListFolderResult folderMetadata) {
				this.listCallback = dropboxListCallback;
				this.metadata = folderMetadata;
			}

			@Override
			public void onResult(ListFolderResult metaData) {
				if (metaData != null) {
					for (Metadata file : metaData.getEntries()) {
						if (file instanceof FileMetadata) {
							listCallback.backup.getItems().add(new DbxFile(((FileMetadata) file).getName(), file));
						}
					}
				}
				// Counts finished folder listings. A null listing still counts, so the completion
				// check can be reached.
				int progress = listCallback.backup.getProgress() + 1;
				listCallback.backup.setProgress(progress);
				// once every folder has been listed, the upload starts
				if (listCallback.backup.getProgress() == folderCount(this.metadata)) {
					// The upload runs on its own thread, apart from the listing callback.
					new Thread(new ScanRetryRunnable(this)).start();
				}
			}

			@Override
			public void onError(Exception exception) {
				HLDS.onError(exception);
				// A failed listing still counts, so the upload can start.
				onResult(null);
			}
		}

		static final class RetryBackupRunnable implements Runnable {
			final DropboxListCallback callback;

			RetryBackupRunnable(DropboxListCallback dropboxListCallback) {
				this.callback = dropboxListCallback;
			}

			@Override
			public final void run() {
				this.callback.backup.backupPhotos(this.callback.list);
			}
		}

		DropboxListCallback(DropboxBackup dropboxBackup, ArrayList<BackupItem> arrayList) {
			this.backup = dropboxBackup;
			this.list = arrayList;
		}

		@Override
		public void onResult(ListFolderResult metadata) {
			if (metadata != null) {
				// An empty DCIM folder leaves nothing to compare against, so the upload starts at
				// once. A null listing starts nothing.
				if (folderCount(metadata) == 0) {
					new Thread(new RetryBackupRunnable(this)).start();
				} else {
					for (Metadata entry : metadata.getEntries()) {
						if (entry instanceof FolderMetadata) {
							// One listing per subfolder. Each callback keeps the parent listing,
							// whose size is the count to reach.
							new DbxMusicListTask(DbxUserClient.getClient(), new DropboxFolderCallback(this, metadata)).execute(new String[]{((FolderMetadata) entry).getPathLower()});
						}
					}
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			HLDS.onError(exception);
		}
	}

	public DropboxBackup(Handler handler, ContainerActivity containerActivity) {
		super(handler, containerActivity);
	}

	/**
	 * Number of subfolders in a listing: one listing is started for each of them.
	 */
	static int folderCount(ListFolderResult listing) {
		int count = 0;
		for (Metadata entry : listing.getEntries()) {
			if (entry instanceof FolderMetadata) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void abort() {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					String path = downloadPath;
					// A non-null path means an upload has not returned yet. The
					// client gets that path after a 3 second pause.
					if (path != null) {
						Thread.sleep(3000);
						HLDS.logDebug(tag, "path : " + path);
						DbxUserClient.getClient().files().deleteV2(path);
					}
				} catch (Throwable throwable) {
					// Checked exceptions, such as the InterruptedException from sleep, escape
					// unwrapped and end this thread.
					throw rethrow(throwable);
				}
			}

			// rethrows checked exceptions without wrapping them
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}).start();
	}

	public final int getProgress() {
		return this.progress;
	}

	public final void setProgress(int progress) {
		this.progress = progress;
	}

	public void backupPhotos(ArrayList<BackupItem> arrayList) {
		// Photos go into a folder named for today. A failure to create it is reported and the
		// uploads are still tried.
		String str = "/UDLink/UDLink_Photo/DCIM/" + getFolderName();
		try {
			DbxUserClient.getClient().files().createFolderV2(str);
		} catch (Exception e) {
			HLDS.onError(e);
		}
		for (BackupItem backupItem : arrayList) {
			getHandler().obtainMessage(115, backupItem).sendToTarget();
			// items already present among the remote files are skipped
			Iterable<BrowseEntry> iterable = getItems();
			Collection<BrowseEntry> matches = new ArrayList<>();
			for (BrowseEntry next : iterable) {
				// Matching is by display name only, across every DCIM subfolder. A photo with the
				// same name in an earlier day's folder counts as already backed up.
				if (Objects.equals(next.name, backupItem.getDisplayName())) {
					matches.add(next);
				}
			}
			if (matches.isEmpty()) {
				downloadItem(backupItem, str);
			} else {
				getHandler().obtainMessage(117, backupItem).sendToTarget();
			}
		}
		// Sent once after the loop, whether items were uploaded or skipped.
		getHandler().sendEmptyMessage(118);
	}

	@Override
	public void startCopy(ArrayList<BackupItem> arrayList, ObjectCallback objectCallback, BackupBaseFragment backupBaseFragment) {
		new Thread(new CopyTaskRunnable(this, arrayList, backupBaseFragment, objectCallback)).start();
	}

	@Override
	public void copyItem(BackupItem backupItem, Object obj) {
		// A destination that is not a String is ignored.
		String str = obj instanceof String ? (String) obj : null;
		if (str != null) {
			str = str + '/' + backupItem.getDisplayName();
			try {
				// Creation errors are ignored so that the children are still tried.
				DbxUserClient.getClient().files().createFolderV2(str);
			} catch (Exception unused) {
			}
			for (BackupItem childItem : backupItem.getChildren()) {
				// Children for which isRoot() is true are uploaded into this folder. The rest are
				// recursed into as subfolders.
				if (childItem.isRoot()) {
					downloadItem(childItem, str);
				} else {
					copyItem(childItem, str);
				}
			}
		}
	}

	public void resolveDestination(ObjectCallback objectCallback, BackupBaseFragment backupBaseFragment) {
		String str;
		if (backupBaseFragment instanceof BackupDiscFragment) {
			String volumeName;
			ContainerActivity activity = getActivity();
			FileExplorer discSession;
			// Falls back to "" when the activity, disc session or volume name is missing, and then
			// to UDLINK_DISC.
			if (activity == null || (discSession = activity.getDiscSession()) == null || (volumeName = discSession.getVolumeName()) == null) {
				volumeName = "";
			}
			if (volumeName.length() == 0) {
				volumeName = "UDLINK_DISC";
			}
			// For example /UDLink/UDLink_Documents/UDLINK_<date>/UDLINK_DISC.
			str = "/UDLink/UDLink_Documents/" + getFolderName() + '/' + volumeName;
		} else if (backupBaseFragment instanceof SnsBackupFragment) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("/UDLink/UDLink_Photo/");
			// SNS backups get no date folder, only /UDLink/UDLink_Photo/ plus the service name.
			str = ((SnsBackupFragment) backupBaseFragment).getServiceName();
			stringBuilder.append(str);
			str = stringBuilder.toString();
		} else {
			str = "/UDLink/UDLink_Documents/" + getFolderName();
		}
		try {
			DbxUserClient.getClient().files().createFolderV2(str);
		} catch (Exception e) {
			// On a CreateFolderErrorException the path gets '_' plus the current epoch milliseconds and creation
			// is retried once. A failure of that retry propagates out of this method.
			if (e instanceof CreateFolderErrorException) {
				str = str + '_' + new Date().getTime();
				try { DbxUserClient.getClient().files().createFolderV2(str); } catch (DbxException e2) { throw new RuntimeException(e2); }
			} else {
				HLDS.onError(e);
			}
		}
		// After a reported failure of another kind, the callback still receives the path as first built.
		objectCallback.onResult(str);
	}

	public void scanRemoteFiles(ArrayList<BackupItem> arrayList) {
		// The cache and the counter must start empty for each scan, since completion is detected
		// when the counter equals the folder count.
		getItems().clear();
		this.progress = 0;
		try {
			// Creation errors are reported and the listing is still attempted.
			DbxUserClient.getClient().files().createFolderV2("/UDLink/UDLink_Photo/DCIM");
		} catch (Exception e) {
			HLDS.onError(e);
		}
		new DbxMusicListTask(DbxUserClient.getClient(), new DropboxListCallback(this, arrayList)).execute(new String[]{"/UDLink/UDLink_Photo/DCIM"});
	}

	@Override
	public void downloadItem(final BackupItem backupItem, Object obj) {
		String str = obj instanceof String ? (String) obj : null;
		if (str != null) {
			getHandler().obtainMessage(115, backupItem).sendToTarget();
			// The path is kept until the upload returns, so abort() can see an unfinished
			// upload.
			this.downloadPath = str + '/' + backupItem.getDisplayName();
			UploadBuilder upload = DbxUserClient.getClient().files().uploadBuilder(this.downloadPath);
			upload.withAutorename(Boolean.valueOf(true));
			try {
				upload.uploadAndFinish(backupItem.openStream(getActivity()), new com.dropbox.core.util.IOUtil.ProgressListener() {
					@Override
					public void onProgress(long j) {
						Message.obtain(getHandler(), 116, (int) j, (int) backupItem.getSize()).sendToTarget();
					}
				});
				// The upload is one request, so its return means the whole file is there, also for
				// an empty file that reports no progress.
				downloadPath = null;
			} catch (Exception e) {
				downloadPath = null;
				HLDS.onError(e);
			}
			getHandler().obtainMessage(117, backupItem).sendToTarget();
		}
	}
}
