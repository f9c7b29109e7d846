/*
 * Opens other installed apps from links with known scheme prefixes. Four prefixes map to fixed
 * package names that are started through the package's launch intent. A list of other prefixes is
 * opened as a view intent carrying the URL itself. startApp returns true whenever a prefix
 * matched, even if the app was missing, and false otherwise so the caller can handle the URL.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.synetix.joywok.Toast;
import com.synetix.joywok.util.DeviceUtil;

public class EnterpriseAppHelper {
	/**
	 * Prefixes opened directly with the URL as the intent data.
	 */
	private static String[] startApps = { 
		"alipay://", 
		"mbi://", 
		"com.ireport365://" 
	};
	
	/**
	 * Matching uses indexOf == 0, a case-sensitive starts-with test; url must not be null.
	 */
	public static boolean startApp(Context context, String url) {
		if(url.indexOf("weixin://") == 0) {
			startAppForPackage(context, "com.tencent.mm");
			return true;
		}
		
		if(url.indexOf("com.ingageapp.ingage://") == 0) {
			startAppForPackage(context, "com.rkhd.ingage.app");
			return true;
		}
		
		if(url.indexOf("SchoZsxy://") == 0) {
			startAppForPackage(context, "com.scho.manager");
			return true;
		}
		
		if(url.indexOf("CorpCtrip://") == 0) {
			startAppForPackage(context, "com.ctrip.ct");
			return true;
		}	
		
		for(String prefix : startApps) {
			if(url.indexOf(prefix) == 0) {
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				// Checks that some activity can handle the intent before starting it, and shows a
				// toast otherwise.
				if(DeviceUtil.hasActivities(context, intent)) {
					context.startActivity(intent);
				}
				else {
					Toast.makeText(context, "Application not installed.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}	
		
		return false;
	}
	
	private static void startAppForPackage(Context context, String pack) {
		try {
            // Returns null when the package has no launcher entry or is not installed.
            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(pack);
            // With a null launch intent nothing is started and no toast is shown.
            if(LaunchIntent != null) {
            	if(DeviceUtil.hasActivities(context, LaunchIntent)) {
            		context.startActivity(LaunchIntent);
            	}
            	else {
            		Toast.makeText(context, "Application not installed.", Toast.LENGTH_SHORT).show();
            	}            		
            }
		}
		catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "Application not installed.", Toast.LENGTH_SHORT).show();
		}
	}
}
