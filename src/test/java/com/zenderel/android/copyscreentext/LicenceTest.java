/*
 * Checks licence handling in the settings activity and in ScreenShotService under Robolectric,
 * with the device id set through the shadowed TelephonyManager. Setup registers a
 * ScreenShotService binder so the activity's bind succeeds. With a device id, start-up marks the
 * licence expired and shows the activation error, the service stops itself, and a key typed in the
 * licence dialog gives an activation error. Without one, no check runs and the service has no
 * licenser. Alerts are found among all shown dialogs by message text, because other start-up
 * dialogs may be on top.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		ScreenShotService service = Robolectric.buildService(ScreenShotService.class).create().get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, ScreenShotService.class), service.onBind(null));
	}

	private void setDeviceId(String id) {
		// Robolectric's TelephonyManager shadow returns this id from getDeviceId, which is what
		// the licence check sees.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	private SharedPreferences prefs() {
		// The same preference file the activity writes its licence keys to, named by
		// PREFERENCES_NAME.
		return mApp.getSharedPreferences(CopyScreenText.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private CopyScreenText start() {
		CopyScreenText activity = Robolectric.buildActivity(CopyScreenText.class).setup().get();
		// Idling runs work the start-up posted to the main looper, such as the licence check's
		// alerts, before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Whether an alert with this message is showing (other parts of the start may show theirs too). */
	private boolean alertShown(int message) {
		// Scans every dialog shown so far instead of only the latest; a dialog matches only if it
		// is an AlertDialog, still showing and has a message view with exactly this text.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = dialog.findViewById(android.R.id.message);
			if (dialog instanceof AlertDialog && dialog.isShowing() && text != null
					&& text.getText().toString().equals(mApp.getString(message)))
				return true;
		}
		return false;
	}

	@Test
	public void startWithDeviceIdIsRefused() {
		setDeviceId("356938035643809");
		start();

		assertTrue(prefs().getBoolean(CopyScreenText.KEY_LICENSE_EXPIRED, false));
		assertTrue(alertShown(R.string.android_activation_error));
	}

	@Test
	public void serviceStopsItselfWhenUnlicensed() {
		setDeviceId("356938035643809");
		// startCommand with flags 0 and startId 1 runs onStartCommand; isStoppedBySelf then tells
		// whether the service called stopSelf.
		ScreenShotService service = Robolectric.buildService(ScreenShotService.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void keyInLicenceDialogGivesActivationError() {
		setDeviceId("356938035643809");
		CopyScreenText activity = start();
		Preference license = activity.findPreference(CopyScreenText.KEY_LICENSE);
		// Calls the preference's click listener directly, which opens the licence key dialog as a
		// tap would.
		license.getOnPreferenceClickListener().onPreferenceClick(license);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.license_key_text)).setText("ABCD-1234-EFGH");
		dialog.findViewById(R.id.license_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertTrue(alertShown(R.string.activation_error));
		// The default of true makes this fail if the key was never written, so activation must
		// have stored false.
		assertFalse(prefs().getBoolean(CopyScreenText.KEY_ACTIVATED, true));
		// The licence preference must still be in the other category, not removed as it would be
		// after a successful activation.
		assertSame(license, ((PreferenceGroup) activity.findPreference(CopyScreenText.KEY_OTHER_CATEGORY))
				.findPreference(CopyScreenText.KEY_LICENSE));
	}

	@Test
	public void withoutDeviceIdNoCheckIsMade() {
		start();
		ScreenShotService service = Robolectric.buildService(ScreenShotService.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();

		// contains is false only if the expired key was never written, which shows that no licence
		// check ran at start-up.
		assertFalse(prefs().contains(CopyScreenText.KEY_LICENSE_EXPIRED));
		assertFalse(alertShown(R.string.android_activation_error));
		assertNull(service.getLicenser());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
}
