/*
 * Watches one directory for newly created files and treats each one as a screenshot to hand to the
 * crop screen. On a create event it waits three seconds, copies the file to a fixed temp path,
 * deletes the original, and optionally rotates the copy according to the preferences. It then
 * bumps a save counter and starts the Crop activity on the temp file. Every event reuses that same
 * temp path, so each new screenshot overwrites the last one.
 */
package com.zenderel.android.copyscreentext.fileobservers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.FileObserver;

import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.activities.Crop;
import com.zenderel.util.FSUtil;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotFileObserver extends FileObserver {

	private Context mContext;
	private String mPath;
	private SharedPreferences mPreferences;

	static final int TIMEOUT = 3000;

	public ScreenshotFileObserver(Context context, String path) {
		super(path, FileObserver.CREATE);
		mContext = context;
		mPreferences = mContext.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
		mPath = path;
	}

	@Override
	public void onEvent(int event, String path) {
		// Events arrive as bit flags and path names the file relative to the watched directory; a
		// null path carries no file, so it is ignored.
		if (path != null && (event & FileObserver.CREATE) != 0) {
			try {

				// Blocks the observer's event thread for TIMEOUT ms so the writer can finish the
				// file, and any later events queue behind this wait.
				Thread.sleep(TIMEOUT);

				String rawScreenShotFile = "/data/data/com.example.android.copyscreentextfull/temp/screenshot.bmp";

				File screenshot = new File(mPath + "/" + path);

				if (screenshot != null) {
					FSUtil.copyFile(screenshot, new File(rawScreenShotFile));
					screenshot.delete();
				}

				// The flip runs first and then the configured rotation, each rewriting the file;
				// for example, flip on with "90" gives 180 then 90, a net 270 degrees.
				boolean flipImage = mPreferences.getBoolean("flip_image", false);
				if (flipImage){ 
					rotateBitmap(rawScreenShotFile, 180);
				}

				// The rotation is stored as a string, so a non-numeric value throws here and the
				// catch below skips the Crop launch.
				int rotation = Integer.parseInt(mPreferences.getString("rotate_image", "0"));
				rotateBitmap(rawScreenShotFile, rotation);

				int numTimesSaved = mPreferences.getInt("number_times_saved", 0);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putInt("number_times_saved", numTimesSaved + 1);
				editor.commit();

				// FLAG_ACTIVITY_NEW_TASK is needed because the context is a service, not an
				// activity.
				Intent cropIntent = new Intent(mContext, Crop.class);
				cropIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				cropIntent.putExtra("image_path", rawScreenShotFile);
				cropIntent.putExtra("image_error", false);
				mContext.startActivity(cropIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing for 0; otherwise decodes the file, rotates it through a Matrix, and rewrites
	 * the same path as a PNG at quality 100.
	 */
	private void rotateBitmap(String rawScreenShotFile, int rotation){
		if (rotation != 0) {
			Bitmap rawBitmap = BitmapFactory.decodeFile(rawScreenShotFile);
			// Generate rotated image
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);

			Bitmap rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);
			// The rotated copy is already built, so the source pixels can be freed before the file
			// is rewritten.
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
}
