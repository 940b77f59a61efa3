/*
 * Robolectric tests that drive the settings activity, the three tutorial pages and the boot
 * broadcast. They check what the app leaves behind: files on the SD card and in its data
 * directory, preference summaries, notifications, sensor listeners, dialogs and started activities
 * or services. setUp makes binding to ScreenShotService reach a real created instance, so a test
 * can see whether that service stopped itself. The "first_run" flag in the preferences file
 * decides whether the tutorial opens and whether boot starts the service, so most tests set it to
 * false before starting the activity.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;

import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.activities.Tutorial1;
import com.zenderel.android.copyscreentext.activities.Tutorial2;
import com.zenderel.android.copyscreentext.activities.Tutorial3;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfull.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Private data directory of the full package; the first start must put an executable
	 * "screenshot" file here.
	 */
	private static final String APP_DIR = "/data/data/com.zenderel.android.copyscreentextfull/";

	private Application mApp;
	/**
	 * Kept so the character-set test can check that the bound service called stopSelf.
	 */
	private ScreenShotService mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// The host's part: the service that the settings screen starts and binds
		mService = Robolectric.buildService(ScreenShotService.class).create().get();
		// Makes any bindService to this component hand the activity this created service's binder,
		// so the activity talks to mService.
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, ScreenShotService.class), mService.onBind(null));
	}

	/**
	 * The file the app reads "first_run" from; tests write false here before start() to skip the
	 * tutorial.
	 */
	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
	}

	private CopyScreenText start() {
		// setup() takes the activity through create, start and resume. Idling the main looper then
		// runs whatever it posted, such as the trial dialog, before the asserts.
		CopyScreenText activity = Robolectric.buildActivity(CopyScreenText.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static boolean change(Preference preference, Object value) {
		// Calls the app's listener directly rather than going through the Preference's own dialog
		// and save path. It throws NullPointerException if the preference has no listener.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void firstStartInstallsFilesShowsSummariesAndOpensTheTutorialOnce() {
		// Deleting the files first means their presence afterwards proves that this start wrote
		// them, not an earlier test.
		new File("/sdcard/tessdata/eng.unicharset").delete();
		new File(APP_DIR + "screenshot").delete();

		CopyScreenText activity = start();

		assertTrue(new File("/sdcard/tessdata/eng.unicharset").exists());
		assertTrue(new File("/sdcard/tessdata/eng.pffmtable").exists());
		assertTrue(new File(APP_DIR + "screenshot").canExecute());
		assertEquals("3 seconds", activity.findPreference("delay").getSummary());
		assertEquals("No rotation", activity.findPreference("rotate_image").getSummary());
		assertEquals("default", activity.findPreference("character_set").getSummary());
		assertEquals("English", activity.findPreference("networked_language").getSummary());
		// Only a first start opens the first tutorial page.
		assertEquals(Tutorial1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getBoolean("first_run", true));

		// The second start reads first_run as false, so it starts no activity.
		CopyScreenText later = start();
		assertNull(shadowOf(later).getNextStartedActivity());
	}

	@Test
	public void tutorialPagesGoForwardAndBackAndTheLastEnds() {
		Tutorial1 page1 = Robolectric.buildActivity(Tutorial1.class).setup().get();
		page1.findViewById(R.id.next).performClick();
		assertEquals(Tutorial2.class.getName(), shadowOf(page1).getNextStartedActivity().getComponent().getClassName());

		Tutorial2 page2 = Robolectric.buildActivity(Tutorial2.class).setup().get();
		// "Previous" on page 2 opens page 1 and finishes page 2, instead of stacking a new page 1
		// on top.
		page2.findViewById(R.id.previous).performClick();
		assertEquals(Tutorial1.class.getName(), shadowOf(page2).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page2.isFinishing());

		Tutorial3 page3 = Robolectric.buildActivity(Tutorial3.class).setup().get();
		// "Next" on the last page only finishes it.
		page3.findViewById(R.id.next).performClick();
		assertTrue(page3.isFinishing());
		assertNull(shadowOf(page3).getNextStartedActivity());
	}

	@Test
	public void delayPinShakeAndCharacterSetReachTheServiceAndTheFiles() throws Exception {
		prefs().edit().putBoolean("first_run", false).commit();
		CopyScreenText activity = start();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

		assertTrue(change(activity.findPreference("delay"), "5"));
		assertEquals("5 seconds", activity.findPreference("delay").getSummary());
		// The pinned notification, id 0, is reposted with the new delay in its text.
		assertEquals(mApp.getString(R.string.copy_body, 5), shadowOf(shadowOf(notifications).getNotification(0)).getContentText());

		change(activity.findPreference("pin_to_status_bar"), false);
		// Unpinning cancels the notification, and pinning again posts it anew.
		assertEquals(0, shadowOf(notifications).size());
		change(activity.findPreference("pin_to_status_bar"), true);
		assertEquals(1, shadowOf(notifications).size());

		// The phone's accelerometer, and a light shake (4 m/s^2 beyond gravity): too light at the default sensitivity
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The event's magnitude is sqrt(10² + 9.81²) ≈ 14.0 m/s^2, about 4.2 above GRAVITY_EARTH.
		SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {10f, 0f, SensorManager.GRAVITY_EARTH}).build();
		change(activity.findPreference("shake"), true);
		assertTrue(activity.findPreference("shake_sensitivity").isEnabled());
		shadowOf(sensors).sendSensorEventToListeners(shake);
		// The same event that fails at the default sensitivity counts as a shake at 100 and starts
		// the countdown.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		change(activity.findPreference("shake_sensitivity"), Integer.valueOf(100));
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertEquals(CopyCountdown.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		change(activity.findPreference("shake"), false);
		assertFalse(activity.findPreference("shake_sensitivity").isEnabled());
		// Turning shake off must unregister every sensor listener, not just disable the
		// sensitivity setting.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		// Fills the table file so that a length of 0 afterwards proves the character-set change
		// rewrote it.
		FileWriter writer = new FileWriter("/sdcard/tessdata/eng.pffmtable");
		writer.write("old character set");
		writer.close();
		change(activity.findPreference("character_set"), "numeric");
		assertEquals(0, new File("/sdcard/tessdata/eng.pffmtable").length());
		assertEquals("numeric", activity.findPreference("character_set").getSummary());
		assertEquals(mApp.getString(R.string.restart_required_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A character-set change shows the restart message and makes the service stop itself.
		assertTrue(shadowOf(mService).isStoppedBySelf());
	}

	@Test
	public void freeVersionInstalledBringsTheUninstallQuestion() {
		prefs().edit().putBoolean("first_run", false).commit();
		PackageInfo free = new PackageInfo();
		free.packageName = "com.zenderel.android.copyscreentextfree";
		// Installing the free package is enough to make the activity ask whether to uninstall it.
		shadowOf(mApp.getPackageManager()).installPackage(free);

		CopyScreenText activity = start();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.trial_installed), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button click posts the dialog's handler, so the looper must run before the uninstall
		// intent exists.
		shadowOf(Looper.getMainLooper()).idle();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.zenderel.android.copyscreentextfree", uninstall.getDataString());
	}

	@Test
	public void bootStartsTheServiceOnlyAfterTheFirstRun() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With no "first_run" stored it counts as true, so boot starts nothing until the first run
		// is done.
		assertNull(shadowOf(mApp).getNextStartedService());

		prefs().edit().putBoolean("first_run", false).commit();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ScreenShotService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}
}
