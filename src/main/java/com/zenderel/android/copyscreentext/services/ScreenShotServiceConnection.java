/*
 * Holds the bound ScreenShotService once the binding connects and forwards screenshot,
 * notification, shake and stop calls to it. Before connection or after disconnection, every call
 * is silently dropped.
 */
package com.zenderel.android.copyscreentext.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ScreenShotServiceConnection implements ServiceConnection {
	private ScreenShotService mServiceBinder;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for a binder from the same process, since onBind returns a MyBinder.
		ScreenShotService.MyBinder binder = (ScreenShotService.MyBinder) service;
		mServiceBinder = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mServiceBinder = null;
	}
	
	/**
	 * takeScreenShot runs on the caller's thread, so this blocks for the delay and the capture.
	 */
	public void takeScreenShot(int delay) {
		if (mServiceBinder != null) {
			mServiceBinder.takeScreenShot(delay);
		}
	}
	
	public void updatePinToStatusBar(boolean pin, int delay) {
		if (mServiceBinder != null) {
			mServiceBinder.updatePinToStatusBar(pin, delay);
		}
	}

	public void updatePinToStatusBar(int delay) {
		if (mServiceBinder != null) {
			mServiceBinder.updatePinToStatusBar(delay);
		}
	}
	
	public void updatePinToStatusBar(boolean pin) {
		if (mServiceBinder != null) {
			mServiceBinder.updatePinToStatusBar(pin);
		}
	}
	
	public void updateShakeListener(boolean shake) {
		if (mServiceBinder != null) {
			mServiceBinder.updateShakeListener(shake);
		}
	}

	public void updateShakeListenerSensitivity(int shakeSensitivity) {
		if (mServiceBinder != null) {
			mServiceBinder.updateShakeListenerSensitivity(shakeSensitivity);
		}
	}
	
	public void stopService() {
		if (mServiceBinder != null) {
			// A service that is also bound keeps running after stopSelf until its clients unbind.
			mServiceBinder.stopSelf();
		}
	}
}
