/*
 * Short-lived activity that triggers a delayed screenshot and closes at once. Each resume binds to
 * ScreenShotService, reads the delay in seconds from preferences and shows a toast when it is
 * positive. On the first run it starts a background thread that asks the connection for a
 * screenshot after that delay. It then finishes itself without a transition animation and unbinds
 * in onPause.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentext.services.ScreenShotServiceConnection;
import com.zenderel.android.copyscreentextfull.R;

public class CopyCountdown extends Activity {
    
	private ScreenShotServiceConnection mScreenShotServiceConnection;
    private TextView mCountText;
    /**
     * This flag keeps the screenshot thread from starting more than once; it is set when the
     * thread starts and when the activity is recreated from saved state.
     */
    private boolean hasRun;
    
	@Override
	public void onCreate( Bundle savedInstanceState) {
	    super.onCreate( savedInstanceState);
	     
	    setContentView( R.layout.copy_countdown);
	    
	    hasRun = false;
	    
        setupViews();
        
        if ( savedInstanceState == null) {
        	getIntent().getExtras(); 
        } else {
        	hasRun = true;
        }
    }
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        
        populateFields();
       
        mScreenShotServiceConnection = new ScreenShotServiceConnection();
        Intent bindIntent = new Intent( this, ScreenShotService.class);
        bindService( bindIntent, mScreenShotServiceConnection, Context.BIND_AUTO_CREATE);

        SharedPreferences settings = getSharedPreferences( "copy_screen_text_preferences", Context.MODE_PRIVATE);
        // The delay is stored as a string; the default "3" means three seconds, and a non-numeric
        // value makes parseInt throw.
        String strDelay = settings.getString( "delay", "3");
        
        final int delay = Integer.parseInt(strDelay);
        
        if ( delay > 0 )
        {
	        Toast toast = Toast.makeText( this, getString( R.string.copy_text_delayed, delay), Toast.LENGTH_SHORT);
	        toast.setGravity( Gravity.CENTER, 0, 0);
	        toast.show();
        }
        
        Thread thread =  new Thread() {
        	@Override
        	public void run() {
        		try {
        			sleep( 200);
        		} catch ( InterruptedException e) {
        			e.printStackTrace();
        		}

        		// The thread waits 200 ms and then passes the delay in milliseconds, so a delay of
        		// 3 becomes 3000.
        		mScreenShotServiceConnection.takeScreenShot( delay * 1000);
            }
        };

        if ( !hasRun)
        {
        	hasRun = true;
        	thread.start();
        }
        	
        // The activity finishes right away with RESULT_OK, while the screenshot thread keeps
        // running after it is gone.
        setResult( Activity.RESULT_OK);
        finish();
    	// This is called after finish so the closing transition is suppressed; 0 for both
    	// animations means none plays.
    	ParametersReflector.overridePendingTransition( this, 0, 0);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
    	// This releases the binding made in onResume; each resume creates a new connection, so
    	// every bind is matched by one unbind here.
    	unbindService( mScreenShotServiceConnection);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState( outState);
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent) {
        super.onActivityResult( requestCode, resultCode, intent);
    }
    
    private void populateFields() {
    }
    
    private void setupViews() {
    	mCountText = (TextView) findViewById( R.id.count);
    }

    public void updateCount( String strCount) {
    	mCountText.setText( strCount);
    }
    
    /**
     * Lets other components close this activity with a chosen result code and no exit animation.
     */
    public void endActivity( int nResult) {
    	setResult( nResult);
	    finish();
    	ParametersReflector.overridePendingTransition( this, 0, 0);
    }
    
    @Override
    public void onBackPressed() {
    	// Back closes the activity with RESULT_OK, the same as a normal run, rather than the
    	// default cancel result.
    	setResult( Activity.RESULT_OK);
	    finish();
    	ParametersReflector.overridePendingTransition( this, 0, 0);
    }
}
