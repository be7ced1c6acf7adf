package kr.co.obbelix.udlink.cloud.backup;

import android.os.Handler;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.drive.DriveFile;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.f.stream.ProgressMonitor;
import kr.co.obbelix.udlink.f.stream.Progressable;
import kr.co.obbelix.udlink.backup3.BackupBaseFragment;
import kr.co.obbelix.udlink.backup4.BackupDiscFragment;
import kr.co.obbelix.udlink.backup4.PhotoBackupFragment;
import kr.co.obbelix.udlink.backup4.SnsBackupFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.util.ObjectCallback;

public final class GoogleDriveBackup extends BackupProvider {
	static {
		new Companion();
	}

	public static final class Companion {
		private Companion() {
		}
	}

	public GoogleDriveBackup(Handler handler, ContainerActivity containerActivity) {
		super(handler, containerActivity);
	}

	@Override
	public void abort() {
	}

	public void backupPhotos(ArrayList<BackupItem> arrayList) throws IOException {
		// The scan runs synchronously, so getItems() holds every DCIM file name before the loop
		// starts.
		scanRemoteFiles(arrayList);
		DriveServiceHelper instance = DriveServiceHelper.getInstance();
		// The target is photo folder / DCIM / today's folder. Each level is created if it is
		// absent.
		File targetDir = instance.findOrCreateFolder(instance.findOrCreateFolder(instance.getPhotoFolder(), "DCIM"), getFolderName());
		for (BackupItem backupItem : arrayList) {
			getHandler().obtainMessage(115, backupItem).sendToTarget();
			// items already present among the remote files are skipped
			Iterable<BrowseEntry> iterable = getItems();
			Collection<BrowseEntry> matches = new ArrayList<>();
			for (BrowseEntry next : iterable) {
				if (Objects.equals(next.name, backupItem.getDisplayName())) {
					matches.add(next);
				}
			}
			if (matches.isEmpty()) {
				downloadItem(backupItem, targetDir);
			} else {
				getHandler().obtainMessage(117, backupItem).sendToTarget();
			}
		}
		getHandler().sendEmptyMessage(118);
	}

	@Override
	public void startCopy(final ArrayList<BackupItem> arrayList, final ObjectCallback objectCallback, final BackupBaseFragment backupBaseFragment) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				long total = 0;
				for (BackupItem backupItem : arrayList) {
					total += backupItem.getSize();
				}
				DriveServiceHelper instance = DriveServiceHelper.getInstance();
				// Strictly below the free space. Otherwise nothing happens and no callback runs.
				if (total < instance.getFreeSpace()) {
					BackupBaseFragment fragment = backupBaseFragment;
					if (fragment instanceof PhotoBackupFragment) {
						try {
							backupPhotos(arrayList);
						} catch (IOException e) {
							HLDS.onError(e);
						}
					} else {
						resolveDestination(objectCallback, fragment);
					}
				}
			}
		}).start();
	}

	@Override
	public void copyItem(BackupItem backupItem, Object obj) {
		// A destination that is not a Drive File is ignored.
		File file = obj instanceof File ? (File) obj : null;
		if (file != null) {
			try {
				file = DriveServiceHelper.getInstance().findOrCreateFolder(file, backupItem.getDisplayName());
			} catch (IOException e) {
				HLDS.onError(e);
				return;
			}
			for (BackupItem childItem : backupItem.getChildren()) {
				if (childItem.isRoot()) {
					downloadItem(childItem, file);
				} else {
					copyItem(childItem, file);
				}
			}
		}
	}

	public void resolveDestination(ObjectCallback objectCallback, BackupBaseFragment backupBaseFragment) {
		DriveServiceHelper instance = DriveServiceHelper.getInstance();
		File folder;
		if (backupBaseFragment instanceof SnsBackupFragment) {
			try {
				File photoFolder = instance.getPhotoFolder();
				// Without a photo folder the callback is never called.
				if (photoFolder == null) {
					return;
				}
				folder = instance.findOrCreateFolder(photoFolder, ((SnsBackupFragment) backupBaseFragment).getServiceName());
			} catch (IOException e) {
				HLDS.onError(e);
				return;
			}
		} else if (backupBaseFragment instanceof BackupDiscFragment) {
			folder = null;
			String folderName = getFolderName();
			try {
				if (instance.getDocumentsFolder() != null) {
					folder = instance.findOrCreateFolder(instance.getDocumentsFolder(), folderName);
				}
				ContainerActivity activity = getActivity();
				FileExplorer discSession;
				String str;
				if (activity == null || (discSession = activity.getDiscSession()) == null || (str = discSession.getVolumeName()) == null) {
					str = "";
				}
				if (str.length() == 0) {
					str = "UDLINK_DISC";
				}
				// a folder of the same name gets a time stamp appended
				FileList listFolder = instance.listFolder(folder);
				for (File file : listFolder.getFiles()) {
					if (Objects.equals(file.getName(), str)) {
						// Only the first match is renamed. The stamped name is not checked again.
						str = str + '_' + new Date().getTime();
						break;
					}
				}
				folder = instance.findOrCreateFolder(folder, str);
			} catch (Exception e) {
				HLDS.onError(e);
			}
			if (folder == null) {
				return;
			}
		} else {
			File documentsFolder = null;
			String folderName = getFolderName();
			try {
				if (instance.getDocumentsFolder() != null) {
					documentsFolder = instance.findOrCreateFolder(instance.getDocumentsFolder(), folderName);
				}
			} catch (Exception e) {
				HLDS.onError(e);
			}
			// The callback is skipped when the date folder could not be made.
			if (documentsFolder != null) {
				objectCallback.onResult(documentsFolder);
			}
			return;
		}
		objectCallback.onResult(folder);
	}

	public void scanRemoteFiles(ArrayList<BackupItem> arrayList) throws IOException {
		getItems().clear();
		DriveServiceHelper instance = DriveServiceHelper.getInstance();
		// Two levels are read: each entry in DCIM is listed as a folder, and only non-folder
		// entries inside it are collected.
		FileList listFolder = instance.listFolder(instance.findOrCreateFolder(instance.getPhotoFolder(), "DCIM"));
		for (File folder : listFolder.getFiles()) {
			listFolder = instance.listFolder(folder);
			for (File file : listFolder.getFiles()) {
				if (!DriveServiceHelper.isFolder(file)) {
					ArrayList<BrowseEntry> items = getItems();
					String name = file.getName();
					items.add(new DriveFile(name, file));
				}
			}
		}
	}

	@Override
	public void downloadItem(BackupItem backupItem, Object obj) {
		// Sent even when the destination is not a File.
		getHandler().obtainMessage(115, backupItem).sendToTarget();
		File file = obj instanceof File ? (File) obj : null;
		if (file != null) {
			InputStream openStream = backupItem.openStream(getActivity());
			// Progress is posted with code 116 only when the stream implements Progressable.
			if (openStream instanceof Progressable) {
				ProgressMonitor.startFullReporter((Progressable) openStream, getHandler(), 116);
			}
			try {
				DriveServiceHelper.getInstance().uploadIfAbsent(file, openStream, backupItem.getDisplayName(), backupItem.getSize());
			} catch (Exception e) {
				HLDS.onError(e);
			}
		}
		// Sent even when the upload failed or was skipped, so each item always gets this message.
		getHandler().obtainMessage(117, backupItem).sendToTarget();
	}
}
