/*
 * Runs as a started and bound service that captures the screen, adjusts the image and hands it to
 * the Crop activity, while keeping an optional ongoing notification and shake listener alive.
 * takeScreenShot tries up to three capture routes in turn: a helper binary under sh, the same
 * helper under su, then reading the frame buffer through adbd moved onto a local TCP port. For the
 * first two routes, success means a line of helper output contains one of the three "Opened"
 * markers. Preferences in copy_screen_text_preferences drive inversion, rotation, the delay text,
 * the notification and the shake sensitivity. Clients in the same process reach the instance
 * through MyBinder.
 */
package com.zenderel.android.copyscreentext.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.ddmlib.AdbHelper;
import com.android.ddmlib.RawImage;
import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.copyscreentext.CopyScreenTextShakeListener;
import com.zenderel.android.copyscreentext.Global;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.SSSFullLicenserResponseHandler;
import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.Crop;
import com.zenderel.android.copyscreentextfull.R;
import com.hlidskialf.android.hardware.ShakeListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ScreenShotService extends Service {
	/**
	 * Markers the helper prints after opening a frame buffer source; any one of them in stdout
	 * marks the sh or su attempt as successful.
	 */
	private static final String FB0_SUCCESS_STRING_1 = "Opened /dev/graphics/fb0";
	private static final String FB0_SUCCESS_STRING_2 = "Opened /dev/fb0";
	private static final String FB0_SUCCESS_STRING_3 = "Opened fbread";
	
	public static final String FILE_MIME_TYPE = "image/png";
	
	private SharedPreferences mPreferences;
	private ShakeListener mShakeListener;
	// Binder given to clients
	private final IBinder mBinder = new MyBinder();
	/**
	 * Set while a capture runs, so a second call made during a capture skips the work instead of
	 * overlapping it.
	 */
	private boolean mProcessing;
	/**
	 * Stays null when the device ID is null, so getLicenser callers must handle null.
	 */
	private Licenser mLicenser;
	
	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class MyBinder extends Binder {
		/**
		 * Returns the outer service instance itself, so callers invoke its methods directly
		 * without IPC.
		 */
		ScreenShotService getService() {
			return ScreenShotService.this;
		}
	}
	@Override
	public void onCreate() {
		mPreferences = getSharedPreferences("copy_screen_text_preferences", MODE_PRIVATE);
		mProcessing = false;

		// The licenser is built only when the telephony service reports a device ID.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		if (deviceID != null) {
			SSSFullLicenserResponseHandler fullLicenserResponseHandler = new SSSFullLicenserResponseHandler(this);
			mLicenser = new Licenser(this, "com.zenderel.android.copyscreentextfull", fullLicenserResponseHandler);
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// Each start command re-reads the preferences, so starting the service again applies
		// changed shake and notification settings.
		updateShakeListener();
		updatePinToStatusBar();
		license();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Explicit false pauses the listener and cancels notification 0 whatever the preferences
		// say.
		updateShakeListener(false);
		updatePinToStatusBar(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Runs synchronously on the calling thread: it pauses for delay milliseconds, spawns shells
	 * and waits for them, so the caller blocks until Crop has been started. The shake listener is
	 * paused for the whole call so a shake cannot trigger another capture.
	 */
	public void takeScreenShot(int delay) {
		if (mShakeListener != null) {
			mShakeListener.pause();
		}
		boolean success = false;
		FileWriter fw = null;
		String args = "";
		if (mPreferences.getBoolean("invert_colors", false)) {
			// The leading space turns the word into a separate argument of the helper command.
			args = " invert";
		}
		// The adbd route and rotateBitmap write this file, and on success it is what Crop receives
		// as image_path.
		String rawScreenShotFile = "/data/data/com.zenderel.android.copyscreentextfull/screenshot.bmp";
		if (!mProcessing) {
			mProcessing = true;
			//First attempt
			try {
				Process process = Runtime.getRuntime().exec("sh");
				if (delay > 0) {
					// Object.wait needs the object's monitor, hence the synchronized block; with
					// nothing notifying the process object, it serves as a pause before the
					// command is sent.
					synchronized (process) {
						process.wait(delay);
					}
				}
				DataOutputStream dos = null;
				BufferedReader br = null;
				try {
					dos = new DataOutputStream(process.getOutputStream());
					dos.writeBytes("/data/data/com.zenderel.android.copyscreentextfull/screenshot" + args + "\n");
					dos.flush();
					// exit ends the shell once the helper returns, so the readLine loops below
					// reach end of stream instead of blocking.
					dos.writeBytes("exit\n");
					dos.flush();
					File f = new File("/data/data/com.zenderel.android.copyscreentextfull"
							+ "/log.txt");
					f.delete();
					fw = new FileWriter(f);
					br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line = null;
					// All of stdout is read before stderr, and both go to log.txt; success rests
					// on a matching line, not on the exit status.
					while ((line = br.readLine()) != null) {
						if (line.contains(FB0_SUCCESS_STRING_1) 
								|| line.contains(FB0_SUCCESS_STRING_2) 
								|| line.contains(FB0_SUCCESS_STRING_3)) {
							success = true;
						}
						fw.write(line + "\n");
					}
					if (br != null) br.close();
					br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					while ((line = br.readLine()) != null) {
						fw.write(line + "\n");
					}
				} catch (Exception e) {
					// An I/O error clears success even if a marker was already seen.
					success = false;
				} finally {
					if (dos != null) dos.close();
					if (br != null) br.close();
					if (fw != null) fw.close();
				}
				process.waitFor();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}

			// Second attempt: the same commands under su, run only when the first attempt saw no
			// marker.
			if (!success) {
				try {
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream dos = null;
					BufferedReader br = null;
					try {
						dos = new DataOutputStream(process.getOutputStream());
						dos.writeBytes("/data/data/com.zenderel.android.copyscreentextfull/screenshot" + args + "\n");
						dos.flush();
						dos.writeBytes("exit\n");
						dos.flush();
						File f = new File("/data/data/com.zenderel.android.copyscreentextfull"
								+ "/log.txt");
						f.delete();
						fw = new FileWriter(f);
						br = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line = null;
						while ((line = br.readLine()) != null) {
							if (line.contains(FB0_SUCCESS_STRING_1) 
									|| line.contains(FB0_SUCCESS_STRING_2) 
									|| line.contains(FB0_SUCCESS_STRING_3)) {
								success = true;
							}
							fw.write(line + "\n");
						}
						if (br != null) br.close();
						br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						while ((line = br.readLine()) != null) {
							fw.write(line + "\n");
						}
					} catch (Exception e) {
						success = false;
					} finally {
						if (dos != null) dos.close();
						if (br != null) br.close();
						if (fw != null) fw.close();
					}
					process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
			}
			
			// Third attempt: as root, moves adbd onto Global.ADBD_PORT, restarts it and pulls the
			// frame buffer over TCP from the loopback address.
			if (!success) {
				try {
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream dos = null;
					BufferedReader br = null;
					try {
						File f = new File("/data/data/com.zenderel.android.copyscreentextfull"
								+ "/log.txt");
						fw = new FileWriter(f);
						br = new BufferedReader(new InputStreamReader(process.getInputStream()));
						dos = new DataOutputStream(process.getOutputStream());
						dos.writeBytes("setprop service.adb.tcp.port " + Global.ADBD_PORT + "\n");
						dos.flush();
						dos.writeBytes("stop adbd\n");
						dos.flush();
						dos.writeBytes("start adbd\n");
						dos.flush();
						// A fixed one-second pause gives the restarted adbd time to listen; if it
						// is not ready, the connection error lands in the catch and the attempt
						// counts as failed.
						Thread.sleep(1000);
						byte[] addressBytes = new byte[] {
								127, 0, 0, 1
						};
						InetAddress a = InetAddress.getByAddress(addressBytes);
						RawImage rawImage = AdbHelper.getAdbdFrameBuffer(new InetSocketAddress(a, Global.ADBD_PORT));
						// An empty buffer leaves success false, so Crop is told of an error.
						if (rawImage.data != null && rawImage.data.length > 0) {
							Bitmap bitmap = rawImage.toBitmap();
							// write bitmap to file 
							new File(rawScreenShotFile).delete();
							FileOutputStream fos = new FileOutputStream(rawScreenShotFile);
							// The data is PNG despite the .bmp name, matching FILE_MIME_TYPE; PNG
							// is lossless and ignores the quality value.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							bitmap.recycle();
							success = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						success = false;
					} finally {
						// switch adbd back off the TCP port
						dos.writeBytes("setprop service.adb.tcp.port -1\n");
						dos.flush();
						dos.writeBytes("stop adbd\n");
						dos.flush();
						dos.writeBytes("start adbd\n");
						dos.flush();
						dos.writeBytes("exit\n");
						dos.flush();
						
						// Output is read only after exit has been written, so the root shell ends
						// and the loop stops at end of stream; lines go to the console and the
						// log.
						String line = null;
						while ((line = br.readLine()) != null) {
							System.out.println(line);
							fw.write(line + "\n");
						}
						if (dos != null) dos.close();
						if (br != null) br.close();
						if (fw != null) fw.close();
					}
					process.waitFor();
				} catch (Exception e) {
					success = false;
					e.printStackTrace();
				}
			}

			// The steps rewrite the same file in sequence: -90 in landscape, 180 if flip_image,
			// then rotate_image degrees. For example, landscape with flip and rotate_image 90
			// gives -90 + 180 + 90 = 180 in total, at the cost of three decode and encode passes.
			if (success) {
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					rotateBitmap(rawScreenShotFile, -90);
				}
				
				if (mPreferences.getBoolean("flip_image", false)) {
					rotateBitmap(rawScreenShotFile, 180);
				}
				
				// rotate_image is stored as a string; "0" or a missing key adds no rotation, since
				// rotateBitmap skips zero.
				int rotation = Integer.parseInt(mPreferences.getString("rotate_image", "0"));
				rotateBitmap(rawScreenShotFile, rotation);

				Intent intent = new Intent(this, Crop.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				intent.putExtra("image_path", rawScreenShotFile);
				// image_error tells Crop whether image_path holds a capture; the failure branch
				// sends no path.
				intent.putExtra("image_error", false);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, Crop.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				intent.putExtra("image_error", true);
				startActivity(intent);
			}
			// Cleared only after Crop has been started, so the next call may capture again.
			mProcessing = false;
		}
		if (mShakeListener != null) {
			mShakeListener.resume();
		}
	}

	/**
	 * Rotates the image file in place: decodes it, builds a rotated, filtered copy through a
	 * Matrix, deletes the file and writes the copy as PNG. Zero is a no-op, and a file that does
	 * not decode is left as it is. Both bitmaps are recycled; a write error is only logged.
	 */
	private void rotateBitmap(String rawScreenShotFile, int rotation) {
		if (rotation != 0) {
			Bitmap rawBitmap = BitmapFactory.decodeFile(rawScreenShotFile);
			if (rawBitmap == null) {
				// not an image: Crop finds no bitmap and ends
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// For plus or minus 90 degrees the dimensions swap, e.g. 480x800 becomes 800x480.
			Bitmap rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0,
					rawBitmap.getWidth(), rawBitmap.getHeight(),
					matrix, true);
			rawBitmap.recycle();
			File f = new File(rawScreenShotFile);
			f.delete();

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(rawScreenShotFile);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			if (fos != null) {
				try {
					fos.close();      
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rotatedBitmap.recycle();
		}
	}

	public void updatePinToStatusBar(boolean pin) {
		// The delay value comes from the delay preference, parsed from a string with "3" as
		// default.
		updatePinToStatusBar(pin, Integer.parseInt(mPreferences.getString("delay", "3")));
	}

	public void updatePinToStatusBar(int delay) {
		updatePinToStatusBar(mPreferences.getBoolean("pin_to_status_bar", true), delay);
	}

	/**
	 * Shows or removes notification id 0; tapping it opens CopyCountdown. FLAG_CANCEL_CURRENT
	 * replaces any earlier PendingIntent with this one. With delay 0 the text is empty; with delay
	 * 3 the copy_body string is filled with 3.
	 */
	public void updatePinToStatusBar(boolean pin, int delay) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (pin) {
			Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon2).setTicker(getString(R.string.copy)).setWhen(System.currentTimeMillis());
			Intent startActivityIntent = new Intent(this, CopyCountdown.class);
			startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |	ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
			PendingIntent launchIntent = PendingIntent.getActivity(this, 0, startActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			String copyBody = "";
			if (delay > 0) {
				copyBody = getString(R.string.copy_body, delay);
			}
			Notification notification = builder.setContentTitle(getString(R.string.copy)).setContentText(copyBody).setContentIntent(launchIntent).build();
			// Assigning instead of OR-ing replaces any flags the builder set, leaving the
			// notification ongoing and kept by clear-all.
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(0, notification);
		} else {
			notificationManager.cancel(0);
		}
	}

	public void updatePinToStatusBar() {
		updatePinToStatusBar(mPreferences.getBoolean("pin_to_status_bar", true),
				Integer.parseInt(mPreferences.getString("delay", "3")));
	}

	/**
	 * Always pauses and drops the current listener, then builds a new one only when shake is true,
	 * so repeated calls with true replace listeners instead of stacking them.
	 */
	public void updateShakeListener(boolean shake) {
		if (mShakeListener != null) {
			mShakeListener.pause();
		}
		mShakeListener = null;
		if (shake) {
			// Sensitivity defaults to 50 when no value is stored.
			mShakeListener = new ShakeListener(this, mPreferences.getInt("shake_sensitivity", 50));
			mShakeListener.setOnShakeListener(new CopyScreenTextShakeListener(this));
			mShakeListener.resume();
		}
	}

	public void updateShakeListener() {
		updateShakeListener(mPreferences.getBoolean("shake", false));
	}

	/**
	 * Only adjusts a live listener; with shaking off the value is not kept here.
	 */
	public void updateShakeListenerSensitivity(int sensitivity) {
		if (mShakeListener != null) {
			mShakeListener.setSensitivity(sensitivity);
		}
	}

	public void updateShakeListenerSensitivity() {
		updateShakeListenerSensitivity(mPreferences.getInt("shake_sensitivity", 50));
	}

	/**
	 * Asks the PackageManager for the package and treats NameNotFoundException as not installed.
	 */
	private boolean fullVersionInstalled() {
		boolean installed = false;

		try {
			getPackageManager().getApplicationInfo("com.zenderel.android.copyscreentextfull", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return installed;
	}

	public static boolean findAdbdAlreadyRunning(String shell) throws Exception {
		return findProcessRunning(shell, "adbd");
	}

	public static String findAdbdPort(String shell) throws Exception {
		// An empty getprop result, meaning the property is unset, becomes "-1", the same value
		// takeScreenShot writes to move adbd off TCP.
		String port = runShell(shell, "getprop service.adb.tcp.port").trim();
		if (port.length() == 0) {
			port = "-1";
		}
		return port;
	}

	public static boolean findScreenshotAlreadyRunning(String shell) throws Exception {
		return findProcessRunning(shell, "screenshot");
	}

	/**
	 * Matches by line suffix, so any process whose name ends in name also counts, e.g. "myadbd"
	 * for "adbd".
	 */
	private static boolean findProcessRunning(String shell, String name) throws Exception {
		String[] lines = runShell(shell, "ps").split("\n");
		for (String line : lines) {
			// the process name is the last column
			if (line.trim().endsWith(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Spawns the given shell, sends the command and exit, then returns stdout with a newline after
	 * each line; stderr is not read. It blocks until the shell exits.
	 */
	private static String runShell(String shell, String command) throws Exception {
		StringBuilder output = new StringBuilder();
		Process process = Runtime.getRuntime().exec(shell);
		DataOutputStream dos = null;
		BufferedReader br = null;
		try {
			dos = new DataOutputStream(process.getOutputStream());
			dos.writeBytes(command + "\n");
			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				output.append(line + "\n");
			}
		} finally {
			if (dos != null) dos.close();
			if (br != null) br.close();
		}
		process.waitFor();
		return output.toString();
	}

	private void license() {
		// Does nothing when onCreate built no licenser.
		if (mLicenser != null) {
			mLicenser.license();
		}
	}
	public Licenser getLicenser() {
		return mLicenser;
	}
}
