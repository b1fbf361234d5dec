/*
 * Builds MainActivity's launch intent from this app's resources and device locale, starts it and
 * finishes at once. The extras carry the keys BaseActivity.readParams expects, plus the category
 * and search-key arrays the category list is built from.
 */
package com.ixribex.japanimagegallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixribex.gallery.MainActivity;

import java.util.Locale;

/**
 * Launcher: hands the app's own parameters to MainActivity and closes.
 */
public class StartActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appname = getString(R.string.app_name);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("appname", appname);
		// Spaces are dropped from the app name, e.g. "Japan Image Gallery" gives
		// "/JapanImageGallery/", the folder ImageIO uses under DCIM.
		intent.putExtra("root", "/" + appname.replace(" ", "") + "/");
		intent.putExtra("TAG", getPackageName());
		intent.putExtra("admob_id", getString(R.string.admob_id));
		intent.putExtra("KEYBASE", getString(R.string.KEYBASE));
		intent.putExtra("BING_APP_ID", getString(R.string.BING_APP_ID));
		// Lower-cased country code of the default locale; Locale.US keeps the lowering free of
		// locale-specific case rules. A locale without a country gives an empty string.
		intent.putExtra("region", Locale.getDefault().getCountry().toLowerCase(Locale.US));
		// Type 4 is the category list whose taps open GoogleImageVideoNewsActivity, as StartTest
		// maps the types.
		intent.putExtra("activityType", 4);
		intent.putExtra("categoryList", getResources().getStringArray(R.array.Category));
		intent.putExtra("searchKeyList", getResources().getStringArray(R.array.SearchKey));
		startActivity(intent);
		finish();
	}
}
