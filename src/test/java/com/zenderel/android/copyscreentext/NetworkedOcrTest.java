/*
 * Tests the second OCR method, which sends the crop to a remote OCR web service, under
 * Robolectric. methodTwo draws one bold line on a blank 320x400 PNG and opens Crop on it. It taps
 * the copy button, waits for the local OCR, then taps "Try method 2" and accepts the sponsor
 * alert. After waiting again, it returns the new edit dialog. The tests compare that dialog's text
 * with what the service read, or with the connection error text after the default SSL context is
 * swapped for one that trusts no certificate.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** "Try method 2" sends the crop to the OCR web service (stubs/ocrwebservice.py). */
@RunWith(RobolectricTestRunner.class)
public class NetworkedOcrTest {
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	/** Opens Crop on a screen with the text in the crop box, taps its copy button, then "Try method 2" and OK. */
	private Dialog methodTwo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The packaged English data is installed only when missing, since local OCR must finish
		// before method 2 is offered.
		if (!new File("/sdcard/tessdata/eng.unicharset").exists())
			assertTrue(CopyScreenText.setupFileSystem(context, true, "default"));
		Bitmap screen = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.WHITE);
		// No colour is set, so the paint's default black is drawn on the white background.
		Paint paint = new Paint();
		paint.setTextSize(30);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText("METHOD TWO", 50, 210, paint);
		File image = mTemp.newFile("screen.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(context, Crop.class).putExtra(Crop.KEY_IMAGE_PATH, image.getPath());
		Crop crop = Robolectric.buildActivity(Crop.class, intent).setup().get();

		CropImageView view = crop.findViewById(R.id.crop_image);
		RectF box = new RectF(view.mHighlightViews.get(0).getCropRect());
		view.getImageMatrix().mapRect(box);
		// The same button rule as in CropTest: 16 px above the box when its top is at least 32,
		// otherwise 16 px below its bottom.
		float y = box.top >= 32 ? box.top - 16 : box.bottom + 16;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.centerX(), y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.centerX(), y, 0));
		waitForProgress();
		Dialog edit = editDialog();
		// The first OCR result offers method 2; the second result, checked below, hides it so the
		// service cannot be asked twice.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ocr_2).getVisibility());

		edit.findViewById(R.id.ocr_2).performClick();
		AlertDialog sponsor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(crop.getString(R.string.ocr_sponsor_title), shadowOf(sponsor).getTitle().toString());
		sponsor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForProgress();
		Dialog result = editDialog();
		// Method 2 opens a new edit dialog rather than filling in the first one.
		assertNotSame(edit, result);
		assertEquals(View.GONE, result.findViewById(R.id.ocr_2).getVisibility());
		return result;
	}

	private static void waitForProgress() throws InterruptedException {
		// The latest dialog must be a ProgressDialog. The loop waits up to 300 rounds of 100 ms
		// for it to close; if it never does, the test carries on and editDialog may return null.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		for (int i = 0; i < 300 && progress.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Dialog editDialog() {
		// Only dialogs still showing count, so edit dialogs closed in earlier steps are passed
		// over.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.copy_text) != null)
				return d;
		return null;
	}

	private static String text(Dialog edit) {
		return ((EditText) edit.findViewById(R.id.copy_text)).getText().toString();
	}

	@Test
	public void methodTwoShowsTextReadByService() throws Exception {
		assertEquals("METHOD TWO", text(methodTwo()));
	}

	@Test
	public void unreachableServiceShowsErrorText() throws Exception {
		// The phone trusts no certificate, so the service can't be reached
		SSLContext saved = SSLContext.getDefault();
		// Loading with a null stream creates an empty keystore, so the PKIX trust manager built
		// from it has no trusted certificates to accept the service's chain.
		KeyStore none = KeyStore.getInstance("PKCS12");
		none.load(null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(none);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		// SSLContext.setDefault is process-wide, so the finally block restores the saved context
		// for later tests.
		SSLContext.setDefault(context);
		try {
			assertEquals("There was an error connecting with the OCR service.", text(methodTwo()));
		} finally {
			SSLContext.setDefault(saved);
		}
	}
}
