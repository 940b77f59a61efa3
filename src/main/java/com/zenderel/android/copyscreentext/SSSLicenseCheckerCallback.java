/*
 * Stops the ScreenShotService it was built with when a license check is denied; an allowed result
 * or an application error leaves the service running untouched.
 */
package com.zenderel.android.copyscreentext;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.zenderel.android.copyscreentext.services.ScreenShotService;

public class SSSLicenseCheckerCallback implements LicenseCheckerCallback {
        private ScreenShotService mContext;

        public SSSLicenseCheckerCallback(ScreenShotService context) {
                mContext = context;
        }

        @Override
        public void allow() {}

        @Override
        public void dontAllow() {
            mContext.stopSelf();
        }

        @Override
        public void applicationError(ApplicationErrorCode errorCode) {}
}
