/*
 * Full-screen viewer for the .jpg images listed by ImageIO under root, with fling gestures to step
 * through them and a confirmed delete. updateFileList builds mFileArray, and mPosition indexes
 * into it; every step wraps modulo the list size so the index stays in range. Deleting removes the
 * file, rebuilds the list and shows the image now at the old position, or a placeholder when none
 * remain. A hint about flinging appears only on the first visit, tracked in shared preferences.
 */
package com.ixribex.wallpaper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixribex.BaseFlingActivity;
import com.ixribex.R;
import com.ixribex.utility.ImageIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseFlingActivity {
    private static final int DIALOG_DELETE_IMAGE = 0;
    
	private static final String SHARED_PREFS_NAME = "com.ixribex.WallpaperService";
	
	private ArrayList<File> mFileArray = null;
	private int mPosition = 0;
	private File mFile;

    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        
        switch(id) {
        case DIALOG_DELETE_IMAGE:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle("Confirm to delete this image?");
            builder.setPositiveButton("OK", 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	/* User clicked OK, delete the current image */
                    	if (mFile != null) {
                    		// The position is kept across the rebuild so the next image moves into
                    		// the deleted one's slot.
                    		int lastPos = mPosition;
                    		mFile.delete();
                    		
                    		/* update list */
                    		updateFileList();
                    		mPosition = lastPos;
                			
                			if (mFileArray.size() > 0) {
                				// Wraps past the end: deleting the last of four images (position
                				// 3) leaves three, and 3 % 3 = 0 shows the first one.
                				mPosition %= mFileArray.size();
        	        			mFile = mFileArray.get(mPosition);
        	        			if (mFile != null)
        	        				aq.id(R.id.imageView1).progress(R.id.progress).image(mFile, 0);
        	        			else
        	        				aq.id(R.id.imageView1).progress(R.id.progress).image(R.drawable.no_image_available);
                			} else {
	        					aq.id(R.id.imageView1).progress(R.id.progress).image(R.drawable.no_image_available);
                			}
                    	}
                    }
                });
            builder.setNegativeButton("CANCEL", 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                });
            
            dialog = builder.create();
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        
        setupContentView(this);
        
		aq.id(R.id.button1).clicked(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		   		buttonVibrate(10L);
	    		// The delete dialog is offered only when at least one image is listed.
	    		if (mFileArray.size() > 0)
	    			showDialog(DIALOG_DELETE_IMAGE);
		    }
		});
		
		// An unreadable list and an empty list both close the screen with the same message.
		if (updateFileList()) {
			if (mFileArray.size() > 0) {
				mPosition = 0;
				mFile = mFileArray.get(mPosition);
				aq.id(R.id.imageView1).progress(R.id.progress).image(mFile, 0);
			} else {
				Toast.makeText(getApplicationContext(), "No saved images", Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(getApplicationContext(), "No saved images", Toast.LENGTH_LONG).show();
			finish();
		}
		
		showInfo();
    }
    
    private boolean updateFileList() {
		// Paths are built by joining the public DCIM directory, root and the listed name as plain
		// strings, so any separators must come from root and the names.
		File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		List<String> fileList = ImageIO.retrieveImageList(root);
		if (fileList != null) {
			mFileArray = new ArrayList<File>();
			for (int k = 0; k < fileList.size(); k++) {
				// Keeps names that contain .jpg anywhere, not only those that end with it.
				if (fileList.get(k).contains(".jpg"))
					mFileArray.add(new File(dcimFile + root + fileList.get(k)));
			}
			
			return true;
		} else {
			return false;
		}
    }

    private void showInfo() {
    	/* use shared preference to store status */
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);  
    	// The flag defaults to true, so the hint appears until the flag has been written once.
    	boolean showFlingInfo = settings.getBoolean("showFlingInfo", true);

    	/* show hints */
    	if (showFlingInfo)
    		Toast.makeText(getApplicationContext(), "Fling left/right to switch images", Toast.LENGTH_LONG).show();

    	// The flag is cleared on every call, so the hint shows on the first visit only.
    	showFlingInfo = false;
        /* update shared preference to store status */
        SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("showFlingInfo", showFlingInfo);
        editor.commit();
    }
    
    private void SwitchImageInc() {
    	if (mFileArray == null || mFileArray.size() == 0)
    		return;
    	mPosition++;
		mPosition %= mFileArray.size();
		mFile = mFileArray.get(mPosition);

		aq.id(R.id.imageView1).progress(R.id.progress).image(mFile, 0);
    }
    
    private void SwitchImageDec() {
    	if (mFileArray == null || mFileArray.size() == 0)
    		return;
    	mPosition--;
		// Adding the size before the modulo keeps the index non-negative: from 0 with three
		// images, -1 + 3 = 2 and 2 % 3 = 2, which is the last image.
		mPosition += mFileArray.size();
		mPosition %= mFileArray.size();
		mFile = mFileArray.get(mPosition);

		aq.id(R.id.imageView1).progress(R.id.progress).image(mFile, 0);
    }
    
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.e(TAG, "fling");
		// A fling counts only when the finger travels more than 200 pixels horizontally and the
		// horizontal speed is above 200. Right-to-left moves forward and left-to-right moves back.
		if (e1.getX() - e2.getX() > 200 && Math.abs(velocityX) > 200) {
			SwitchImageInc();
        } else if (e2.getX() - e1.getX() > 200 && Math.abs(velocityX) > 200) {
        	SwitchImageDec();
        }
		
		// Returning false leaves the event unconsumed.
		return false;
	}
}
