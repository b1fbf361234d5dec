/*
 * Fetches image search result pages from Baidu for the search key taken from the intent extras and
 * pages through the found images in a web image view. queryJsonBaidu builds and sends the request;
 * jsonCallbackBaidu cuts the embedded imgdata JSON out of the returned HTML, appends entries of
 * the wanted resolution class to mEntries, and shows the first new one. mPosition indexes
 * mEntries, and mIdxImage is the raw result offset sent with each page request. Flings and the
 * arrow buttons move mPosition, and reaching the last loaded entry requests the next page.
 * mThreadRunning and mSaving allow only one fetch and one save at a time.
 */
package com.ixribex.gallery;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixribex.BaseFlingActivity;
import com.ixribex.R;
import com.ixribex.utility.ImageIO;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduImageActivity extends BaseFlingActivity
{
	/**
	 * Holds only the entries whose HD class equals mEnableHD, in the order they arrived.
	 */
	private ArrayList<JSONObject> mEntries = null;
	/**
	 * Counts every raw result received so far, including filtered-out ones, and is sent as the pn
	 * offset of the next page request.
	 */
	private int mIdxImage = 0;
	private String mUrl,mKey,mRes;
	private boolean mThreadRunning = false;
	private int mPosition = 0;
	private boolean mSaving = false;
	
	private boolean mEnableHD = true; //default to high resolution
	
	/**
	 * The web view's scale right after the current image loaded; onFling compares the live scale
	 * against it to detect zooming.
	 */
	private float mImageScale = 1.5f;
	
	private final Runnable mRunnableDownload = new Runnable()
	{
		public void run()
		{
			// Blocks a second query until the reply to the previous one has arrived, whatever it
			// holds.
			if (mThreadRunning == false)
			{
				mThreadRunning = true;
		        queryJsonBaidu(aq,mKey,mIdxImage);
			}
		}
	};
    
	@Override
	protected boolean readParams()
	{
		if (super.readParams() == false) return false;		
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) return false;
			
		// A missing "SearchKey" extra makes readParams fail.
		mKey = extras.getString("SearchKey"); 
		if (mKey == null) return false;  
		
		return true;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webimageshow);
        setupContentView(this);
        
        //Read preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
        // The stored preference replaces the field's initial value and defaults to false, so
        // standard-resolution entries are kept unless enableHD is set.
        mEnableHD      = prefs.getBoolean("enableHD", false);        
        
        mEntries = new ArrayList<JSONObject>();

        mIdxImage = 0;
        (new Thread(mRunnableDownload)).run();

        aq.id(R.id.buttonSave).clicked(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				saveImage();
			}
		});	
        
		// imageButton1 steps back and imageButton2 steps forward through the loaded entries.
		aq.id(R.id.imageButton1).clicked(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				SwitchImageDec();
			}
		});	

		aq.id(R.id.imageButton2).clicked(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				SwitchImageInc();
			}
		});				
        
        showInfo();        
    };    

    private void updateJsonArrayList(JSONArray jsonImages)
    {   	    	
    	// A raw entry that fails to parse is logged and skipped, and the rest of the page is still
    	// processed.
    	for (int i=0;i<jsonImages.length();i++)
    	{
    		try
			{
				if (getHDTypeByPosition(jsonImages.getJSONObject(i))==mEnableHD)
				{
					mEntries.add(jsonImages.getJSONObject(i));	
				}
		    	
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}    	
    }

    private String getUrlByPosition(int index)
    {
    	String url = null;

    	if (index >= 0 && index < mEntries.size())
    	{
    		url = mEntries.get(index).opt("objURL").toString();	
		}    	
    	
    	return url; 
    }    
    
    private boolean getHDTypeByPosition(JSONObject entry)
    {
    	boolean HDtype = false;
    	
    	if (entry != null)
    	{
    		int height = entry.optInt("height");
    		int width = entry.optInt("width");

    		// For example, 800x600 gives 480000 and counts as HD, while 640x480 gives 307200 and
    		// does not; missing dimensions read as 0, so such an entry is never HD.
    		HDtype = ((height*width) > 400000);    			    		
    	}
    	
    	return HDtype;    	
    }       
 
    public void jsonCallbackBaidu(String url, String html, AjaxStatus status) 
    {   
    	// Cleared before any parsing so that a failed or empty reply does not block later page
    	// fetches.
    	mThreadRunning = false;
    	if (html != null)
    	{
        	int istart = html.indexOf("<script>var imgdata = {\"queryEnc\":");
        	int iend = html.indexOf("]};",istart);
        	if ((istart != -1)&&(iend != -1))
	    	{
		    	// Skips "<script>var imgdata = " so the substring starts at the opening brace of the
		    	// JSON object.
		    	istart += "<script>var imgdata = ".length();
		    	// Adding 2 keeps "]}" and drops the ";", so the substring ends at the object's
		    	// closing brace.
		    	iend += 2;
		    	html = html.substring(istart, iend);
		    	
		    	JSONObject jobj;	
				
		    	JSONArray jsonImages = null;
		    	
				try 
				{
					jobj = new JSONObject(html);
					jsonImages = jobj.getJSONArray("data");
				
			    	// Points at the first entry of the batch about to be appended. If nothing is
			    	// kept, the URL below is null and the shown image stays.
			    	mPosition = mEntries.size();
			    	updateJsonArrayList(jsonImages);
			    	// Advances by the raw page length, not by the kept count, so the next request
			    	// continues after this whole page.
			    	mIdxImage += jsonImages.length();
			    	
					mUrl = getUrlByPosition(mPosition);
					
			        // The scale is read once the image is loaded into the web view, so a later
			        // zoom can be told apart.
			        if (mUrl != null)
			        	mImageScale = aq.id(R.id.imageView1).progress(R.id.progress).webImage(mUrl, true, true, 0).getWebView().getScale();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					Log.e(TAG, "str2json failed");
				}	
	    	}
	    	else
	    	{
	    		Log.e(TAG, "start position not found");
	    	}
    	}
    	else
    	{
    		Log.e(TAG, "html failed");
    	}
        
    }
    
    public void queryJsonBaidu(AQuery aq,String strQuery,int pn)
    {    	
    	String res = "width=&height=";
    	
    	String url ="http://image.baidu.com/i?tn=baiduimage&istype=2&word=";
    	
    	// KEYBASE is prefixed to every query; if GBK encoding fails, the unencoded text is used.
    	strQuery = KEYBASE + strQuery;
    	try 
    	{
			strQuery = URLEncoder.encode(strQuery,"GBK");
    	}
    	catch (UnsupportedEncodingException e) 
    	{
			e.printStackTrace();
		}
    	
    	url += strQuery;

    	// The offset is read from mIdxImage.
    	url += "&pn=" + Integer.toString(mIdxImage);
    	url += "&" + res;
    	

		AjaxCallback<String> cb = new AjaxCallback<String>();
		// AQuery calls jsonCallbackBaidu by name on this activity, so renaming that method breaks
		// the reply handling.
		cb.url(url).type(String.class).weakHandler(this,"jsonCallbackBaidu");

		cb.header("Referer", "http://image.baidu.com/");

		Log.e(TAG,url);
		aq.ajax(url, String.class, cb);
    }
    
   
    
    private void showInfo()
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
        boolean showFlingInfo = prefs.getBoolean("showFlingInfo", true);  	
    	// The hint is shown on the first launch only, because the flag is stored as false right
    	// after.
    	if (showFlingInfo)
    	{
    		Toast.makeText(getApplicationContext(), "左/右滑动切换图片", Toast.LENGTH_LONG).show(); 
    	}    	
    	showFlingInfo = false;
    	
		SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
		editor.putBoolean("showFlingInfo", showFlingInfo);
		editor.commit();
    }
    
    private void SwitchImageInc()
    {
	   	// For example, with 5 entries at position 4, stepping forward gives 5, which is clamped
	   	// back to 4; since 4 equals size-1, another page is requested, and mThreadRunning drops
	   	// that request while one is already pending.
	   	mPosition++;
	   	// Clamps the position at the last loaded entry, or -1 while none is loaded.
	   	if (mPosition >= mEntries.size()) mPosition = mEntries.size()-1;
	   	
	   	mUrl = getUrlByPosition(mPosition);
	   	
        if (mUrl != null)
        	mImageScale = aq.id(R.id.imageView1).progress(R.id.progress).webImage(mUrl,true, true, 0).getWebView().getScale();
        
        // fetch the next page when the last loaded image is reached
        if (mPosition == (mEntries.size()-1))
        {
        	(new Thread(mRunnableDownload)).run();	   	
        }
    }

    private void SwitchImageDec()
    {
	   	// At position 0, stepping back gives -1, which is reset to 0, and a toast says the first
	   	// image is reached.
	   	mPosition--;
	   	if (mPosition >= 0)
	   	{
	   		mUrl = getUrlByPosition(mPosition);
   	
   	        mImageScale = aq.id(R.id.imageView1).progress(R.id.progress).webImage(mUrl,true, true, 0).getWebView().getScale();

	    }
	   	else
	   	{
	   		mPosition = 0;
	   		Toast.makeText(getApplicationContext(), "已经到达第一张图片！", Toast.LENGTH_LONG).show(); 
	   	}
    }
    
    public void callbackSaveImage(String url, InputStream is, AjaxStatus status) 
    {
    	// A null stream and an undecodable stream both report failure.
    	if (is != null)
    	{
   	        Bitmap bmp = BitmapFactory.decodeStream(is);   	        
   	        
   	        if (bmp != null)
   	        {
   	   	        // The file goes under root, named after the last path segment of the URL.
   	   	        ImageIO.saveFile(
   	   	        		root, 
   	   	        		bmp, 
   	   	        		getImageNameFromUrl(url),
   	   	        		getApplicationContext()
   	   	        		);    	        
   	        	Toast.makeText(getApplicationContext(), "Saving successfully", Toast.LENGTH_SHORT).show();   	        	
   	        }
   	        else
   	        {
   	        	Toast.makeText(getApplicationContext(), "Saving failed", Toast.LENGTH_SHORT).show();
   	        	Log.i(TAG,"unavailable");
   	        }
    	}
    	else
    	{
    		Toast.makeText(getApplicationContext(), "Saving failed", Toast.LENGTH_SHORT).show();   	 
    	}
   
    	// Cleared on every outcome, so a later save can start.
    	mSaving = false;
    }
    
    private void saveImage()
    {
    	// Does nothing while no image is shown, or if a file with this name already exists.
    	if (mUrl != null && !ImageIO.isFileExist(root, getImageNameFromUrl(mUrl)))
   	  	{
	    	// Only one download-and-save runs at a time.
	    	if (!mSaving)
	    	{
		    	mSaving = true;
		    	
				AjaxCallback<InputStream> cb = new AjaxCallback<InputStream>();
				
				// The URL is cut at its first space, if there is one.
				String url = mUrl.substring(0, (mUrl.indexOf(" ")==-1)? mUrl.length() : mUrl.indexOf(" "));  	  
				
				cb.url(url).type(InputStream.class).weakHandler(this, "callbackSaveImage");
				
				// The current entry's source page is sent as Referer, also cut at its first space.
				String refer = mEntries.get(mPosition).optString("fromURL");
				
				if (refer!=null) 
				{
					refer = refer.substring(0, (refer.indexOf(" ")==-1)? refer.length() : refer.indexOf(" "));
				}
				cb.header("Referer", refer);		        
				aq.progress(R.id.progress).ajax(url, InputStream.class, cb);	 
	    	}    	    	
	    	else
	    	{
	    		Toast.makeText(getApplicationContext(), "等待上一个保存任务完毕", Toast.LENGTH_SHORT).show();	      		
	    	}
    	}
    }

    private static String getImageNameFromUrl(String url)
    {
	    return url.substring(url.lastIndexOf("/"), url.length());
    }    
    
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		// no switching while the image is zoomed in
   		if (aq.id(R.id.imageView1).getWebView().getScale() > mImageScale) return false;

   		// A swipe needs more than 200 pixels of horizontal travel and a horizontal speed over 200;
   		// right-to-left goes forward and left-to-right goes back. The event is never reported as
   		// consumed.
   		if (e1.getX() - e2.getX() > 200 && Math.abs(velocityX) > 200)
		{
		    SwitchImageInc();			
		}
		else if (e2.getX() - e1.getX() > 200 && Math.abs(velocityX) > 200)
		{
		    SwitchImageDec();						
		}
		
		return false;
	}
    
    private final int SHARE = Menu.FIRST;   
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
	    boolean result = super.onCreateOptionsMenu(menu);
	    
	    menu.add(0, SHARE, 0, "Share");
	    
	    return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);

        switch (item.getItemId()) 
        {
	        // Shares the URL of the image currently shown.
	        case SHARE:
	        {
	        	sharePhotoChinese(BaiduImageActivity.this,mUrl);
	        	break;
	        }
	    }
    
        // Every item, handled or not, is reported as consumed.
        return true;
    }
	
}
