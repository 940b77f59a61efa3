/*
 * Stand-in for the androidlicenser.com client's Licenser (com.androidlicenser.android.licenser), an outside
 * library that can't be had, together with its licence server: this server always refuses. A check answers
 * unlicensed and an activation answers not licensed, whatever the key; both answers go through the handler.
 */
package com.androidlicenser.android.licenser;

import android.content.Context;

public class Licenser {

	private LicenserResponseHandler mHandler;

	public Licenser(Context context, String strApplicationKey, LicenserResponseHandler handler) {
		mHandler = handler;
	}

	public void license() {
		mHandler.obtainMessage(LicenserResponseHandler.LICENSE_CHECK_RESULT, 0, 0, null).sendToTarget();
	}

	public void createLicense(String strActivationCode) {
		mHandler.obtainMessage(LicenserResponseHandler.CREATE_LICENSE_RESULT, 0, 0).sendToTarget();
	}
}
