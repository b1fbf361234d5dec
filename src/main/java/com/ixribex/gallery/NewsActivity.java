/*
 * Shows web pages one at a time in a WebView. Two buttons step through the URL list with
 * wrap-around, and a third shares the current page's link. readParams supplies the list and
 * starting index. onCreate wires the buttons, sets up the WebView with a progress bar driven by
 * its load callbacks, and loads the first URL. mUrl holds the URL last loaded, which sharing
 * reads.
 */
package com.ixribex.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixribex.BaseActivity;
import com.ixribex.R;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity {
	
	private ArrayList<String> mUrlArray = null;
	private int mPosition = 0;
	private String mUrl = null;
	WebView mWebview;
    ProgressBar mProgressBar;

    @Override
    protected boolean readParams() {
    	if(super.readParams()==true){
    		final Bundle extras = getIntent().getExtras();
        	if(extras != null) {
        		// A missing "position" reads as 0; only the URL list is required.
        		mPosition = extras.getInt("position");
        		mUrlArray = extras.getStringArrayList("urls");
        		if(mUrlArray!=null)
        			return true;
        	}
    	}
    	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        setupContentView(this);        
        
        aq.id(R.id.imageButton1).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	buttonVibrate(10L);
            	SwitchNewsInc();
            }
        });
        
        aq.id(R.id.imageButton2).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	buttonVibrate(10L);
            	SwitchNewsDec();
            }
        });        
        
        aq.id(R.id.buttonShare).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	buttonVibrate(10L);
            	shareLink(NewsActivity.this, mUrl);
            }
        });

        setButtonFocusChanged(findViewById(R.id.imageButton1));
        setButtonFocusChanged(findViewById(R.id.imageButton2));
        setButtonFocusChanged(findViewById(R.id.buttonShare));
        
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);        
        // WebChromeClient reports progress from 0 to 100, which matches this maximum.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        
        mUrl = mUrlArray.get(mPosition);
        // A null entry shows a toast and closes the activity, and the WebView is then never
        // configured.
        if(mUrl!=null){
            mWebview = (WebView)findViewById(R.id.webView1);
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setSupportZoom(true);
            mWebview.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    mProgressBar.setProgress(newProgress);
                }
            });
            mWebview.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                // The link loads in this same view, and returning true stops the system from
                // handing it to another app, so navigation stays inside the activity.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
                // The bar is shown when a page starts and hidden when it finishes, so it reappears
                // for each link followed.
                public void onPageFinished(WebView view, String url) {
                    mProgressBar.setVisibility(View.GONE);
                }
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
             	    Toast.makeText(NewsActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
             	}
            });
            mWebview.loadUrl(mUrl);
        }
        else{
        	Toast.makeText(getApplicationContext(), "invalid url", Toast.LENGTH_SHORT).show();
        	finish();
        }
    }
    
    private void SwitchNewsInc(){
    	mPosition++;
    	// With 3 URLs, position 2 advances to 3 and wraps to 0.
    	mPosition %= mUrlArray.size();

        mUrl = mUrlArray.get(mPosition);
        mWebview.loadUrl(mUrl);
    }

    private void SwitchNewsDec(){
    	mPosition--;
    	// Adding the size keeps the value non-negative: with 3 URLs, 0 becomes -1, then 2, then 2.
    	mPosition += mUrlArray.size();
    	mPosition %= mUrlArray.size();

        mUrl = mUrlArray.get(mPosition);
        mWebview.loadUrl(mUrl);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
				
		// Back steps through the page history first, one page a press (on the key's release).
		// Only when there is no history does the key reach the activity and close it.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && mWebview.canGoBack()){	
			if(event.getAction()==KeyEvent.ACTION_UP)
				mWebview.goBack();
			// Both the down and up events are consumed, so neither reaches the activity while
			// history remains.
			ret = true;
		}else{
	        ret = super.dispatchKeyEvent(event);
		}
		
		return ret;
	}
}
