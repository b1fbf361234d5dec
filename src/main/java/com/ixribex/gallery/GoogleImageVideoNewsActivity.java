/*
 * Shows search results for one key in three tabs (images, videos and news), each filled page by
 * page from a JSON search web service. For each tab, a runnable marks a request as running,
 * records the list size and builds a query URL with a start offset. The reply reaches the matching
 * jsonCallback method, which appends the results, rebinds the tab's list view with a fresh adapter
 * and listeners, and scrolls to the first new row. Stopping a scroll at the last row raises the
 * page index and reruns the runnable, while Refresh empties the current tab and restarts it at
 * page zero. Each tab's running flag, saved size, page index and in-flight URL are shared across
 * these steps.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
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

public class GoogleImageVideoNewsActivity extends BaseActivity {

	/**
	 * Search key from the "SearchKey" extra. The query builders treat "relevant" and "recent"
	 * specially and URL-encode any other value before appending it after KEYBASE.
	 */
	private String mKey;
	/**
	 * Image size filter sent as imgsz, with sizes joined by '|'. It is chosen in onCreate from the
	 * enableHD preference.
	 */
	private String mRes;
	/**
	 * Results per request. This one value sets the rsz page size and the start offset step.
	 */
	private static final int mCount = 8;
	/**
	 * Per-tab result lists that grow by whole appended pages and are emptied only by Refresh. Each
	 * adapter wraps its list directly, so the list size is the row count.
	 */
	private ArrayList<JSONObject> mEntriesImage = null;
	private ArrayList<JSONObject> mEntriesVideo = null;
	private ArrayList<JSONObject> mEntriesNews = null;
	/**
	 * Zero-based page indexes. The start offset is index times mCount, so page 2 asks for results
	 * from 16.
	 */
	private int mIdxPageImage = 0;
	private int mIdxPageVideo = 0;
	private int mIdxPageNews = 0;
	/**
	 * Decoded once in onCreate and shared by every row. mPlaceholder stands in while a thumbnail
	 * loads, and mNewsholder is shown for news items without an image.
	 */
	private Bitmap mPlaceholder = null;
	private Bitmap mNewsholder = null;
	/**
	 * Sent as hl. It stays "en" unless onCreate maps the region to another value.
	 */
	private String mMarket = "en";
		
    /**
     * A flag is set by its runnable before a request and cleared by the matching callback. The
     * paired size is the list length before that request, which the callback compares against to
     * see whether the page added anything.
     */
    private boolean mThreadRunningImage = false;
    private int mLastSizeImage = 0;
    private boolean mThreadRunningVideo = false;
    private int mLastSizeVideo = 0;
    private boolean mThreadRunningNews = false;
    private int mLastSizeNews = 0;
    /** The URLs of the requests in flight; a reply to any other is dropped. */
    private String mQueryUrlImage = null;
    private String mQueryUrlVideo = null;
    private String mQueryUrlNews = null;
    
    /**
     * Starts an image page request unless one is outstanding. The video and news runnables below
     * repeat these steps for their own fields.
     */
    private final Runnable mRunnableImage = new Runnable() {
        public void run() {
            if (!mThreadRunningImage) {
            	mThreadRunningImage = true;
            	mLastSizeImage = mEntriesImage.size();
            	queryJsonImage(aq, mKey, mIdxPageImage);
            }
        }
    };    

    private final Runnable mRunnableVideo = new Runnable() {
        public void run() {
            if (!mThreadRunningVideo) {
            	mThreadRunningVideo = true;
            	mLastSizeVideo = mEntriesVideo.size();
            	queryJsonVideo(aq, mKey, mIdxPageVideo);
            }
        }
    };    

    private final Runnable mRunnableNews = new Runnable() {
        public void run() {
            if (!mThreadRunningNews) {
            	mThreadRunningNews = true;
            	mLastSizeNews = mEntriesNews.size();
            	queryJsonNews(aq, mKey, mIdxPageNews);
            }
        }
    };    
    
    /**
     * Returns true only when the base check passes and the intent carries a non-null "SearchKey".
     * The query builders call equals on mKey, so they depend on it being set.
     */
    protected boolean readParams() {
    	// can be overwritten by child Activity 
    	if (super.readParams()) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mKey = bundle.getString("SearchKey");
                if (mKey != null) {
                	return true;
                }
            }
    	}
    	return false;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabgrid2);
        setupContentView(this);

        // Maps the inherited region to the hl language value, for example "jp" gives "ja". Any
        // other region keeps "en".
        if (region != null) {
        	if ("cn".equals(region)) {
        		mMarket = "cn";
        	} else if ("jp".equals(region)) {
        		mMarket = "ja";
        	} else if ("kr".equals(region)) {
        		mMarket = "ko";
        	}
        }
        
        TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
	    // setup() is required before addTab when the TabHost is found by id.
	    tabHost.setup();
	    
	    tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

	    TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
	    spec.setIndicator(createTabView("Images"));
	    spec.setContent(R.id.linearLayout1);
	    tabHost.addTab(spec);
	    
	    spec = tabHost.newTabSpec("tab2");
	    spec.setIndicator(createTabView("Videos"));
	    spec.setContent(R.id.linearLayout2);
	    tabHost.addTab(spec);
	    
	    spec = tabHost.newTabSpec("tab3");
	    spec.setIndicator(createTabView("News"));
	    spec.setContent(R.id.linearLayout3);
	    tabHost.addTab(spec);

	    // initialize		    
		SharedPreferences mySharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// With enableHD on, only the two largest sizes are requested; otherwise the four smaller
		// ones are.
		boolean enableHD = mySharedPrefs.getBoolean("enableHD", false);
		if (enableHD) {
			mRes = "xxlarge|huge";
		} else {
			mRes = "small|medium|large|xlarge";
		}
		mEntriesImage = new ArrayList<JSONObject>();
		mEntriesVideo = new ArrayList<JSONObject>();
		mEntriesNews = new ArrayList<JSONObject>();

		mPlaceholder =  
				BitmapFactory.decodeResource(getResources(), R.drawable.sync_logo);
		mNewsholder =  
				BitmapFactory.decodeResource(getResources(), R.drawable.news);
		// Every tab starts at page 0, so the first requests ask for results from offset 0.
		mIdxPageImage = 0;
		mIdxPageVideo = 0;
		mIdxPageNews = 0;
	    // Calling run() rather than start() executes each runnable directly on this thread. The
	    // three requests go out one after another, and their replies arrive later through the
	    // named callbacks.
	    new Thread(mRunnableImage).run();
	    new Thread(mRunnableVideo).run();
	    new Thread(mRunnableNews).run();
    }
    
    private View createTabView(final String text) {
        View view = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Appends the array's objects in order. An element that is not an object is logged and
     * skipped, so fewer than items.length entries can be added, and an empty array adds nothing.
     */
    private void updateJsonArrayList(ArrayList<JSONObject> list, final JSONArray items) {
		for (int k=0; k<items.length(); ++k) {
			try {
				JSONObject jo = items.getJSONObject(k);
				list.add(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	    	
    }

    /**
     * Builds one string per entry, with "" when "url" is missing, so index k still matches row k
     * and the position passed to the viewer.
     */
    private ArrayList<String> getUrlArrayImage(final ArrayList<JSONObject> entries) {
    	ArrayList<String> arrayUrl = new ArrayList<String>();
		
		for (int k=0; k<entries.size(); ++k) {
			JSONObject jo = entries.get(k);
			String url = jo.optString("url");
			arrayUrl.add(url);
		}
		
		return arrayUrl;
    }

    private ArrayList<String> getUrlArrayNews(final ArrayList<JSONObject> entries) {
    	ArrayList<String> arrayUrl = new ArrayList<String>();
		
		for (int k=0; k<entries.size(); ++k) {
			JSONObject jo = entries.get(k);
			String url = jo.optString("signedRedirectUrl");    			    			
			arrayUrl.add(url);
		}
		
		return arrayUrl;
    }

    /**
     * Serialises each entry in list order, parallel to getUrlArrayImage's result.
     */
    private ArrayList<String> getJsonStringArrayImage(final ArrayList<JSONObject> entries) {
    	ArrayList<String> arrayJsonString = new ArrayList<String>();
		
		for (int k=0; k<entries.size(); ++k) {
			JSONObject jo = entries.get(k);
			arrayJsonString.add(jo.toString());
		}
		
		return arrayJsonString;
    }

    /**
     * A null json means the request produced no object; that is only logged. A response without
     * responseData.results throws and is logged, leaving the list unchanged. Only the reply to the
     * request in flight counts; one that Refresh replaced is dropped.
     */
    public void jsonCallbackImage(String url, JSONObject json, AjaxStatus status) {
    	// The guard drops a reply that arrives while no image request is running, as well as one
    	// whose URL no longer matches the stored query.
    	if (!mThreadRunningImage || !url.equals(mQueryUrlImage)) return;
    	mThreadRunningImage = false;
    	if (json != null) {
    		try {
    			JSONObject responseData = json.getJSONObject("responseData");
    			JSONArray items = responseData.getJSONArray("results");
    		
    			updateJsonArrayList(mEntriesImage, items);
		    	// The list is rebuilt when this response added entries on top of the size recorded
		    	// before the request, a short last page included.
		    	if (mEntriesImage.size() > mLastSizeImage) {
		
			        @SuppressWarnings("unchecked")
					ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(this.getApplicationContext(), R.layout.item_image, mEntriesImage)  {
			        	
			        	@Override
			        	public View getView(int position, View convertView, ViewGroup parent) {
			        		if (convertView == null) 
			        			  convertView = getLayoutInflater().inflate(R.layout.item_image, null);
			        		JSONObject jo = getItem(position);
			        		
			        		AQuery aq = new AQuery(convertView);
			
			        		String tb = jo.optString("tbUrl");    			    			
			        		
			        		// When AQuery says to delay the fetch for this row, only the
			        		// placeholder is set. Otherwise the thumbnail at tbUrl is loaded with
			        		// memory and file caching, showing the placeholder until it fades in.
			        		if (aq.shouldDelay(convertView, parent, tb, 0)) {
			        			aq.id(R.id.image).image(mPlaceholder, 0.75f);
			        		} else {
			        			aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN, 0.75f);
			        		}
		
			        		return convertView;
		        		}
			        };
			        
			        aq.id(R.id.layoutView1).scrolled(new OnScrollListener() {
		
			        	@Override
			        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			        		
			        	}
		
			        	public void onScrollStateChanged(AbsListView view, int scrollState) {
			                switch (scrollState) {
			                case OnScrollListener.SCROLL_STATE_IDLE:
			                	// The next page is requested only when scrolling stops with the
			                	// last row visible and no page is loading. The page index is raised
			                	// first because the runnable reads it when it builds the query.
			                	if (!mThreadRunningImage && view.getLastVisiblePosition() == view.getCount() - 1) {
	            		    		mIdxPageImage += 1;
			    		    	    new Thread(mRunnableImage).run();
			                	}
			                    break;
			                }
			        	}
			        });
			        
			        aq.id(R.id.layoutView1).itemClicked(new OnItemClickListener() {
			
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The viewer receives the tapped position plus the URL and JSON lists
							// built from the same entries, so all three line up.
							Intent intent = new Intent(GoogleImageVideoNewsActivity.this, WebImageShowActivity.class);
							putParams(intent);
							intent.putExtra("position", position);
							intent.putExtra("urls", getUrlArrayImage(mEntriesImage));
							intent.putExtra("json", getJsonStringArrayImage(mEntriesImage));
							
							startActivity(intent);
						}
			        });
			        
			        aq.id(R.id.layoutView1).adapter(aa);
		        	// Scrolls to the first entry of the page just added. With one page loaded
		        	// before the request, that is position 8.
		        	aq.id(R.id.layoutView1).setSelection(mLastSizeImage);
		    	}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
			}
    	} else 
    		Log.e(TAG, "jsonCallback failed");
    	// A page that added nothing (a failed request or the end) is asked for again next time.
    	if (mEntriesImage.size() == mLastSizeImage && mIdxPageImage > 0) mIdxPageImage--;
    }    
    
    
    public void queryJsonImage(AQuery aq, String key, int idxPage) {
	    // For page 1 the URL carries rsz=8 and, further on, start=8.
	    String url="https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz="+mCount
	    		+"&safe=off&hl="+mMarket;
	    String months[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September",
	    	    "October", "November", "December"};

	    url += "&imgsz=" + mRes;
	    // "relevant" searches KEYBASE alone. "recent" adds the current year and English month
	    // name; any other key is encoded and appended.
	    if (key.equals("relevant"))
	    	url += "&q=" + KEYBASE;
	    else if (key.equals("recent"))
	    	url += "&q=" + KEYBASE + "+" + Calendar.getInstance().get(Calendar.YEAR)
	    			+ "+" + months[Calendar.getInstance().get(Calendar.MONTH)];
	    else
	    	url += "&q=" + KEYBASE + "+" + Uri.encode(key);
	    url += "&start="+Integer.toString(idxPage*mCount);
	    // userip is added only when the inherited ipAddr is set.
	    if (ipAddr != null)
	    	url += "&userip=" + ipAddr;
	    // The URL is stored before the request, so the callback can tell this reply from one
	    // issued before a Refresh.
	    mQueryUrlImage = url;
	    aq.ajax(url, JSONObject.class, this, "jsonCallbackImage");
    }

    public void jsonCallbackVideo(String url, JSONObject json, AjaxStatus status) {
    	// Follows the same steps as jsonCallbackImage, but with the video list, flag and view.
    	if (!mThreadRunningVideo || !url.equals(mQueryUrlVideo)) return;
    	mThreadRunningVideo = false;
    	if (json != null) {
    		try {
    			JSONObject responseData = json.getJSONObject("responseData");
    			JSONArray items = responseData.getJSONArray("results");
    		
    			updateJsonArrayList(mEntriesVideo, items);
		    	if (mEntriesVideo.size() > mLastSizeVideo) {
		
			        @SuppressWarnings("unchecked")
					ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(this.getApplicationContext(), R.layout.item_video, mEntriesVideo)  {
			        	
			        	@Override
			        	public View getView(int position, View convertView, ViewGroup parent) {
			        		if (convertView == null) 
			        			  convertView = getLayoutInflater().inflate(R.layout.item_video, null);
			        		JSONObject jo = getItem(position);
			        		
			        		AQuery aq = new AQuery(convertView);
			
			        		String tb = jo.optString("tbUrl");    			    			
			        		aq.id(R.id.title).text(jo.optString("title"));
			        		aq.getCachedImage(R.drawable.sync_logo);
			        		if (aq.shouldDelay(convertView, parent, tb, 0)) {
			        			aq.id(R.id.image).image(mPlaceholder, 0.75f);
			        		} else {
			        			aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN, 0.75f);
			        		}
		
			        		return convertView;
		        		}
			        };
			        
			        aq.id(R.id.layoutView2).scrolled(new OnScrollListener() {
		
			        	@Override
			        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			        		
			        	}
		
			        	public void onScrollStateChanged(AbsListView view, int scrollState) {
			                switch (scrollState) {
			                case OnScrollListener.SCROLL_STATE_IDLE:
			                	if (!mThreadRunningVideo && view.getLastVisiblePosition() == view.getCount() - 1) {
	            		    		mIdxPageVideo += 1;
			    		    	    new Thread(mRunnableVideo).run();
			                	}
			                    break;
			                }
			        	}
			        });
			        
			        aq.id(R.id.layoutView2).itemClicked(new OnItemClickListener() {
			
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							try {
								// Position indexes mEntriesVideo directly. A missing playUrl
								// throws, is logged, and opens nothing.
								JSONObject jo = mEntriesVideo.get(position);
								String url = jo.getString("playUrl");
								// drop everything from the first '&' on, if there is one
								int amp = url.indexOf("&");
								// indexOf returns -1 when there is no '&', and the whole URL is
								// kept.
								if (amp >= 0)
									url = url.substring(0, amp);
								
								// ACTION_VIEW hands the trimmed URL to whatever app handles it.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
			        });
			        
			        aq.id(R.id.layoutView2).adapter(aa);
		        	// Scrolls to the first row of the page just added, as in the image tab.
		        	aq.id(R.id.layoutView2).setSelection(mLastSizeVideo);
		    	}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
			}
    	} else 
    		Log.e(TAG, "jsonCallback failed");
    	// If page 3 brings no new entries, the index drops back to 2, and the next scroll to the
    	// end asks for page 3 again.
    	if (mEntriesVideo.size() == mLastSizeVideo && mIdxPageVideo > 0) mIdxPageVideo--;
    }    
    
    
    public void queryJsonVideo(AQuery aq, String key, int idxPage) {
	    // The video query has no safe or imgsz parameters. For "recent" it asks for date ordering
	    // with scoring=d rather than adding date words.
	    String url="https://ajax.googleapis.com/ajax/services/search/video?v=1.0&rsz="+mCount+"&hl="+mMarket;

	    if (key.equals("relevant"))
	    	url += "&q=" + KEYBASE;
	    else if (key.equals("recent"))
	    	url += "&q=" + KEYBASE + "&scoring=d";
	    else
	    	url += "&q=" + KEYBASE + "+" + Uri.encode(key);
	    url += "&start="+Integer.toString(idxPage*mCount);
	    if (ipAddr != null)
	    	url += "&userip=" + ipAddr;
	    mQueryUrlVideo = url;
	    aq.ajax(url, JSONObject.class, this, "jsonCallbackVideo");
    }
    
    public void jsonCallbackNews(String url, JSONObject json, AjaxStatus status) {
    	if (!mThreadRunningNews || !url.equals(mQueryUrlNews)) return;
    	mThreadRunningNews = false;
    	if (json != null) {
    		try {

    			JSONObject responseData = json.getJSONObject("responseData");
    			JSONArray items = responseData.getJSONArray("results");
		    	
    			updateJsonArrayList(mEntriesNews, items);
		    	if (mEntriesNews.size() > mLastSizeNews) {
				        @SuppressWarnings("unchecked")
						ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(this.getApplicationContext(), R.layout.item_news, mEntriesNews)  {
				        	
				        	@Override
				        	public View getView(int position, View convertView, ViewGroup parent) {
				        		if (convertView == null) 
				        			  convertView = getLayoutInflater().inflate(R.layout.item_news, null);
				        		JSONObject jo = getItem(position);
				        		
				        		AQuery aq = new AQuery(convertView);
				
				        		// Fields may hold HTML markup, which Html.fromHtml renders as
				        		// styled text. A missing field yields "" and an empty line.
				        		aq.id(R.id.title).text(Html.fromHtml(jo.optString("title")));
				        		aq.id(R.id.content).text(Html.fromHtml(jo.optString("content")));
				        		aq.id(R.id.location).text(Html.fromHtml(jo.optString("location")));
				        		aq.id(R.id.publisher).text(Html.fromHtml(jo.optString("publisher")));
				        		aq.id(R.id.publishedDate).text(Html.fromHtml(jo.optString("publishedDate")));
				        		JSONObject thumbnail = null;
				        		try {
				        			// getJSONObject throws when "image" is missing or not an
				        			// object. The exception is logged, thumbnail stays null, and
				        			// the check below shows mNewsholder.
				        			thumbnail = jo.getJSONObject("image");
					        		if (thumbnail != null) {
					        			String tb = thumbnail.optString("tbUrl");    			    			
					        			aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN, 0.75f);
					        		} else {
					        			aq.id(R.id.image).image(mNewsholder, 0.75f);
					        		}
				        		} catch (JSONException e) {
				        			e.printStackTrace();
								}
				        		
				        		if (thumbnail == null)
				        			aq.id(R.id.image).image(mNewsholder, 0.75f);
				        		
				        		return convertView;
			        		}
				        };
			        
				        aq.id(R.id.layoutView3).scrolled(new OnScrollListener() {
			
				        	@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				        		
				        	}
			
				        	public void onScrollStateChanged(AbsListView view, int scrollState) {
				                switch (scrollState) {
				                case OnScrollListener.SCROLL_STATE_IDLE:
				                	if (!mThreadRunningNews && view.getLastVisiblePosition() == view.getCount() - 1) {
		            		    		mIdxPageNews += 1;
				    		    	    new Thread(mRunnableNews).run();
				                	}
				                    break;
				                }
				        	}
				        });
				        
				        aq.id(R.id.layoutView3).itemClicked(new OnItemClickListener() {
				
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// The news viewer gets the position and the signedRedirectUrl of
								// every entry, with "" where that field is absent.
								Intent intent = new Intent(GoogleImageVideoNewsActivity.this, NewsActivity.class);
								putParams(intent);
								intent.putExtra("position", position);
								intent.putExtra("urls", getUrlArrayNews(mEntriesNews));
								
								startActivity(intent);
							}
				        });
				        
				        aq.id(R.id.layoutView3).adapter(aa);
			        	aq.id(R.id.layoutView3).setSelection(mLastSizeNews);
		    	}

	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		Log.e("news", "JSONException");
			}
    	} else 
    		Log.e(TAG, "jsonCallback failed");
    	// As with the other tabs, a page that added nothing is requested again on the next scroll
    	// to the end.
    	if (mEntriesNews.size() == mLastSizeNews && mIdxPageNews > 0) mIdxPageNews--;
    }    
    
    
    public void queryJsonNews(AQuery aq, String key, int idxPage) {
	    // Built like the video query, with the same "recent" ordering and the same paging.
	    String url="https://ajax.googleapis.com/ajax/services/search/news?v=1.0&rsz="+mCount+"&hl="+mMarket;

	    if (key.equals("relevant"))
	    	url += "&q=" + KEYBASE;
	    else if (key.equals("recent"))
	    	url += "&q=" + KEYBASE + "&scoring=d";
	    else
	    	url += "&q=" + KEYBASE + "+" + Uri.encode(key);
	    url += "&start="+Integer.toString(idxPage*mCount);
	    if (ipAddr != null)
	    	url += "&userip=" + ipAddr;
	    mQueryUrlNews = url;
	    aq.ajax(url, JSONObject.class, this, "jsonCallbackNews");
    }

    /**
     * Menu item ids: Refresh uses Menu.FIRST and Sharing the next id.
     */
    private final int REFRESH = Menu.FIRST;
    private final int SHARE = Menu.FIRST + 1;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds both items, but returns whatever the base class returned.
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, REFRESH, 0, "Refresh");
        menu.add(0, SHARE, 0, "Sharing");
        return result;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The base result is ignored, and this method returns true for every item.
    	super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) {
        
        	// Clearing the running flag lets the runnable send a new request at once. Its new
        	// stored URL makes the callback discard any older reply still on its way.
        	case REFRESH:
				TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
				// Tab indexes 0, 1 and 2 follow the order the tabs are added in onCreate: Images,
				// Videos, News. Refresh empties only the current tab's list and restarts it at
				// page 0, replacing any load still in flight.
				if (tabHost.getCurrentTab() == 0) {
					mEntriesImage.clear();
					// The adapter wraps this same list, so dataChanged redraws the view as empty
					// before the new page arrives.
					aq.id(R.id.layoutView1).dataChanged();
					mIdxPageImage = 0;
					mThreadRunningImage = false;
				    new Thread(mRunnableImage).run();
				} else if (tabHost.getCurrentTab() == 1) {
					mEntriesVideo.clear();
					aq.id(R.id.layoutView2).dataChanged();
					mIdxPageVideo = 0;
					mThreadRunningVideo = false;
				    new Thread(mRunnableVideo).run();
				} else if (tabHost.getCurrentTab() == 2) {
					mEntriesNews.clear();
					aq.id(R.id.layoutView3).dataChanged();
					mIdxPageNews = 0;
					mThreadRunningNews = false;
				    new Thread(mRunnableNews).run();
				}
				break;
			case SHARE:
				// shareApp is inherited and receives this activity.
				shareApp(this);
				break;
	    }
		return true;
    }	
}
