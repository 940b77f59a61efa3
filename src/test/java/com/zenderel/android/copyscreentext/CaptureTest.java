/*
 * Robolectric tests of the capture path. A 4x2 image with a distinct colour per pixel is written
 * as the screen, and ScreenShotService is created and bound directly. The pinned notification is
 * tapped to run CopyCountdown, whose resulting Crop intent must carry that image, turned or
 * inverted as the preferences say. Other tests check the image error when nothing can be captured,
 * pinning of the notification, and the shake trigger. setUp must run first, since the helpers rely
 * on the service, preferences and screen file it prepares.
 */
package com.zenderel.android.copyscreentext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.activities.Crop;
import com.zenderel.android.copyscreentext.services.ScreenShotService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private static final String TOOL = "/data/data/com.zenderel.android.copyscreentextfull/screenshot";
	private Application mApp;
	private SharedPreferences mPrefs;
	private ServiceController<ScreenShotService> mService;
	private Bitmap mScreen;
	/**
	 * The screen image goes to the path in SCREEN_IMAGE; new File throws NullPointerException if
	 * that variable is unset.
	 */
	private File mScreenFile = new File(System.getenv("SCREEN_IMAGE"));

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
		mPrefs.edit().putString("delay", "0").commit();
		assertTrue(CopyScreenText.setupFileSystem(mApp, false, "default"));
		// the screen: 4x2, every pixel its own colour
		mScreen = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 8; i++) {
			// Alpha stays 0xff and the low 24 bits are i times 0x1f2f3f, distinct and below
			// 0x1000000 for i up to 7: pixel i=2 sits at x 2, y 0 with colour 0xff3e5e7e.
			mScreen.setPixel(i % 4, i / 4, 0xff000000 | i * 0x1f2f3f);
		}
		mScreenFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(mScreenFile);
		mScreen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// the host: a bound service is created by the system and connects well within CopyCountdown's
		// 200 ms (the main thread is free then); unbinding does not disconnect
		mService = Robolectric.buildService(ScreenShotService.class).create();
		ShadowApplication app = shadowOf(mApp);
		// Binding hands back this created service's own binder, so CopyCountdown talks to this
		// instance.
		app.setComponentNameAndServiceForBindService(new ComponentName(mApp, ScreenShotService.class),
				mService.get().onBind(null));
		app.setBindServiceCallsOnServiceConnectedDirectly(true);
		app.setUnbindServiceCallsOnServiceDisconnected(false);
	}

	// tapping the pinned notification: CopyCountdown runs, then the screenshot lands in Crop
	private Intent copyFromNotification() throws Exception {
		mService.startCommand(0, 1);
		// Sending the content intent only records the activity start in Robolectric, so the test
		// builds CopyCountdown itself from that intent.
		notifications().getNotification(0).contentIntent.send();
		Intent countdown = shadowOf(mApp).getNextStartedActivity();
		assertEquals(CopyCountdown.class.getName(), countdown.getComponent().getClassName());
		// Crop is only awaited after CopyCountdown is destroyed, so the capture has to finish
		// without it.
		Robolectric.buildActivity(CopyCountdown.class, countdown).setup().pause().stop().destroy();
		Intent crop = null;
		// Polls up to 300 times 100 ms, 30 seconds, because the Crop start comes later; if none
		// comes, crop stays null and the next line throws NullPointerException.
		for (int i = 0; i < 300 && crop == null; i++) {
			Thread.sleep(100);
			crop = shadowOf(mApp).getNextStartedActivity();
		}
		assertEquals(Crop.class.getName(), crop.getComponent().getClassName());
		return crop;
	}

	private Bitmap image(Intent crop) {
		// Defaults to true, so a missing image_error extra also fails the test.
		assertFalse(crop.getBooleanExtra("image_error", true));
		return BitmapFactory.decodeFile(crop.getStringExtra("image_path"));
	}

	// the image is the screen, its colours xor-ed with mask
	private void assertScreen(Bitmap image, int mask) {
		assertEquals(4, image.getWidth());
		assertEquals(2, image.getHeight());
		for (int i = 0; i < 8; i++) {
			// Xor with 0xffffff flips each colour channel but keeps alpha: 0xff3e5e7e becomes
			// 0xffc1a181.
			assertEquals(mScreen.getPixel(i % 4, i / 4) ^ mask, image.getPixel(i % 4, i / 4));
		}
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void notificationBringsTheScreenIntoCrop() throws Exception {
		assertScreen(image(copyFromNotification()), 0);
	}

	@Test
	public void flipAndRotateTurnTheImage() throws Exception {
		mPrefs.edit().putBoolean("flip_image", true).putString("rotate_image", "90").commit();
		Bitmap turned = image(copyFromNotification());
		// 180 + 90 clockwise: the top right corner comes to the top left
		assertEquals(2, turned.getWidth());
		assertEquals(4, turned.getHeight());
		assertEquals(mScreen.getPixel(3, 0), turned.getPixel(0, 0));
		assertEquals(mScreen.getPixel(0, 0), turned.getPixel(0, 3));
	}

	@Test
	public void invertNegatesTheImage() throws Exception {
		mPrefs.edit().putBoolean("invert_colors", true).commit();
		assertScreen(image(copyFromNotification()), 0xffffff);
	}

	@Test
	public void whenTheToolFailsTheImageComesThroughAdbd() throws Exception {
		// With the tool deleted the same image still arrives, so the capture falls back to the
		// screen file.
		new File(TOOL).delete();
		assertScreen(image(copyFromNotification()), 0);
	}

	@Test
	public void nothingToCaptureGivesCropAnImageError() throws Exception {
		new File(TOOL).delete();
		mScreenFile.delete();
		// Defaults to false, so only an image_error extra that is present and true passes.
		assertTrue(copyFromNotification().getBooleanExtra("image_error", false));
	}

	@Test
	public void pinningAddsAndUnpinningRemovesTheNotification() {
		mService.startCommand(0, 1);
		// Pinning is on unless the preference turns it off; the second start command, with
		// pin_to_status_bar false, clears the notification.
		assertEquals(1, notifications().size());
		mPrefs.edit().putBoolean("pin_to_status_bar", false).commit();
		mService.startCommand(0, 2);
		assertEquals(0, notifications().size());
	}

	@Test
	public void aStrongShakeStartsCopyCountdownAndAWeakOneDoesNot() {
		SensorManager sensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sensorManager);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		mPrefs.edit().putBoolean("shake", true).commit();
		mService.startCommand(0, 1);
		// A reading near gravity alone starts nothing; only the one with 25 on the x axis counts
		// as a shake.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 3, 9.8f}).build());
		assertNull(shadowOf(mApp).getNextStartedActivity());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {25, 3, 9.8f}).build());
		assertEquals(CopyCountdown.class.getName(),
				shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}
}
