/*
 * Restarts the wallpaper service after the device finishes booting, using values ConfigActivity
 * saved in the shared preferences file. It acts only when the saved autoBoot flag is set.
 */
package com.ixribex.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoBootReceiver extends BroadcastReceiver {
    private static final String SHARED_PREFS_NAME = "com.ixribex.WallpaperService"; 
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast action falls through without doing any work.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			boolean autoBoot = settings.getBoolean("autoBoot", false);
			String appname = settings.getString("appname", "");
			String root = settings.getString("root", "");
			String TAG = settings.getString("TAG", "");
			// admob_id is passed along even when it is empty, because only appname, root and TAG
			// are required below.
			String admob_id = settings.getString("admob_id", "");
			
			/* restart the service only when it was running before reboot and its settings are saved */
			if (autoBoot && !"".equals(appname) && !"".equals(root) && !"".equals(TAG)) {
				Intent serviceIntent = new Intent(context, WallpaperService.class);
				
				serviceIntent.putExtra("appname", appname);
				serviceIntent.putExtra("root", root);
				serviceIntent.putExtra("TAG", TAG);
				serviceIntent.putExtra("admob_id", admob_id);

				context.startService(serviceIntent);
			}
		}
	}
}
