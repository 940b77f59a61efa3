/*
 * Checks the settings activity's language lists against a local language server that serves the
 * files under stubs/languageserver. Setup binds ScreenShotService and deletes every French file
 * from Global.TESSERACT_DIR, so each test starts with French uninstalled. Tests wait by idling the
 * main looper around short sleeps, because the list and downloads arrive only after real time
 * passes. They pick entries through the preference screen's adapter as a tap would, then check
 * alerts, files on disk and the set_language list. Failure cases rename served files aside and
 * restore them in finally blocks.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfull.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The language lists, and downloads from the language server's stand-in (stubs/languageserver.py). */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
	/**
	 * Tests rename files in this served folder so that the server lists a language it can no
	 * longer send, or has no list at all.
	 */
	private static final File SERVED = new File("stubs/languageserver");

	@Before
	public void setUp() {
		// The host's part: the service that the settings screen starts and binds
		ScreenShotService service = Robolectric.buildService(ScreenShotService.class).create().get();
		shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, ScreenShotService.class), service.onBind(null));
		// An installed language has one file for each extension in Global.LANGUAGE_FILE_EXTS;
		// deleting every fra file uninstalls French, and deleting a missing file just returns
		// false.
		for (String ext : Global.LANGUAGE_FILE_EXTS)
			new File(Global.TESSERACT_DIR + "fra" + ext).delete();
	}

	// Starts the settings screen and waits for the download list
	private static CopyScreenText start() throws InterruptedException {
		CopyScreenText activity = Robolectric.buildActivity(CopyScreenText.class).setup().get();
		// Entries stay null until the server's list arrives; up to 250 rounds of at least 20 ms
		// allow over 5 s, after which the activity is returned as it is.
		for (int i = 0; i < 250 && activity.getDownloadLanguagePreferece().getEntries() == null; i++)
			idle(20);
		return activity;
	}

	/**
	 * Idling before and after the sleep runs both work queued before the wait and results posted
	 * during it.
	 */
	private static void idle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The user's part: opens the list and picks an entry
	private static void choose(CopyScreenText activity, String key, int entry) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Finds the preference's position in the root adapter and passes it to onItemClick, which
		// opens that list's choice dialog just as a tap would.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == activity.findPreference(key))
				screen.onItemClick(null, null, i, 0);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(entry);
		list.dismiss(); // what ListPreference posts to the dialog's window, which Robolectric doesn't run
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertAlert(int message) throws InterruptedException {
		String expected = RuntimeEnvironment.getApplication().getString(message);
		// Polls the latest alert's message up to 250 times before the final assert, since success
		// and error alerts appear only after the download ends.
		for (int i = 0; i < 250 && !expected.equals(alertMessage()); i++)
			idle(20);
		assertEquals(expected, alertMessage());
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into the text "null", so an alert without a message
		// never equals an expected string.
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	private static void assertNoFrenchFiles() {
		// Any name starting with fra in either the data folder or the temp folder fails the test,
		// so an interrupted download must leave no partial file behind.
		for (File dir : new File[] { new File(Global.TESSERACT_DIR), new File(Global.TESSERACT_TEMP_DIR) })
			for (String name : dir.list())
				assertFalse(name, name.startsWith("fra"));
	}

	private static CharSequence[] installed(CopyScreenText activity) {
		// The set_language entries are the names of the installed languages that can be chosen.
		return ((ListPreference) activity.findPreference("set_language")).getEntries();
	}

	@Test
	public void downloadListShowsTheServersLanguages() throws Exception {
		CopyScreenText activity = start();

		CharSequence[] entries = activity.getDownloadLanguagePreferece().getEntries();
		// An installed language is listed with "reinstall" after its size, so English at index 0
		// is installed, while French at index 2, the entry picked below, is not.
		assertEquals("English - 1KB - reinstall", entries[0]);
		assertEquals("French - 1KB", entries[2]);
		assertEquals(3, entries.length);
	}

	@Test
	public void downloadInstallsALanguageThatCanThenBeSet() throws Exception {
		CopyScreenText activity = start();
		assertFalse(Arrays.asList(installed(activity)).contains("French"));

		choose(activity, "download_new_language", 2);

		assertAlert(R.string.language_download_success);
		assertTrue(new File(Global.TESSERACT_DIR + "fra.unicharset").exists());
		assertFalse(activity.getProgressDialog().isShowing());
		assertTrue(Arrays.asList(installed(activity)).contains("French"));
	}

	@Test
	public void cancelledDownloadInstallsNothing() throws Exception {
		CopyScreenText activity = start();
		choose(activity, "download_new_language", 2);

		// Cancelling the progress dialog mid-download must stop the install, so no French file
		// appears even after a wait longer than the download.
		activity.getProgressDialog().cancel();
		idle(2000); // longer than the whole download takes

		assertNoFrenchFiles();
		// The latest alert is still the progress dialog, which shows that neither the success nor
		// the error alert was shown after the cancel.
		assertEquals(activity.getProgressDialog(), ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedDownloadSaysSoAndInstallsNothing() throws Exception {
		CopyScreenText activity = start();
		File zip = new File(SERVED, "fra.zip"), away = new File(SERVED, "fra.zip.away");
		assertTrue(zip.renameTo(away)); // the server loses the language after listing it
		try {
			choose(activity, "download_new_language", 2);
			assertAlert(R.string.language_download_error);
		} finally {
			away.renameTo(zip);
		}
		assertNoFrenchFiles();
		assertFalse(Arrays.asList(installed(activity)).contains("French"));
	}

	@Test
	public void noLanguageListGivesTheServerProblemAlert() throws Exception {
		File list = new File(SERVED, "languages.txt"), away = new File(SERVED, "languages.txt.away");
		assertTrue(list.renameTo(away)); // the server has no list to give
		try {
			// Starting the activity is enough, because the list fetch begins during setup.
			Robolectric.buildActivity(CopyScreenText.class).setup();
			assertAlert(R.string.language_server_problem);
		} finally {
			away.renameTo(list);
		}
	}
}
