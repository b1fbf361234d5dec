/*
 * Settings screen that starts, updates or stops WallpaperService and stores the chosen options in
 * a shared preferences file. It needs appname, root and TAG as intent extras and closes otherwise;
 * if admob_id is given, it also adds a banner ad. The start button writes the widget values and
 * identifiers to preferences before starting the service, because the service's onStartCommand
 * reads its settings from that file. autoBoot is set true after a start and false after a stop,
 * which tells AutoBootReceiver whether to restart the service after a reboot.
 */
package com.ixribex.wallpaper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixribex.R;
import com.ixribex.utility.ImageIO;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class ConfigActivity extends Activity {
	private static final int NOTIFICATION_ID = 0;
    public static final String SHARED_PREFS_NAME = "com.ixribex.WallpaperService";
	private static final String servicename = "com.ixribex.wallpaper.WallpaperService";
	private String appname = null;
	private String root = null;
	private String TAG = null;
	private String admob_id = null;
	private AdView adView=null;
	
	/**
	 * Returns true only when appname, root and TAG are all present in the extras. admob_id is
	 * copied but may stay null, which just skips the ad.
	 */
	private boolean readParams() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appname = extras.getString("appname");
			root = extras.getString("root");
			TAG = extras.getString("TAG");
			admob_id = extras.getString("admob_id");
			if (appname != null && root != null && TAG != null)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	/**
	 * True when a WallpaperService runs under a com.ixribex. package whose name differs from
	 * TAG, so TAG is expected to hold this app's package name.
	 */
	private boolean serviceExisted() {
		boolean ret = false;
		
		ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		
		// Integer.MAX_VALUE asks for every running service rather than a capped number of them.
		for (RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) { 
			String pname = service.service.getPackageName();
			if (pname.contains("com.ixribex.")) {
				if (servicename.equals(service.service.getClassName())) {
					/* service is running but was started by another package */
					if (!pname.equals(TAG)) {
						ret = true;
						break;
					}
				}
			}
		} 
		
		return ret;
	}
	
	/**
	 * True only when no foreign instance is found and some running service has the
	 * WallpaperService class name. A foreign instance therefore makes this return false.
	 */
	private boolean serviceStarted() {
		boolean ret = false;
		
		if (!serviceExisted()) {
			ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
			
			for (RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) { 
				if (servicename.equals(service.service.getClassName())) { 
					ret = true; 
					break; 
				} 
			} 
		}
		
		return ret;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.config);
        
        if (!readParams())
        	finish();
        
        if (admob_id != null) {
			adView = new AdView(this, AdSize.BANNER, admob_id);
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout0);
			// Inserts the banner as the seventh child (index 6) of the layout, so the layout must
			// already hold at least six children.
			linearLayout.addView(adView, 6);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
        }
        
        Button buttonStart = (Button)findViewById(R.id.buttonStartService);
        Button buttonStop = (Button)findViewById(R.id.buttonStopService);
        
        // Start becomes Update while the service runs, because clicking it then restarts the
        // service with the new settings. Stop is enabled only in that case.
        if (!serviceStarted()) {
        	buttonStart.setText("Start");
        	buttonStop.setEnabled(false);
        } else {
        	buttonStart.setText("Update");
        	buttonStop.setEnabled(true);
        }
        buttonStop.setText("Stop");
		
        buttonStart.setOnClickListener(buttonStart_clickListener);
        buttonStop.setOnClickListener(buttonStop_clickListener);
        
        SharedPreferences settings = ConfigActivity.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // period is stored as a spinner index, not in minutes; WallpaperService maps indexes 0..4
        // to 1, 5, 10, 30 and 60 minutes.
        int idxPeriod = settings.getInt("period", 0);
        Spinner spinnerPeriod = (Spinner)findViewById(R.id.spinnerPeriod);
        spinnerPeriod.setSelection(idxPeriod);
        
        CheckBox checkBoxShake = (CheckBox) findViewById(R.id.checkBoxShake);
        boolean enableShake = settings.getBoolean("enableShake", true);
        checkBoxShake.setChecked(enableShake);
        
        SeekBar seekBarShake = (SeekBar)findViewById(R.id.seekBarShakeTh);
        // The slider range is 0..800, and 400 is used until a value has been saved.
        int seekBarShakeTh = settings.getInt("seekBarShakeTh", 400);
        seekBarShake.setMax(800);
        seekBarShake.setProgress(seekBarShakeTh);
    }
	
    private View.OnClickListener buttonStart_clickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// The checks run in order: a foreign instance blocks the start first, then an
    		// unreadable image list under root blocks it.
    		if (serviceExisted()) {
    			Toast.makeText(ConfigActivity.this.getApplicationContext(), "Wallpaper service duplicated", 2000).show();
    		} else {
    			if (ImageIO.retrieveImageList(root) == null) {
    				Toast.makeText(ConfigActivity.this.getApplicationContext(), "No saved wallpaper", 2000).show();
    			} else {
	    	    	Intent intent = new Intent(ConfigActivity.this, WallpaperService.class);
	    	    	
	    	        // A running instance is stopped first and autoBoot is cleared, so a failure
	    	        // below leaves no stale restart flag.
	    	        if (serviceStarted()) {
	    	        	ConfigActivity.this.stopService(intent);
	    	        	writeSharedPreferenceAutoBoot(false);
	    	        }
	    	        
	    	        // Preferences must be written before startService, because the service loads
	    	        // appname, root, TAG and its timing and shake settings from this file, not
	    	        // from the extras.
	    	        writeSharedPreference();
	    	        
	    	        if (!ImageIO.copyDefaultImages(root, getApplicationContext())) {
	    	        	Toast.makeText(getApplicationContext(), "Initialize image failed", 2000).show();
	    	        	ConfigActivity.this.finish();
	    	        	return;
	    	        }
	    	        
	    	        intent.putExtra("appname", ConfigActivity.this.appname);
	    	        intent.putExtra("root", ConfigActivity.this.root);
	    	        intent.putExtra("TAG", ConfigActivity.this.TAG);
	    			intent.putExtra("admob_id", ConfigActivity.this.admob_id);
	    	        ConfigActivity.this.startService(intent);
	    	        // autoBoot is set only after the start call, which lets AutoBootReceiver
	    	        // restart the service after the next reboot.
	    	        writeSharedPreferenceAutoBoot(true);
	    	        Toast.makeText(ConfigActivity.this.getApplicationContext(), "Wallpaper service started", 2000).show();
	    	 		ConfigActivity.this.finish();
	    	 		
    			}
	        }
    	}
    };
    
    private View.OnClickListener buttonStop_clickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Nothing happens when the service is not running; onCreate also disables the button
    		// in that case.
    		if (serviceStarted()) {
    			// The current widget values are saved even on stop, so the next visit shows them.
    			writeSharedPreference();
    			
    	        Intent intent = new Intent(ConfigActivity.this, WallpaperService.class);
    	        ConfigActivity.this.stopService(intent);
    	        
    	        // Clearing autoBoot keeps AutoBootReceiver from restarting the service after a
    	        // reboot.
    	        writeSharedPreferenceAutoBoot(false);
    	        
    	        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    			// Cancels any notification this app posted under NOTIFICATION_ID.
    			nm.cancel(NOTIFICATION_ID);
    			
        		ConfigActivity.this.finish();
	        }
    	}
    };
    
    @Override
    public void onDestroy() {
    	if (adView != null)
    		adView.destroy();
        super.onDestroy();
    }
    
	/**
	 * commit writes synchronously, so the flag is stored before the activity finishes or the
	 * service starts.
	 */
	private void writeSharedPreferenceAutoBoot(boolean autoBoot) {
        SharedPreferences settings = ConfigActivity.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);  
        SharedPreferences.Editor editor = settings.edit(); 
        editor.putBoolean("autoBoot", autoBoot); 
        editor.commit(); 
	}
    
	/**
	 * Reads the three widgets by id, so it only works while the config layout is the content view.
	 */
	private void writeSharedPreference() {
        Spinner spinnerPeriod = (Spinner)findViewById(R.id.spinnerPeriod);
        CheckBox checkBoxShake = (CheckBox) findViewById(R.id.checkBoxShake);
        SeekBar seekBarShake = (SeekBar)findViewById(R.id.seekBarShakeTh);
        int shakeTh = seekBarShake.getProgress();
        
        SharedPreferences settings = ConfigActivity.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);  
        SharedPreferences.Editor editor = settings.edit(); 
        editor.putInt("period", spinnerPeriod.getSelectedItemPosition()); 
        editor.putBoolean("enableShake", checkBoxShake.isChecked()); 
        editor.putInt("seekBarShakeTh", shakeTh); 
        editor.putString("appname", appname); 
        editor.putString("root", root);
        editor.putString("TAG", TAG);
        editor.putString("admob_id", admob_id);
        editor.commit(); 
	}
}
