/*
 * Drives the Crop activity under Robolectric by sending touch events to its CropImageView over a
 * generated 320x400 PNG that holds two bold lines of text. Each test opens Crop with the image
 * path, and may move the crop box. It then taps the copy button above or below the box and waits
 * for the OCR progress dialog to close. Finally it checks the edit dialog, alerts, toast,
 * clipboard and whether Crop finishes. Values written to the shared preferences before opening
 * steer the outcome: the save count and confidence threshold, or an expired licence. Setup
 * installs the packaged English data only when /sdcard/tessdata lacks it.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.activities.Crop;
import com.zenderel.android.copyscreentext.views.CropImageView;
import com.zenderel.android.copyscreentextfull.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The crop box, its copy button, OCR of the crop, the edit dialog and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
	/**
	 * A fresh folder per test, deleted afterwards, holds the screen image.
	 */
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	private Context mContext;
	private SharedPreferences mPrefs;
	private String mImage;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Tests write keys straight into this preference file before opening Crop, so the activity
		// reads them when it starts.
		mPrefs = mContext.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
		// The settings screen installs the packaged language
		if (!new File("/sdcard/tessdata/eng.unicharset").exists())
			assertTrue(CopyScreenText.setupFileSystem(mContext, true, "default"));

		// A screen with the text to copy at the top and other text below it
		Bitmap screen = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(36);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Baselines at y 60 and y 200 with 36 px text leave the first line above image y 90 and
		// the second below it. The first test drags the box's bottom edge to y 90 to split the two
		// lines.
		canvas.drawText("COPY THIS", 50, 60, paint);
		canvas.drawText("OTHER WORDS", 50, 200, paint);
		mImage = mTemp.newFile("screen.png").getPath();
		try (FileOutputStream out = new FileOutputStream(mImage)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * KEY_IMAGE_ERROR false is the normal path; setup() runs the whole launch, so the crop view
	 * and its first highlight exist when this returns.
	 */
	private Crop open() {
		Intent intent = new Intent(mContext, Crop.class);
		intent.putExtra(Crop.KEY_IMAGE_PATH, mImage);
		intent.putExtra(Crop.KEY_IMAGE_ERROR, false);
		return Robolectric.buildActivity(Crop.class, intent).setup().get();
	}

	/**
	 * Down time, event time and meta state are all 0; each call builds one single-pointer event
	 * and dispatches it straight to the view.
	 */
	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * A drag is exactly three events: a down at the start point, one move to the end point and an
	 * up there, with no points in between.
	 */
	private static void drag(View view, float x, float y, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/** The box on the screen. */
	private static RectF box(CropImageView view) {
		// The crop rectangle is in image coordinates; mapRect changes its argument in place, so a
		// copy is mapped through the image matrix to get the view coordinates that touches need.
		RectF box = new RectF(view.mHighlightViews.get(0).getCropRect());
		view.getImageMatrix().mapRect(box);
		return box;
	}

	/** Taps the copy button (32 px high, above the box or below it) and waits for the OCR. */
	private static Dialog copyButton(Crop crop) throws InterruptedException {
		CropImageView view = crop.findViewById(R.id.crop_image);
		RectF box = box(view);
		// With box top at least 32 the tap lands 16 px above the box, the middle of the button
		// strip; otherwise 16 px below the bottom, e.g. top 0 and bottom 70 give y 86.
		float y = box.top >= 32 ? box.top - 16 : box.bottom + 16;
		touch(view, MotionEvent.ACTION_DOWN, box.centerX(), y);
		touch(view, MotionEvent.ACTION_UP, box.centerX(), y);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls up to 300 times at 100 ms, about 30 s, while the latest dialog is a showing
		// ProgressDialog. Each round idles the main looper so results posted by the OCR work can
		// run. If the tap showed no progress dialog, the loop does not run.
		for (int i = 0; i < 300 && progress instanceof ProgressDialog && progress.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the first dialog shown so far whose layout has the copy_text field, or null when
		// the tap led somewhere else, such as an alert.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.copy_text) != null)
				return d;
		return null;
	}

	@Test
	public void boxOverTextCopiesItToClipboard() throws Exception {
		Crop crop = open();
		CropImageView view = crop.findViewById(R.id.crop_image);
		// Move the box up to the top, then its bottom edge up so that only the first line is inside
		RectF box = box(view);
		// The drag distance equals box.top, e.g. 120 px for a box whose top is at 120, which
		// brings the box's top to the view's top edge as the box follows the finger.
		drag(view, box.centerX(), box.centerY(), box.centerX(), box.centerY() - box.top);
		box = box(view);
		// Image point (0, 90) is mapped into view coordinates; only its y is used, as the target
		// for the bottom edge between the two lines.
		float[] below = {0, 90};
		view.getImageMatrix().mapPoints(below);
		// (the bottom edge away from the copy button, which sits below the box at the top)
		drag(view, box.left + box.width() / 6, box.bottom, box.left + box.width() / 6, below[1]);

		Dialog edit = copyButton(crop);
		EditText text = edit.findViewById(R.id.copy_text);
		assertEquals("COPY THIS", text.getText().toString());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no warning (the progress is gone)

		// On the first save, Copy puts the text on the clipboard, shows the text_copied toast and
		// finishes Crop without any further alert.
		edit.findViewById(R.id.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) crop.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("COPY THIS", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(crop.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
		// The first save asks no feedback
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void thirdSaveAsksFeedbackAndLowConfidenceWarns() throws Exception {
		// A saved count of 2 makes this save the third. A minimum confidence of 101 makes the OCR
		// result fall short, so the low_confidence alert appears over the edit dialog.
		mPrefs.edit().putInt("number_times_saved", 2).putInt("preferences_min_overall_confidence", 101).commit();
		Crop crop = open();
		Dialog edit = copyButton(crop);
		assertTrue(edit.isShowing());
		assertEquals(crop.getString(R.string.low_confidence),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		edit.findViewById(R.id.copy).performClick();
		// The feedback alert now replaces the finish: Crop stays open until the negative button is
		// pressed and the looper runs its handler.
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(crop.getString(R.string.feedback_message), shadowOf(feedback).getMessage().toString());
		assertFalse(crop.isFinishing());
		feedback.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(crop.isFinishing());
	}

	@Test
	public void expiredLicenceOffersPurchaseInsteadOfCopy() throws Exception {
		// With the licence marked expired, the edit dialog hides Copy and "Try method 2" and shows
		// the purchase link and the licence title instead.
		mPrefs.edit().putBoolean("license_expired", true).commit();
		Dialog edit = copyButton(open());
		assertEquals(View.GONE, edit.findViewById(R.id.copy).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.ocr_2).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.full_version_market).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.license_required_title).getVisibility());
	}

	@Test
	public void noLanguagesLeadsBackToSettings() throws Exception {
		// Crop is opened while the languages are still in place, so only the copy tap sees none
		// installed.
		Crop crop = open();
		File aside = mTemp.newFolder();
		// Each installed language is found by its .unicharset file. The finally block moves them
		// all back even if the tap throws, so later tests keep their data.
		File[] langs = new File("/sdcard/tessdata").listFiles((dir, name) -> name.endsWith(".unicharset"));
		try {
			for (File f : langs)
				assertTrue(f.renameTo(new File(aside, f.getName())));
			// The returned edit dialog is null on this path and is not used; the no-languages
			// alert is checked instead.
			copyButton(crop);
		} finally {
			for (File f : langs)
				new File(aside, f.getName()).renameTo(f);
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(crop.getString(R.string.no_languages_installed_title), shadowOf(alert).getTitle().toString());
		// The positive button starts CopyScreenText, the settings screen, and finishes Crop once
		// the posted click has run.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CopyScreenText.class.getName(),
				shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void imageErrorShowsRootAlertAndNoExtrasFinishes() {
		// KEY_IMAGE_ERROR true with no image path shows the root permission alert, and Crop stays
		// open until the negative button is pressed.
		Intent intent = new Intent(mContext, Crop.class).putExtra(Crop.KEY_IMAGE_ERROR, true);
		Crop crop = Robolectric.buildActivity(Crop.class, intent).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(crop.getString(R.string.root_permission_error_alert), shadowOf(alert).getMessage().toString());
		assertFalse(crop.isFinishing());
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(crop.isFinishing());

		// With no extras at all, Crop finishes during setup.
		assertTrue(Robolectric.buildActivity(Crop.class).setup().get().isFinishing());
	}
}
