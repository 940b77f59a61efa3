/*
 * Holds the local service instance once binding completes and forwards hide/show and scale calls
 * to it, doing nothing while it is unbound.
 */
package com.zenderel.android.copyscreentext.services;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CopyTextButtonServiceConnection implements ServiceConnection {

	public static final String COPY_TEXT_BUTTON_SERVICE_BOUND = "copy_text_button_service_bound";
	
	private CopyTextButtonService mServiceBinder;
	   
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast works only for a binder from CopyTextButtonService in the same process.
		mServiceBinder = ((CopyTextButtonService.MyBinder) service).getService();
		// Broadcasts the bound action so other components know the service is now reachable.
		Intent bindIntent = new Intent(COPY_TEXT_BUTTON_SERVICE_BOUND);  
	    mServiceBinder.sendBroadcast(bindIntent);
	}

	public void onServiceDisconnected(ComponentName name) {
		mServiceBinder = null;
	}
	
	public void hideButton(boolean hideButton) {
		if (mServiceBinder != null) {
			mServiceBinder.setHideCopyTextButton(hideButton);
		}
	}
	
	public void updateButtonScale(int sliderValue) {
		if (mServiceBinder != null)	{
			mServiceBinder.updateScale(sliderValue);
		}
	}
}
