/*
 * Opens CopyCountdown on each shake, in a new task and without an animation, since the context
 * given need not be an activity.
 */
package com.zenderel.android.copyscreentext;

import android.content.Context;
import android.content.Intent;

import com.hlidskialf.android.hardware.ShakeListener;
import com.zenderel.android.copyscreentext.activities.CopyCountdown;

public class CopyScreenTextShakeListener implements ShakeListener.OnShakeListener {
	private Context mContext;

	public CopyScreenTextShakeListener(Context context) {
		mContext = context;
	}

	@Override
	public void onShake() {
		Intent intent = new Intent(mContext, CopyCountdown.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
		mContext.startActivity(intent);
	}
}
