/*
 * Stand-in for com.android.vending.licensing.LicenseCheckerCallback, the callback interface of Google's
 * old License Verification Library (LVL), which no registry serves.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    public void allow();

    public void dontAllow();

    public enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }

    public void applicationError(ApplicationErrorCode errorCode);
}
