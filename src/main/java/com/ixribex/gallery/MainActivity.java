/*
 * Lists categories and opens a search screen for the tapped one, passing its search key along.
 * categoryList and searchKeyList arrive through readParams as parallel arrays. When the
 * "enablePhoto" preference is on and the intent does not disable thumbnails, syncJson sends one
 * image-search request per key and fills mEntries, rebuilding the list with thumbnails as each
 * reply arrives. Otherwise the list shows names only. The options menu toggles an HD preference
 * and opens wallpaper, gallery, share and market screens.
 */
package com.ixribex.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixribex.BaseActivity;
import com.ixribex.R;
import com.ixribex.wallpaper.ConfigActivity;
import com.ixribex.wallpaper.GalleryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	
	/**
	 * Holds one first-result JSON object per category, indexed like categoryList; a slot stays
	 * null until its request returns.
	 */
	private JSONObject[] mEntries;
	private String[] categoryList = null;
	private String[] searchKeyList = null;
	private Boolean mDisableThumbnails = false;
	private Bitmap mPlaceholder = null;
		
    @Override
	protected boolean readParams() {
    	// Both arrays are required; "disableThumbnails" defaults to false when absent.
    	if(super.readParams()==true){
    		final Bundle extras = getIntent().getExtras();
        	if(extras != null) {
        		categoryList = extras.getStringArray("categoryList");
        		searchKeyList = extras.getStringArray("searchKeyList");
        		mDisableThumbnails = extras.getBoolean("disableThumbnails", false);
        		if(categoryList!=null && searchKeyList!=null)
        			return true;
        	}
    	}
    	return false;
	}

	private final Runnable mRunnableDownload = new Runnable() {
        public void run() {
        	// The preference defaults to false and the intent flag can force it to false.
        	// Thumbnails therefore need the preference on and the flag off.
        	boolean enablePhoto = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("enablePhoto", false);
        	if(mDisableThumbnails == true)
        		enablePhoto = false;
        	if(enablePhoto==true){
        		syncJson();
        	}else{
        		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        				MainActivity.this, android.R.layout.simple_list_item_1, categoryList);
        		
        		aq.id(R.id.listViewCategory).adapter(adapter);
        	
        		aq.id(R.id.listViewCategory).itemClicked(new AdapterView.OnItemClickListener() {
        	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	        	// activityType picks the screen: 0 to 5 each start a different activity
        	        	// with the tapped row's key, and any other value does nothing. The row
        	        	// position indexes searchKeyList, so it must match categoryList in order
        	        	// and length.
        	        	if(activityType==0){
            	        	Intent intent = new Intent(MainActivity.this, GoogleImageVideoActivity.class);
            	        	putParams(intent);
            	        	intent.putExtra("SearchKey",searchKeyList[position]);
            	        	startActivity(intent);        	        		
        	        	}else if(activityType==1){
        	        		Intent intent = new Intent(MainActivity.this, BingImageActivity.class);
            	        	putParams(intent);
            	        	intent.putExtra("SearchKey",searchKeyList[position]);
            	        	startActivity(intent);        	        		
        	        	}else if(activityType==2){
        	        		Intent intent = new Intent(MainActivity.this, GoogleImageActivity.class);
            	        	putParams(intent);
            	        	intent.putExtra("SearchKey",searchKeyList[position]);
            	        	startActivity(intent);      	        		
        	        	}else if(activityType==3){
        	        		Intent intent = new Intent(MainActivity.this, BaiduImageActivity.class);
            	        	putParams(intent);
            	        	intent.putExtra("SearchKey",searchKeyList[position]);
            	        	startActivity(intent);       	        		
        	        	}else if(activityType==4){
        	        		Intent intent = new Intent(MainActivity.this, GoogleImageVideoNewsActivity.class);
            	        	putParams(intent);
            	        	intent.putExtra("SearchKey",searchKeyList[position]);
            	        	startActivity(intent);   	           	        		
        	        	}else if(activityType==5){
        	        		Intent intent = new Intent(MainActivity.this, GoogleImageNewsActivity.class);
            	        	putParams(intent);
            	        	intent.putExtra("SearchKey",searchKeyList[position]);
            	        	startActivity(intent);   	           	        		
        	        	}
        	        }
        	    });
            }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setupContentView(this);      
        // categoryList must already be set here, or reading its length throws.
        mEntries = new JSONObject[categoryList.length];
        // Decoded once and shared by every row, shown while a thumbnail loads or is delayed.
        mPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.sync_logo);        
        if(!checkNetworkAvailable()){  
			Toast.makeText(getApplicationContext(), "Network unavailable", 2000).show();
        }  		
		
        // run() executes on the calling (UI) thread, which the list setup needs
        new Thread(mRunnableDownload).run();
        // Only the dialog's OK button sets "showInfo" to true, so the read-me dialog reappears on
        // each launch until the user confirms it.
        if(!getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("showInfo", false))
        	showDialog(DIALOG_READ_ME);
    }
    
	/**
	 * Maps a reply URL back to its category by rebuilding each request URL exactly as syncJson
	 * does and comparing the strings. A change to the URL format in syncJson must be repeated
	 * here. If nothing matches, 0 is returned, and that reply then fills the first category's
	 * slot.
	 */
	private int getIndex(String url){
    	for(int i=0; i<searchKeyList.length; ++i){
    		String s = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=1";
    		s += "&imgsz=xlarge&imgtype=face";
    		// Uri.encode escapes the key, so "red car" becomes "red%20car" and the query reads
    		// KEYBASE+red%20car.
    		s += "&q="+KEYBASE+"+"+Uri.encode(searchKeyList[i]);
    		s += "&start=0";      			
    		if(ipAddr!=null)
    			s += "&userip=" + ipAddr;
    		if(url.equals(s))
    			return i;
    	}
    	return 0;
	}
    
    public void syncJson(){
    	// Requests run asynchronously and may finish in any order, so the callback finds its slot
    	// through getIndex rather than the loop index.
    	for(int i=0; i<searchKeyList.length; ++i){
    		// rsz=1 asks for a single result, which is why only element 0 of the results is read.
    		String url = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=1";
    		url += "&imgsz=xlarge&imgtype=face";
    		url += "&q="+KEYBASE+"+"+Uri.encode(searchKeyList[i]);
    		url += "&start=0";      			
    		if(ipAddr!=null)
    			url += "&userip=" + ipAddr;
    		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
    			@Override
    			public void callback(String url, JSONObject json, AjaxStatus status){	            		
    				if(json != null){
		            	try {
		           			// Throws JSONException, caught below, if responseData or results is
		           			// missing; getJSONObject(0) also throws on an empty results array.
		           			JSONArray itemArray = json.getJSONObject("responseData").getJSONArray("results");             			
		   					mEntries[getIndex(url)] = itemArray.getJSONObject(0);
		   					
		   					// A new adapter over the whole mEntries array is built on every reply.
		   					// The list therefore always shows every category, and a row whose
		   					// reply has not arrived shows only its name.
		   					ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(getApplicationContext(), R.layout.category, mEntries) {		
		   						
		   						@Override
		   						public View getView(int position, View convertView, ViewGroup parent) {
		   							if(convertView == null){
		   								convertView = getLayoutInflater().inflate(R.layout.category, null);
		   							}
		   							
		   							JSONObject entry = getItem(position);
		   							AQuery aq = new AQuery(convertView);

		   							// The label comes from categoryList by row position, whether
		   							// or not the entry has loaded.
		   							aq.id(R.id.meta).text(categoryList[position]);
		   							
		   							if(entry!=null){
				   						final String thumbUrl = entry.optString("tbUrl");
					   					
					                    // AQuery returns true while the list is being flung. The
					                    // row then shows the placeholder instead of starting a
					                    // fetch during the fling.
					                    boolean delayed = aq.shouldDelay(convertView, parent, thumbUrl, 0.0f);
					                    if (delayed) {
					                    	aq.id(R.id.image).image(mPlaceholder,0.75f);
					                    }else{
					                    	// Loads with memory and file caching, shows
					                    	// mPlaceholder until the image arrives, fades in only
					                    	// for network loads, and sizes the view at a 0.75
					                    	// height-to-width ratio.
					                    	aq.id(R.id.image).image(thumbUrl, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN_NETWORK, 0.75f);
					                    }
		   							}else{
		   								// A recycled row keeps no other category's thumbnail.
		   								aq.id(R.id.image).clear();
		   							}		            				
		        				
		   							return convertView;
		   						}
		   					};
		   					
		   				    aq.id(R.id.listViewCategory).adapter(adapter);
		   			        
		   				    // The listener is reattached on each reply, with the same activityType
		   				    // dispatch as the names-only list.
		   				    aq.id(R.id.listViewCategory).itemClicked(new AdapterView.OnItemClickListener() {
		   				        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		   				        	if(activityType==0){
		   				        		Intent intent = new Intent(MainActivity.this, GoogleImageVideoActivity.class);
		   				        		putParams(intent);
		   				        		intent.putExtra("SearchKey",searchKeyList[position]);
		   				        		startActivity(intent);        	        		
		   				        	}else if(activityType==1){
		   				        		Intent intent = new Intent(MainActivity.this, BingImageActivity.class);
		   				        		putParams(intent);
		   				        		intent.putExtra("SearchKey",searchKeyList[position]);
		   				        		startActivity(intent);        	        		
		   				        	}else if(activityType==2){
		   				        		Intent intent = new Intent(MainActivity.this, GoogleImageActivity.class);
		   				        		putParams(intent);
		   				        		intent.putExtra("SearchKey",searchKeyList[position]);
		   				        		startActivity(intent);      	        		
		   				        	}else if(activityType==3){
		   				        		Intent intent = new Intent(MainActivity.this, BaiduImageActivity.class);
		   				        		putParams(intent);
		   				        		intent.putExtra("SearchKey",searchKeyList[position]);
		   				        		startActivity(intent);       	        		
		   				        	}else if(activityType==4){
		   				        		Intent intent = new Intent(MainActivity.this, GoogleImageVideoNewsActivity.class);
		   				        		putParams(intent);
		   				        		intent.putExtra("SearchKey",searchKeyList[position]);
		   				        		startActivity(intent);   	           	        		
		   				        	}else if(activityType==5){
		   				        		Intent intent = new Intent(MainActivity.this, GoogleImageNewsActivity.class);
		   				        		putParams(intent);
		   				        		intent.putExtra("SearchKey",searchKeyList[position]);
		   				        		startActivity(intent);   	           	        		
		   				        	}
		   				        }
		   				    });
		            	} catch (JSONException e) {
							e.printStackTrace();
						}   		      		
    				}else{
    					// A failed or malformed reply leaves that category's slot null, and its
    					// row keeps showing just the name.
    					Log.e(TAG, "jsonCallback failed");
                	}
    			}
            });
    	}
    }
    
    private static final int DIALOG_READ_ME = 1;
    
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
        // Only DIALOG_READ_ME builds a dialog; any other id returns null.
        switch(id)
        {
        case DIALOG_READ_ME:
            dialog = buildDialog(MainActivity.this);
            break;

        }
        return dialog;
    }
    
    private Dialog buildDialog(Context context) {
		LayoutInflater factory = LayoutInflater.from(this);  
	    final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);      
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);      
        builder.setIcon(R.drawable.icon);      
        builder.setTitle("Read me first");      
        builder.setView(textEntryView);      
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {      
	        public void onClick(DialogInterface dialog, int whichButton) { 
				SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
				editor.putBoolean("showInfo", true);
				editor.commit();
		        // The network check only warns, and the app carries on either way.
		        if(!checkNetworkAvailable()){  
	    			Toast.makeText(getApplicationContext(), "This app requires network connection", Toast.LENGTH_LONG).show();
		        }
	        }      
        });
        return builder.create();      
	}
	
    /**
     * Menu item ids, all added in group 0 with order 0.
     */
    private final int SETTINGS = 1;
    private final int WALLPAPER = 2;
    private final int GALLERY = 3;
    private final int SHARE = 4;
    private final int MOREAPP = 5;

	@Override
    public boolean onCreateOptionsMenu(Menu menu){
    	boolean supRetVal = super.onCreateOptionsMenu(menu);  
		boolean enableHD = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("enableHD", false);		
		// The label names the action a tap will take, so it is the opposite of the stored state.
		if(enableHD == true)
			menu.add(0, SETTINGS, 0, "Disable HD");
		else
			menu.add(0, SETTINGS, 0, "Enable HD");

		menu.add(0, WALLPAPER, 0, "Live Wallpaper");

		menu.add(0, GALLERY, 0, "Gallery");

		menu.add(0, SHARE, 0, "Share");

		menu.add(0, MOREAPP, 0, "More apps");

    	return supRetVal;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The super result is ignored, and every item is reported as handled by returning true.
		super.onOptionsItemSelected(item);
		boolean enableHD = false;
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();

        switch (item.getItemId()) {

        case SETTINGS:
			// Flips the stored flag and retitles the item to match. For example, stored false
			// becomes true and the title becomes "Disable HD".
			enableHD = sharedPreferences.getBoolean("enableHD", false);
			if(enableHD==true)
				enableHD = false;
			else
				enableHD = true;
			
			editor.putBoolean("enableHD", enableHD);
			editor.commit();

			if(enableHD==true)
				item.setTitle("Disable HD");
			else
				item.setTitle("Enable HD");
    		
        	break;

        case WALLPAPER:
        	// The intent variable declared here stays in scope for the later cases, which reassign
        	// it.
        	Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
        	putParams(intent);
        	startActivity(intent);
            break;

        case GALLERY:
        	intent = new Intent(MainActivity.this, GalleryActivity.class);
        	putParams(intent);
        	startActivity(intent);
            break;

        case SHARE:
            shareApp(this);
            break;

        case MOREAPP:
            // ActivityNotFoundException is thrown when no installed app handles the market URI,
            // and it is turned into a toast.
            try{
	        	intent = new Intent(Intent.ACTION_VIEW); 
	        	intent.setData(Uri.parse("market://search?q=pub:Sample+Apps"));
	        	startActivity(intent);
            }catch(ActivityNotFoundException ex) {
				Toast.makeText(getApplicationContext(), "Android market not found", 2000).show();
            }
        	
            break;

        default:
        	break;
        }

    	return true;
    }    
}
