/*
 * Records the result of a license check in the private preference store
 * "copy_screen_text_preferences" under the boolean "license_expired", and on a denial blocks the
 * CopyScreenText activity with a purchase dialog. allow and applicationError both store false, and
 * dontAllow stores true, so only an explicit denial marks the license as expired. Each callback
 * commits the flag before checking isFinishing, so the stored value is updated even when the
 * activity is already closing. Each of the dialog's two buttons opens a purchase page through an
 * ACTION_VIEW intent and then finishes the activity.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentextfull.R;

public class CSTLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * Activity whose preferences receive the flag, and which hosts the denial dialog and is
         * finished by it.
         */
        private CopyScreenText mContext;

        public CSTLicenseCheckerCallback(CopyScreenText context) {
                mContext = context;
        }

        @Override
        public void allow() {
            // Mode 0 is Context.MODE_PRIVATE. All three callbacks use this store name and key, so
            // they overwrite one shared value.
            SharedPreferences prefs = mContext.getSharedPreferences("copy_screen_text_preferences", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("license_expired", false);
            // commit writes synchronously, so the flag is stored before the callback goes on.
            editor.commit();

            if (mContext.isFinishing()) {
                    // Don't update UI if the activity is finishing.
                    return;
            }
        }

        @Override
        public void dontAllow() {
            SharedPreferences prefs = mContext.getSharedPreferences("copy_screen_text_preferences", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("license_expired", true);
            editor.commit();
            // Checked only after the commit, so a denial is recorded even when no dialog can be
            // shown.
            if (mContext.isFinishing()) {
                // Don't update UI if the activity is finishing.
                    return;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.licensing_error);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setMessage(R.string.android_activation_error);
            // Not cancelable, so the back key cannot dismiss the dialog and the two purchase
            // buttons are the only way out.
            alert.setCancelable(false);

            alert.setPositiveButton(mContext.getResources().getString(R.string.buy_through_market), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("market://details?id=com.zenderel.android.copyscreentextfull"));
                            mContext.startActivity(intent);
                            // The activity is finished right after the viewer is launched, so the
                            // unlicensed screen does not stay behind it.
                            mContext.finish();
                    }
            });

            alert.setNegativeButton(mContext.getResources().getString(R.string.buy_through_developer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                            // Same flow as the positive button, but here the page opens as a web
                            // address, normally in a browser.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://www.androidlicenser.com/store_fronts/1/buy"));
                            mContext.startActivity(intent);
                            mContext.finish();
                    }
            });
            alert.show();
        }

        @Override
        public void applicationError(ApplicationErrorCode errorCode) {
            SharedPreferences prefs = mContext.getSharedPreferences("copy_screen_text_preferences", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // An application error stores false, the same as allow, so a check that could not
            // finish does not mark the license as expired.
            editor.putBoolean("license_expired", false);
            editor.commit();
            
            if (mContext.isFinishing()) {
                    // Don't update UI if the activity is finishing.
                    return;
            }
        }

}
