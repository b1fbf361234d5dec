/*
 * Shows search results from the Google AJAX image and video search services in two tabs, each a
 * list that grows by pages of eight as the user scrolls to its end. Each tab keeps its own entry
 * list, page index, busy flag, size-before-query and in-flight URL. The tab's runnable records the
 * list size and calls its query method, which builds the request URL and passes it to aq.ajax
 * together with the name of the matching callback. The callback drops stale replies, appends the
 * results, rebuilds the adapter and listeners, and steps the page index back when nothing was
 * added. Refresh clears one tab and restarts it at page 0.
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

/**
 * Search results screen that readParams accepts only when the launching intent carries a SearchKey
 * extra.
 */
public class GoogleImageVideoActivity extends BaseActivity {
	
	/**
	 * The values "relevant" and "recent" select fixed queries; any other key is URL-encoded and
	 * appended to KEYBASE.
	 */
	private String mKey;					// search key
	/**
	 * Pipe-separated size list sent as imgsz; onCreate picks it from the enableHD preference.
	 */
	private String mRes;					// image resolution
	
	// Array list for Image
	private ArrayList<JSONObject> mEntriesImage = null;
	/**
	 * Zero-based page number; the query offset is this index times mCount.
	 */
	private int mIdxPageImage = 0;		// Image paging idx
	
	// Array list for Video
	private ArrayList<JSONObject> mEntriesVideo = null;
	private int mIdxPageVideo = 0;		// Video paging idx
	
	/**
	 * Results per page, sent as rsz and used to turn a page index into a start offset.
	 */
	private static final int mCount = 8;
	private Bitmap	mPlaceholder = null;
	/**
	 * Sent as hl; onCreate switches it for the cn, jp and kr regions and keeps "en" for any other.
	 */
	private String mMarket = "en";
	
	// Image
	private boolean mThreadRunningImage = false;
	/**
	 * List size just before the current request; the callback compares against it and scrolls to
	 * it.
	 */
	private int mLastSizeImage = 0;
	private String mQueryUrlImage = null;	// the request in flight; a reply to any other is dropped
	/**
	 * The busy flag lets only one request per tab be pending; it is cleared only by a matching
	 * callback or by Refresh.
	 */
	private final Runnable mRunnableImage = new Runnable() {
		public void run() {
			if(!mThreadRunningImage)	// do not run while a thread is working
			{
				mThreadRunningImage = true;
				// The size before the query lets the callback tell whether the page added entries.
				mLastSizeImage = mEntriesImage.size();
				queryJsonImage(aq, mKey, mIdxPageImage);
			}
		}
	};

	// Video
	private boolean mThreadRunningVideo = false;
	private int mLastSizeVideo = 0;
	private String mQueryUrlVideo = null;	// the request in flight; a reply to any other is dropped
	private final Runnable mRunnableVideo = new Runnable() {
		public void run() {
			if(!mThreadRunningVideo)	// do not run while a thread is working
			{
				mThreadRunningVideo = true;
				// The snapshot of the size is taken before the request, as for images.
				mLastSizeVideo = mEntriesVideo.size();
				queryJsonVideo(aq, mKey, mIdxPageVideo);	// Lazy Loading expression
			}
		}
	};
	
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private final int REFRESH = Menu.FIRST;
    private final int SHARE = Menu.FIRST+1;
    
	@Override
	protected boolean readParams() {
		// Fails when the base check fails, when there is no extras bundle, or when SearchKey is
		// absent.
		if(super.readParams() == true) {
			// Seek parameters
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				mKey = extras.getString("SearchKey");
				if(mKey != null)
					return true;
			}
		}
		return false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set before setupContentView and findViewById can find the tab host
		// and lists.
		setContentView(R.layout.tabgrid);
		
		setupContentView(this);
	    
		// Get region info
		if(region != null) {
			// For example region "jp" gives hl=ja.
			if("cn".equals(region))
				mMarket = "zh-CN";
			else if("jp".equals(region))
				mMarket = "ja";
			else if("kr".equals(region))
				mMarket = "ko";
		}

		// Set TabHost
		TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
	    // setup() must precede addTab when the TabHost is looked up by id.
	    tabHost.setup();
	    tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        
	    // Images
        TabSpec tab_images = tabHost.newTabSpec("tab1");
        // Images are tab 0 and videos tab 1; onOptionsItemSelected relies on this order.
        tab_images.setIndicator(createTabView("Images"));
        tab_images.setContent(R.id.linearLayout1);
        tabHost.addTab(tab_images);
        
        // Videos
        TabSpec tab_videos = tabHost.newTabSpec("tab2");
        tab_videos.setIndicator(createTabView("Videos"));
        tab_videos.setContent(R.id.linearLayout2);
        tabHost.addTab(tab_videos);
        
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		boolean enableHD = settings.getBoolean("enableHD", false);
		// The preference defaults to false, so the non-HD sizes are used when it was never set.
		if(enableHD)
			mRes = "xxlarge|huge";
		else
			mRes = "small|medium|large|xlarge";
	    
		// Both lists must exist before the runnables run, since they read the list size.
		mEntriesImage = new ArrayList<JSONObject>();
		mEntriesVideo = new ArrayList<JSONObject>();
		
		// Make a placeholder icon
		mPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.sync_logo);
		
		// Load data via Json thread
		mIdxPageImage = 0;
		mIdxPageVideo = 0;
		// Calling run() directly executes the runnable on the current thread; aq.ajax returns at
		// once and the callback arrives later.
		new Thread(mRunnableImage).run();
		new Thread(mRunnableVideo).run();
    }
	
	private View createTabView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Appends each element in order; an element that is not a JSON object is skipped with a stack
	 * trace and the rest are still added.
	 */
	private void updateJsonArrayList(ArrayList<JSONObject> list, JSONArray items) {
		for (int k = 0; k < items.length(); k++) {
	        try {
	             list.add(items.getJSONObject(k));
	        } catch (JSONException e) {
	               e.printStackTrace();
	        }
	   }
	}

	/**
	 * optString yields an empty string for a missing url, so the result stays index-aligned with
	 * the entries and with the "position" extra.
	 */
	private ArrayList<String> getUrlArrayImage(ArrayList<JSONObject> entries)
	{
		ArrayList<String> arrayUrl = new ArrayList<String>();
		for(int k=0;k<entries.size();k++)
			arrayUrl.add(entries.get(k).optString("url"));
		return arrayUrl;
	}
	
	/**
	 * Serializes each entry in order, parallel to the list from getUrlArrayImage.
	 */
	private ArrayList<String> getJsonStringArrayImage(ArrayList<JSONObject> entries)
	{
		ArrayList<String> arrayJsonString = new ArrayList<String>();
		for(int k=0;k<entries.size();k++)
			arrayJsonString.add(entries.get(k).toString());
		return arrayJsonString;
	}
	
	/**
	 * Named by string in queryJsonImage and looked up by AQuery, so its name and signature must
	 * stay as they are.
	 */
	public void jsonCallbackImage(String url, JSONObject json, AjaxStatus status) {
		// Only the reply to the request in flight counts; one that Refresh replaced is dropped.
		if(!mThreadRunningImage || !url.equals(mQueryUrlImage)) return;
		// The flag is cleared before parsing so a parse error or empty page still allows the next
		// scroll to request a page.
		mThreadRunningImage = false;	// end update
		if(json!=null) {
			try {
		    	// query result
				JSONArray items = json.getJSONObject("responseData").getJSONArray("results");

				// update array list
			    updateJsonArrayList(mEntriesImage, items);

			    // view update when the page added data, a short last page included
			    if(mEntriesImage.size() > mLastSizeImage)
			    {
			    	// custom adapter
			    	final ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(this.getApplicationContext(), R.layout.item_image, mEntriesImage) {
			    		// Reuses convertView when given; while shouldDelay reports a fast scroll
			    		// only the placeholder is shown, otherwise tbUrl is fetched with memory
			    		// and file caching and faded in, at 0.75 aspect ratio.
			    		@Override
			    		public View getView(int position, View convertView, ViewGroup parent) {
			    			if(convertView == null)
			    				convertView = getLayoutInflater().inflate(R.layout.item_image, null);
	    					JSONObject jo = getItem(position);
			    			AQuery aq = new AQuery(convertView);
			    			String tb = jo.optString("tbUrl");
			    			if (aq.shouldDelay(convertView, parent, tb, 0)) {
			    				aq.id(R.id.image).image(mPlaceholder, 0.75f);
			    			} else {
			    				aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN_NETWORK, 0.75f);
			    			}
			    			return convertView;
			    		}
			    	};
			    	
			    	// async load
			    	final AbsListView.OnScrollListener mActionScrollListener = new AbsListView.OnScrollListener(){
			    		@Override
			    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			    		@Override
			    		public void onScrollStateChanged(AbsListView view, int scrollState) {
			    			switch (scrollState) {
		   					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	   							// The next page is requested only when scrolling stops with the
	   							// last item visible and no page is loading.
	   							if (!mThreadRunningImage && view.getLastVisiblePosition() == view.getCount() - 1) {
	   								// The index is raised before the runnable runs so the new page
	   								// is requested: after page 0 (entries 0 to 7) the index
	   								// becomes 1 and start=8.
	   								mIdxPageImage++;
	   								new Thread(mRunnableImage).run();
	   							}
	   							break;
			    			default:
			    				break;
			    			}
			    		}
			    	};
			    	// Listeners and adapter are replaced after every page that added data; the
			    	// adapter wraps the whole list, so all pages are shown.
			    	aq.id(R.id.layoutView1).scrolled(mActionScrollListener);

			    	// Click to display
			    	final AdapterView.OnItemClickListener mActionClickListener =
			    			new AdapterView.OnItemClickListener() {
				    	@Override
				    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    		// Passes the tapped position with the full URL and JSON lists so the
				    		// viewer can page through every loaded image.
				    		Intent intent = new Intent(GoogleImageVideoActivity.this, WebImageShowActivity.class);
				    		putParams(intent);
				    		intent.putExtra("position", position);
				    		intent.putExtra("urls", getUrlArrayImage(mEntriesImage));
				    		intent.putExtra("json", getJsonStringArrayImage(mEntriesImage));
				    		startActivity(intent);
				    	}
			    	};
			    	aq.id(R.id.layoutView1).itemClicked(mActionClickListener);
			    	
			    	// update
			    	aq.id(R.id.layoutView1).adapter(aa);
			    	// With 16 entries before the request this selects position 16, the first
			    	// entry of the newest page.
			    	aq.id(R.id.layoutView1).setSelection(mLastSizeImage);	// move to the newest page
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// A null json means the request failed; the page index is then stepped back below.
			Log.e(TAG, "jsonCallback failed");
		}      
		// A page that added nothing (a failed request or the end) is asked for again next time.
		if(mEntriesImage.size() == mLastSizeImage && mIdxPageImage > 0) mIdxPageImage--;
	}
	
	public void queryJsonImage(AQuery aq, String key, int start) {
		
		// Used only by the "recent" key; Calendar.MONTH is zero-based, so index 0 is January.
		String months[] = { "January", "February", "March", "April", "May", "June", "July", 
				  "August", "September", "October", "November", "December" };
        
        String url =
        		 "https://ajax.googleapis.com/ajax/services/search/images?"
					+"v=1.0&"
					+"rsz="+mCount+"&"
					+"safe=off&"
					+"hl="+mMarket;
        url += "&imgsz="+mRes;
        
		if(key.equals("relevant")) {
			url += ("&q="+KEYBASE);
		} else if(key.equals("recent")) {
			// The query becomes KEYBASE, the current year and the current month name joined by
			// plus signs.
			url += ("&q="+KEYBASE+"+"+Calendar.getInstance().get(Calendar.YEAR)+"+"+months[Calendar.getInstance().get(Calendar.MONTH)]);
		} else {
			url += ("&q="+KEYBASE+"+"+Uri.encode(key));
		}

		// For page index 2 this gives start=16.
		url += ("&start="+Integer.toString(start*mCount));
		if(ipAddr != null)
			url += "&userip="+ipAddr;

		// Recorded before the request so the callback can tell this reply from one made before a
		// Refresh.
		mQueryUrlImage = url;
		aq.ajax(url, JSONObject.class, this, "jsonCallbackImage");
	}

	/**
	 * Same rules as jsonCallbackImage, applied to the video list and flag.
	 */
	public void jsonCallbackVideo(String url, JSONObject json, AjaxStatus status) {
		if(!mThreadRunningVideo || !url.equals(mQueryUrlVideo)) return;
		mThreadRunningVideo = false;	// end update
		if(json!=null) {
			try {
		    	// query result
				JSONArray items = json.getJSONObject("responseData").getJSONArray("results");
				
				// update array list
			    updateJsonArrayList(mEntriesVideo, items);
			    
			    // view update when the page added data, a short last page included
			    if(mEntriesVideo.size() > mLastSizeVideo)
			    {
			    	// custom adapter
			    	final ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(this.getApplicationContext(), R.layout.item_video, mEntriesVideo) {
			    		@Override
			    		public View getView(int position, View convertView, ViewGroup parent) {
			    			if(convertView == null)
			    				convertView = getLayoutInflater().inflate(R.layout.item_video, null);
	    					JSONObject jo = getItem(position);
			    			AQuery aq = new AQuery(convertView);
			    			String tb = jo.optString("tbUrl");
			    			// The title goes through Html.fromHtml so markup and entities in it
			    			// are shown as formatted text.
			    			aq.id(R.id.title).text(Html.fromHtml(jo.optString("title")));
			    			if (aq.shouldDelay(convertView, parent, tb, 0)) {
			    				aq.id(R.id.image).image(mPlaceholder, 0.75f);
			    			} else {
			    				aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN_NETWORK, 0.75f);
			    			}
			    			return convertView;
			    		}
			    	};
			    	
			    	// async load
			    	final AbsListView.OnScrollListener mActionScrollListener = new AbsListView.OnScrollListener(){
			    		@Override
			    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			    		@Override
			    		public void onScrollStateChanged(AbsListView view, int scrollState) {
			    			switch (scrollState) {
		   					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	   							if (!mThreadRunningVideo && view.getLastVisiblePosition() == view.getCount() - 1) {
	   								mIdxPageVideo++;
	   								new Thread(mRunnableVideo).run();
	   							}
	   							break;
			    			default:
			    				break;
			    			}
			    		}
			    	};
			    	aq.id(R.id.layoutView2).scrolled(mActionScrollListener);

			    	// Click to display
			    	final AdapterView.OnItemClickListener mActionClickListener =
			    			new AdapterView.OnItemClickListener() {
				    	@Override
			    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    		try {
				    			// getString throws when playUrl is missing; the exception is
				    			// caught and nothing is opened.
				    			String url = mEntriesVideo.get(position).getString("playUrl");
				    			// strip the extra parameters from the play URL
				    			int amp = url.indexOf("&");
				    			// For example "p?a=1&b=2" becomes "p?a=1"; a URL without "&" is
				    			// kept whole.
				    			if (amp >= 0)
				    				url = url.substring(0, amp);
						    	// ACTION_VIEW hands the URL to whatever app on the device handles
						    	// it.
						    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    	}
			    	};
			    	aq.id(R.id.layoutView2).itemClicked(mActionClickListener);
			    	
			    	// update
			    	aq.id(R.id.layoutView2).adapter(aa);
			    	// Scrolls to the first entry of the page just added.
			    	aq.id(R.id.layoutView2).setSelection(mLastSizeVideo);	// move to the newest page
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "jsonCallback failed");
		}      
		// A page that added nothing is asked for again on the next scroll, as for images.
		if(mEntriesVideo.size() == mLastSizeVideo && mIdxPageVideo > 0) mIdxPageVideo--;
	}
	
	public void queryJsonVideo(AQuery aq, String key, int start) {

        String url =
        		"https://ajax.googleapis.com/ajax/services/search/video?"
					+"v=1.0&"
					+"rsz="+mCount+"&"
					+"hl="+mMarket;

		if(key.equals("relevant")) {
			url += ("&q="+KEYBASE);
		} else if(key.equals("recent")) {
			// For videos "recent" asks for date ordering with scoring=d instead of adding year and
			// month.
			url += ("&q="+KEYBASE+"&scoring=d");
		} else {
			url += ("&q="+KEYBASE+"+"+Uri.encode(key));
		}

		url += ("&start="+Integer.toString(start*mCount));

		if(ipAddr != null)
			url += "&userip="+ipAddr;

		mQueryUrlVideo = url;
		aq.ajax(url, JSONObject.class, this, "jsonCallbackVideo");
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, REFRESH, 0, "Refresh");
        menu.add(0, SHARE, 0, "Sharing");
     	return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
	    	// Refresh empties only the current tab's list and restarts it at page 0, replacing any
	    	// load still in flight.
	    	case REFRESH:
	    		TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
	    		// The tab index follows the order the tabs were added in onCreate.
	    		if(tabHost.getCurrentTab()==0)
				{
					mEntriesImage.clear();
					// Tells the list its adapter data was emptied so old rows disappear before the
					// new page arrives.
					aq.id(R.id.layoutView1).dataChanged();
					mIdxPageImage = 0;
					// Clearing the flag lets the runnable issue a new request even while one is
					// pending; the older reply is then dropped if its URL differs from the new
					// one.
					mThreadRunningImage = false;
					new Thread(mRunnableImage).run();
				}
				else if(tabHost.getCurrentTab()==1)
				{
					mEntriesVideo.clear();
					aq.id(R.id.layoutView2).dataChanged();
					mIdxPageVideo = 0;
					mThreadRunningVideo = false;
					new Thread(mRunnableVideo).run();
				}
		    	break;
	    	case SHARE:
	    		shareApp(this);
	    		break;
        }
        // Returns true for every item, handled or not.
        return true;
    }
}
