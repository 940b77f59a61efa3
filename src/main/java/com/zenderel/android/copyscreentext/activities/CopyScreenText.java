/*
 * Settings screen for an app that captures the screen and runs OCR on it; the app needs root
 * access, and this screen also prepares the storage directories and language files that OCR reads.
 * onCreate checks for root, then runs setupFileSystem, and only when both succeed does it wire the
 * preferences, language lists, licensing and first-run tutorial. Every preference is stored in the
 * SharedPreferences file named by PREFERENCES_NAME. Preference changes are forwarded to the
 * screenshot service through mScreenShotServiceConnection, which is bound in onResume and released
 * in onPause. Language downloads run on a background thread and report back through mHandler.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.copyscreentext.CSTFullLicenserResponseHandler;
import com.zenderel.android.copyscreentext.CopyScreenTextHandler;
import com.zenderel.android.copyscreentext.DownloadManager;
import com.zenderel.android.copyscreentext.Global;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentext.services.ScreenShotServiceConnection;
import com.zenderel.android.copyscreentextfull.R;
import com.zenderel.util.FSUtil;
import com.hlidskialf.android.preference.SeekBarPreference;
import com.itwizard.mezzofanti.OCR;

import java.io.File;
import java.text.NumberFormat;

/**
 * The preference hierarchy comes from R.layout.copy_screen_text, and each KEY_ constant below must
 * match a preference key in that resource, because findPreference casts the result to the listed
 * type.
 */
public class CopyScreenText extends PreferenceActivity 
{			
	/**
	 * These keys serve two purposes: they name the preferences in the inflated resource, and they
	 * name the values kept in the shared preferences file.
	 */
	public static final String KEY_TUTORIAL = "tutorial";
	public static final String KEY_ACTIVATED = "activated";
	public static final String KEY_LICENSE_EXPIRED = "license_expired";
	public static final String KEY_LICENSE = "license";
	public static final String KEY_DELAY = "delay";
	public static final String KEY_SET_LANGUAGE = "set_language";
	public static final String KEY_CHARACTER_SET = "character_set";	
	public static final String KEY_NUMBER_TIMES_SAVED = "number_times_saved";		
    public static final String KEY_URL_MODE = "url_mode";
    public static final String KEY_FIRST_RUN = "first_run";
    public static final String KEY_SHAKE = "shake";
    public static final String KEY_SHAKE_SENSITIVITY = "shake_sensitivity";
    public static final String KEY_DOWNLOAD_NEW_LANGUAGE = "download_new_language";         
    public static final String KEY_NETWORKED_LANGUAGE = "networked_language";   
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_COPY_TEXT = "copy_text";    
    public static final String KEY_FLIP_IMAGE = "flip_image";
    public static final String KEY_INVERT_COLORS = "invert_colors";
    public static final String KEY_MIN_OVERALL_CONFIDENCE = "preferences_min_overall_confidence";
    public static final String KEY_ROTATE_IMAGE = "rotate_image";
    
    public static final String KEY_PIN_TO_STATUS_BAR = "pin_to_status_bar";
    
    /**
     * Language code whose files ship as assets; setupFileSystem and the character-set listener
     * build asset and target file names from it, e.g. "eng" plus ".pffmtable".
     */
    public static final String DEFAULT_LANGUAGE = "eng";
    
    public static final String KEY_OTHER_CATEGORY = "other_category";
    
    /**
     * The file name must be set on the PreferenceManager before addPreferencesFromResource,
     * otherwise the inflated preferences would read and write the default file instead.
     */
    public static final String PREFERENCES_NAME = "copy_screen_text_preferences";    
	
	// Preferences
	private ListPreference mDelayPreference;	
	private CheckBoxPreference mFlipImagePreference;  
	private CheckBoxPreference mNetworkedModePreference;   
	private ListPreference mSetLanguagePreference;
	private ListPreference mCharsetPreference;	
	private ListPreference mRotateImagePreference;    
	private Preference mLicensePreference;
    private Preference mCopyTextPreference;
    private CheckBoxPreference mShakePreference;
    private SeekBarPreference mShakeSensitivityPreference;
    private ListPreference mDownloadLanguagePreference;    
    private ListPreference mNetworkedLanguagePreference;    
    private CheckBoxPreference mUrlModePreference;
    private CheckBoxPreference mPinToStatusBarPreference;
         	
    // Other
    private PreferenceManager mPreferenceManager;    
    private ScreenShotServiceConnection mScreenShotServiceConnection;
    private CopyScreenTextHandler mHandler;      
    private ProgressDialog mProgressDialog;    
    private DownloadManager mDownloadManager;            
    private Dialog mLicenseDialog;  
    
    // Licensing
    private Licenser mLicenser;
    private CSTFullLicenserResponseHandler mFullLicenserResponseHandler;       
	/**
	 * Read once in onCreate, defaulting to true when the key is absent; it decides whether
	 * packaged language assets are copied and whether the tutorial opens.
	 */
	private boolean mFirstRun;	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);       
        
        mPreferenceManager = getPreferenceManager();
        // Setting the name here, before any getSharedPreferences call, makes every later read in
        // this class use the same file.
        mPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
    
        SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
        mFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
            
        // OCR settings are loaded before the views are built, because createValidLangsSubMenu
        // reads OCR.mConfig.GetLanguage to preselect the language list.
        OCR.mConfig.GetSettings(prefs);            
        addPreferencesFromResource(R.layout.copy_screen_text);       
        
       // Ask for permission first
	    if(!FSUtil.rootPermissions())
	    {
	    	// Without root this non-cancelable alert is the only way forward: its button stops the
	    	// screenshot service and closes the activity. No views, licenser or handler are set up
	    	// on this path, so those fields stay null.
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle(R.string.root_required);
	    	alert.setIcon(android.R.drawable.ic_dialog_alert);
	    	alert.setMessage(R.string.root_permission_error_alert);
	    	alert.setCancelable(false);
	    	alert.setNegativeButton(getResources().getString(R.string.ok), 
	    	new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which) 
	    		{	    	    
	    	    	stopService(new Intent(CopyScreenText.this, ScreenShotService.class));	    		
	    	    	finish();	    
	    		}
	    	});
	    	
	    	alert.show();
	    }
	    else if(!setupFileSystem(this, mFirstRun, 
    			prefs.getString(KEY_CHARACTER_SET, "default")))
    	{
	    	// Reached when root is available but setupFileSystem reports a failed copy or chmod;
	    	// the alert likewise leaves the user only one choice, which stops the service and
	    	// finishes.
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle(R.string.licensing_error);
	    	alert.setIcon(android.R.drawable.ic_dialog_alert);
	    	alert.setMessage(R.string.create_filesystem_error_alert);
	    	alert.setCancelable(false);
	    	alert.setNegativeButton(getResources().getString(R.string.ok), 
	    	new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which) 
	    		{	    	    
	    	    	stopService(new Intent(CopyScreenText.this, ScreenShotService.class));	    		
	    	    	finish();	    
	    		}
	    	});
	    	
	    	alert.show();    		
    	}
	    else
	    {
	       	
	    	// Order matters: setupViews calls createDownloadableLangsSubMenu, whose thread uses
	    	// mDownloadManager and mHandler, and license() relies on setupLicenser having run.
	    	setupDownloadManager();            
	        setupLicenser();                
	        setupViews();            
	        // Runs after setupViews, so the language list may already have been filled before any
	        // missing packaged language is reinstalled.
	        checkLanguageInstalled();	            
	        if(freeVersionInstalled())
	        	uninstallFreeVersion();	            	        
	        // Does nothing when setupLicenser created no licenser because no device ID was
	        // available.
	        license();
	            
	        if(icicle == null)
	        	getIntent().getExtras();          
	        
    		// On first run the tutorial opens and the flag is committed as false, so later
    		// launches skip both the tutorial and the copying of language assets in
    		// setupFileSystem.
    		if(mFirstRun)
    		{
    			Intent intent = new Intent(this, Tutorial1.class);
        	    startActivity(intent);        	    
    			
        	    SharedPreferences.Editor editor = prefs.edit();
        	    editor.putBoolean(KEY_FIRST_RUN, false);
        	    editor.commit();
    		}
    	}
    }        
    
    @Override
	protected void onStart() 
    {
    	super.onStart();     
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();

        // The service is started before it is bound, so it keeps running after onPause unbinds it.
        // The preference listeners call mScreenShotServiceConnection, which exists only between
        // onResume and onPause.
        startService(new Intent(this, ScreenShotService.class));     
        bindServices();     
        populateFields();        
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Clears the connection field, so no listener can reach the service while the screen is
    	// paused.
    	unbindServices();
    }
        
    @Override
	protected void onStop() 
    {
		super.onStop();	
	}
    
    @Override
	protected void onDestroy() 
    {
		super.onDestroy();
		
		// The handler is null when no device ID was found, which is why a null check guards the
		// dismiss.
		if(mFullLicenserResponseHandler != null)
			mFullLicenserResponseHandler.dismissLicenseDialog();
	}       

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    super.onActivityResult(requestCode, resultCode, data);
	}  
    
    private void populateFields()
    {    	
    }       
          
	private void setupDownloadManager()
    {
    	// The handler is created with this activity, and the download manager posts its progress
    	// and results to it.
    	mHandler = new CopyScreenTextHandler(this);    	    	
        mDownloadManager = new DownloadManager();
        mDownloadManager.SetMessageHandler(mHandler);  
    }	
	
	private void setupLicenser()
	{
		// When getDeviceId returns null, neither the response handler nor the licenser is created,
		// and license() and requestLicense() then do nothing.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();	
		
		if(deviceID != null)
		{		
			mFullLicenserResponseHandler = new CSTFullLicenserResponseHandler(this);
			mLicenser = new Licenser(this, "com.zenderel.android.copyscreentextfull", 
					mFullLicenserResponseHandler);		
		}
	}
    
    private void setupViews()
    {
    	// KEY_COPY_TEXT
        mCopyTextPreference = findPreference(KEY_COPY_TEXT); 
        // Starts the countdown activity in a new task with no transition animation, then finishes
        // this screen and returns true to consume the click.
        mCopyTextPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
            public boolean onPreferenceClick(Preference preference) 
            {      
                Intent i = new Intent(CopyScreenText.this, CopyCountdown.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
                startActivity(i);    	    	     
    	    	finish();
            	    	    	
    			return true;
            }
        });               
    	
        // KEY_DELAY
    	mDelayPreference = (ListPreference)findPreference(KEY_DELAY);        	
        // The delay is stored as a string in seconds, with a default of "3" that gives the summary
        // "3 seconds"; Integer.parseInt throws if the stored value is not numeric.
        String delay = mPreferenceManager.getSharedPreferences().getString(KEY_DELAY, "3");               
        setDelayPreferenceSummary(Integer.parseInt(delay));
        
        mDelayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{		
				// The new delay is passed to the int overload of updatePinToStatusBar before the
				// summary is refreshed; returning true lets the list persist the value.
				mScreenShotServiceConnection.updatePinToStatusBar(Integer.parseInt(newValue.toString()));				
				setDelayPreferenceSummary(Integer.parseInt(newValue.toString()));        	
				return true;
			}
        });                        
       
        // Pin to status bar
       mPinToStatusBarPreference = (CheckBoxPreference)findPreference(KEY_PIN_TO_STATUS_BAR);        	
       mPreferenceManager.getSharedPreferences().getBoolean(KEY_PIN_TO_STATUS_BAR, false);                      
        
       mPinToStatusBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
       {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{		
				// The CheckBoxPreference delivers a Boolean, so comparing it with Boolean TRUE
				// yields the new checked state.
				mScreenShotServiceConnection.updatePinToStatusBar(newValue.equals(Boolean.valueOf(true)));				
				return true;
			}
        });
       
	    // shake sensitivity
    	mShakeSensitivityPreference = (SeekBarPreference) findPreference(KEY_SHAKE_SENSITIVITY);          	
    	// The SeekBarPreference supplies an Integer, and the cast depends on that type.
    	mShakeSensitivityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
    	{
          	public boolean onPreferenceChange(Preference preference, Object newValue) 
          	{	        		
          		mScreenShotServiceConnection.updateShakeListenerSensitivity(((Integer)newValue).intValue());
          		return true;
          	}
          });    	
    	
    	// shake
        mShakePreference = (CheckBoxPreference)findPreference(KEY_SHAKE); 	           
        boolean shake = mPreferenceManager.getSharedPreferences().getBoolean(KEY_SHAKE, false);    
    	// The sensitivity slider is enabled only while shake detection is on, both at startup here
    	// and on every toggle below.
    	mShakeSensitivityPreference.setEnabled(shake); 
          	
       	mShakePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
       	{	        		
           	public boolean onPreferenceChange(Preference preference, Object newValue) 
           	{	 
          		mShakeSensitivityPreference.setEnabled(newValue.equals(true));
          		mScreenShotServiceConnection.updateShakeListener(newValue.equals(true));          		
          		return true;
          	}
        });

        // KEY_URL_MODE
        mUrlModePreference = (CheckBoxPreference)findPreference(KEY_URL_MODE);  
        
        // KEY_SET_LANGUAGE
        mSetLanguagePreference = (ListPreference)findPreference(KEY_SET_LANGUAGE);
        // Fills the entries of the language list from the languages installed for OCR; it must run
        // before the listener so the summary and value start out consistent.
        createValidLangsSubMenu();
        
        mSetLanguagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The summary shows the descriptive name that OCRConfig.LanguageMore gives for the
				// chosen language code.
				mSetLanguagePreference.setSummary(OCR.OCRConfig.LanguageMore(newValue.toString()));
				return true;
			}
        });
        
        // KEY_DOWNLOAD_NEW_LANGUAGE
        mDownloadLanguagePreference = (ListPreference)findPreference(KEY_DOWNLOAD_NEW_LANGUAGE);
        createDownloadableLangsSubMenu();
        
        mDownloadLanguagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Entry values are indices into m_ServerLanguages, written as "0", "1" and so on
				// by createDownloadableLangsSubMenu. Returning false stops the index from being
				// saved, so picking a language only starts its download.
				int index = Integer.parseInt(newValue.toString());
				createProgressDialog(mDownloadManager.m_ServerLanguages[index].sFullName);
				mDownloadManager.DownloadLanguage(index);
				return false;
			}
        });
            
        // KEY_CHARACTER_SET
        mCharsetPreference = (ListPreference)findPreference(KEY_CHARACTER_SET);                   
        // The stored value picks the asset variant, e.g. "default" selects the asset
        // "eng.pffmtable.default".
        String characterSet = mPreferenceManager.getSharedPreferences().getString(KEY_CHARACTER_SET, "default");        
        setCharsetPreferenceSummary(characterSet);
        
        mCharsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{	
				// The installed table file is deleted and replaced by the asset whose suffix is
				// the new character set. The change only takes effect in a new process, which is
				// why the service is stopped and a restart dialog follows.
				String packagedLanguage = DEFAULT_LANGUAGE;
				File f = new File("/sdcard/tessdata/" + packagedLanguage + ".pffmtable");        	    			
				f.delete();
				FSUtil.copyAsset(CopyScreenText.this, packagedLanguage + ".pffmtable" + 
						"." + newValue.toString(), "/sdcard/tessdata/" + packagedLanguage + ".pffmtable");      	    		 
				
				setCharsetPreferenceSummary(newValue.toString());

				// The service stops at once; the non-cancelable dialog then ends the process with
				// System.exit when the user confirms.
				mScreenShotServiceConnection.stopService();	    				
								
                AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.restart_required_title);
                builder.setMessage(R.string.restart_required_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface arg0, int arg1) 
                    {	
                    	// Gotta forcefully exit
                    	System.exit(0);
                    	finish();
                    }
                });
                
                builder.show();                              
                
                
				return true;
			}
        });        
                
    	// flip image
        mFlipImagePreference = (CheckBoxPreference)findPreference(KEY_FLIP_IMAGE);
        
        // KEY_NETWORKED_LANGUAGE
        mNetworkedLanguagePreference = (ListPreference)findPreference(KEY_NETWORKED_LANGUAGE);        	
        // The default is "English" when nothing is stored; the summary shows the stored string as
        // it is.
        String language = mPreferenceManager.getSharedPreferences().getString(KEY_NETWORKED_LANGUAGE, "English");             
        setNetworkedLanguagePreferenceSummary(language);
        
        mNetworkedLanguagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setNetworkedLanguagePreferenceSummary(newValue.toString());	        	
				return true;
			}
        });                
        
        // KEY_ROTATE_IMAGE
        mRotateImagePreference = (ListPreference)findPreference(KEY_ROTATE_IMAGE);        	
        // The rotation is stored as a string of degrees, and setRotationPreferenceSummary handles
        // "0", "90" and "-90".
        String rotation = mPreferenceManager.getSharedPreferences().getString(KEY_ROTATE_IMAGE, "0");               
        setRotationPreferenceSummary(Integer.parseInt(rotation));
        
        mRotateImagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{		
				setRotationPreferenceSummary(Integer.parseInt(newValue.toString()));        	
				return true;
			}
        });                
        
        // license
    	mLicensePreference = findPreference(KEY_LICENSE);
    	mLicensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
    	{
            public boolean onPreferenceClick(Preference preference) 
            {	            	            
            	// A title-less dialog is built on every click from the license_request layout; the
            	// field is kept so dismissLicenseDialog can close it later.
            	mLicenseDialog = new Dialog(CopyScreenText.this);
                mLicenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mLicenseDialog.setContentView(R.layout.license_request);
                
                final EditText licenseKeyText = (EditText)mLicenseDialog.findViewById(R.id.license_key_text);
                Button licenseButton = (Button)mLicenseDialog.findViewById(R.id.license_button);
                
                
            	licenseButton.setOnClickListener(new View.OnClickListener() 
        	    {			
        			public void onClick(View v) 
        			{					
        				// The typed code goes to the licenser, which does nothing if no licenser
        				// exists.
        				requestLicense(licenseKeyText.getText().toString());
        			}
        	    });            	
            	
            	mLicenseDialog.show();
            
	    	    return true;
            }
        });
    	
        // license
        boolean activated  = mPreferenceManager.getSharedPreferences().getBoolean(KEY_ACTIVATED, false);                                
        // The stored activated flag decides whether the license entry appears in the "other"
        // category.
        if(activated)
        	hideLicensePreference();
        else
        	showLicensePreference();
                
        // Tutorial
        Preference tutorialPreference = findPreference(KEY_TUTORIAL);   
        tutorialPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
			public boolean onPreferenceClick(Preference preference) 
			{		
				Intent intent = new Intent(CopyScreenText.this, Tutorial1.class);
	    	    startActivity(intent);
				return true;
			}
        });
    }
    
    /**
     * Safe to call whether or not the dialog was ever created or is still showing.
     */
    public void dismissLicenseDialog()
    {
    	if(mLicenseDialog != null && mLicenseDialog.isShowing())
    		mLicenseDialog.dismiss();
    }

    /**
     * Removes the license entry from its category; the entry object stays in mLicensePreference,
     * so showLicensePreference can add it back.
     */
    public void hideLicensePreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);
    	if(pc != null)
    		pc.removePreference(mLicensePreference);
    }
    
    public void showLicensePreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);
    	pc.addPreference(mLicensePreference);        
    }
    
    /**
     * With 0 the summary is the no-delay text; with 5 it reads "5" followed by the localized word
     * for seconds.
     */
    private void setDelayPreferenceSummary(int delay)
    {
    	if(delay == 0)
			mDelayPreference.setSummary(getString(R.string.no_delay));
		else
			mDelayPreference.setSummary(Integer.toString(delay)+ " " + getString(R.string.seconds));    	
    }    
    
    private void setCharsetPreferenceSummary(String charset)
    {
    	mCharsetPreference.setSummary(charset);
    }
    
    private void setNetworkedLanguagePreferenceSummary(String language)
    {
    	mNetworkedLanguagePreference.setSummary(language);
    }
    
    /**
     * Only 0, 90 and -90 are mapped (none, clockwise, counter-clockwise); any other value leaves
     * the summary as it was.
     */
    private void setRotationPreferenceSummary(int rotation)
    {
    	if(rotation ==0)
    		mRotateImagePreference.setSummary(getString(R.string.no_rotation));
    	else if(rotation ==90)
    		mRotateImagePreference.setSummary(getString(R.string.clockwise));
    	else if(rotation ==-90)
    	    mRotateImagePreference.setSummary(getString(R.string.counter_clockwise));
    }
    
    // Returns false if an error ocurred
    public static boolean setupFileSystem(Context context, boolean copyLanguageAssets, 
    		String characterSet)
    {            
    	// Creates the tessdata directory and its out and temp subfolders on external storage. The
    	// results of mkdirs are not checked, so a directory that already exists causes no failure.
    	File tessdata = new File("/sdcard/tessdata/");    	
    	tessdata.mkdirs();
    	
    	File tessdataOut = new File("/sdcard/tessdata/out/");    	    	
    	tessdataOut.mkdirs();
    	
    	File tessdataTemp = new File("/sdcard/tessdata/temp/");    	    	    	
    	tessdataTemp.mkdirs();    
    	
    	// Create application directory
    	File appDir = new File("/data/data/com.zenderel.android.copyscreentextfull/");    	    	    	
    	// Creates the app's private data directory, which is where the screenshot binary below is
    	// placed.
    	appDir.mkdirs();
    	
    	File appDirCopy = new File("/data/data/com.zenderel.android.copyscreentextfull/");    	    	    	    	    	    	
    	appDirCopy.mkdirs();
    	
    	File appDirCopy2 = new File("/data/data/com.zenderel.android.copyscreentextfull/");    	    	    	    	    	    		
    	appDirCopy2.mkdirs();
    	    	    	    	    	    	    	
    	File f = new File("/data/data/com.zenderel.android.copyscreentextfull/screenshot");	   
    	// The old file is deleted first so that copyAsset writes a fresh copy of the packaged
    	// binary.
    	f.delete();
    	    	    	  	
    	// If copying the asset fails, the method returns false at once and skips the chmod and the
    	// language copying.
    	boolean success = 
    		FSUtil.copyAsset(context, "screenshotfull", "/data/data/com.zenderel.android.copyscreentextfull/screenshot");
        if(!success)
        	return false;

        try
        {
    		// Sets mode 770 through a shell command and blocks in waitFor until it finishes; any
    		// exception, including an interrupted wait, makes the method return false.
    		Process process = Runtime.getRuntime().exec("chmod 770 /data/data/com.zenderel.android.copyscreentextfull/screenshot");	        	
        	process.waitFor();    	           	            	  	  	            
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return false;
        }	        
        
        // Language files are copied only when asked, which happens on first run and from
        // checkLanguageInstalled.
        if(copyLanguageAssets)
        {
	    	String packagedLanguage = DEFAULT_LANGUAGE;
			
			// Each extension in Global.LANGUAGE_FILE_EXTS is copied for the packaged language; the
			// first failure returns false and keeps the files already copied.
			for(int i = 0; i < Global.LANGUAGE_FILE_EXTS.length; i++)
			{
				success = FSUtil.copyAsset(context, packagedLanguage + Global.LANGUAGE_FILE_EXTS[i], 
						"/sdcard/tessdata/" + packagedLanguage + Global.LANGUAGE_FILE_EXTS[i]);						
				if(!success)
					return false;
			}
			
			// The table file is replaced by the variant for the given character set, using the
			// same naming as the character-set listener in setupViews.
			File f1 = new File("/sdcard/tessdata/" + packagedLanguage + ".pffmtable");	    			
			f1.delete();
			
			success = FSUtil.copyAsset(context, packagedLanguage + ".pffmtable" + "." + characterSet, 
					"/sdcard/tessdata/" + packagedLanguage + ".pffmtable");
			
			if(!success)
				return false;
        }            
				
		// True means every copy succeeded and the chmod command ran without throwing.
		return true;
    }        
        
    /**
     * A plain information alert whose OK button only dismisses it.
     */
    public void showAlert(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);                
        
        builder.show();                      
    }            
	
    /**
     * A new horizontal dialog on a 0 to 100 scale is created for each download; cancelling it
     * calls CancelDownload on the download manager.
     */
    public void createProgressDialog(CharSequence lang)
    {
    	mProgressDialog = new ProgressDialog(this);
    	mProgressDialog.setTitle(R.string.please_wait);
    	mProgressDialog.setMessage(getString(R.string.downloading) + " " + lang);
    	mProgressDialog.setCancelable(true);
    	mProgressDialog.setMax(100);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mProgressDialog.show();  
    	
    	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
    	{		
			public void onCancel(DialogInterface dialog) 
			{				
				mDownloadManager.CancelDownload();				
			}
		});
    }
	
    /**
     * Exposes the current progress dialog, the download list and the download manager to code
     * outside this activity; each may be null before setup runs.
     */
    public ProgressDialog getProgressDialog()
    {
    	return mProgressDialog;
    }
    
    public ListPreference getDownloadLanguagePreferece()
    {
    	return mDownloadLanguagePreference;
    }
    
    public DownloadManager getDownloadManager()
    {
    	return mDownloadManager;
    }
    
	/**
	 * The server language list is fetched on a new thread so network access stays off the UI
	 * thread. Results go back through mHandler, because the preference views may only be changed
	 * on the main thread.
	 */
	public void createDownloadableLangsSubMenu()
	{
		new Thread()
		{
	        public void run() 
	        {		        
	            // If the brief list download fails, only message code 5 is posted and no entries
	            // are built.
	            if(!mDownloadManager.DownloadLanguageBrief("http://downloads.example/android/copyscreentext/", "languages.txt" ))
		            mHandler.sendEmptyMessage(5);
	            else
	            {	                	
	            	// Installed languages are re-read first so IsLanguageInstalled below reflects
	            	// the current state of the device.
	            	OCR.ReadAvailableLanguages();	            	
		            // m_ServerLanguages is read only after DownloadLanguageBrief has succeeded;
		            // its size is the number of list entries.
		            int len=mDownloadManager.m_ServerLanguages.length;
				  	String [] entries = new String[len];
				  	String [] entryValues = new String[len];
	    			NumberFormat f = NumberFormat.getInstance();
					
					for(int i = 0; i < len ; i++)
					{
						// Installed languages get the reinstall label after the size, e.g. a
						// language of 204800 bytes shows its full name, then "200KB", then the
						// reinstall text. The locale's NumberFormat adds grouping separators.
						if(OCR.mConfig.IsLanguageInstalled(mDownloadManager.m_ServerLanguages[i].sExtName))
						{
							 entries[i] = mDownloadManager.m_ServerLanguages[i].sFullName + " - " +
				             (f.format(mDownloadManager.m_ServerLanguages[i].lDownloadSz/1024) + "KB - " +
				             getString(R.string.reinstall));
						}
						else
						{
							entries[i] = mDownloadManager.m_ServerLanguages[i].sFullName + " - " +
				            (f.format(mDownloadManager.m_ServerLanguages[i].lDownloadSz/1024) + "KB");
						}
						
						// The value is the array index, which the download listener parses back to
						// find the server entry.
						entryValues[i] = Integer.toString(i);
					}					
									
					// Message code 6 carries the labels and values under the keys
					// "language_entries" and "language_values" for the handler to apply.
					Message message = mHandler.obtainMessage();
					message.what = 6;
					Bundle bundle = new Bundle();
					bundle.putStringArray("language_entries", entries);
					bundle.putStringArray("language_values", entryValues);
					message.setData(bundle);								   // add language entries and values to bundle
					mHandler.sendMessage(message); 
	            }	            
	        }
		}.start();				
	}
	
	/**
	 * Runs on the calling thread and reads the installed languages synchronously before filling
	 * the list.
	 */
	public void createValidLangsSubMenu()
	{		
		OCR.ReadAvailableLanguages();   
		String svLangs[] = OCR.mConfig.GetvLanguages();	

		mSetLanguagePreference.setEntries(svLangs);			
	    // Display names and codes come from two separate arrays, so both must have the same length
	    // and order for ListPreference to pair them.
	    mSetLanguagePreference.setEntryValues(OCR.mConfig.m_asLanguages);
	    mSetLanguagePreference.setValue(OCR.mConfig.GetLanguage());      
	    mSetLanguagePreference.setSummary(OCR.OCRConfig.LanguageMore(
	    		OCR.mConfig.GetLanguage()));	
	}
	
	
	// Reinstalls the packaged language files when none are found
	private void checkLanguageInstalled()	
	{
		// If the native call reports no installed languages, the packaged language is copied again
		// with the stored character set; the result of setupFileSystem is ignored here.
		String langs[] = OCR.getLanguagesNative();
		if(langs.length == 0)
		{			
			PreferenceManager preferenceManager = getPreferenceManager();
			// The name is set again so the character set is read from the app's preferences file.
			preferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
			setupFileSystem(this, true, 
		    		preferenceManager.getSharedPreferences().getString(KEY_CHARACTER_SET, "default"));						
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
	 * installed false; any other outcome sets it to true.
	 */
	private boolean fullVersionInstalled()
	{
		boolean installed = false;
		
        try
        {
        	getPackageManager().getApplicationInfo("com.zenderel.android.copyscreentextfull", 0);
        	installed = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {        	
        }
        
        return installed;
	}
	
	private boolean freeVersionInstalled()
	{
		boolean installed = false;
		
        try
        {
        	getPackageManager().getApplicationInfo("com.zenderel.android.copyscreentextfree", 0);
        	installed = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {        	
        }
        
        return installed;
	}

	/**
	 * Offers to remove the other edition. "Yes" starts the system uninstall screen through
	 * ACTION_DELETE with a package URI, and "no" only closes the dialog.
	 */
	private void uninstallFreeVersion()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);		                    
        
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.trial_installed_title);
        builder.setMessage(getString(R.string.trial_installed));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface arg0, int arg1) 
			{
				Uri packageURI = Uri.parse("package:com.zenderel.android.copyscreentextfree");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);         
			}
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface arg0, int arg1) 
			{
			}
        });
        
        builder.show();  				
	}		
	
	/**
	 * Unlike uninstallFreeVersion, this dialog cannot be cancelled, and both buttons finish the
	 * activity, with "yes" first starting the uninstall screen.
	 */
	private void uninstallSelf()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);		                    
        
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.trial_installed_title);
        builder.setMessage(getString(R.string.full_installed));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface arg0, int arg1) 
			{
				Uri packageURI = Uri.parse("package:com.zenderel.android.copyscreentextfree");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);         
                finish();
			}
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface arg0, int arg1) 
			{		
				finish();
			}
        });
        
        builder.show();  				
	}
	
	/**
	 * Starts the license check only when setupLicenser created a licenser.
	 */
	private void license()
	{
		if(mLicenser != null)
		{
			mLicenser.license();		
		}
	}
	
	public void requestLicense(String activationCode)
	{
		if(mLicenser != null)
			mLicenser.createLicense(activationCode);
	}
	
    /**
     * The field is cleared even when it was already null, so a second call does nothing.
     */
    private void unbindServices()
    {
        if (mScreenShotServiceConnection != null) 
        	unbindService(mScreenShotServiceConnection);
        	
        mScreenShotServiceConnection = null;
    }

    /**
     * Unbinding first keeps at most one binding alive across repeated onResume calls.
     * BIND_AUTO_CREATE creates the service if needed, and the connection object receives the
     * binder when it connects.
     */
    private void bindServices() 
    {
    	unbindServices();
    	
    	mScreenShotServiceConnection = new ScreenShotServiceConnection();
    	Intent bindIntent = new Intent(CopyScreenText.this, ScreenShotService.class);
    	
    	bindService(bindIntent, mScreenShotServiceConnection, Context.BIND_AUTO_CREATE);               	    	
    }
        
	/**
	 * Returns null when no device ID was available at setup.
	 */
	public Licenser getLicenser()
	{
		return mLicenser;
	}
}
