/*
 * Background service that periodically replaces the system wallpaper with the next image from the
 * list ImageIO reads under root. onStartCommand loads the identifiers and settings from the shared
 * preferences ConfigActivity writes. super.onStartCommand then calls onStart, which registers
 * screen and minute-tick receivers, can start a shake listener, and schedules the first switch
 * three seconds later. After that, a switch is posted to mHandler every mPeriod minute ticks or on
 * a throttled shake. Screen-off clears mEnableWallpaper, so posted switches do nothing until the
 * screen is on again.
 */
package com.ixribex.wallpaper;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ixribex.utility.ImageIO;

import java.io.IOException;
import java.util.List;

public class WallpaperService extends Service {
    /**
     * Minimum gap between shake-triggered switches, compared in whole seconds.
     */
    private static final int SAFE_INTERVAL = 3;			/* seconds */

	private static final String SHARED_PREFS_NAME = "com.ixribex.WallpaperService";
	
	private String appname = null;
	private String root = null;
	private String TAG = null;
	private String admob_id = null;
	
	AppIntentReceiver mRecv = null;
    Handler mHandler = new Handler();
    private long lastSwitchTime = 0;
    private int mPeriod = 1;		/* minute */
    private int mCurrIdx = 0;
    /**
     * Counts minute ticks modulo mPeriod; a switch happens each time the count returns to 0.
     */
    private int mCurrCounter = 0;
    private boolean mEnableWallpaper = true;
   	private boolean mEnableShake = true;
	private int mShakeTh = 350;
	private ShakeListener mShakeListener = null;
	private List<String> mWallpaperList = null;
	
	private final Runnable mRunnableWallpaper = new Runnable() {
		public void run() {
			switchWallpaper();
		}
	};

	private void registerIntentReceivers() {
		// Dropping the old receiver first keeps a restart from registering a second one and
		// doubling the ticks.
		if (mRecv != null)
			unregisterReceiver(mRecv);
		
		mRecv = new AppIntentReceiver();

		// One receiver instance is registered under three filters, and unregisterReceiver later
		// removes all three registrations at once.
		IntentFilter filterTick = new IntentFilter();
		filterTick.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mRecv, filterTick);
		
		IntentFilter filterOn = new IntentFilter();
		filterOn.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mRecv, filterOn);
		
		IntentFilter filterOff = new IntentFilter();
		filterOff.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mRecv, filterOff);
	}
	
	private boolean getParams(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				appname = extras.getString("appname");
				root = extras.getString("root");
				TAG = extras.getString("TAG");
				admob_id = extras.getString("admob_id");
				if (appname != null && root != null && TAG != null)
					return true;
				else
					return false;
			}
		} catch(NullPointerException e) {
			Log.e(TAG, "NullPointerException");
		}
		
		return false;
	}

	private boolean loadParams() {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);  
        
        appname = settings.getString("appname", "");
        root = settings.getString("root", "");
        TAG = settings.getString("TAG", "");
        admob_id = settings.getString("admob_id", "");
        
        if (!"".equals(appname) && !"".equals(root) && !"".equals(TAG))
        	return true;
        else
        	return false;
	}

	private void parseParams() {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
        // The stored spinner index must be 0..4; index 2, for example, gives a 10-minute period.
        int idxPeriod = settings.getInt("period", 0);
        int periodVal[] = {1, 5, 10, 30, 60};
        mPeriod = periodVal[idxPeriod];
        
        settings.getBoolean("enableStayNotification", true);
        
        mEnableShake = settings.getBoolean("enableShake", true);
        mShakeTh = settings.getInt("seekBarShakeTh", 350);
	}
	
    @Override    
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
		
    	registerIntentReceivers();
    	
        // Random starting point from 0 to 100. switchWallpaper increments before taking the
        // modulo, so a start of 57 with five images shows index 58 % 5 = 3.
        mCurrIdx = (int) Math.round(Math.random() * 100);
		lastSwitchTime = 0;

        // mEnableShake and mShakeTh are set by parseParams() in onStartCommand, which runs before
        // this method. A listener from an earlier start is stopped first.
        if (mShakeListener != null)
        	mShakeListener.stop();
        if (mEnableShake) {
	        mShakeListener = new ShakeListener(getApplicationContext(), mShakeTh);
	        
	        Log.d("mShakeTh", Integer.toString(mShakeTh));
	        mShakeListener.registerOnShakeListener(onShakeListener); 
	        try {
	        	mShakeListener.start();
	        } catch (Exception e) {
	        	Toast.makeText(getApplicationContext(), "ACCELEROMETER not found", 2000).show();
	        	Log.d("mShakeTh", "ACCELEROMETER not found");
	        }
        }
        
        /* start wallpaper */
        mHandler.removeCallbacks(mRunnableWallpaper);
		// Removing first keeps repeated starts from queueing several switches; the first switch
		// comes about 3 seconds later.
		mHandler.postDelayed(mRunnableWallpaper, 3000);
    }
    
    private void switchWallpaper() {
    	if (mEnableWallpaper) {
			// The list is re-read on every switch, so images added or deleted in the gallery are
			// picked up without a restart.
			mWallpaperList = ImageIO.retrieveImageList(root);
			
			if (mWallpaperList != null) {
		    	int wallpaperListLen = mWallpaperList.size();
		    	if (wallpaperListLen == 0)
		    		return;

		    	mCurrIdx++;
		    	mCurrIdx %= wallpaperListLen;
			    String imageName = mWallpaperList.get(mCurrIdx);
				Log.e(TAG, imageName);
			    
			    // The target size comes from the current wallpaper drawable's minimum height and
			    // width.
			    int dh = getApplicationContext().getWallpaper().getMinimumHeight();
			    int dw = getApplicationContext().getWallpaper().getMinimumWidth();
			    Bitmap bm = ImageIO.normalizeBitmap(ImageIO.getBitmap(root, imageName), dh, dw);

			    if (bm != null) {
				    try {
						WallpaperManager.getInstance(getApplicationContext()).setBitmap(bm);
					} catch(IOException e1) {
						e1.printStackTrace();
					}
			    } else {
			    	Log.e(TAG, "bitmap read error");
			    }
			} else {
				Log.i(TAG, "SDCard unavailable");
			}
    	} else {
	    	Log.i(TAG, "Screen off");
    	}

    }
    
    @Override    
    public void onDestroy() {
    	// Pending switches are removed so none of them runs after the service is gone.
    	mHandler.removeCallbacks(mRunnableWallpaper);
    	if (mShakeListener != null)
    		mShakeListener.stop();
    	
    	if (mRecv != null)
    		unregisterReceiver(mRecv);
    	
        super.onDestroy();
        stopSelf();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	/* onStart() is called from super.onStartCommand() */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Settings come from preferences, not the intent extras. If appname, root and TAG are not
		// all saved, the service stops, and START_NOT_STICKY keeps the system from recreating it.
		if (!loadParams()) {
    		stopSelf();
    		return START_NOT_STICKY;
		}

		parseParams();
			
		return super.onStartCommand(intent, flags, startId);
	}
	
	class AppIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen state only toggles the flag. Ticks still count while the screen is off, but a
			// switch then only logs.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mEnableWallpaper = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mEnableWallpaper = true;
			} else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				/* needed to prevent ArithmeticException */
				try {
					mCurrCounter += 1;
			    	// With a 5-minute period the counter runs 1, 2, 3, 4, 0, so every fifth tick
			    	// posts a switch.
			    	mCurrCounter %= mPeriod;
					if (mCurrCounter == 0) {
						mHandler.removeCallbacks(mRunnableWallpaper);
						mHandler.postDelayed(mRunnableWallpaper, 0);
					}
				} catch (ArithmeticException e) {
					Log.e("ArithmeticException", Integer.toString(mPeriod));
				}
			}
		}
	}

	private ShakeListener.OnShakeListener onShakeListener = new ShakeListener.OnShakeListener() {
		public void onShake() {
			/* prevent shake too fast */
			long currentTime = System.currentTimeMillis();
			// Seconds are truncated: a shake 3.9 s after the last switch gives 3, which does not
			// exceed SAFE_INTERVAL, so at least 4 s must pass. onStart resets lastSwitchTime to 0
			// so the first shake switches at once, and Math.abs keeps a backward clock change from
			// blocking shakes.
			long elapsedTime = Math.abs(currentTime - lastSwitchTime)/1000;
			
			if (elapsedTime > SAFE_INTERVAL) {
				// Only shake-triggered switches update this time, so a timed switch just before a
				// shake does not delay it.
				lastSwitchTime = currentTime;
				/* start wallpaper */
		        mHandler.removeCallbacks(mRunnableWallpaper);
		        mHandler.postDelayed(mRunnableWallpaper, 0);
			}
		}
	};
}
