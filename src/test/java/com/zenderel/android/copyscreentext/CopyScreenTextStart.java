/*
 * Starts the launcher activity inside Robolectric after registering a real ScreenShotService
 * binder, so the activity's bind request reaches that service. It then prints the activity title
 * and every preference reachable from its preference screen, with summaries. It also prints the
 * message of the latest alert if that alert is still showing, and the class of the next activity
 * the launcher asked to start.
 */
package com.zenderel.android.copyscreentext;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.ScreenShotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The start: runs the launcher activity under Robolectric, the Android host here, and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class CopyScreenTextStart {
	@Test
	public void start() {
		// The host's part: the service that CopyScreenText starts and binds
		ScreenShotService service = Robolectric.buildService(ScreenShotService.class).create().get();
		// Registering this component with the binder from onBind means that the activity's
		// bindService call for ScreenShotService is handed this service's binder.
		shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(service, ScreenShotService.class), service.onBind(null));

		// setup() runs create, start, postCreate, resume and visible, so any dialog shown or
		// activity started during launch is recorded before the checks below.
		CopyScreenText activity = Robolectric.buildActivity(CopyScreenText.class).setup().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getPreferenceScreen(), "");
		// Only the latest alert is looked at, and only if it is still showing, so an alert already
		// dismissed during launch prints nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		// getNextStartedActivity removes the recorded intent and returns it; null means the
		// launcher started no activity.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null)
			System.out.println("[opens] " + next.getComponent().getClassName());
	}

	/**
	 * Prints the tree depth first. Each child gets one line with its title and, if it has one, its
	 * summary. Groups such as categories and nested screens recurse with four more spaces, so
	 * nesting depth shows as indentation.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "    ");
		}
	}
}
