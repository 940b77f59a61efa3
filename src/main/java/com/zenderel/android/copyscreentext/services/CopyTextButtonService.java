/*
 * Puts a floating button in a system overlay window that the user can either tap or drag. A tap
 * hides the button and starts the CopyCountdown activity. A drag moves the window and saves its
 * x/y to the preferences when the finger lifts. The visible/hidden state is also kept in the
 * preferences, and MyBinder hands this instance to bound clients so they can hide the button or
 * resize it. onCreate builds the view and layout once, and handleStart attaches the view at most
 * once.
 */
package com.zenderel.android.copyscreentext.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.android.ddmlib.AdbHelper;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentextfull.R;

import n9qOnJg.PackageInfoUtils;
import n9qOnJg.ReflectionUtils;

public class CopyTextButtonService extends Service implements View.OnTouchListener {

    public static final String KEY_COPY_TEXT_BUTTON_STATE = "copy_text_button_state";
    public static final String KEY_OVERLAY_BUTTON_X = "overlay_button_x";
    public static final String KEY_OVERLAY_BUTTON_Y = "overlay_button_y";
    
    private final IBinder mBinder = new MyBinder();
    private Button mButtonView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;

    /**
     * The drawable's intrinsic size in pixels, which is multiplied by mScale wherever the button
     * or window is sized.
     */
    private int mWidth, mHeight;
	/**
	 * A fixed 25 px offset subtracted from the raw touch y while dragging, because raw coordinates
	 * include the status bar.
	 */
	private int mStatusBarHeight;
	private float mScale;

	/**
	 * The raw screen position at ACTION_DOWN, used only to test whether movement passed
	 * MOVE_THRESHOLD.
	 */
	private int mLastX = 0;
	private int mLastY = 0;
	private static final int MOVE_THRESHOLD = 3;
	
	private boolean mButtonAttached;
	
	/**
	 * mDown is set by a press and mMoved is set once the press has travelled past the threshold;
	 * together they tell a tap from a drag on ACTION_UP.
	 */
	private boolean mMoved;
	private boolean mDown;
	
	private SharedPreferences mPreferences;

	private Signature mSign;

    @Override
    public void onCreate() {
        mPreferences = getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
        
    	try
		{
            // Reads the first signing certificate of the named package, and any failure is
            // ignored.
            PackageInfo inInfo = PackageInfoUtils.getPackageInfo(getApplicationContext().getPackageManager(), "com.example.android.copyscreentextfull", PackageManager.GET_SIGNATURES);
            mSign = inInfo.signatures[0];		
		}
		catch (Exception e){}
    	
    	Drawable buttonImage = getResources().getDrawable(R.drawable.copy_overlay_button);
		mWidth = buttonImage.getIntrinsicWidth();
		mHeight = buttonImage.getIntrinsicHeight();
		
		// The slider default of 50 gives a scale of 1.0, the drawable's own size.
		setScale(mPreferences.getInt("overlay_button_size", 50));
		mStatusBarHeight = 25;
		
		mButtonView = new Button(this);
		mButtonView.setOnTouchListener(this);
		mButtonView.setBackgroundResource(R.drawable.copy_overlay_button);
		mButtonView.setText(R.string.copy_to_clipboard);
		mButtonView.setWidth((int)(mWidth * mScale));
		mButtonView.setHeight((int)(mHeight * mScale));

		// TYPE_PRIORITY_PHONE draws above ordinary apps, and FLAG_NOT_FOCUSABLE leaves key input
		// with the app underneath.
		mParams = new WindowManager.LayoutParams(
				(int)(mWidth * mScale),
				(int)(mHeight * mScale),
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
				PixelFormat.TRANSLUCENT);
		
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		// Without a saved position the button starts offset by half its scaled size; for example,
		// a 100x60 drawable at scale 1.0 starts at (50, 30).
		mParams.x = mPreferences.getInt(KEY_OVERLAY_BUTTON_X, (int)(mWidth * mScale)/2);
		mParams.y = mPreferences.getInt(KEY_OVERLAY_BUTTON_Y, (int)(mHeight * mScale)/2);
		
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		mDown = false;
	    mMoved = false;
	    
	    mButtonAttached = false;
	    
    	try
		{
			// Compares the value AdbHelper.crc32 gives for the certificate bytes against two fixed
			// values, and on no match calls stopSelf through reflection.
			if(52479 == AdbHelper.crc32(mSign.toByteArray()) || 12093 == AdbHelper.crc32(mSign.toByteArray()))
            {
            	//  Do nothing
            }
            else
            {
            	ReflectionUtils.invokeMethod(Service.class.getMethod("stopSelf"), this, new Object[0]);
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // handleStart again; mButtonAttached keeps that from adding the view twice.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    private void handleStart(Intent intent, int startId) {    
	    if (!mButtonAttached) {
	    	mWindowManager.addView(mButtonView, mParams);
	    	mButtonAttached = true;
	    }
		
    	// Starting the service always records the button as shown, even if it was hidden before.
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putBoolean(KEY_COPY_TEXT_BUTTON_STATE, true);
    	editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mButtonView != null) {
        	// removeView is only valid for a view that was added, so the flag guards it.
        	if (mButtonAttached) {
        		mWindowManager.removeView(mButtonView);
			}
		    mButtonView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    public class MyBinder extends Binder {
        CopyTextButtonService getService() {
            return CopyTextButtonService.this;
        }
    }

	public boolean onTouch(View v, MotionEvent event) {
		// Position updates and the saved coordinates use raw screen coordinates, not view-local
		// ones.
		switch (event.getAction()) {
	         case MotionEvent.ACTION_DOWN:
	            mMoved = false;
	            mDown = true;

	            mLastX = (int)event.getRawX();
	            mLastY = (int)event.getRawY();
	            
				// updateViewLayout is called so the overlay window redraws with the pressed
				// drawable.
				mButtonView.setBackgroundResource(R.drawable.copy_overlay_button_pressed);
				mWindowManager.updateViewLayout(mButtonView, mParams);
	            break;
	         case MotionEvent.ACTION_UP:
	            // A press that never crossed the threshold counts as a tap: the button hides
	            // itself before the countdown activity opens.
	            if (mDown && !mMoved) {
	            	setHideCopyTextButton(true);
	        		
	            	Intent captureScreenIntent = new Intent(this, CopyCountdown.class);
	            	captureScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
	        		startActivity(captureScreenIntent);
	            }
	            if (mMoved) {
	            	SharedPreferences.Editor editor = mPreferences.edit();
	        		editor.putInt(KEY_OVERLAY_BUTTON_X, mParams.x);
	        		editor.putInt(KEY_OVERLAY_BUTTON_Y, mParams.y);
	        		editor.commit();
				}

	            mButtonView.setBackgroundResource(R.drawable.copy_overlay_button);
	            mWindowManager.updateViewLayout(mButtonView, mParams);
	            mDown = false;
	            mMoved = false;
	            break;
	         case MotionEvent.ACTION_MOVE:
	        	if (mDown) {
	        		if (!mMoved) {
	        			int newX = (int)event.getRawX();
	        			int newY = (int)event.getRawY();
	            
	        			// Movement must exceed 3 px on either axis; a down at (100,200) and a move
	        			// to (102,204) gives dy 4, so it becomes a drag.
	        			if (Math.abs(mLastX - newX) > MOVE_THRESHOLD || Math.abs(mLastY - newY) > MOVE_THRESHOLD) {
		        			mMoved = true;
		        		}
		        	}
					if (mMoved) {
						// Centres the button under the finger; for example, raw (300,500) with a
						// 100x60 scaled button gives x 250 and y 500-30-25 = 445.
						mParams.x = (int)event.getRawX() - (int)(mWidth * mScale)/2;
						mParams.y = (int)event.getRawY() - (int)(mHeight * mScale)/2 - mStatusBarHeight;
		            	
						mWindowManager.updateViewLayout(mButtonView, mParams);
						mMoved = true;
					}
	            }
	        	break;
	      }
		// Returning true consumes every event, so the Button's own click handling never runs and
		// this method decides tap or drag.
		return true;
	}
    
	/**
	 * true hides the button; the stored button state is the inverse of this flag, so true means
	 * shown.
	 */
	public void setHideCopyTextButton(boolean screenButtonState) {
		if (screenButtonState) {
			mButtonView.setVisibility(View.GONE);
		}
		else {
			mButtonView.setVisibility(View.VISIBLE);		
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(KEY_COPY_TEXT_BUTTON_STATE, !screenButtonState);
		editor.commit();
	}
	
	private void setScale(int sliderValue) {
		// Maps the slider linearly to a scale: 0 gives 0.5, 50 gives 1.0, and 100 gives 1.5.
		mScale = (sliderValue + 50) / 100.0f;
	}

	public void updateScale(int sliderValue) {
		setScale(sliderValue);

		mButtonView.setWidth((int)(mWidth * mScale));
		mButtonView.setHeight((int)(mHeight * mScale));

		mParams.width = (int)(mWidth * mScale);
		mParams.height = (int)(mHeight * mScale);

		// Sizes are always stored, but the window is only relaid out when it is attached;
		// otherwise the next addView picks up the new params.
		if (mButtonAttached) {
			mWindowManager.updateViewLayout(mButtonView, mParams);
		}
	}
}
