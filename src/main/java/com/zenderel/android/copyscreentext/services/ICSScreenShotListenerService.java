/*
 * Watches two screenshot directories under the public Pictures folder with a
 * ScreenshotFileObserver each. A daemon timer re-arms both observers every five seconds, and each
 * start command arms them again. onCreate first checks the app's signing certificate and stops the
 * service on a mismatch. onDestroy cancels the timer before stopping the observers.
 */
package com.zenderel.android.copyscreentext.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import com.android.ddmlib.AdbHelper;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.fileobservers.ScreenshotFileObserver;

import java.util.Timer;
import java.util.TimerTask;

import n9qOnJg.PackageInfoUtils;
import n9qOnJg.ReflectionUtils;

public class ICSScreenShotListenerService extends Service {
    private ScreenshotFileObserver mScreenshotFileObserver1, mScreenshotFileObserver2;

    private TimerTask mTimerTask;
    private Timer mTimer;
    private Signature mSign;

    @Override
    public void onCreate() {
		try
		{
            // Reads the first signing certificate of the named package, and any failure is
            // ignored.
            PackageInfo inInfo = PackageInfoUtils.getPackageInfo(getApplicationContext().getPackageManager(), "com.example.android.copyscreentextfull", PackageManager.GET_SIGNATURES);
            mSign = inInfo.signatures[0];		
		}
		catch (Exception e){}
		
    	try
		{
			// On no match with either fixed value, stopSelf runs through reflection and onCreate
			// returns before the observers are built.
			if(52479 == AdbHelper.crc32(mSign.toByteArray()) || 12093 == AdbHelper.crc32(mSign.toByteArray()))
            {
            	//  Do nothing
            }
            else
            {
            	ReflectionUtils.invokeMethod(Service.class.getMethod("stopSelf"), this, new Object[0]);
            	
            	return;
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
        // Two candidate screenshot folders are observed: Pictures/Screenshots and
        // Pictures/Pictures/Screenshots.
        mScreenshotFileObserver1 = new ScreenshotFileObserver(this, ParametersReflector.getExternalStoragePublicDirectory(ParametersReflector.DIRECTORY_PICTURES()).getAbsolutePath() + "/Screenshots");
        mScreenshotFileObserver2 = new ScreenshotFileObserver(this, ParametersReflector.getExternalStoragePublicDirectory(ParametersReflector.DIRECTORY_PICTURES()).getAbsolutePath() + "/Pictures/Screenshots");
        
        // The task runs on the timer's own thread, immediately and then every 5000 ms, calling
        // startWatching on both observers again.
        mTimerTask = new TimerTask() {
			@Override
			public void run() {
	            // periodically re-arm both observers
                mScreenshotFileObserver1.startWatching();
                mScreenshotFileObserver2.startWatching();
			}
        };
        
        // A daemon timer thread does not keep the process alive by itself.
        mTimer = new Timer(true);
        mTimer.schedule(mTimerTask, 0, 5000);  // schedule this task every 5 seconds
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    private void handleStart(Intent intent, int startId) {
        mScreenshotFileObserver1.startWatching();
        mScreenshotFileObserver2.startWatching();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The timer is cancelled first so the task cannot re-arm an observer after it has been
        // stopped.
        mTimer.cancel();
        mScreenshotFileObserver1.stopWatching();
        mScreenshotFileObserver2.stopWatching();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null; // not allow binding
    }
}
