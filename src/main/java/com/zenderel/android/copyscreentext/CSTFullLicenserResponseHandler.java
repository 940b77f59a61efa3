/*
 * Turns the licensing library's results into app behaviour. A license check grants or refuses use
 * through a CSTLicenseCheckerCallback built on the same CopyScreenText. Creating a license also
 * closes the license dialog, stores the outcome under KEY_ACTIVATED, and updates the license
 * preference and shows an alert. Communication errors show the message as given.
 */
package com.zenderel.android.copyscreentext;

import android.content.SharedPreferences;

import com.androidlicenser.android.licenser.LicenserResponseHandler;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentextfull.R;

public class CSTFullLicenserResponseHandler extends LicenserResponseHandler {
	  
	private CopyScreenText mContext;
	private CSTLicenseCheckerCallback mLicenseCheckerCallback;

	public CSTFullLicenserResponseHandler( CopyScreenText context) {
		this.mContext = context;
		this.mLicenseCheckerCallback = new CSTLicenseCheckerCallback(context);
	}
	
	@Override
	protected void licenseCheckResult( boolean bLicensed, String strExpiration) {
		if ( bLicensed ) {
			this.mLicenseCheckerCallback.allow();
		}
		else {
			this.mLicenseCheckerCallback.dontAllow();
		}
	}

	@Override
	protected void createLicenseResult( boolean bLicensed, boolean bAlreadyLicensed) {
		dismissLicenseDialog();
		
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the flag, false on failure, is
		// stored before any alert is shown.
		SharedPreferences.Editor editor = this.mContext.getSharedPreferences(CopyScreenText.PREFERENCES_NAME, 0).edit();
		editor.putBoolean(CopyScreenText.KEY_ACTIVATED, bLicensed);
		editor.commit();
		
		if ( bLicensed ) {
			this.mLicenseCheckerCallback.allow();
			this.mContext.hideLicensePreference();
			this.mContext.showAlert(this.mContext.getString(R.string.license), this.mContext.getString(R.string.activated));
		}
		else {
			// On failure the license preference is shown again so it stays reachable.
			this.mContext.showLicensePreference();
			this.mContext.showAlert(this.mContext.getString(R.string.licensing_error), this.mContext.getString(R.string.activation_error));
		}
	}
	
	@Override
	protected void communicationError(String strMessage) {
		this.mContext.showAlert(this.mContext.getString(R.string.licensing_error), strMessage);
	}
	
	public void dismissLicenseDialog() {
		this.mContext.dismissLicenseDialog();
	}
}
