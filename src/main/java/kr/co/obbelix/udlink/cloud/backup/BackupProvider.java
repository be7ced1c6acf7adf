package kr.co.obbelix.udlink.cloud.backup;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.backup3.BackupBaseFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.util.ObjectCallback;

public abstract class BackupProvider {
	public static final Factory factory = new Factory();
	private final Handler handler;
	private final ContainerActivity activity;
	private final ArrayList<BrowseEntry> items;

	public static final class Factory {
		private Factory() {
		}

		/**
		 * Google Drive is checked before Dropbox, so when both are signed in, Google Drive is
		 * used. When neither is, the result is null and callers must handle it.
		 */
		public final BackupProvider create(Handler handler, ContainerActivity containerActivity) {
			if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext()) != null) {
				return new GoogleDriveBackup(handler, containerActivity);
			}
			if (DbxAuth.isLinked()) {
				return new DropboxBackup(handler, containerActivity);
			}
			return null;
		}
	}

	public BackupProvider(Handler handler, ContainerActivity containerActivity) {
		this.handler = handler;
		this.activity = containerActivity;
		this.items = new ArrayList<>();
	}

	public final Handler getHandler() {
		return this.handler;
	}

	public final ContainerActivity getActivity() {
		return this.activity;
	}

	/**
	 * Built from the current day in the default time zone: UDLINK_ then a four-digit year, a
	 * two-digit month and a two-digit day, joined by underscores. Calls on either side of midnight
	 * give different names.
	 */
	public final String getFolderName() {
		String format = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
		return "UDLINK_" + format;
	}

	/**
	 * This is the live list, not a copy. Subclasses clear it and refill it with the remote files
	 * found by a scan.
	 */
	public final ArrayList<BrowseEntry> getItems() {
		return this.items;
	}

	public abstract void copyItem(BackupItem backupItem, Object obj);

	public abstract void downloadItem(BackupItem backupItem, Object obj);

	public abstract void abort();

	public abstract void startCopy(ArrayList<BackupItem> arrayList, ObjectCallback objectCallback, BackupBaseFragment backupBaseFragment);
}
