/*
 * Shows the Google Drive side of the backup screen. After the activity is created, a delayed 4999
 * message on the main-thread handler checks the last signed-in Google account and toggles the
 * sign-in panel. It then builds the adapter and, when an account exists, lists the Drive "UDLink"
 * folder on a worker thread. Each listed item loads its children and posts 5000, and the handler
 * refreshes the empty label, the list and the size check from the shared selectedItems list. Views
 * are looked up through a per-fragment id cache that is emptied when the view is destroyed.
 */
package kr.co.obbelix.udlink.backup4;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.api.services.drive.model.FileList;

import kotlin.jvm.internal.Ref;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.backup3.BackupFragment2;
import kr.co.obbelix.udlink.backup3.BackupItemAdapter;
import kr.co.obbelix.udlink.backup3.SourceType;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup.drive.item.DriveBackupItem;
import kr.co.obbelix.udlink.ui.CircularProgressView;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;

public final class BackupCloudFragment extends BackupFragment2 {
	
	/**
	 * Main-looper handler, so the sign-in check and list refreshes always run on the UI thread
	 * even when posted from Drive callbacks.
	 */
	private final Handler handler2;
	
	public BackupCloudFragment() {
		super(R.layout.fragment_backup_cloud);
		this.handler2 = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// check the Google sign-in state and load the cloud folders
					case 4999:
						Activity activity = getContainerActivity();
						
						if (activity != null) {
							GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
							
							LinearLayout layout = (LinearLayout)activity.findViewById(R.id.layoutBackupCloudGoogleSignIn);
							
							if (layout != null) {
								// The sign-in panel is visible only while no account is signed in;
								// the list load still runs with a null account and then just
								// installs an empty adapter.
								layout.setVisibility(Utils.toVisibility(account == null));
							}
							
							applyAccount(BackupCloudFragment.this, account);
						}
						
						break;
					// a cloud folder has been listed or loaded
					case 5000:
						ContainerActivity activity1 = getContainerActivity();
						
						if (activity1 != null) {
							// Only needs the container to exist; the label, adapter and size
							// updates below run either way.
							canStartBackup();
						}
						
						TextView tvNoFiles = (TextView)findCachedView(R.id.tvCloudBackupNoAddedFiles);
						
						if (tvNoFiles != null) {
							tvNoFiles.setVisibility(Utils.toVisibility(selectedItems.isEmpty()));
						}
						
						if (leftAdapter != null) {
							leftAdapter.notifyDataSetChanged();
						}
						
						// Receives true once at least one Drive item has been added, so an empty
						// folder reports no selection.
						dispatchSizeCheck(selectedItems.size() > 0);
						break;
				}
			}
		};
	}
	
	/**
	 * Builds the Drive list at most once: while leftAdapter is already set, later calls (for
	 * example after signing in) skip loading and only reattach the existing adapter. With a null
	 * account the adapter is created over an emptied list and no network work starts.
	 */
	private final void loadCloudFiles(final GoogleSignInAccount account) {
		if (leftAdapter == null) {
			// The adapter wraps selectedItems itself, so items added by the Drive callbacks appear
			// after notifyDataSetChanged in the 5000 handler.
			selectedItems.clear();
			leftAdapter = new BackupItemAdapter(selectedItems);
			
			if (account != null) {
				TextView tvNoFiles = (TextView)findCachedView(R.id.tvCloudBackupNoAddedFiles);
				
				if (tvNoFiles != null) {
					// Stays visible until a 5000 message finds listed items.
					tvNoFiles.setVisibility(View.VISIBLE);
				}
				
				(new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final DriveServiceHelper driveHelper = DriveServiceHelper.getInstance();
							final String folderName = "UDLink";
							// Runs on a worker thread because the folder lookup is synchronous; a
							// null parent asks for the folder at the top level.
							com.google.api.services.drive.model.File root = driveHelper.findOrCreateFolder(null, folderName);
							
							if (root != null) {
								DriveServiceHelper.getInstance().listFolderAsync(root.getId()).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<FileList>() {
									@Override
									public final void onSuccess(FileList fileList) {
										// folders still waiting for their children to load
										final Ref.IntRef count = new Ref.IntRef();
										count.element = fileList.getFiles().size();
										
										Iterator iterator = fileList.getFiles().iterator();
										
										while (iterator.hasNext()) {
											com.google.api.services.drive.model.File file = (com.google.api.services.drive.model.File)iterator.next();
											final DriveBackupItem item = new DriveBackupItem(file);
											selectedItems.add(item);
											if (item.isRoot()) {
												// Root items get no child load, so they are removed
												// from the pending count at once. Example with three
												// files, one root: count goes 3 to 2 here, then the
												// two child loads take it to 1 and 0, and 5001 is
												// sent once. If every item is root, the count hits 0
												// without 5001 being sent.
												count.element--;
												continue;
											}
											
											DriveServiceHelper.getInstance().loadChildren(item, new VoidCallback() {
												@Override
												public void onComplete() {
													item.updateSummary();
													// Each finished child load triggers its own 5000, so
													// the list and sizes refresh as folders complete
													// rather than once at the end.
													handler2.sendEmptyMessage(5000);
													if (--count.element == 0) {
														handler2.sendEmptyMessage(5001);
													}
												}
											});
										}
										
										// Sorting happens after all items are added but before
										// child loads report back, so later refreshes show folders
										// first.
										BackupItem.sortFoldersFirst(selectedItems);
										// Sent even for an empty folder, so the "no files" label
										// is shown then too.
										handler2.sendEmptyMessage(5000);
									}
								});
							}
						} catch (Exception e) {
							// Only failures thrown on this thread, such as from the folder lookup,
							// reach here.
							HLDS.onError(e);
						}
						
					}
				})).start();
			}
		}
		
		ListView listView = (ListView)findCachedView(R.id.listViewCloudBackup);
		if (listView != null) {
			listView.setAdapter(leftAdapter);
		}
		
	}
	
	@Override
	public void onContainerReady() {
		// Views are looked up through the fragment, so nothing is done before it is attached.
		if (!isAdded()) {
			return;
		}
		
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext());
		if (account != null) {
			LinearLayout layoutSignIn = (LinearLayout)findCachedView(R.id.layoutBackupCloudGoogleSignIn);
			if (layoutSignIn != null) {
				// This only hides the panel; showing it for a signed-out user is left to the 4999
				// check and onNetworkChanged.
				layoutSignIn.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onReady() {
	}
	
	@Override
	public SourceType getDestinationType() {
		SourceType destinationType = super.getDestinationType();
		// The cloud screen never reports CLOUD as its destination; a CLOUD value becomes DISC and
		// any other value passes through.
		return ((destinationType == SourceType.CLOUD) ? SourceType.DISC : destinationType);
	}
	
	@Override
	public int getDefaultTabIndex() {
		return 1;
	}
	
	@Override
	public File getBackupDirectory() {
		// Only the path is built here; unlike the disc screen, the folder is not created.
		return new File(Environment.getExternalStorageDirectory(), "UDLink");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		CircularProgressView pb_Capa = (CircularProgressView)view.findViewById(R.id.pgbBackupDiscCapaCircular);
		// Stores the gauge in the inherited field for the base class to drive.
		circularProgress = pb_Capa;
	}
	
	@Override
	public void bindContainer(DiscMode ejectType) {
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cached views belong to the destroyed hierarchy; emptying the cache makes the next lookup
		// search the new view.
		clearCache();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Button btnLogin = (Button)findCachedView(R.id.btnBackupCloudLogin);
		if (btnLogin != null) {
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					ContainerActivity containerActivity = getContainerActivity();
					if (containerActivity != null) {
						GoogleSignInClient signInClient = containerActivity.buildSignInClient();
						if (signInClient != null) {
							// 9001: sign-in request code
							containerActivity.startActivityForResult(signInClient.getSignInIntent(), 9001);
						}
						
					}
				}
			});
		}
		
		// Hands handler2 the 4999 sign-in check through the inherited helper, with a delay value
		// of 200, after the login button is wired.
		postMessageDelayed(handler2, 4999, 200L);
	}
	
	@Override
	public void onNetworkChanged(boolean connected) {
		if (!isAdded()) {
			return;
		}
		
		TextView v1 = (TextView)this.findCachedView(R.id.tvBackupCloudInternetCheck);
		if (v1 != null) {
			v1.setVisibility(Utils.toVisibility(!connected));
		}
		
		LinearLayout v3 = (LinearLayout)this.findCachedView(R.id.layoutBackupCloudGoogleSignIn);
		if (v3 != null) {
			// The internet notice follows !connected; the sign-in panel follows whether no
			// account is signed in.
			v3.setVisibility(Utils.toVisibility(GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext()) == null));
		}
		
	}
	
	
	private HashMap viewCache6;
	
	public static final Companion factory = new Companion(null);
	
	/**
	 * Looks an id up in a lazily created map and falls back to findViewById on the current root.
	 * Returns null without caching when no view exists yet. A null lookup result is stored, but
	 * since a stored null reads as a miss, the next call searches again.
	 */
	public View findCachedView(int id) {
		if (this.viewCache6 == null) {
			this.viewCache6 = new HashMap();
		}
		
		View view = (View)this.viewCache6.get(id);
		if (view == null) {
			View root = this.getView();
			if (root == null) {
				return null;
			}
			
			view = root.findViewById(id);
			this.viewCache6.put(Integer.valueOf(id), view);
			
		}
		
		return view;
		
	}
	
	public static final Handler getCloudHandler(BackupCloudFragment fragment) {
		return fragment.handler2;
	}
	
	public static final void applyAccount(BackupCloudFragment fragment, final GoogleSignInAccount account) {
		fragment.loadCloudFiles(account);
	}
	
	/**
	 * Creates new instances through create; it has no state of its own.
	 */
	public static final class Companion {
		private Companion() {
		}
		
		public final BackupCloudFragment create() {
			return new BackupCloudFragment();
		}
		
		public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}
	
	@Override
	public void clearCache() {
		if (this.viewCache6 != null) {
			this.viewCache6.clear();
		}
	}
}
