package com.ixribex.gallery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixribex.BaseActivity;
import com.ixribex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows Google image search results for the key from the intent as a paged grid. It loads mCount
 * results per page and fetches the next page when the list is scrolled to the bottom.
 */
public class GoogleImageActivity extends BaseActivity {

    private ArrayList<JSONObject> mEntries = null;
    private int mIdxPage = 0;  // Base 0
    private int mCount = 8;
    private Bitmap mPlaceholder = null;
    private String mMarket = "en";

    /**
     * Guards against overlapping page loads. It is set before a query and cleared when the reply to
     * that query arrives, whatever it holds.
     */
    private boolean mThreadRunning = false;
    /**
     * Entry count before the current request, used to tell whether the response added entries.
     */
    private int mLastSize = 0;
    /** The URL of the request in flight; a reply to any other is dropped. */
    private String mQueryUrl = null;

    private String mKey;
    private String mRes;

    @Override
    protected boolean readParams() {
        if (super.readParams()) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mKey = extras.getString("SearchKey");
                if (mKey != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.piclist2c);

        setupContentView(this);

        // Regions other than cn, jp and kr keep the default "en" language.
        if (region != null) {
            if ("cn".equals(region)) {
                mMarket = "zh-CN";
            } else if ("jp".equals(region)) {
                mMarket = "ja";
            } else if ("kr".equals(region)) {
                mMarket = "ko";
            }
        }
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        final boolean enableHD = settings.getBoolean("enableHD", false);
        if (enableHD) {
            // Pipe-separated size classes sent as imgsz.
            mRes = "xxlarge|huge";
        } else {
            mRes = "small|medium|large|xlarge";
        }

        mEntries = new ArrayList<JSONObject>();

        mPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.sync_logo);

        mIdxPage = 0;
        // Calling run() executes the runnable on the current thread and starts no new thread. The
        // request itself is asynchronous through AQuery.
        new Thread(mRunnableDownload).run();
    }

    private final Runnable mRunnableDownload = new Runnable() {
        public void run() {
            if (!mThreadRunning) {
                mThreadRunning = true;
                mLastSize = mEntries.size();
                queryJsonGoogle(aq, mKey, mIdxPage);
            }
        }
    };

    /**
     * A malformed item is logged and skipped, which leaves the page short.
     */
    private void updateJsonArrayList(final JSONArray items) {
        for (int k = 0; k < items.length(); k++) {
            try {
                mEntries.add(items.getJSONObject(k));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<String> getUrlArray(final ArrayList<JSONObject> entries) {
        final ArrayList<String> arrayUrl = new ArrayList<String>();
        for (int k = 0; k < entries.size(); k++) {
            arrayUrl.add(entries.get(k).optString("url"));
        }
        return arrayUrl;
    }

    private ArrayList<String> getJsonStringArray(final ArrayList<JSONObject> entries) {
        final ArrayList<String> arrayJsonString = new ArrayList<String>();
        for (int k = 0; k < entries.size(); k++) {
            arrayJsonString.add(entries.get(k).toString());
        }
        return arrayJsonString;
    }

    /**
     * AQuery callback, found by the method name passed to ajax(). It must stay public with this
     * signature.
     */
    public void jsonCallback(final String url, final JSONObject json, final AjaxStatus status) {
        // Only the reply to the request in flight counts; one that Refresh replaced is dropped.
        if (!mThreadRunning || !url.equals(mQueryUrl)) return;
        mThreadRunning = false;
        if (json!=null) {
            try {
                final JSONArray items = json.getJSONObject("responseData").getJSONArray("results");
                updateJsonArrayList(items);
                // A page that added results rebuilds the list, a short last page included.
                if (mEntries.size() > mLastSize) {
                    // The adapter wraps mEntries itself, so it reflects every later append and the
                    // clear on refresh.
                    final ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(getApplicationContext(), R.layout.item, mEntries) {
                        @Override
                        public View getView(final int position, View convertView, final ViewGroup parent) {
                            if (convertView == null) {
                                convertView = getLayoutInflater().inflate(R.layout.item, null);
                            }

                            final JSONObject jo = getItem(position);
                            final AQuery aq = new AQuery(convertView);

                            final String tb = jo.optString("tbUrl");
                            // While the list is moving fast, AQuery defers the network fetch and
                            // the placeholder is shown instead.
                            if (aq.shouldDelay(convertView, parent, tb, 0)) {
                              aq.id(R.id.image).image(mPlaceholder, 0.75f);
                            } else {
                              aq.id(R.id.image).image(tb, true, true, 0, 0, mPlaceholder, AQuery.FADE_IN_NETWORK, 0.75f);
                            }
                            return convertView;
                        }
                    };
                    aq.id(R.id.layoutView1).scrolled(new AbsListView.OnScrollListener() {
                        public void onScroll(final AbsListView view, 
                                final int firstVisibleItem, final int visibleItemCount, 
                                final int totalItemCount) { }
                        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                            switch (scrollState) {
                            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                // Idle with the last item visible means the bottom was reached, so
                                // the next page is requested, unless one is still loading.
                                if (!mThreadRunning && view.getLastVisiblePosition() == view.getCount() - 1) {
                                    // Reach the bottom
                                    mIdxPage++;
                                    new Thread(mRunnableDownload).run();
                                }
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                break;
                            }
                        }
                    });
                    aq.id(R.id.layoutView1).itemClicked(new AdapterView.OnItemClickListener() {
                        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                            final Intent it = new Intent(GoogleImageActivity.this, WebImageShowActivity.class);
                            putParams(it);
                            it.putExtra("position", position);
                            // URLs and raw JSON are passed as parallel lists indexed by the
                            // clicked position.
                            it.putExtra("urls", getUrlArray(mEntries));
                            it.putExtra("json", getJsonStringArray(mEntries));
                            startActivity(it);
                        }
                    });
                    aq.id(R.id.layoutView1).adapter(aa);
                    // Scrolls to the first item of the page just added. For example, 8 entries
                    // before the request select position 8.
                    aq.id(R.id.layoutView1).setSelection(mLastSize);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "jsonCallback failed");
        }
        // A page that added nothing (a failed request or the end) is asked for again next time.
        if (mEntries.size() == mLastSize && mIdxPage > 0) mIdxPage--;
    }

    public void queryJsonGoogle(final AQuery aq, final String key, final int start) {
        // rsz=8 fixes the page size in the URL. mCount must stay equal to it, because the
        // offset of the next page steps by mCount.
        String url = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=8&as_filetype=jpg&safe=off";
        url += "&imgsz=";
        url += mRes;
        url += "&q=";
        url += KEYBASE + "+" + Uri.encode(key);
        url += "&start=";
        // Offset is page index times page size, so page 2 with 8 per page starts at result 16.
        url += Integer.toString(start * mCount);
        url += "&hl=";
        url += mMarket;
        // The userip parameter is added only when an address is known.
        if (ipAddr != null) {
            url += "&userip=";
            url += ipAddr;
        }
        mQueryUrl = url;
        aq.ajax(url, JSONObject.class, this, "jsonCallback");
    }

    private final int REFRESH = 1;
    private final int SHARE = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, REFRESH, 0, "Refresh");
        menu.add(0, SHARE, 0, "Sharing");
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
        // Drops all entries and reloads from page 0, replacing any load still in flight.
        case REFRESH:
            mEntries.clear();
            aq.id(R.id.layoutView1).dataChanged();
            mIdxPage = 0;
            mThreadRunning = false;
            new Thread(mRunnableDownload).run();
            break;
        case SHARE:
            shareApp(this);
            break;
        }
        return true;
    }
}
