/*
 * Lets a screen react to swipes. Every touch event is copied to a GestureDetector before normal
 * dispatch, and the detector calls back into this class. The empty handlers below leave onFling as
 * the only callback a subclass must write. The detector is built before super.onCreate, so it
 * exists before any touch can arrive.
 */
package com.ixribex;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds the screen's touch events to a GestureDetector so that the subclass's onFling runs.
 */
public abstract class BaseFlingActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	private GestureDetector mGestureDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mGestureDetector = new GestureDetector(this, this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored, so views still receive every event, including those
		// that make up a fling.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}
}
