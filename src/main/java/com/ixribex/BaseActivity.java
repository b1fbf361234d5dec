/*
 * Gives every screen its launch parameters. onCreate reads the intent extras into the protected
 * fields and closes the screen when appname, root or TAG is missing. putParams writes the same
 * eight extras onto an outgoing intent, so the next screen can read them the same way. The other
 * helpers share text through the system chooser, vibrate, dim a focused view and check
 * connectivity. aq starts null and is only set by setupContentView, so that call must come before
 * aq is used.
 */
package com.ixribex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.androidquery.AQuery;
import com.ixribex.utility.NetworkTool;

/**
 * Base of every screen: reads the launch parameters, hands them on, and offers sharing, vibration
 * and network helpers.
 */
public class BaseActivity extends Activity {
	/**
	 * Name of the preferences file the screens' settings live in; the tests write enableHD and
	 * enablePhoto there through this same name.
	 */
	protected static final String SHARED_PREFS_NAME = "com.ixribex.gallery";
	protected AQuery aq = null;
	protected String appname = null;
	protected String root = null;
	protected String TAG = null;
	protected String admob_id = null;
	protected String KEYBASE = null;
	protected String BING_APP_ID = null;
	protected String region = null;
	protected String ipAddr = null;
	/**
	 * Read with a default of 0 when the extra is absent; StartActivity always sends 4.
	 */
	protected int activityType = 0;

	/**
	 * True when appname, root and TAG are all present in the launch extras.
	 */
	protected boolean readParams() {
		Bundle extras = getIntent().getExtras();
		// No extras at all counts as missing parameters, so onCreate finishes the screen.
		if (extras == null)
			return false;
		appname = extras.getString("appname");
		root = extras.getString("root");
		TAG = extras.getString("TAG");
		admob_id = extras.getString("admob_id");
		KEYBASE = extras.getString("KEYBASE");
		BING_APP_ID = extras.getString("BING_APP_ID");
		region = extras.getString("region");
		activityType = extras.getInt("activityType", 0);
		// The optional values (admob_id, KEYBASE, BING_APP_ID, region) may stay null without
		// failing this check.
		return appname != null && root != null && TAG != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before the parameter check, so ipAddr is set even on a screen that then
		// finishes.
		ipAddr = NetworkTool.getIpAddr();
		// finish() only marks the screen to close; a subclass's onCreate keeps running after this
		// returns, with any missing fields still null.
		if (!readParams())
			finish();
	}

	protected void setupContentView(Activity activity) {
		aq = new AQuery(activity);
	}

	/**
	 * Mirrors readParams key for key. A key added to one but not the other is lost at the next
	 * screen change.
	 */
	protected void putParams(Intent intent) {
		intent.putExtra("appname", appname);
		intent.putExtra("root", root);
		intent.putExtra("TAG", TAG);
		intent.putExtra("admob_id", admob_id);
		intent.putExtra("KEYBASE", KEYBASE);
		intent.putExtra("BING_APP_ID", BING_APP_ID);
		intent.putExtra("region", region);
		intent.putExtra("activityType", activityType);
	}

	protected boolean checkNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	private void share(Activity activity, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject is always the app name; title only labels the chooser.
		intent.putExtra(Intent.EXTRA_SUBJECT, appname);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	protected void shareApp(Activity activity) {
		share(activity, "Share", appname + ": market://details?id=" + activity.getPackageName());
	}

	protected void shareLink(Activity activity, String url) {
		share(activity, "Share", url);
	}

	protected void sharePhoto(Activity activity, String url) {
		share(activity, "Share", "Photo from " + appname + ": " + url);
	}

	protected void sharePhotoChinese(Activity activity, String url) {
		share(activity, "分享", "来自" + appname + "的图片: " + url);
	}

	protected void buttonVibrate(long ms) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// When the vibrator service is absent, the call is skipped instead of failing.
		if (vibrator != null)
			vibrator.vibrate(ms);
	}

	protected void setButtonFocusChanged(View view) {
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// A focused view shows at 60% opacity and returns to full when focus leaves.
				v.setAlpha(hasFocus ? 0.6f : 1.0f);
			}
		});
	}
}
