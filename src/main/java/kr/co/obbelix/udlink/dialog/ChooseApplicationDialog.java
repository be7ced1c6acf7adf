/*
 * Shows a dialog listing the apps that can open a FileEntry and reports the tapped one to an
 * OnPlayerSelectedListener. setSource queries resolvers for an intent, then filters or reorders
 * them by source kind and file type, sometimes adding a placeholder with a null activityInfo. One
 * resolveInfos list is shared by the adapter and the click handler, and setSource, setResolveInfos
 * and buildPlayerList each replace it. Placeholders show a bundled icon and a not-installed label.
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.media.IsoItem;
import kr.co.obbelix.udlink.util.Utils;

public class ChooseApplicationDialog extends ContainerDialog
{
	ListView applicationList;
	PlayerListAdapter adapter;
	/**
	 * Indexed by list position in both the adapter and the click handler.
	 */
	List<ResolveInfo> resolveInfos;
	/**
	 * getView needs it for icons and labels; setSource and setResolveInfos set it, so one of them
	 * must run before rows are drawn.
	 */
	PackageManager packageManager;
	private FileEntry source;
	
	private Context context = null;
	private OnPlayerSelectedListener listener = null;
	
	public ChooseApplicationDialog(Context context) 
	{
		super(context);
		
		this.context = context;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The content view is set here, so findViewById already works in setSource before the
		// dialog is first shown.
		setContentView(R.layout.dialog_choose_application);
	}
	
	private void filterVlcApps() 
	{
		resolveInfos = Utils.filterPackage(resolveInfos, "org.videolan.vlc");
	}
	
	/**
	 * For ISO sources, keeps only the vlc, vlcDebug, kodi and playerPlayer entries and skips any
	 * without activityInfo. The first three are appended in input order; playerPlayer is inserted
	 * at index 0. For example, input [kodi, playerPlayer, vlc] becomes [playerPlayer, kodi, vlc].
	 */
	private void buildPlayerList() 
	{
		String vlc = "org.videolan.vlc";
		String vlcDebug = "org.videolan.vlc.debug";
		String kodi = "org.xbmc.kodi";
		String playerPlayer = "kr.co.obbelix.hlds_player";
		boolean foundVlc = false;
		
		List<ResolveInfo> orderedPlayers = new ArrayList<ResolveInfo>();
		
		for(int i=0; i<resolveInfos.size(); i++)
		{
			ResolveInfo info = resolveInfos.get(i);
			
			if(info.activityInfo == null)
			{
				continue;
			}
			
			if(info.activityInfo.packageName.equals(vlc))
			{
				orderedPlayers.add(info);
				foundVlc =true;
			}
			if(info.activityInfo.packageName.equals(vlcDebug))
			{
				orderedPlayers.add(info);
			}
			if(info.activityInfo.packageName.equals(kodi))
			{
				orderedPlayers.add(info);
			}
			if(info.activityInfo.packageName.equals(playerPlayer))
			{
				orderedPlayers.add(0, info);
			}			
		}
		
		// With no vlc entry, a placeholder goes to index 0, ahead of playerPlayer. If the package
		// is installed it gets that package's first declared activity; otherwise activityInfo
		// stays null and the row reads as not installed.
		if(foundVlc==false)
		{
			ResolveInfo vlcInfo = new ResolveInfo();
			vlcInfo.resolvePackageName = vlc;

			orderedPlayers.add(0, vlcInfo);

			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(vlc, PackageManager.GET_ACTIVITIES);
				vlcInfo.activityInfo = packageInfo.activities[0]; 
			} catch (PackageManager.NameNotFoundException e) {}
		}
		resolveInfos = orderedPlayers;
		
		if(resolveInfos.size() == 0)
		{
			findViewById(R.id.tvChooseDialogErrorMsg).setVisibility(View.VISIBLE);
		}
	}
	
	public void setProgressVisibility(int visibility)
	{
		findViewById(R.id.progress_copy_choose).setVisibility(visibility);
	}

	/**
	 * Takes the package manager before storing the list, and refreshes the adapter only if
	 * onCreate has already created it.
	 */
	public void setResolveInfos(List<ResolveInfo> resolveInfos)
	{
		this.packageManager = context.getPackageManager();
			
		this.resolveInfos = resolveInfos;		
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}	
	
	public void setListener(OnPlayerSelectedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * ISO sources get the fixed player list. Other sources are checked by file type, and the error
	 * text is shown when the list ends up empty.
	 */
	public void setSource(FileEntry source, Intent intent) 
	{
		this.source = source;
		
		this.packageManager = context.getPackageManager();	
		this.resolveInfos = Utils.queryResolveInfos(packageManager, intent);
			
		if(source instanceof IsoItem)
		{
			buildPlayerList();
		}
		else 
		{
			// Type 500 narrows the list through Utils.filterPackage before the empty check.
			if(Utils.getFileType(source.getName()) == 500) 
			{
				filterVlcApps();
			}
			
			if(resolveInfos.size() == 0)
			{
				findViewById(R.id.tvChooseDialogErrorMsg).setVisibility(View.VISIBLE);
			}
		
			// Types 502 and 503 stop here. Every other type is passed to Utils.reportError, and
			// only 501 goes on to the reordering below.
			int errorKind = Utils.getFileType(source.getName());
		
			if(errorKind == 503 || errorKind == 502)
			{
				return;	
			}
		
			Utils.reportError(source.getName());
			if(errorKind != 501)
			{
				return;
			}
		
			// put VLC at the top of the list
			int index = -1;
			boolean vlcInList = false;
			// Only the first matching entry is moved; entries without activityInfo are skipped.
			for(int i=0; i<resolveInfos.size(); i++)
			{
				ResolveInfo info = resolveInfos.get(i);
				if(info.activityInfo == null)
				{
					continue;
				}
				if(info.activityInfo.packageName.equals("org.videolan.vlc"))
				{
					index = i;	
					vlcInList = true;
					break;
				}			
			}
		
			if(vlcInList)
			{
				ResolveInfo item = resolveInfos.remove(index);
				resolveInfos.add(0, item);
				return;
			}

			// With no vlc entry, a placeholder goes to index 0. It gets the activity named
			// org.videolan.vlc.StartActivity if the package is installed; otherwise activityInfo
			// stays null.
			ResolveInfo vlcInfo = new ResolveInfo();
			vlcInfo.resolvePackageName = "org.videolan.vlc";

			resolveInfos.add(0, vlcInfo);

			try 
			{
				PackageInfo packageInfo = packageManager.getPackageInfo("org.videolan.vlc", PackageManager.GET_ACTIVITIES);
				ActivityInfo[] activityInfos = packageInfo.activities;

				for(ActivityInfo activityInfo : activityInfos)
				{
					if(activityInfo.name.equals("org.videolan.vlc.StartActivity"))
					{
						vlcInfo.activityInfo = activityInfo; 
					}
				}
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				//VLC가 설치되지 않은 경우
			}
		}
	}
	
	/**
	 * Hides the error text and progress view so the next showing starts without them; super also
	 * reapplies the system UI.
	 */
	public void dismiss()
	{
		super.dismiss();
		findViewById(R.id.tvChooseDialogErrorMsg).setVisibility(View.GONE);
		findViewById(R.id.progress_copy_choose).setVisibility(View.GONE);
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		applicationList = (ListView) findViewById(R.id.dialog_listView_applications);
		
		adapter = new PlayerListAdapter();
		applicationList.setAdapter(adapter);	
		
		applicationList.setOnItemClickListener
		(	
			new AdapterView.OnItemClickListener() 
			{
				public void onItemClick
				(
					AdapterView<?> parent, 
					View view,
					int position, 
					long id
				) 
				{
					// position indexes resolveInfos directly, so the list must not change without
					// the adapter being notified. A placeholder for a missing package passes a
					// null activityInfo.
					if(listener != null)
					{
						String packageName = resolveInfos.get(position).resolvePackageName;
						ActivityInfo activityInfo = resolveInfos.get(position).activityInfo;
						listener.onPlayerSelected(source, activityInfo, packageName);
					}
				}				
			}
		);	
	}
	
	public void show() 
	{
		super.show();	
		setCanceledOnTouchOutside(true);
		// Refreshes the rows 100 ms after showing, through a Handler on the calling thread's
		// looper, to pick up list changes made around show().
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				adapter.notifyDataSetChanged();
			} 
		}, 100);
		
	}
	
	class PlayerListAdapter extends BaseAdapter 
	{
		public int getCount() 
		{
			return resolveInfos == null ? 0 : resolveInfos.size();
		}

		public Object getItem(int position) 
		{
			return resolveInfos.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * Rows with an activityInfo take their icon and label from packageManager. Placeholders
		 * get a bundled icon and name only for the two packages checked below, and every
		 * placeholder gets the not-installed suffix.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(convertView==null)
			{
				convertView = getLayoutInflater().inflate(R.layout.item_row_choose_application, null);
			}
			
			ResolveInfo info = resolveInfos.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.imageApplication);
			TextView name = (TextView) convertView.findViewById(R.id.tvApplicationName);
			String appName = "";
						
			if (info.activityInfo != null) 
			{
				icon.setImageDrawable(info.loadIcon(packageManager));
				appName = info.loadLabel(packageManager).toString();
			} else 
			{
				
				if (info.resolvePackageName.equals("com.mxtech.videoplayer.ad")) 
				{
					icon.setImageResource(R.drawable.mxplayer);
					appName = "MX Player";
				} else if (info.resolvePackageName.equals("org.videolan.vlc")) 
				{
					icon.setImageResource(R.drawable.vlc);
					appName = "VLC";
				}

				appName += " (" + context.getString(R.string.not_installed) + ")";
			}

			name.setText(appName); 
			
			return convertView;
		}
	}
	
	/**
	 * packageName is the entry's resolvePackageName, which placeholders set to the vlc package.
	 */
	public interface OnPlayerSelectedListener
	{
		public void onPlayerSelected(FileEntry source, ActivityInfo activityInfo, String packageName);
	}
}
