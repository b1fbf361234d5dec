/*
 * Shows web search results for one search key in two tabs: images in a grid and news in a list,
 * each fetched eight at a time as JSON through AQuery. Each tab keeps its own entry list, page
 * index, busy flag, pre-request size and in-flight URL. A Runnable sends a request only when that
 * tab's flag is clear. The matching callback appends the results, rebuilds the adapter and scrolls
 * to the new page, or steps the page index back when nothing was added. Scrolling to the end asks
 * for the next page, and Refresh clears and reloads the visible tab.
 */
package com.ixribex.gallery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixribex.BaseActivity;
import com.ixribex.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImageNewsActivity extends BaseActivity{
	/**
	 * Holds every image result received so far, in arrival order; the adapter, the click handler's
	 * URL list and the JSON string list all index this same list.
	 */
	private ArrayList<JSONObject> mEntriesImage = null;
	private ArrayList<JSONObject> mEntriesNews = null;
	/**
	 * Zero-based page numbers, turned into the API's start offset by multiplying by mCount.
	 */
	private int mIdxPageImage = 0;
	private int mIdxPageNews = 0;
	private Bitmap mPlaceholder = null;
	private Bitmap mNewsholder = null;
	private String mKey;
	private String mRes;
	/**
	 * Language code sent as hl; onCreate changes it from the default for the cn, jp and kr
	 * regions.
	 */
	private String mMarket = "en";
	/**
	 * Results per page, sent as rsz, and the step between page offsets.
	 */
	private static final int mCount = 8;
	
	/**
	 * Menu item ids; onOptionsItemSelected switches on them, so they must stay distinct.
	 */
	private final int REFRESH = Menu.FIRST;
	private final int SHARE = Menu.FIRST + 1;
	
	@Override
    protected boolean readParams(){
    	// The base class's own checks must pass first; a missing extras bundle or a missing
    	// SearchKey also fails.
    	if(super.readParams()){
    		Bundle bundle = this.getIntent().getExtras();
	    	if(bundle == null)
	    		return false;
	    	mKey = bundle.getString("SearchKey");
	    	if(mKey == null)
	    		return false;
	    	return true;
    	}
    	else
    		return false;
	}
	
	/* Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabgrid3);
        
        setupContentView(this);
        
        // region comes from the base class; any other value, or null, keeps "en".
        if(region != null){
	        if(region.equals("cn")){
	        	mMarket = "zh-CN";
	        }
	        else if(region.equals("jp")){
	        	mMarket = "ja";
	        }
	        else if(region.equals("kr")){
	        	mMarket = "ko";
	        }
        }
        
        TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        // Tab for images
        TabSpec spec1 = tabHost.newTabSpec("tab1");
        spec1.setIndicator(createTabView("Images"));
        spec1.setContent(R.id.linearLayout1);
        tabHost.addTab(spec1);

        // Tab for news
        TabSpec spec2 = tabHost.newTabSpec("tab2");
        spec2.setIndicator(createTabView("News"));
        spec2.setContent(R.id.linearLayout2);
        tabHost.addTab(spec2);
        
		// The enableHD preference picks the imgsz size classes: only the two largest when on, the
		// four smaller ones otherwise.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        boolean enableHD = settings.getBoolean("enableHD", false);
        if(enableHD){
        	mRes = "xxlarge|huge";
        }
        else{
        	mRes = "small|medium|large|xlarge";
        }
        
        mEntriesImage = new ArrayList<JSONObject>();
        mEntriesNews = new ArrayList<JSONObject>();
        // Decoded once and reused by every row in both tabs while a thumbnail loads or is missing.
        mPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.sync_logo);
        mNewsholder = BitmapFactory.decodeResource(getResources(), R.drawable.news);
        
        // Both tabs start at page 0, so the first requests use start=0.
        mIdxPageImage = 0;
        mIdxPageNews = 0;
        
        // run() runs each Runnable on the calling thread rather than starting a new one; each only
        // builds a URL and hands it to aq.ajax.
        new Thread(mRunnableImage).run();
        new Thread(mRunnableNews).run();
    }
	
	private View createTabView(final String text) {  
	    View view = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);  
	    TextView tv = (TextView)view.findViewById(R.id.tabsText);  
	    tv.setText(text);  
	    return view;  
	}
	
	/**
	 * Size of mEntriesImage just before the current request, used to tell whether a reply added
	 * anything and where the new page begins.
	 */
	private int mLastSizeImage = 0;
	
	private boolean mThreadRunningImage = false;
	
	/** The URL of the image request in flight; a reply to any other is dropped. */
	private String mQueryUrlImage = null;
	
	private final Runnable mRunnableImage = new Runnable() {
        @Override
        public void run() {
           // The busy flag keeps a second request for this tab from starting while one is
           // outstanding. It is cleared in jsonCallbackImage and by Refresh.
           if(!mThreadRunningImage){
        	   mThreadRunningImage = true;
        	   mLastSizeImage = mEntriesImage.size();
        	   queryJsonImage(aq, mKey, mIdxPageImage);
           }
        }
    };
	
	private void updateJsonArrayList(ArrayList<JSONObject> list, JSONArray items){
		// getJSONObject throws for an element that is not an object; the catch skips that element
		// and the loop goes on with the rest.
		for(int k = 0; k < items.length(); k++){
			try {
				list.add(items.getJSONObject(k));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Builds a list with the same positions as the entries, so the clicked grid position also
	 * indexes this list; an entry without "url" gives an empty string.
	 */
	private ArrayList<String> getUrlArrayImage(ArrayList<JSONObject> entries){
		ArrayList<String> arrayUrl = new ArrayList<String>();
		for(int k = 0; k < entries.size(); k++){
			arrayUrl.add(entries.get(k).optString("url"));
        }
		return arrayUrl;
	}
	
	/**
	 * Each entry is serialised back to a JSON string so the whole result list can travel as an
	 * Intent extra.
	 */
	private ArrayList<String> getJsonStringArrayImage(ArrayList<JSONObject> entries){
		ArrayList<String> arrayJsonString = new ArrayList<String>();
		for(int k = 0; k < entries.size(); k++){
			arrayJsonString.add(entries.get(k).toString());
        }
		return arrayJsonString;
	}
	
	public void jsonCallbackImage(String url, JSONObject json, AjaxStatus status){
		ArrayAdapter<JSONObject> aa;
		// Only the reply to the request in flight counts; one that Refresh replaced is dropped.
		if(!mThreadRunningImage || !url.equals(mQueryUrlImage)) return;
		mThreadRunningImage = false;

        if(json != null){
    		//successful ajax call
            try{
            	// A reply without responseData or results throws here; the catch leaves the list
            	// unchanged, so the page-index rollback at the end still applies.
            	JSONObject oResponse = json.getJSONObject("responseData");
                JSONArray items = oResponse.getJSONArray("results");
                
                //add the photos
                updateJsonArrayList(mEntriesImage, items);
                
                // A page that added entries rebuilds the list, a short last page included.
                if(mEntriesImage.size() > mLastSizeImage)
                {
		            //show the photos in a grid
		            aa = new ArrayAdapter<JSONObject>(getApplicationContext(), R.layout.item_image, mEntriesImage) {

		               @Override
		                public View getView(int position, View convertView, ViewGroup parent) {
		               
		                    if (convertView == null) { 
		                        convertView = getLayoutInflater().inflate(R.layout.item_image, null);
		                    }

		                    JSONObject jo = getItem(position);
		                    AQuery aq = new AQuery(convertView);
		                    String tb = jo.optString("tbUrl");
		                    // While the grid is moving fast AQuery asks for a delay, so only the
		                    // placeholder is drawn; the real thumbnail is loaded when the row is
		                    // bound again.
		                    if(aq.shouldDelay(convertView, parent, tb, 0)){
		                    	aq.id(R.id.image).image(mPlaceholder, 0.75f);
		                    }
		                    else{
		                    	// Loads tbUrl with memory and file caching, showing mPlaceholder
		                    	// until it arrives and keeping a 0.75 height-to-width ratio.
		                    	aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN_NETWORK, 0.75f);
		                    }

		                    return convertView;

		                }
		               
		            };
		            
		            // The scroll and click listeners are attached again on each rebuild.
		            aq.id(R.id.layoutView1).scrolled(new AbsListView.OnScrollListener() {

		    			@Override
		    			public void onScroll(AbsListView view, int firstVisibleItem,
		    					int visibleItemCount, int totalItemCount) {
		    				
		    			}

		    			@Override
		    			public void onScrollStateChanged(AbsListView view,
		    					int scrollState) {
		    				switch(scrollState){
		    				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    					// load the next page when the end of the list is reached
		    					if(!mThreadRunningImage && view.getLastVisiblePosition()==view.getCount()-1) {
		    						mIdxPageImage++;
		    						new Thread(mRunnableImage).run();
		                		}
		    					break;
		    				}
		    			}
		            	
		            });
		            
		            aq.id(R.id.layoutView1).itemClicked(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The viewer gets the clicked position plus the URL and JSON lists of
							// every image loaded so far, in the same order.
							Intent intent = new Intent(GoogleImageNewsActivity.this, WebImageShowActivity.class); 
							putParams(intent);
							intent.putExtra("position", position);
							intent.putExtra("urls", getUrlArrayImage(mEntriesImage));
							intent.putExtra("json", getJsonStringArrayImage(mEntriesImage));
							startActivity(intent);
						}
		            	
		            });
		            
		            aq.id(R.id.layoutView1).adapter(aa);
		            // Scrolls to the first item of the newest page. With 16 entries before the
		            // request that is position 16.
		            aq.id(R.id.layoutView1).setSelection(mLastSizeImage);
                }
                    
              
          	}catch(JSONException e){
          		e.printStackTrace();
          	}
	    }
	    else {
            //ajax error
	    	Log.e(TAG, "jsonCallback failed");
	    }
		// A page that added nothing (a failed request or the end) is asked for again next time.
		if(mEntriesImage.size() == mLastSizeImage && mIdxPageImage > 0) mIdxPageImage--;
    }
	
	public void queryJsonImage(AQuery aq, String key, int start){
		String[] months = new String[] {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
		// The fixed part of the image request: eight results, safe search off, the chosen language
		// and, next, the size classes.
		String url = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=" + Integer.toString(mCount) + "&safe=off&hl=" + mMarket;
		url += "&imgsz=" + mRes;
		
		// The keys "relevant" and "recent" are special; any other key is URL-encoded and joined to
		// KEYBASE with a plus.
		if(key.equals("relevant")){
			url += "&q=" + KEYBASE;
		}
		else if(key.equals("recent")){
			// Calendar.MONTH is zero-based, so it indexes the months array directly; a MONTH value
			// of 0 appends "January".
			url += "&q=" + KEYBASE + "+" + Calendar.getInstance().get(Calendar.YEAR) + 
				"+" + months[Calendar.getInstance().get(Calendar.MONTH)];
		}
		else{
			url += "&q=" + KEYBASE + "+" + Uri.encode(key);
		}
		// Page 2 gives start=16, the seventeenth result.
		url += "&start=" + Integer.toString(start*mCount);
		if(ipAddr != null){
			url += "&userip=" + ipAddr;
		}
		// Stored before the request is sent, so the callback can match its url argument against
		// it.
		mQueryUrlImage = url;
		// AQuery calls jsonCallbackImage by name on this activity, so that method's name and
		// signature must match this string.
		aq.ajax(url, JSONObject.class, this, "jsonCallbackImage");
	}

	private int mLastSizeNews = 0;
	
	private boolean mThreadRunningNews = false;
	
	/** The URL of the news request in flight; a reply to any other is dropped. */
	private String mQueryUrlNews = null;
	
	/**
	 * Works like mRunnableImage, using the news tab's flag, size and page.
	 */
	private final Runnable mRunnableNews = new Runnable() {
        @Override
        public void run() {
           if(!mThreadRunningNews){
        	   mThreadRunningNews = true;
        	   mLastSizeNews = mEntriesNews.size();
        	   queryJsonNews(aq, mKey, mIdxPageNews);
           }
        }
    };
	
	public void jsonCallbackNews(String url, JSONObject json, AjaxStatus status){
		ArrayAdapter<JSONObject> aa;
		// A reply that Refresh replaced, or one arriving while no news request is marked busy, is
		// ignored.
		if(!mThreadRunningNews || !url.equals(mQueryUrlNews)) return;
		mThreadRunningNews = false;

        if(json != null){
        	//successful ajax call
            try{
            	JSONObject oResponse = json.getJSONObject("responseData");
                JSONArray items = oResponse.getJSONArray("results");
                
                //add the news
                updateJsonArrayList(mEntriesNews, items);
               
	            // Same rule as the image tab: a page that added entries rebuilds the list.
	            if(mEntriesNews.size() > mLastSizeNews)
	            {
		            //show the news in a list
		            aa = new ArrayAdapter<JSONObject>(getApplicationContext(), R.layout.item_news, mEntriesNews) {

		               @Override
		                public View getView(int position, View convertView, ViewGroup parent) {
		
		                    if (convertView == null) { 
		                        convertView = getLayoutInflater().inflate(R.layout.item_news, null);
		                    }
		
		                    JSONObject jo = getItem(position);
		                    AQuery aq = new AQuery(convertView);
		                    
		                    // Title, content, location, publisher and date may hold HTML markup,
		                    // so each is parsed before display; a missing field shows as empty.
		                    aq.id(R.id.title).text(Html.fromHtml(jo.optString("title")));
		                    aq.id(R.id.content).text(Html.fromHtml(jo.optString("content")));
		                    aq.id(R.id.location).text(Html.fromHtml(jo.optString("location")));
		                    aq.id(R.id.publisher).text(Html.fromHtml(jo.optString("publisher")));
		                    aq.id(R.id.publishedDate).text(Html.fromHtml(jo.optString("publishedDate")));
		                    
		                    JSONObject thumbnail = null;
		                    try {
		                    	// getJSONObject throws when the entry has no "image" object; the
		                    	// catch then leaves thumbnail null.
		                    	thumbnail = jo.getJSONObject("image");
		                    	if(thumbnail != null) {
		                    		String tb = thumbnail.optString("tbUrl");
				                    aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN_NETWORK, 0.75f);
		                    	} else {
		                    		aq.id(R.id.image).image(mNewsholder, 0.75f);
		                    	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
		                    // Covers the case where the lookup above threw, so a news row without
		                    // an image still shows the news placeholder instead of a stale picture
		                    // from a reused view.
		                    if(thumbnail == null) {
		                    	aq.id(R.id.image).image(mNewsholder, 0.75f);
		                    }
		                    
		                    return convertView;
		
		                }
		               
		            };
		            
		            aq.id(R.id.layoutView2).scrolled(new AbsListView.OnScrollListener() {

		    			@Override
		    			public void onScroll(AbsListView view, int firstVisibleItem,
		    					int visibleItemCount, int totalItemCount) {
		    				
		    			}

		    			@Override
		    			public void onScrollStateChanged(AbsListView view,
		    					int scrollState) {
		    				switch(scrollState){
		    				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    					// load the next page when the end of the list is reached
		    					if(!mThreadRunningNews && view.getLastVisiblePosition()==view.getCount()-1) {
		    						mIdxPageNews++;
		    						new Thread(mRunnableNews).run();
		                		}
		    					break;
		    				}
		    			}
		            	
		            });
		            
		            aq.id(R.id.layoutView2).itemClicked(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								// Opens the entry's signedRedirectUrl in whatever app handles the
								// link; when the key is missing the exception is caught and
								// nothing opens.
								String url = mEntriesNews.get(position).getString("signedRedirectUrl");
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		            	
		            });
		            
		            aq.id(R.id.layoutView2).adapter(aa);
		            // Scrolls to the first item of the newest news page, just as the image tab
		            // does.
		            aq.id(R.id.layoutView2).setSelection(mLastSizeNews);
	            }
            }catch(JSONException e){
        		e.printStackTrace();
        		Log.e("news", "JSONException");
        	}
	    }
	    else {
            //ajax error
        	Log.e(TAG, "jsonCallback failed");
        }
		// Same rollback as the image tab: a news page that added nothing is asked for again on the
		// next scroll to the end.
		if(mEntriesNews.size() == mLastSizeNews && mIdxPageNews > 0) mIdxPageNews--;
    }

	/**
	 * Built like the image query but with no size or safe-search terms; "recent" asks for date
	 * order with scoring=d instead of naming the current month.
	 */
	public void queryJsonNews(AQuery aq, String key, int start){
		String url = "https://ajax.googleapis.com/ajax/services/search/news?v=1.0&rsz=" + Integer.toString(mCount) + "&hl=" + mMarket;
		
		if(key.equals("relevant")){
			url += "&q=" + KEYBASE;
		}
		else if(key.equals("recent")){
			url += "&q=" + KEYBASE + "&scoring=d";
		}
		else{
			url += "&q=" + KEYBASE + "+" + Uri.encode(key);
		}
		url += "&start=" + Integer.toString(start*mCount);
		if(ipAddr != null){
			url += "&userip=" + ipAddr;
		}
		// Recorded so jsonCallbackNews can drop replies to any earlier news request.
		mQueryUrlNews = url;
		aq.ajax(url, JSONObject.class, this, "jsonCallbackNews");
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		boolean result = super.onCreateOptionsMenu( menu );
		menu.add( 0, REFRESH, 0, "Refresh" );
		menu.add( 0, SHARE, 0, "Sharing" );
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Handle all of the possible menu actions.
		super.onOptionsItemSelected( item );
		switch (item.getItemId()) {
			case REFRESH:
				final TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
				// Tab 0 is images and tab 1 is news, matching the order in which the tabs were
				// added in onCreate. Refresh reloads only the visible tab, replacing any load still
				// in flight.
				if(tabHost.getCurrentTab() == 0) {
					// The list is cleared before dataChanged so the current adapter redraws empty
					// while page 0 loads.
					mEntriesImage.clear();
					aq.id(R.id.layoutView1).dataChanged();
			        mIdxPageImage = 0;
			        // Clearing the flag lets the Runnable send at once even if a request is still
			        // out; the new URL it stores makes the older reply fail the URL check.
			        mThreadRunningImage = false;
			        new Thread(mRunnableImage).run();
				}
				else if(tabHost.getCurrentTab() == 1) {
					mEntriesNews.clear();
					aq.id(R.id.layoutView2).dataChanged();
			        mIdxPageNews = 0;
			        mThreadRunningNews = false;
			        new Thread(mRunnableNews).run();
				}
				break;
			case SHARE:
				// The SHARE item is handled by the base class's shareApp; the handler returns true
				// for every item.
				shareApp(this);
				break;
		}
		return true;
	}
}
