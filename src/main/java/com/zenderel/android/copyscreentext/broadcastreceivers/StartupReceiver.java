/*
 * Restarts the screenshot service when a broadcast arrives, but only once the app has run at least
 * once and the file system setup reports success.
 */
package com.zenderel.android.copyscreentext.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.ScreenShotService;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
		boolean firstRun = preferences.getBoolean("first_run", true);
		// first_run defaults to true, so with no stored preference the receiver does nothing.
		if (firstRun) {
			return;
		}
		String characterSet = preferences.getString("character_set", "default");
		// firstRun is always false at this point; the stored character set, or "default", is
		// passed along.
		if (CopyScreenText.setupFileSystem(context, firstRun, characterSet)) {
			Intent serviceIntent = new Intent(context, ScreenShotService.class);
			context.startService(serviceIntent);
		}
	}
}
