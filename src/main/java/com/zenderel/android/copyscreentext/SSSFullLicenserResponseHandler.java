/*
 * Acts on licence-check callbacks for the screenshot service: a failed check stops the service
 * passed in, while licence-creation results and communication errors are ignored, so the service
 * keeps running when no check completes.
 */
package com.zenderel.android.copyscreentext;

import com.androidlicenser.android.licenser.LicenserResponseHandler;
import com.zenderel.android.copyscreentext.services.ScreenShotService;

public class SSSFullLicenserResponseHandler extends LicenserResponseHandler {
	  
	private ScreenShotService mContext;

	public SSSFullLicenserResponseHandler( ScreenShotService context) {
		this.mContext = context;
	}
	
	@Override
	protected void licenseCheckResult( boolean bLicensed, String strExpiration) {
		if ( !bLicensed ) {
			this.mContext.stopSelf();
		}
	}

	@Override
	protected void createLicenseResult( boolean bLicensed, boolean bAlreadyLicensed) {
	}
	
	@Override
	protected void communicationError(String strMessage) {
	}
}
