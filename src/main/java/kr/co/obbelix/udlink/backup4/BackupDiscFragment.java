/*
 * Drives the disc side of the backup screen, where a disc's files are backed up into device
 * storage. A main-thread handler ignores message 1000 and refreshes the inherited disc adapter on
 * 1001, which is posted after the activity is created and also run directly from onReady. Backups
 * go into a per-date, per-volume folder under external storage. The destination background is
 * chosen by orientation, by whether the type is the current destination and, in portrait, by the
 * side lookup table.
 */
package kr.co.obbelix.udlink.backup4;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.backup3.BackupFragment2;
import kr.co.obbelix.udlink.backup3.SourceType;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.ui.CircularProgressView;
import kr.co.obbelix.udlink.util.VoidCallback;

public final class BackupDiscFragment extends BackupFragment2 {
	
	private final int ignoredWhat;
	
	private final int refreshWhat;
	
	private final Handler handler3;
	
	public BackupDiscFragment() {
		super(R.layout.fragment_backup_disc);
		this.ignoredWhat = 1000;
		this.refreshWhat = 1001;
		this.handler3 = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				
				// 1000 is accepted and deliberately does nothing; only 1001 reaches the adapter
				// refresh.
				if (what == getIgnoredWhat(BackupDiscFragment.this)) {
				
				} else if (what == getRefreshWhat(BackupDiscFragment.this)) {
					updateDiscAdapter();
				}
			}
		};
	}
	
	@Override
	public void onReady() {
		updateDiscAdapter();
	}
	
	@Override
	public SourceType getDestinationType() {
		SourceType type = super.getDestinationType();
		// Mirror of the cloud screen: a DISC destination is reported as CLOUD and other values
		// pass through.
		return (type == SourceType.DISC ? SourceType.CLOUD : type);
	}
	
	@Override
	public ArrayList<BackupItem> getBackupList() {
		// Null until the right-hand adapter exists, so callers must handle a missing list.
		return (this.rightAdapter != null ? rightAdapter.items : null);
	}
	
	@Override
	public int getDefaultTabIndex() {
		return 4;
	}
	
	@Override
	public File getBackupDirectory() {
		// Builds <external>/UDLink/UDLink_Documents/UDLINK_yyyy_MM_dd/<volume>, with the date
		// taken from today in the default locale.
		File udlinkFolder = new File(Environment.getExternalStorageDirectory(), "UDLink");
		File documentFolder = new File(udlinkFolder, "UDLink_Documents");
		String backupDate = "UDLINK_" + (new SimpleDateFormat("yyyy_MM_dd")).format(new Date());
		File dateFolder = new File(documentFolder, backupDate);
		
		ContainerActivity activity = getContainerActivity();
		String discName = "";
		if (activity != null) {
			FileExplorer fe = activity.getDiscSession();
			if (fe != null) {
				discName = (fe.getVolumeName());
			}
		}
		// Falls back to UDLINK_DISC when there is no activity, no disc session, or the volume name
		// is null or empty.
		if (discName == null || discName.isEmpty()) {
			discName = "UDLINK_DISC";
		}
		
		File targetFolder = new File(dateFolder, discName);
		// A clash is resolved once with the current epoch milliseconds: an existing DATA folder
		// becomes DATA_<millis>, and the suffixed name is not checked again.
		if (targetFolder.exists()) {
			String replacement = (discName + "_" + (new Date()).getTime());
			targetFolder = new File(dateFolder, replacement);
		}
		
		// Creates every missing parent so the returned folder is ready to write into.
		targetFolder.mkdirs();
		
		return targetFolder;
	}
	
	@Override
	public int getDestinationBackground(SourceType type) {
		Context context = HLDS.getAppContext();
		// Landscape uses one selector pair for every type. In portrait the table marks only
		// STORAGE, so STORAGE gets the right-hand shapes and every other type gets the left-hand
		// ones.
		return (context.getResources().getBoolean(R.bool.landscape_mode))
				
				? ((type == getDestinationType())
				? R.drawable.selector_backup_dest_selected
				: R.drawable.selector_backup_dest_normal)
				
				: ((type == getDestinationType())
				? ((FragmentTypeSwitchMap.$EnumSwitchMapping$0[type.ordinal()] != 1) ? R.drawable.shape_backup_dest_left_selected : R.drawable.shape_backup_dest_right_selected)
				: ((FragmentTypeSwitchMap.$EnumSwitchMapping$1[type.ordinal()] != 1) ? R.drawable.shape_backup_dest_left_normal : R.drawable.shape_backup_dest_right_normal));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		CircularProgressView pb_Capa = (CircularProgressView)view.findViewById(R.id.pgbBackupDiscCapaCircular);
		circularProgress = pb_Capa;
	}
	
	@Override
	public void bindContainer(DiscMode ejectType) {
		if (this.rightAdapter != null) {
			// A change of disc mode empties the list of items chosen for backup.
			this.rightAdapter.clear();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearCache();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the backup finishes, this removes notification 1234 and sends 123 to the inherited
		// handler.
		notificationCanceller = new VoidCallback() {
			@Override
			public void onComplete() {
				if (notificationManager != null) {
					notificationManager.cancel(1234);
				}
				
				getHandler().sendEmptyMessage(123);
			}
		};
		
		// Schedules the first adapter refresh through handler3 with a delay value of 200.
		postMessageDelayed(this.handler3, this.refreshWhat, 200L);
	}
	
	private HashMap viewCache7;
	
	public static final Factory factory = new Factory(null);
	
	public static final int getRefreshWhat(BackupDiscFragment fragment) {
		return fragment.refreshWhat;
	}
	
	public static final int getIgnoredWhat(BackupDiscFragment fragment) {
		return fragment.ignoredWhat;
	}
	
	public static final class Factory {
		private Factory() {
		}
		
		public final BackupDiscFragment create() {
			return new BackupDiscFragment();
		}
		
		public /* synthetic */ Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}
	
	@Override
	public void clearCache() {
		if (this.viewCache7 != null) {
			this.viewCache7.clear();
		}
	}
}
