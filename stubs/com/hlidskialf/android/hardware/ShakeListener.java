/*
 * Stand-in for hlidskialf's ShakeListener (a small outside class that can't be had):
 * listens to the accelerometer through SensorManager and calls onShake when the
 * acceleration, less gravity, passes a threshold set by the sensitivity (0-100, as the
 * settings' seek bar gives it; a higher sensitivity needs a lighter shake).
 */
package com.hlidskialf.android.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class ShakeListener implements SensorEventListener {
	private static final long SHAKE_INTERVAL = 1000;

	public interface OnShakeListener {
		public void onShake();
	}

	private SensorManager mSensorManager;
	private OnShakeListener mShakeListener;
	private float mThreshold;
	private long mLastShake;

	public ShakeListener(Context context, int sensitivity) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		setSensitivity(sensitivity);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	// sensitivity 100 takes 2 m/s^2 beyond gravity, 0 takes 22 m/s^2
	public void setSensitivity(int sensitivity) {
		mThreshold = 2 + (100 - sensitivity) / 5f;
	}

	public void resume() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
		long now = SystemClock.uptimeMillis();
		if (force > mThreshold && (mLastShake == 0 || now - mLastShake > SHAKE_INTERVAL)) {
			mLastShake = now;
			if (mShakeListener != null) {
				mShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
