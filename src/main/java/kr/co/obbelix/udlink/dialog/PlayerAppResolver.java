/*
 * Static helpers that choose a player package name from the productID stored in the "drive"
 * preferences and the isPro flag. Unsupported products check which player packages are installed.
 * Pro products map to one of two fixed names, and all others depend on HLDS.isArcDevice().
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.util.Utils;

public class PlayerAppResolver extends ContainerDialog 
{
	public static String hldsUsbPackage = "com.smedio.hldsusb";
	public static String hldsUsbFreePackage = "com.smedio.hldsusbfree";				//free
	public static String vlcPackage = "org.videolan.vlc";		//VLC
	public static String vlcDebugPackage = "org.videolan.vlc.debug";
	
	/**
	 * Returns hldsUsbPackage if installed, else vlcDebugPackage if installed, else vlcPackage
	 * without checking that it is installed.
	 */
	private static String findInstalledPlayer(Context context)
	{
		PackageManager pm = context.getPackageManager();
		
		try
		{
			pm.getPackageInfo(hldsUsbPackage, PackageManager.GET_ACTIVITIES);
			return hldsUsbPackage;
		}
		catch (PackageManager.NameNotFoundException e)
		{			
		}
		
		try 
		{
			pm.getPackageInfo(vlcDebugPackage, PackageManager.GET_ACTIVITIES);
			return vlcDebugPackage;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return vlcPackage;
	}
	
	
	public static String getPlayerPackage(Context context, boolean isPro)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("drive", Context.MODE_PRIVATE);
		sharedPref.getString("vendorID", "");
		String productID = sharedPref.getString("productID", "");
		
		if(Utils.isUnsupportedProduct(productID))
		{
			return findInstalledPlayer(context);
		}
		else if(isPro)
		{
			if(Utils.isIodataProduct(productID))
			{
				return "com.smedio.hldsusb4tvIODATA";
			}
			else if(Utils.isUsb4tvProduct(productID))
			{
				return "com.smedio.hldsusb4tv";
			}
			else if(Utils.isKnownProduct(productID))
			{
				
			}
			else if(Utils.isRecognizedProduct(productID))
			{
				
			}
			return "com.smedio.hldsusb4tv";
		}
		else
		{
			if(HLDS.isArcDevice())
			{
				return vlcPackage;
			}
			else
			{
				return hldsUsbFreePackage;
			}
			
		}
	}
	
	/**
	 * Passes a null context to ContainerDialog; the static methods need no instance.
	 */
	protected PlayerAppResolver()
	{
		super(null);
	}
}
