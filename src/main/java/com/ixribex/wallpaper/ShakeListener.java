/*
 * Detects shakes from accelerometer samples. start registers for the sensor and stop unregisters.
 * onSensorChanged compares each sample with the previous accepted one and calls the registered
 * listener when the change rate passes mThreshold. The sample history lives in the instance and
 * start resets it, so each start begins fresh.
 */
package com.ixribex.wallpaper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls onShake when the accelerometer's change speed between two samples passes the threshold
 * (the settings' 0..800 scale).
 */
public class ShakeListener implements SensorEventListener {
	/** Samples closer together than this are skipped. */
	private static final long SAMPLE_INTERVAL = 100;	/* ms */

	public interface OnShakeListener {
		void onShake();
	}

	private final Context mContext;
	private final int mThreshold;
	private SensorManager mSensorManager = null;
	private OnShakeListener mOnShakeListener = null;
	/**
	 * 0 means no earlier sample; the first accepted sample only records the history.
	 */
	private long mLastTime = 0;
	private float mLastX, mLastY, mLastZ;

	public ShakeListener(Context context, int threshold) {
		mContext = context;
		mThreshold = threshold;
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		mOnShakeListener = listener;
	}

	/**
	 * Throws UnsupportedOperationException when the device has no accelerometer.
	 */
	public void start() {
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = (mSensorManager == null) ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A failed registration is treated like a missing sensor, and mSensorManager is cleared so
		// a later stop does nothing.
		if (sensor == null || !mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
			mSensorManager = null;
			throw new UnsupportedOperationException("Accelerometer not supported");
		}
		// Forgets the previous run's last sample, so a stale one cannot trigger a shake.
		mLastTime = 0;
	}

	public void stop() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// Event timestamps are in nanoseconds; dividing by 1000000 gives milliseconds to compare
		// with SAMPLE_INTERVAL.
		long now = event.timestamp / 1000000L;
		if (mLastTime != 0 && now - mLastTime < SAMPLE_INTERVAL)
			return;
		float x = event.values[0], y = event.values[1], z = event.values[2];
		if (mLastTime != 0) {
			// Compares the sums of the three axes, scaled per millisecond. E.g. a summed change of
			// 2 over 100 ms gives 2 / 100 * 10000 = 200. Opposite changes on two axes cancel out.
			// The interval is at least 100 here, so there is no division by zero.
			float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ) / (now - mLastTime) * 10000;
			if (speed > mThreshold && mOnShakeListener != null)
				mOnShakeListener.onShake();
		}
		mLastTime = now;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
