/*
 * Shows a setup tutorial whose first step names a USB driver download page chosen from the
 * device's build identifiers; on Done it runs the same non-root probes as NonRootMacMethod.
 * setupViews logs the build fields and the WebView user agent, then walks a chain of
 * case-insensitive model checks to pick a page address and a note. It formats these into step 1.1
 * and wires the two buttons. When a probe passes, Done sets Global.METHOD to 5 or 6 and returns
 * RESULT_OK with setup_finished set to true; otherwise an alert is shown and the screen stays
 * open. Previous closes the screen without a result.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenderel.android.copyscreentext.Global;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfull.R;

public class NonRootWindowsMethod extends Activity {
	
	/**
	 * Key of the boolean extra returned to the caller after a probe passes.
	 */
	public static final String KEY_SETUP_FINISHED = "setup_finished";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.non_root_windows_method);
        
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
		final TextView tutorial1_1 = (TextView)findViewById(R.id.windows_tutorial_1_1);
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scroller);	
		// Turns off scrollbar fading through ParametersReflector, so the scrollbar on the tutorial
		// stays visible.
		ParametersReflector.setScrollbarFadingEnabled(scrollView, false);

        // Writes the four build fields that the branches below compare against to standard output.
        System.out.println("Model: " + Build.MODEL);
        System.out.println("Device: " + Build.DEVICE);
        System.out.println("Product: " + Build.PRODUCT);
        System.out.println("Board: " + Build.BOARD);
        // The WebView is built only to read its default user agent string for the log line; it is
        // never attached to the layout.
        WebView webview = new WebView(this);
        String userAgent = webview.getSettings().getUserAgentString();
        System.out.println("User Agent: " + userAgent);
        
        // URL first holds the page address and is then overwritten with the whole formatted step
        // text; note holds an extra instruction line that is appended through the format.
        String URL = "";
        String note = "";

        // Pick the USB driver download page for the detected phone
        if( android.os.Build.PRODUCT.equalsIgnoreCase("htc_supersonic") || android.os.Build.BOARD.equalsIgnoreCase("supersonic") )
        {
            // The first branch is the only one that tests PRODUCT or BOARD, and every later branch
            // compares MODEL. Branches are tried in order with case-insensitive equality, so the
            // first match decides the page.
            URL = "http://www.htc.com/us/support/evo-sprint/downloads";
            note = "Note: Download the HTC SYNC software.";
            // getString fills the format arguments of the step 1.1 string resource with the
            // address and then the note. Every branch ends with this same call, so only the two
            // arguments differ.
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("pc36100")
        		|| android.os.Build.MODEL.equalsIgnoreCase("pg86100")
        		|| android.os.Build.MODEL.equalsIgnoreCase("pg06100") )
        {
            // These three model strings map to the same address and note as the first branch, so a
            // device matched here gets identical text.
            URL = "http://www.htc.com/us/support/evo-sprint/downloads";
            note = "Note: Download the HTC SYNC software.";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("pg58100") )
        {
            URL = "http://www.htc.com/us/support/evo-sprint/downloads";
            note = "Note: Download the HTC SYNC software.";
            // A separate branch that again produces the first branch's address and note.
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("t-mobile g2") || android.os.Build.MODEL.equalsIgnoreCase("htc vision") || android.os.Build.MODEL.equalsIgnoreCase("google ion") )
        {
            URL = "http://www.htc.com/us/support/evo-sprint/downloads";
            note = "Note: Download the HTC SYNC software.";
            // Three more model strings that resolve to the same page and note as the first branch.
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("desire hd") || android.os.Build.MODEL.equalsIgnoreCase("desire") )
        {
            // The same note as the first branch, paired with a different page address.
            URL = "http://www.htc.com/us/support/desire-uscellular/downloads/";
            note = "Note: Download the HTC SYNC software.";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("htc hd2") )
        {
            URL = "http://www.htc.com/us/support/evo-sprint/downloads";
            note = "Note: Download the HTC SYNC software.";
            // A single model string that again resolves to the first branch's page.
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("nexus one") )
        {
            // This branch, and the later one that uses the same address, point to the platform's
            // own USB driver instructions instead of a manufacturer page.
            URL = "http://developer.android.com/sdk/win-usb.html";
            note = "Note: Follow the directions under \"Installing the USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sch-i500") ){
            // The pages in this group differ only by a model-specific address, and all share one
            // note about the Software section.
            URL = "http://www.samsung.com/us/support/downloads/SCH-I500";
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sch-i400") )
        {
            URL = "http://www.samsung.com/us/support/downloads/SCH-I400ZKAVZW";
            // Same note as the previous branch; only the model-specific address changes.
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sph-m580") )
        {
            URL = "http://forum.xda-developers.com/showthread.php?t=728929";
            // The only branch without a note: an empty string is passed as the second format
            // argument, so that part of the step text is blank.
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, "");
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sgh-t959v") )
        {
            URL = "http://www.samsung.com/us/support/downloads/SGH-T959ZKDTMB";
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("samsung-sgh-i897") || android.os.Build.MODEL.equalsIgnoreCase("samsung-sgh-i896") )
        {
            // Two model strings share one address here.
            URL = "http://www.samsung.com/us/support/downloads/SEG-I897ZKAATT";
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sph-m910") )
        {
            URL = "http://www.samsung.com/us/support/downloads/SPH-M910ZKASPR";
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("droid") || android.os.Build.MODEL.equalsIgnoreCase("milestone") )
        {
            // This branch and several after it, both single-model and multi-model, produce exactly
            // the same address and note. Their relative order therefore does not change what is
            // shown.
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("a854") )
        {
            // Identical output to the branch above, for one more model string.
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("umts_sholes") )
        {
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("motorola xt720") || android.os.Build.MODEL.equalsIgnoreCase("milestone xt720") )
        {
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("droid2") ||
                 android.os.Build.MODEL.equalsIgnoreCase("motoa953") ||
                 android.os.Build.MODEL.equalsIgnoreCase("a955") ||
                 android.os.Build.MODEL.equalsIgnoreCase("droid2 global") ||
                 android.os.Build.MODEL.equalsIgnoreCase("droid pro") )
        {
            // Five model strings are tested in one condition, and any one of them matches.
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("mb860") )
        {
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("adr6300") || android.os.Build.MODEL.equalsIgnoreCase("pb99400") )
        {
            // This note uses different wording from the earlier notes for the same manufacturer,
            // with one page per model family.
            URL = "http://www.htc.com/us/support/droid-incredible-verizon/downloads/";
            note = "Note: Download \"HTC SYNC\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("htc liberty") )
        {
            // A single model string with its own downloads page and the same short note as the
            // branch above.
            URL = "http://www.htc.com/us/support/aria-att/downloads/";
            note = "Note: Download \"HTC SYNC\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("adr6400l") )
        {
            URL = "http://www.htc.com/us/support/thunderbolt-verizon/downloads/";
            note = "Note: Download \"HTC SYNC\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("hero200") || android.os.Build.MODEL.equalsIgnoreCase("htc hero")  )
        {
            // Two model strings share this page.
            URL = "http://www.htc.com/us/support/hero-sprint/downloads/";
            note = "Note: Download \"HTC SYNC\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("droidx") || android.os.Build.MODEL.equalsIgnoreCase("motoroix") )
        {
            URL = "http://developer.motorola.com/docstools/USB_Drivers/";
            note = "Note: Download \"Handset USB Driver for Windows\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("eris") )
        {
            // Same note as the neighbouring branches, with a page specific to this model string.
            URL = "http://www.htc.com/us/support/droid-eris-verizon/downloads/";
            note = "Note: Download \"HTC SYNC\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("nexus s") )
        {
            // Shares the address and note of the earlier branch that points to the platform's
            // driver instructions.
            URL = "http://developer.android.com/sdk/win-usb.html";
            note = "Note: Follow the directions under \"Installing the USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sph-p100") )
        {
            // Same note as the other pages in this group; only the model-specific address changes.
            URL = "http://www.samsung.com/us/support/downloads/SPH-P100ZKASPR";
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("sph-d700") )
        {
            URL = "http://www.samsung.com/us/support/downloads/SPH-D700ZKASPR";
            note = "Note: Click on \"Software\" and install \"USB Driver\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("htc glacier") || android.os.Build.MODEL.equalsIgnoreCase("mytouch 4g") )
        {
            URL = "http://www.htc.com/us/support/t-mobile-mytouch-4g/downloads/";
            // The only note that points to a tethering driver entry rather than a sync package or
            // a generic USB driver.
            note = "Note: Click on \"USB TETHERING DRIVER\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else if( android.os.Build.MODEL.equalsIgnoreCase("ally") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("lg-us670") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("lg-ms690") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("ls670") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("lg-ku3700") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("p500") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("lg-p500") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("lg-p509") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("lg-p500h") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("vm670") ||
        		 android.os.Build.MODEL.equalsIgnoreCase("vortex")
        		 )
        {
            // Eleven model strings share this one support page and note.
            URL = "http://www.lg.com/us/support/mc-support/mobile-phone-support.jsp";
            note = "Note: Click on \"Mobile Drivers\"";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        else // Everything else not covered above
        {
            // Fallback for any device that matched none of the checks above. The comparisons
            // ignore only case, so a hypothetical MODEL of "XYZ-1" or a listed string with an
            // extra space lands here. It points to the platform's list of manufacturer drivers,
            // with a note to choose by phone maker.
            URL = "http://developer.android.com/sdk/oem-usb.html";
            note = "Note: When choosing a driver, pick the manufacturer for your PHONE, not your computer. For example, if you have a HTC EVO, pick HTC.";
            URL = NonRootWindowsMethod.this.getString(R.string.non_root_windows_method_1_1, URL, note);
        }
        // Every path above assigns URL, so the text of step 1.1 is always the formatted resource
        // and never the empty initial value.
        tutorial1_1.setText(URL);
        
        final Button previous = (Button)findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Closes without setResult, so the caller receives RESULT_CANCELED.
                        finish();
                }
        });

        
        final Button done = (Button)findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ProgressDialog progress = new ProgressDialog (NonRootWindowsMethod.this);
        		progress.setTitle(NonRootWindowsMethod.this.getResources().getString(R.string.testing));    	
        		progress.setMessage(NonRootWindowsMethod.this.getResources().getString(R.string.testing_message));    		
        		progress.setIndeterminate(true);
        		// Not cancelable, so the back key cannot dismiss the spinner while the probes run.
        		progress.setCancelable(false);
        		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);    		
        		progress.show();
            	
        		// Both flags start true, but each try block overwrites its flag on every path. An
        		// exception in a probe counts as failure.
        		boolean trying_method5 = true;
            	boolean trying_method6 = true;
            	try {
            		// Method 5 needs adbd running with a known port
					boolean isRunning = ScreenShotService.findAdbdAlreadyRunning("sh");
					String port = ScreenShotService.findAdbdPort("sh");
					// Port "-1" means no known port. Method 5 needs a running adbd and a real
					// port.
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
            	
            	// Method 5 takes priority when both probes pass. When neither passes,
            	// Global.METHOD is left unchanged.
            	if( trying_method5 )
            		Global.METHOD = 5;
            	else if( trying_method6 )
            		Global.METHOD = 6;
            	
            	progress.dismiss();
            	
            	// The failure alert uses the Windows variant of the message. OK only closes it,
            	// and the screen stays open for another attempt.
            	if( (trying_method5 == false) && (trying_method6 == false) ) {
            		AlertDialog.Builder alert = new AlertDialog.Builder(NonRootWindowsMethod.this);
            		alert.setTitle(R.string.setup_failed);
            		alert.setMessage(R.string.setup_failed_message_win);
            		alert.setIcon(android.R.drawable.ic_dialog_alert);
            		alert.setCancelable(false);

            		alert.setNegativeButton(NonRootWindowsMethod.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int arg1) {
            			}
            		});
            		alert.show();                		
            	}
            	else {
    	        	// On success the result is RESULT_OK with KEY_SETUP_FINISHED set to true, and
    	        	// then the activity closes.
    	        	Bundle bundle = new Bundle();
    	            bundle.putBoolean(KEY_SETUP_FINISHED, true);
    	            Intent mIntent = new Intent();
    	            mIntent.putExtras(bundle);
    	            NonRootWindowsMethod.this.setResult(Activity.RESULT_OK, mIntent);
    	            NonRootWindowsMethod.this.finish();
            	}
            }
        });
    }
}
