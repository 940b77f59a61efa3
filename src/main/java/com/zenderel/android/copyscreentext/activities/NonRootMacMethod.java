/*
 * Shows a setup tutorial and, when Done is pressed, probes through ScreenShotService for a capture
 * method that works without root. If adbd is running on a known port it sets Global.METHOD to 5;
 * otherwise, if the screenshot process is running, it sets 6. A passing probe returns RESULT_OK
 * with setup_finished set to true and closes the screen. A failure shows an alert and keeps the
 * screen open for another try, and Previous closes the screen without a result.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenderel.android.copyscreentext.Global;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfull.R;

public class NonRootMacMethod extends Activity {
	
	/**
	 * Key of the boolean extra placed in the result intent when a probe passes.
	 */
	public static final String KEY_SETUP_FINISHED = "setup_finished";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.non_root_mac_method);
        
        setupViews();
    }
    
    @Override
    protected void onStart() {
            // The activity is about to become visible.
            super.onStart();
    }

    @Override
    protected void onResume() {
            // The activity has become visible (it is now "resumed").
            super.onResume();
            populateFields();
    }
    
    @Override
    protected void onPause() {
        // Another activity is taking focus (this activity is about to be "paused").
        super.onPause();
    }


    /** Called once the activity is no longer visible. */
    @Override
    protected void onStop() {
        // The activity is no longer visible (it is now "stopped")
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The activity is about to be destroyed.
        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    private void populateFields() {
    }
    
    private void setupViews() {
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scroller);
		// Turns off scrollbar fading on the scroller through ParametersReflector, so the bar stays
		// visible on the long tutorial.
		ParametersReflector.setScrollbarFadingEnabled(scrollView, false);
    	
    	// The text for step 1.3 depends on the manufacturer: a case-insensitive match on the one
    	// string tested here picks variant b, and any other value picks variant a.
    	if( ParametersReflector.MANUFACTURER().equalsIgnoreCase("htc") ) {
    		final TextView mac1_3 = (TextView)findViewById(R.id.mac_tutorial_1_3);
    		mac1_3.setText(R.string.non_root_mac_method_1_3b);
    	}
    	else {
    		final TextView mac1_3 = (TextView)findViewById(R.id.mac_tutorial_1_3);
    		mac1_3.setText(R.string.non_root_mac_method_1_3a);
    	}
        final Button previous = (Button)findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Finishes without setResult, so the caller receives RESULT_CANCELED and
                        // no extras.
                        finish();
                }
        });		
        final Button done = (Button)findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ProgressDialog progress = new ProgressDialog (NonRootMacMethod.this);
        		progress.setTitle(NonRootMacMethod.this.getResources().getString(R.string.testing));    	
        		progress.setMessage(NonRootMacMethod.this.getResources().getString(R.string.testing_message));    		
        		progress.setIndeterminate(true);
        		// Not cancelable, so the back key cannot dismiss the spinner while the probes run.
        		progress.setCancelable(false);
        		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);    		
        		progress.show();
            	
            	// Both flags start true, but each try block sets its flag on every path. An
            	// exception from a probe counts as that method failing.
            	boolean trying_method5 = true;
            	boolean trying_method6 = true;
            	try {
            		// Method 5 needs adbd running with a known port
					boolean isRunning = ScreenShotService.findAdbdAlreadyRunning("sh");
					String port = ScreenShotService.findAdbdPort("sh");
					// A port of "-1" means no known port. Method 5 needs both a running adbd and a
					// real port, so adbd running with "-1" still fails.
					if( isRunning && !port.equals("-1") )
						trying_method5 = true;
					else
						trying_method5 = false;
				} catch (Exception e) {
					trying_method5 = false;
				}
            	try {
            		// Method 6 needs the screenshot process already running
					boolean isRunning = ScreenShotService.findScreenshotAlreadyRunning("sh");
					if( isRunning )
						trying_method6 = true;
					else
						trying_method6 = false;
				} catch (Exception e) {
					trying_method6 = false;
				}
            	
            	// Method 5 takes priority when both probes pass. If neither passes, Global.METHOD
            	// keeps whatever value it already had.
            	if( trying_method5 )
            		Global.METHOD = 5;
            	else if( trying_method6 )
            		Global.METHOD = 6;
            	
            	progress.dismiss();
            	
            	// On failure the OK button only closes the alert. The activity stays open, so the
            	// user can change the setup and press Done again.
            	if( (trying_method5 == false) && (trying_method6 == false) ) {
            		AlertDialog.Builder alert = new AlertDialog.Builder(NonRootMacMethod.this);
            		alert.setTitle(R.string.setup_failed);
            		alert.setMessage(R.string.setup_failed_message_mac);
            		alert.setIcon(android.R.drawable.ic_dialog_alert);
            		alert.setCancelable(false);

            		alert.setNegativeButton(NonRootMacMethod.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int arg1) {
            			}
            		});
            		alert.show();                		
            	}
            	else {
    	        	// On success the caller gets RESULT_OK with KEY_SETUP_FINISHED = true in the
    	        	// returned intent's extras.
    	        	Bundle bundle = new Bundle();
    	            bundle.putBoolean(KEY_SETUP_FINISHED, true);
    	            Intent mIntent = new Intent();
    	            mIntent.putExtras(bundle);
    	            NonRootMacMethod.this.setResult(Activity.RESULT_OK, mIntent);
    	            NonRootMacMethod.this.finish();
            	}
            }
        });
    }    
}
