package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.android.copyscreentext.CropHandler;
import com.zenderel.android.copyscreentext.NetworkedOCRXML;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.views.CropImageView;
import com.zenderel.android.copyscreentext.views.HighlightView;
import com.zenderel.android.copyscreentextfull.R;
import com.zenderel.android.network.HTTPRequestHelper;
import com.itwizard.mezzofanti.OCR;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ResponseHandler;

/** Activity for cropping a captured screenshot and running OCR on the cropped part... */
public class Crop extends Activity
{
	// External Constants (Enums)...
	public static final String KEY_IMAGE_PATH = "image_path";
	/**
	 * These keys are shared by the launching intent and the saved instance state.
	 */
	public static final String KEY_IMAGE_ERROR = "image_error";
	public static final String KEY_IMAGE_HORIZONTAL = "image_horizontal";
	public static final String KEY_EDIT_TEXT = "edit_text";
	
	// Private Constants (Enums)...
	private static final int SAVES_UNTIL_FEEDBACK = 3;
	/**
	 * Applied to both crop sides before OCR.
	 */
	private static final int CROP_SCALE_FACTOR = 2;
	
	// Private UI Variables...
	private CropImageView mImageView;
	private HighlightView mCrop;
	private ProgressDialog mProgressDialog;
	private Dialog mEditCopyTextDialog;
	private EditText mCopyText;
	
	// Private Variables...
	private String mBitmapPath;
	private Bitmap mBitmap;
	private ClipboardManager mClipboardManager;
	private SharedPreferences mPreferences;
	private CropHandler mHandler;
	private boolean mImageError;
	private boolean mNetworkedMode;
	
	/** Called when the activity is created... */
	@Override public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.crop);
        
	    // Pins the activity to whatever orientation it starts in, so turning the device later does
	    // not reset the crop box. A square or undefined orientation leaves the request unchanged.
	    final int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mNetworkedMode = false;
        mCopyText = null;
        mEditCopyTextDialog = null;
	    
        // Create handler to get the OCR results...
    	mHandler = new CropHandler(this);
        
        // Get the clipboard service...
        mClipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        
        // Get the preferences for the application...
        mPreferences = this.getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
        
	    // Setup Views...
	    setupViews();
	    
	    // A fresh start reads the intent. A recreation reads the saved bundle instead, so the
	    // error dialog is not rebuilt from the intent again.
	    if (savedInstanceState == null)
        	unpackIntentExtra(getIntent());
	    else
	    {
	    	mBitmapPath = savedInstanceState.getString(KEY_IMAGE_PATH);
	    	mImageError = savedInstanceState.getBoolean(KEY_IMAGE_ERROR);
	    	
	    	// The key is present only if the result dialog was showing when state was saved. The
	    	// dialog is rebuilt and refilled here.
	    	if (savedInstanceState.containsKey(KEY_EDIT_TEXT) == true)
            {
            	// Display results...
            	setupCopyTextView();
            	
            	// Set text...
            	mCopyText.setText(savedInstanceState.getString(KEY_EDIT_TEXT));
            	
            	// Display dialog...
            	mEditCopyTextDialog.show();
            }
	    }
	    
	    // Get the bitmap (via a temporary file) from the path
	    // passed via the intent...
	    mBitmap = BitmapFactory.decodeFile(mBitmapPath);
	    
	    // decodeFile yields null for a missing or unreadable path. The activity stays open without
	    // a bitmap only when an error was reported, so the error dialog can be shown.
	    if (mBitmap == null && mImageError == false)
	    {
	    	// If this activity is created with no bitmap, and no
	    	// reason to be created with no bitmap, then stop.
	    	
			// If there was no error in the attempt to
			// capture a bitmap (redundant check), and there is
			// no bitmap, then finish...
			finish();
			
			// Called after finish() so that leaving happens without a transition animation.
			ParametersReflector.overridePendingTransition(this, 0, 0);
	    }
	    else
	    {
	    	// Set flag to hide status bar (in case it is showing)...
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		    // Creating CropObjects...
	        startCrop();
	    }
	}
	
	/**
	 * A new capture delivered to this running instance replaces the path and error flag and
	 * rebuilds the crop box.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		unpackIntentExtra(intent);
		
		// Get the bitmap (via a temporary file) from the path
	    // passed via the intent...
	    mBitmap = BitmapFactory.decodeFile(mBitmapPath);
	    
	    if (mBitmap == null && mImageError == false)
	    {
	    	// If this activity is created with no bitmap, and no
	    	// reason to be created with no bitmap, then stop.
	    	
			// If there was no error in the attempt to
			// capture a bitmap (redundant check), and there is
			// no bitmap, then finish...
			finish();
			
			ParametersReflector.overridePendingTransition(this, 0, 0);
	    }
	    else
            startCrop(); // Creating CropObjects...
	}
	
	/**
	 * Reads the image path and error flag from the intent. A missing error extra counts as no
	 * error. With no extras at all, the activity finishes.
	 */
	private void unpackIntentExtra(Intent data)
	{
		// Get the Bundle of extra data...
    	Bundle extras = data.getExtras();
	    if (extras != null)
	    {
	    	mBitmapPath = extras.getString(KEY_IMAGE_PATH);
	    	mImageError = extras.getBoolean(KEY_IMAGE_ERROR);
	    	
	    	if (mImageError == true)
	    	{
	    		// If an error occurred while attempting to
	    		// start a screenshot, then the required permissions were not granted...
	    		
	    		// Create a rooting error dialog...
	    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    		
	    		alert.setTitle(R.string.root_required);
	    		alert.setIcon(android.R.drawable.ic_dialog_alert);
	    		alert.setMessage(R.string.root_permission_error_alert);
	    		// The only way out is the button, which closes the activity.
	    		alert.setCancelable(false); // This dialog must be handled...
	    		alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	    		{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						finish();
						
						ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
					}
	    		});
	    		
	    		alert.show();
	    	}
    	}
		else
		{
			// If there is no extra data, then stop...
			
			ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
			
			finish();
		}
	}
	
	/** Called when the activity is started... */
	@Override protected void onStart()
	{
	    super.onStart();
	}
	
	/** Called when the activity is resumed... */
	@Override protected void onResume()
	{
	    super.onResume();
	    
	    // Populate its fields with the most up to date data...
	    populateFields();
	}

	/** Called when the activity is paused... */
	@Override protected void onPause()
	{
	    super.onPause();
	}
	
	 /** Called when the activity is stopped... */
	@Override protected void onStop()
	{	
	    super.onStop();
	}
	
	/** Called when the activity is being destroyed... */
	@Override protected void onDestroy()
	{
	    super.onDestroy();
	}
	
	/** Saves the image path, the error flag and any text being edited... */
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		// Only the path, the error flag and the text being edited survive recreation.
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_IMAGE_PATH, mBitmapPath);
		outState.putBoolean(KEY_IMAGE_ERROR, mImageError);
		
		if (mEditCopyTextDialog != null && mEditCopyTextDialog.isShowing() == true)
		{
			outState.putString(KEY_EDIT_TEXT, mCopyText.getText().toString());
			
			// Dismissed here because the dialog belongs to the window being torn down. onCreate
			// shows a new one with the saved text.
			mEditCopyTextDialog.dismiss();
		}
	}
	
	private void populateFields()
	{
	}
	
	private void setupViews()
	{
		// Main view used for cropping the gathered image...
        mImageView = (CropImageView) findViewById(R.id.crop_image);
    }
	
	public void onSaveClicked()
	{
		// mCrop stays null until startCrop has added a highlight, for example when the capture
		// reported an error.
		if (mCrop == null)
            return;
        
        Rect r = mCrop.getCropRect();
        
        // The crop rectangle is in bitmap pixels. Each side is doubled with filtering before OCR:
        // a 200 x 100 crop becomes a 400 x 200 ARGB_8888 bitmap, which is 320,000 bytes.
        int outWidth = r.width();
        int outHeight = r.height();
        
        // Scale...
        outWidth *= CROP_SCALE_FACTOR;
        outHeight *= CROP_SCALE_FACTOR;
        
        Bitmap croppedImage = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(croppedImage);
        Rect dstRect = new Rect(0, 0, outWidth, outHeight);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mBitmap, r, dstRect, paint);
        
        // Save the file to the application's data directory...
        FileOutputStream fos = null;
        try
        {
        	// This path is shared with the second OCR button and with the result returned by
        	// finishActivity. A failed write is only logged, and local OCR still runs on the
        	// in-memory bitmap.
        	fos = new FileOutputStream("/data/data/com.zenderel.android.copyscreentextfull/cropped_screenshot.png");
        	croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (Exception e){e.printStackTrace();}
        if (fos != null)
        {
        	try
        	{	        	
	        	fos.close();
        	}
        	catch (Exception e){e.printStackTrace();}
        }
        
        // With no OCR language data installed, the crop is not processed. The user is sent to
        // CopyScreenText in a new task, and this activity finishes.
        String languages[] = OCR.getLanguagesNative();
        if (languages.length == 0)
        {
        	AlertDialog.Builder builderH = new AlertDialog.Builder(this);
            builderH.setIcon(android.R.drawable.ic_dialog_info);
            builderH.setTitle(R.string.no_languages_installed_title);
            builderH.setMessage(this.getString(R.string.no_languages_installed));
            
            // Adding button that opens the CopyScreenText activity...
   		    builderH.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
   		    {
   		        @Override public void onClick(DialogInterface dialog, int which)
   		        {
   		        	Intent i = new Intent(Crop.this, CopyScreenText.class);
   		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   		        	Crop.this.startActivity(i);
   		        	Crop.this.finish();
   		        	
   		        	ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
   		        }
   		    });
   		    
   		    // Show the dialog...
   		    builderH.show();
        }
        else
        	doOCR(croppedImage);
	}
	
	private void startCrop()
	{
		// On a capture error no crop is set up, and the error dialog is left as the only
		// interaction.
		if (mImageError == false)
		{
	        // Clearing first keeps exactly one highlight. mCrop is taken only when that holds.
	        mImageView.mHighlightViews.clear();
	        mImageView.setImageBitmapResetBase(mBitmap, true);
	        
	        if (mImageView.getScale() == 1F)
	            mImageView.center(true, true);
	        
	        Matrix imageMatrix = mImageView.getImageMatrix();
	
	        HighlightView hv = new HighlightView(mImageView);
	        int width = mBitmap.getWidth();
	        int height = mBitmap.getHeight();
	        
	        // The default crop is a centred square. Its side is 4/5 of the shorter bitmap side,
	        // multiplied before dividing. For example, 480 x 800 gives a side of 384 at x = 48, y
	        // = 208.
	        Rect imageRect = new Rect(0, 0, width, height);
	
	        // Make the default size about 4/5 of the width or height...
	        int cropWidth = Math.min(width, height) * 4/5;
	        int cropHeight = cropWidth;
	
	        int x = (width - cropWidth) / 2;
	        int y = (height - cropHeight) / 2;
	
	        RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
	        hv.setup(imageMatrix, imageRect, cropRect);
	        mImageView.add(hv);
	        mImageView.invalidate();
	        
	        if (mImageView.mHighlightViews.size() == 1)
	        {
	            mCrop = mImageView.mHighlightViews.get(0);
	            mCrop.setFocus(true);
	        }
		}
	}
	
	/**
	 * Sets the networked flag before anything else, so the result dialog built later hides the
	 * second OCR button. The result is delivered back through mHandler from a background thread.
	 */
	private void doNetworkedOCR(String bmpFile)
	{
		// Set flag...
		mNetworkedMode = true;
		
		// Create, and show dialog for network connection...
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling reports an empty, confident result. It goes through the same path as a real
		// result, so the progress-dialog check above decides whether anything is shown.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface arg0)
			{
				Crop.this.OCRFinished("", false);
			}
		});
		mProgressDialog.show();
		
		// Check for license...
		license();
		
		// Set HTTP headers...
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put ("SOAPAction", "\"http://stockservice.contoso.com/wse/samples/2005/10/OCRWebServiceRecognize\"");
		
		// Get a handler that can be used to post to the main thread
        ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler); 
		
        // Create a new thread for doing networked OCR off of...
		new Thread() {public void run()
	    {
			// Falls back to English when no networked language has been chosen.
			String language = mPreferences.getString("networked_language", "English");
    		
			// Create request entity in proper format for OCR posting...
			NetworkedOCRXML networkedOCRXML = new NetworkedOCRXML("ocr_user", 
					"YOUR_LICENSE_CODE", language, bmpFile);
			
			// Do post request to the OCR web service...
            HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
            helper.performPost("https://www.ocrwebservice.com/services/OCRWebService.asmx", null, null, headers, networkedOCRXML.getXMLString());
	    }}.start();
	}
	
	private void doOCR(final Bitmap bmp)
	{
		// Set flag...
		mNetworkedMode = false;
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
		// Local OCR cannot be cancelled. The dialog stays until the worker thread posts its
		// message.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
		
		// Check for license...
		license();
		
        Thread ocr = new Thread()
        {
            public void run()
            {
        		int[] iImage = null;
        		int iPicWidth=0;
        		int iPicHeight=0;
        		
        		iPicWidth = bmp.getWidth();
        		iPicHeight = bmp.getHeight();
        		int iImageSize=0;
        		
        		// One int per pixel. For example, a 400 x 200 crop needs 80,000 ints.
        		iImageSize = iPicWidth*iPicHeight;
        		
        		try
        		{
        			iImage = new int[iImageSize];
        			bmp.getPixels(iImage, 0, iPicWidth, 0, 0, iPicWidth, iPicHeight);
        			// The bitmap is recycled once its pixels are copied, so the caller must not
        			// draw or reuse it after doOCR.
        			bmp.recycle();
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
        		
        		String OCRResult = "";
        		boolean lowConfidence = false;
        		// If the pixel copy failed before the array was allocated, no OCR runs. An empty,
        		// confident result is still sent, so the progress dialog is always released.
        		if (iImage != null)
        		{	        			
        			// Get the preferences settings...
					OCR.mConfig.GetSettings(mPreferences);
        			
					// Make sure the dictionary that we've previously selected is loaded...
					OCR.Initialize();
					OCR.get().SetLanguage(OCR.mConfig.GetLanguage());
					
		        	OCRResult = OCR.get().ImgOCRAndFilter(iImage, iPicWidth, iPicHeight, true);
		        	
		        	// A mean confidence exactly at the configured minimum counts as acceptable.
		        	if (OCR.get().meanConfidenceNative() < OCR.mConfig.m_iMinOveralConfidence)
		        	{
		        		lowConfidence = true;
		        	}
		        	else
		        	{
		        		lowConfidence = false;
		        	}
		        	
		        	// Cleanup runs only after the mean confidence has been read, because that
		        	// value comes from the same OCR state.
		        	OCR.get().OCRClean();
	        	}
        		
        		// Get a message object from the handler that was passed in
        		Message message = mHandler.obtainMessage();
        		
        		// Set the OCR'ed string into the message...
        		Bundle bundle = new Bundle();
        		// These keys carry the result to mHandler's message handling and must match what
        		// it reads.
        		bundle.putString("OCR_FINISHED", OCRResult);
        		bundle.putBoolean("OCR_LOW_CONFIDENCE", lowConfidence);
        		message.setData(bundle);
        		
        		// Put the message into the main thread's queue...
        		mHandler.sendMessage(message);
            }
        };
        
        ocr.start();
	}
	
	public void OCRFinished(String OCRtext, boolean lowConfidence)
	{
		// Results are displayed only while the progress dialog is still up. If it is already gone,
		// the text is dropped and only the mode flag is reset.
		if (mProgressDialog != null && mProgressDialog.isShowing() == true)
		{
			// Display results...
        	setupCopyTextView();
        	
            // Set text...
            mCopyText.setText(OCRtext);
            
            // Dismiss the progress dialog...
			mProgressDialog.dismiss();
			
        	// Display dialog...
        	mEditCopyTextDialog.show();
        	
        	if (lowConfidence == true)
        	{
        		// Warn about the low OCR confidence...
            	AlertDialog.Builder alert = new AlertDialog.Builder(this);
            		
            	alert.setTitle(R.string.warning);
            	alert.setIcon(android.R.drawable.ic_dialog_alert);
            	alert.setMessage(R.string.low_confidence);
            	alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            	{
            		/* (non-Javadoc)
            		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
            		 */
            		@Override
            		public void onClick(DialogInterface dialog, int which)
            		{
            			;
            		}
            	});
            		
            	alert.show();
        	}
		}
		
		// Cleared after setupCopyTextView has read the flag. Also runs when no results are shown.
		mNetworkedMode = false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// Back returns RESULT_OK with no data. Unlike finishActivity, it does not include the
		// cropped image path.
		setResult(RESULT_OK);
    	
    	finish();
    	
    	ParametersReflector.overridePendingTransition(this, 0, 0);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
    }
	
	private void setupCopyTextView()
    {
		// Displaying results...
        mEditCopyTextDialog = new Dialog(this);

        mEditCopyTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Each call builds a new dialog and replaces mCopyText, so text set earlier on an older
        // dialog is not carried over.
        mEditCopyTextDialog.setContentView(R.layout.edit_copy_text);
        mCopyText = (EditText) mEditCopyTextDialog.findViewById(R.id.copy_text);
        
        Button copyTextCopy = (Button) mEditCopyTextDialog.findViewById(R.id.copy);
        Button copyTextOCR2 = (Button) mEditCopyTextDialog.findViewById(R.id.ocr_2);
        Button copyTextMarketFull = (Button) mEditCopyTextDialog.findViewById(R.id.full_version_market);
        Button copyTextDeveloperFull = (Button) mEditCopyTextDialog.findViewById(R.id.full_version_developer);
        TextView copyTextTitle = (TextView) mEditCopyTextDialog.findViewById(R.id.copy_text_title);
        TextView licenseRequiredTitle = (TextView) mEditCopyTextDialog.findViewById(R.id.license_required_title);
        
        // 1st button...
        copyTextCopy.setOnClickListener(new View.OnClickListener()
        {
        	@Override public void onClick(View v)
        	{
        		// Put the text on the clipboard...
        		mClipboardManager.setText(mCopyText.getText());
        		
        		// Dismiss dialog...
        		mEditCopyTextDialog.dismiss();
        		
        		// Alert the user that the clipboard has been set...
                Toast toast = Toast.makeText(Crop.this, R.string.text_copied, 
                		Toast.LENGTH_SHORT); 
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                
        		// When the feedback prompt is shown, its buttons finish the activity instead.
        		if (showFeedbackRequest() == false)
        			finishActivity();
        	}
        });
        
        // 2nd button...
		copyTextOCR2.setOnClickListener(new Button.OnClickListener()
        {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override public void onClick(View arg0)
			{
				  AlertDialog.Builder alert = new AlertDialog.Builder(Crop.this);
			      
			      alert.setTitle(R.string.ocr_sponsor_title);
			      alert.setIcon(android.R.drawable.ic_dialog_info);
			      
			      SpannableString s = new SpannableString(Crop.this.getString(R.string.ocr_sponsor_message));
		          Linkify.addLinks(s, Linkify.ALL);
		          
			      alert.setMessage(s);
			      
			      alert.setCancelable(true);
			      alert.setPositiveButton(Crop.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			      {
			      	/* (non-Javadoc)
    		         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
    		         */
			      	@Override
			      	public void onClick(DialogInterface dialog, int which)
			      	{
			      		// Do OCR...
			      		doNetworkedOCR("/data/data/com.zenderel.android.copyscreentextfull/cropped_screenshot.png");
			      		
			      		// Close dialog...
			      		mEditCopyTextDialog.dismiss();
			      	}
			      });
			      
			      alert.setNegativeButton(Crop.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			      {
			      	/* (non-Javadoc)
	   		         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	   		         */
			      	@Override
			      	public void onClick(DialogInterface dialog, int which)
			      	{
			      		;
			      	}
			      });
			      
			      // The dialog is created explicitly so its message view can be looked up after it
			      // is shown.
			      AlertDialog alertDialog = alert.create();
			      alertDialog.show();
			      
			      // Make the textview clickable. Must be called after show()...
			      ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
        });
		
		// 3rd copy screen text button...
		copyTextMarketFull.setOnClickListener(new Button.OnClickListener()
        {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override public void onClick(View arg0)
			{
	        	// Start the full version market...
		      	Intent intent = new Intent(Intent.ACTION_VIEW, 
		      			Uri.parse("market://details?id=com.zenderel.android.copyscreentextfull"));
		      	Crop.this.startActivity(intent);
			}
        });
		
		// 4th copy screen text button...
		copyTextDeveloperFull.setOnClickListener(new Button.OnClickListener()
        {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override public void onClick(View arg0)
			{
	        	// Open the full version store page...
		      	Intent intent = new Intent(Intent.ACTION_VIEW, 
		      			Uri.parse("http://www.androidlicenser.com/store_fronts/1/buy"));
		      	Crop.this.startActivity(intent);
			}
        });
        
		// With an expired licence, the copy and second-OCR buttons are removed, the text cannot be
		// edited, and the purchase buttons replace the normal title.
		if (mPreferences.getBoolean("license_expired", false) == true)
		{
			copyTextCopy.setEnabled(false);
			copyTextCopy.setVisibility(View.GONE);
			
			copyTextOCR2.setEnabled(false);
			copyTextOCR2.setVisibility(View.GONE);
			
        	mCopyText.setEnabled(false);
        	mCopyText.setFocusable(false);
        	
        	copyTextMarketFull.setVisibility(View.VISIBLE);
			copyTextDeveloperFull.setVisibility(View.VISIBLE);
        	licenseRequiredTitle.setVisibility(View.VISIBLE);
        	copyTextTitle.setVisibility(View.GONE);
		}
		else
		{
			copyTextCopy.setEnabled(true);
			copyTextCopy.setVisibility(View.VISIBLE);
			
			// mNetworkedMode is still true while the dialog is built for networked results, so the
			// second OCR button is hidden on those results. OCRFinished clears the flag only after
			// calling this method, so that order matters.
			if (mNetworkedMode == true)
			{
				copyTextOCR2.setEnabled(false);
				copyTextOCR2.setVisibility(View.GONE);
			}
			else
			{
				copyTextOCR2.setEnabled(true);
				copyTextOCR2.setVisibility(View.VISIBLE);	
			}
			
        	mCopyText.setEnabled(true);
        	mCopyText.setFocusable(true);
        	
        	copyTextMarketFull.setVisibility(View.GONE);
			copyTextDeveloperFull.setVisibility(View.GONE);
        	licenseRequiredTitle.setVisibility(View.GONE);
        	copyTextTitle.setVisibility(View.VISIBLE);
		}
    }
	
	private void license()
	{
	}
	
	/**
	 * Shows the feedback prompt at most once over the app's lifetime. The stored counter stops at
	 * SAVES_UNTIL_FEEDBACK, and only the local copy is incremented past it. With a limit of 3, the
	 * 1st and 2nd saves store 1 and 2 with no prompt. The 3rd save stores 3 and prompts. Later
	 * saves read 3, get 4 locally, and never match again. Returns true when the prompt is shown;
	 * its buttons then finish the activity.
	 */
	private boolean showFeedbackRequest()
	{
	     boolean feedbackAlertDisplayed = false;
	     
	     // This is the same preferences file as mPreferences.
	     SharedPreferences appRated = getSharedPreferences("copy_screen_text_preferences", Context.MODE_PRIVATE);
	     int numSaves = appRated.getInt("number_times_saved", 0);
	     
	     if (numSaves < SAVES_UNTIL_FEEDBACK)
	     {
	           SharedPreferences.Editor editor = appRated.edit();
	           editor.putInt("number_times_saved", numSaves+1);
	           editor.commit();
         }
	     
	     numSaves++;

	     // Ask for feedback only once, on the save that reaches the limit...
	     if (numSaves == SAVES_UNTIL_FEEDBACK)
	     {
	    	 AlertDialog.Builder feedbackAlert = new AlertDialog.Builder(this);
	    	 feedbackAlert.setMessage(R.string.feedback_message);
	    	 feedbackAlert.setCancelable(false);
	    	 
	    	 feedbackAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	    	 {
				@Override
				  public void onClick(DialogInterface dialog, int which)
				  {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=com.zenderel.android.copyscreentextfull"));
					Crop.this.startActivity(intent);
					
					finishActivity();
				  }
			});
	    	 
	    	feedbackAlert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
	    	{
				@Override
				  public void onClick(DialogInterface dialog, int which)
				  {
					finishActivity();
				  }
			});
	    	
	    	feedbackAlert.show();
	        
	        feedbackAlertDisplayed = true;
	     }
	     
	     return(feedbackAlertDisplayed);
	}
	
	private void finishActivity()
	{
		// The result carries the path of the cropped PNG written in onSaveClicked.
		Intent data = new Intent();
        data.putExtra(KEY_IMAGE_PATH, "/data/data/com.zenderel.android.copyscreentextfull/cropped_screenshot.png");
        
        setResult(RESULT_OK, data);
        
        finish();
        
        ParametersReflector.overridePendingTransition(this, 0, 0);
	}
}
