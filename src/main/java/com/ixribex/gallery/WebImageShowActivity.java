/*
 * Shows web images one at a time from a URL list passed in the launching intent, letting the user
 * step through them with buttons or horizontal flings and save or share the current one. Each
 * switch wraps mPosition around the list, reloads the image view through aq and records the web
 * view's scale as the zoom baseline that onFling compares against. saveImage downloads the current
 * URL asynchronously and writes the decoded bitmap under root, using mSaving so only one download
 * runs at a time.
 */
package com.ixribex.gallery;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixribex.BaseFlingActivity;
import com.ixribex.R;
import com.ixribex.utility.ImageIO;

import java.io.InputStream;
import java.util.ArrayList;

public class WebImageShowActivity extends BaseFlingActivity {
	
	
	//Input parameters
	private String mUrl;
	private ArrayList<String> mUrlArray = null;
	private ArrayList<String> mJsonStringArray = null;
	private int mPosition = 0;
	
	Thread mThread = null;
	
	private boolean mSaving = false;
	
	/**
	 * Holds the web view's scale read right after the current image load starts; onFling treats
	 * any larger scale as zoomed in. It stays 1.5 only until onCreate first loads an image.
	 */
	private float mImageScale = 1.5f;

	@Override
	protected boolean readParams() {
		if (super.readParams()) {
	        Bundle extras = getIntent().getExtras(); 
	        if (extras != null) {
	        	mPosition = extras.getInt("position");
	        	mUrlArray = extras.getStringArrayList("urls");
		        mJsonStringArray = extras.getStringArrayList("json");
		        // Both lists must be present for success, but mPosition is not checked against the
		        // list size here, so onCreate's get needs it to be in range.
		        if (mUrlArray!= null && mJsonStringArray!= null) {
		        	return true;
		        }
	        }
		}
		return false;	        
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webimageshow);

    	setupContentView(this);
        
        //Handling progress bar
        aq.id(R.id.progress).getProgressBar().setIndeterminate(true);

        //Handling the image
        mUrl = mUrlArray.get(mPosition);
        // This reading becomes the baseline scale that onFling uses to tell whether the user has
        // zoomed in.
        mImageScale = aq.id(R.id.imageView1).progress(R.id.progress).webImage(mUrl, true, true, 0).getWebView().getScale();
        
        //Handling buttons 
        aq.id(R.id.buttonSave).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonVibrate(10);
				saveImage();
			}});
        aq.id(R.id.imageButton1).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonVibrate(10);
				SwitchImageDec();
			}});
        aq.id(R.id.imageButton2).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonVibrate(10);
				SwitchImageInc();
			}});
        aq.id(R.id.buttonShare).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonVibrate(10);
				sharePhoto(WebImageShowActivity.this, mUrl);
			}});

        setButtonFocusChanged(findViewById(R.id.imageButton1));
        setButtonFocusChanged(findViewById(R.id.imageButton2));
        setButtonFocusChanged(findViewById(R.id.buttonShare));
        setButtonFocusChanged(findViewById(R.id.buttonSave));
        
        showInfo();
    }
    
    @Override
    public void onDestroy()
    {
         if(mThread!= null){
          mThread.interrupt();}  
         super.onDestroy();
    }
    
    private void showInfo() {
       	 boolean showInfo = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("showFlingInfo", true);

    	if (showInfo){
	        Toast.makeText(getApplicationContext(), "Fling left/right to switch images", Toast.LENGTH_LONG).show();
    	}    	

    	// Writing false after the check means the default of true shows the tip only until this
    	// commit succeeds.
    	showInfo = false;

        SharedPreferences.Editor prefsEdit = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
        prefsEdit.putBoolean("showFlingInfo", showInfo);
        prefsEdit.commit();
    }
	private void SwitchImageInc()
	{
		mPosition ++;
		// Wraps past the end, for example with 5 URLs, position 4 becomes 5 and then 5 % 5 = 0.
		mPosition = mPosition % mUrlArray.size();
		mUrl = mUrlArray.get(mPosition);
		mImageScale = aq.id(R.id.imageView1).progress(R.id.progress).webImage(mUrl, true, true, 0).getWebView().getScale();
	}
	
	private void SwitchImageDec()
	{
		mPosition--;
		// Adding the size before the modulo keeps the index non-negative, because Java's % keeps
		// the sign of a negative operand; with 5 URLs, 0 becomes -1, then 4, then 4 % 5 = 4.
		mPosition = mPosition + mUrlArray.size();
		mPosition = mPosition % mUrlArray.size();
		mUrl = mUrlArray.get(mPosition);
		mImageScale = aq.id(R.id.imageView1).progress(R.id.progress).webImage(mUrl, true, true, 0).getWebView().getScale();
	}

	private void saveImage(){		
		// The check uses the same name that the callback later saves under, so an image already
		// written is not downloaded again.
		if (!ImageIO.isFileExist(root, getImageNameFromUrl(mUrl))){
			if (!mSaving){
				// The flag is set before the asynchronous request starts and cleared at the end of
				// the callback, so a second tap in between only shows the waiting message.
				mSaving = true;
				aq.id(R.id.buttonSave).background(R.drawable.save_pressed);
				aq.ajax(mUrl, InputStream.class, new AjaxCallback<InputStream>() {
	
			        @Override
			        public void callback(String url, InputStream is, AjaxStatus status) {
			        	if(is!=null) {
	        				try{
								Bitmap bm = BitmapFactory.decodeStream(is);   
								if (bm!= null) {
									// Uses the callback's url rather than mUrl, so the saved name
									// matches the downloaded image even if the user switched
									// images meanwhile.
									ImageIO.saveFile(root, bm, getImageNameFromUrl(url), getApplicationContext());
			        				Toast.makeText(getApplicationContext(), "Saving successfully", Toast.LENGTH_SHORT).show();								
								}
								else {
			        				Toast.makeText(getApplicationContext(), "Saving failed", Toast.LENGTH_SHORT).show();
			        				Log.i(TAG, "unavailable");
								}
	        				}
	        				catch (Error e) {
		        				// Catching Error covers an OutOfMemoryError from decoding a large
		        				// bitmap, but any other Error gets the same message.
		        				Toast.makeText(getApplicationContext(), "Saving failed because of OutOfMemoryError", Toast.LENGTH_SHORT).show();
	        				}
			        	}
						else {
	        				Toast.makeText(getApplicationContext(), "Saving failed", Toast.LENGTH_SHORT).show();
						}
						// Runs on every path through the callback, so the button appearance and
						// the flag are always restored.
						aq.id(R.id.buttonSave).background(R.drawable.save);
						mSaving = false;
			        }		        		
				});
			}
			else {
				Toast.makeText(getApplicationContext(), "Waiting for previous saving task", Toast.LENGTH_SHORT).show();				
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "Image already exists, ignore this execution", Toast.LENGTH_SHORT).show();
		}		
	}
	
	private static String getImageNameFromUrl(String url){
		return url.substring(url.lastIndexOf("/"), url.length());
	}
	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
		{
			// Only switch images when the view is not zoomed in
			if (!(aq.id(R.id.imageView1).getWebView().getScale() > mImageScale))
				if (e1.getX() - e2.getX() > 200 && Math.abs(velocityX) > 200) {
					SwitchImageInc();
				} else if (e2.getX() - e1.getX() > 200 && Math.abs(velocityX) > 200) {
					SwitchImageDec();
				}
		  return false;
		}
    
}
