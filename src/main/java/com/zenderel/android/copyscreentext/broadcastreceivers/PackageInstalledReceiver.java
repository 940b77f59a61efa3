/*
 * Broadcast receiver whose onReceive body is empty, so every intent delivered to it is ignored.
 */
package com.zenderel.android.copyscreentext.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageInstalledReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
	}
}
