/*
 * Shows one image at a time from a list of URLs passed in the intent, with a parallel list of text
 * that a button shows for the current image. readParams fills both lists and the starting index,
 * and onCreate loads that image through AQuery. Flings move the shared mPosition forward or back
 * with wrap-around and reload the view. mUrl holds the URL last loaded, which saveImage and the
 * long-press share both read.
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

import com.androidquery.AQuery;
import com.ixribex.BaseFlingActivity;
import com.ixribex.R;
import com.ixribex.utility.ImageIO;

import java.util.ArrayList;

public class ImageShowActivity extends BaseFlingActivity {
    
	private String mUrl;
	private ArrayList<String> mUrlArray = null;
	private ArrayList<String> mJsonStringArray = null;	
	private int mPosition = 0;
	Thread mThread = null;
	
    @Override
    protected boolean readParams() {
    	// Returns true only if the base check passes, extras exist and both lists are present; a
    	// missing "position" reads as 0.
    	if(super.readParams()==true){
    		final Bundle extras = getIntent().getExtras();
        	if(extras != null) {
        		mPosition = extras.getInt("position");
        		mUrlArray = extras.getStringArrayList("urls");
        		mJsonStringArray = extras.getStringArrayList("json");
        		if(mUrlArray!=null && mJsonStringArray!=null)
        			return true;
        	}
    	}
    	return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageshow);
        setupContentView(this);         
        
        // Assumes mPosition is a valid index; the arguments ask AQuery for memory and file caching
        // and for the unavailable drawable if loading fails.
        mUrl = mUrlArray.get(mPosition);
        aq.id(R.id.imageView1).progress(R.id.progress).image(mUrl,true,true,0,R.drawable.unavailable);
   
        aq.id(R.id.button1).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	// Reads the same index as the image, so the two lists must line up one to one.
            	Toast.makeText(getApplicationContext(), mJsonStringArray.get(mPosition), Toast.LENGTH_SHORT).show();
            }
        });
        
        aq.id(R.id.button2).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	saveImage();
            }
        });
        
        showInfo();
    }
    
	@Override
	public void onDestroy(){
		if(mThread!=null)
			mThread.interrupt();
		super.onDestroy();
	}     

	private void showInfo(){		
		// Defaults to true, so the hint appears on first run; false is written back on every path,
		// so it shows only once.
		boolean first_time = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("showFlingInfo", true);
		if(first_time){
			Toast.makeText(getApplicationContext(), "Fling left/right to switch images. Long press to share photos", Toast.LENGTH_LONG).show();
			first_time = false;
		}
		
		SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
		editor.putBoolean("showFlingInfo", first_time);
		editor.commit();
	}
    
    private void SwitchImageInc(){
    	mPosition++;
    	// Wraps past the end: with 5 URLs, 4 becomes 5 and then 0. The list must not be empty,
    	// since % by zero throws.
    	mPosition %= mUrlArray.size();

        mUrl = mUrlArray.get(mPosition);
        aq.id(R.id.imageView1).progress(R.id.progress).image(mUrl,true,true,0,R.drawable.unavailable);
    }
    
    private void SwitchImageDec(){
    	mPosition--;
    	// Adding the size before % keeps the index non-negative: with 5 URLs, 0 becomes -1, then
    	// 4, then 4.
    	mPosition += mUrlArray.size();
    	mPosition %= mUrlArray.size();

        mUrl = mUrlArray.get(mPosition);
        aq.id(R.id.imageView1).progress(R.id.progress).image(mUrl,true,true,0,R.drawable.unavailable); 
    }
    
    private void saveImage(){
		Bitmap bitmap = aq.getCachedImage(mUrl);
   		if(bitmap!=null){
   			// A null bitmap means the image is not in the cache yet. sameAs compares pixels, which
   			// catches the case where the fallback drawable was shown instead of the real image.
   			if(bitmap.sameAs(BitmapFactory.decodeResource(getResources(), R.drawable.unavailable))){
   				Toast.makeText(getApplicationContext(), "Saving failed", Toast.LENGTH_SHORT).show();
   				Log.i(TAG, "unavailable");
   			}
   			else{
   				ImageIO.saveFile(root, bitmap, getImageNameFromUrl(mUrl), getApplicationContext());
   				Toast.makeText(getApplicationContext(), "Saving successfully", Toast.LENGTH_SHORT).show();
   			}
   		}
   		else{
			Toast.makeText(getApplicationContext(), "Loading incomplete", Toast.LENGTH_SHORT).show();
   		}
    }
    
	private static String getImageNameFromUrl(String url){    	
		return url.substring(url.lastIndexOf("/"), url.length());    	
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward drag of more than 200 pixels with horizontal speed above 200 goes to the next
		// image, and the mirror case goes back. Returning false leaves the event unconsumed.
		if (e1.getX() - e2.getX() > 200 && Math.abs(velocityX) > 200) {
			SwitchImageInc();
		} else if (e2.getX() - e1.getX() > 200 && Math.abs(velocityX) > 200) {
			SwitchImageDec();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		sharePhoto(this, mUrl);
	}
}
