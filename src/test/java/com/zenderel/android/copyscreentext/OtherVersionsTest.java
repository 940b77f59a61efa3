/*
 * Covers the app's other capture paths under Robolectric: the non-root setup screens used with a
 * computer, the service that watches the screenshot folders, and the floating copy-button service.
 * The setup tests press Done with nothing running, or with a process named screenshot running, and
 * check the alert or the method that is set. The folder test writes a PNG into
 * Pictures/Screenshots and polls until Crop is started with a copy of it. The overlay tests touch
 * the first view the button service added to the WindowManager, then check the started activity,
 * the visibility and the position saved in copy_screen_text_preferences.
 */
package com.zenderel.android.copyscreentext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.Crop;
import com.zenderel.android.copyscreentext.activities.NonRootMacMethod;
import com.zenderel.android.copyscreentext.activities.NonRootWindowsMethod;
import com.zenderel.android.copyscreentext.services.CopyTextButtonService;
import com.zenderel.android.copyscreentext.services.ICSScreenShotListenerService;
import com.zenderel.android.copyscreentextfull.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void doneWithNothingRunningShowsSetupFailed() {
		// Pressing Done with no screenshot process running shows the setup_failed alert and keeps
		// the screen open.
		Activity activity = Robolectric.buildActivity(NonRootMacMethod.class).setup().get();
		activity.findViewById(R.id.done).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(mApp.getString(R.string.setup_failed), shadowOf(alert).getTitle().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void doneWithScreenshotRunningSetsMethod6() throws Exception {
		// The phone's part: the screenshot tool left running from the computer
		File tool = new File(Files.createTempDirectory("tool").toFile(), "screenshot");
		// A copy of /bin/sleep named screenshot gives a process with that name that lives 60 s, or
		// less once the finally block destroys it and waits for it to exit.
		Files.copy(new File("/bin/sleep").toPath(), tool.toPath(), StandardCopyOption.REPLACE_EXISTING);
		tool.setExecutable(true);
		Process process = new ProcessBuilder(tool.getPath(), "60").start();
		try {
			// Global.METHOD is static and shared between tests, so it is reset to 0 first;
			// otherwise a 6 left from elsewhere would pass the check.
			Global.METHOD = 0;
			Activity activity = Robolectric.buildActivity(NonRootWindowsMethod.class).setup().get();
			activity.findViewById(R.id.done).performClick();

			assertEquals(6, Global.METHOD);
			assertTrue(activity.isFinishing());
			// Done returns RESULT_OK with KEY_SETUP_FINISHED true to the screen that started this
			// one, then finishes.
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(NonRootWindowsMethod.KEY_SETUP_FINISHED, false));
		} finally {
			process.destroy();
			process.waitFor();
			tool.delete();
		}
	}

	@Test
	public void windowsScreenPicksDriverPageForModel() {
		// ShadowBuild.setModel changes Build.MODEL for activities built after it, so each build
		// below sees its own model.
		ShadowBuild.setModel("Nexus One");
		Activity known = Robolectric.buildActivity(NonRootWindowsMethod.class).setup().get();
		// The tutorial text points to one driver page for a known model and to a different page
		// for any other model.
		assertTrue(((TextView) known.findViewById(R.id.windows_tutorial_1_1)).getText().toString()
				.contains("http://developer.android.com/sdk/win-usb.html"));

		ShadowBuild.setModel("Unknown Phone");
		Activity other = Robolectric.buildActivity(NonRootWindowsMethod.class).setup().get();
		assertTrue(((TextView) other.findViewById(R.id.windows_tutorial_1_1)).getText().toString()
				.contains("http://developer.android.com/sdk/oem-usb.html"));
	}

	@Test
	public void newScreenshotFileReachesCrop() throws Exception {
		// The phone's part: its screenshot folders
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File folder = new File(pictures, "Screenshots");
		folder.mkdirs();
		new File(pictures, "Pictures/Screenshots").mkdirs();
		// A fresh install: the app's temp folder is not there yet
		File temp = new File("/data/data/com.example.android.copyscreentextfull/temp");
		new File(temp, "screenshot.bmp").delete();
		temp.delete();
		ServiceController<ICSScreenShotListenerService> controller =
				Robolectric.buildService(ICSScreenShotListenerService.class).create().startCommand(0, 1);
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A blank 48x48 bitmap saved as PNG; its bytes are kept so that the copy handed to
			// Crop can be compared byte for byte.
			Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			byte[] image = png.toByteArray();
			Files.write(new File(folder, "Screenshot_1.png").toPath(), image);

			Intent crop = null;
			// Polls up to 100 times at 200 ms, about 20 s, because the watcher reacts to the new
			// file only after real time passes.
			for (int i = 0; i < 100 && crop == null; i++) {
				Thread.sleep(200);
				crop = shadowOf(mApp).getNextStartedActivity();
			}
			assertEquals(Crop.class.getName(), crop.getComponent().getClassName());
			String path = crop.getStringExtra("image_path");
			assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
			// The original screenshot is gone once Crop has its own copy at image_path.
			assertFalse(new File(folder, "Screenshot_1.png").exists());
		} finally {
			// Destroying the service stops the folder watcher even when an assertion above fails.
			controller.destroy();
		}
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private View overlayButton() {
		// Starting the service adds its button to the window manager; the first view recorded by
		// the shadow window manager is taken as the button.
		Robolectric.buildService(CopyTextButtonService.class).create().startCommand(0, 1);
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
	}

	@Test
	public void tapOnOverlayButtonStartsCopyCountdownAndHidesIt() {
		View button = overlayButton();
		touch(button, MotionEvent.ACTION_DOWN, 100, 100);
		touch(button, MotionEvent.ACTION_UP, 100, 100);

		Intent next = shadowOf(mApp).getNextStartedActivity();
		assertEquals(CopyCountdown.class.getName(), next.getComponent().getClassName());
		assertEquals(View.GONE, button.getVisibility());
		// The default of true makes this fail unless the service stored false for the button state
		// when hiding it.
		assertFalse(prefs().getBoolean(CopyTextButtonService.KEY_COPY_TEXT_BUTTON_STATE, true));
	}

	@Test
	public void overlayButtonStartedAgainIsAddedOnce() {
		// A second start with startId 2 must not add another button, so the window manager holds
		// exactly one view.
		Robolectric.buildService(CopyTextButtonService.class).create().startCommand(0, 1).startCommand(0, 2);
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
	}

	@Test
	public void dragOfOverlayButtonKeepsNewPlace() {
		View button = overlayButton();
		touch(button, MotionEvent.ACTION_DOWN, 100, 100);
		// Moving the finger from (100, 100) to (200, 300) counts as a drag, so releasing starts no
		// activity.
		touch(button, MotionEvent.ACTION_MOVE, 200, 300);
		touch(button, MotionEvent.ACTION_UP, 200, 300);

		assertNull(shadowOf(mApp).getNextStartedActivity());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		// The saved x is the finger x minus half the button width, e.g. a width of 60 saves 170;
		// the saved y also subtracts half the height and a further 25 px.
		assertEquals(200 - params.width / 2, prefs().getInt(CopyTextButtonService.KEY_OVERLAY_BUTTON_X, -1));
		assertEquals(300 - params.height / 2 - 25, prefs().getInt(CopyTextButtonService.KEY_OVERLAY_BUTTON_Y, -1));
		// The window's own params.x matches the saved x, so the button was moved on screen as well
		// as stored.
		assertEquals(params.x, prefs().getInt(CopyTextButtonService.KEY_OVERLAY_BUTTON_X, -1));
	}
}
