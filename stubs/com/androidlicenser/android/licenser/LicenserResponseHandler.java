/*
 * Stand-in for the androidlicenser.com client's LicenserResponseHandler (com.androidlicenser.android.licenser),
 * an outside library that can't be had. The Licenser stand-in posts its answers here; they reach the
 * app's overrides on the handler's thread.
 */
package com.androidlicenser.android.licenser;

import android.os.Handler;
import android.os.Message;

public abstract class LicenserResponseHandler extends Handler {

	static final int LICENSE_CHECK_RESULT = 1;
	static final int CREATE_LICENSE_RESULT = 2;
	static final int COMMUNICATION_ERROR = 3;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case LICENSE_CHECK_RESULT:
			licenseCheckResult(msg.arg1 != 0, (String) msg.obj);
			break;
		case CREATE_LICENSE_RESULT:
			createLicenseResult(msg.arg1 != 0, msg.arg2 != 0);
			break;
		case COMMUNICATION_ERROR:
			communicationError((String) msg.obj);
			break;
		}
	}

	protected abstract void licenseCheckResult(boolean bLicensed, String strExpiration);

	protected abstract void createLicenseResult(boolean bLicensed, boolean bAlreadyLicensed);

	protected abstract void communicationError(String strMessage);
}
