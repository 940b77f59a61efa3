/*
 * Holds app-wide settings: build flags, package names, service and storage locations, file names,
 * and the suffixes of the language data files. LICENSE and FULL_VERSION are derived by comparing
 * package constants, so changing COPY_SCREEN_TEXT_PACKAGE switches both at once. METHOD is the
 * only field that can change at run time; every other member is a final constant.
 */
package com.zenderel.android.copyscreentext;

public class Global {	
	public static final boolean	DEBUG = false;
	public static final boolean ANDROID_RELEASE = true;
	
	public static final String COPY_SCREEN_TEXT_PACKAGE = "com.zenderel.android.copyscreentextfull";
	public static final String FREE_VERSION_PACKAGE = "com.zenderel.android.copyscreentextfree";
	public static final String FULL_VERSION_PACKAGE = "com.zenderel.android.copyscreentextfull";
		
	/**
	 * Both package constants hold the same text here, so this is true; setting
	 * COPY_SCREEN_TEXT_PACKAGE to the value of FREE_VERSION_PACKAGE would make it false.
	 */
	public static final boolean	LICENSE = ( FULL_VERSION_PACKAGE.equals( COPY_SCREEN_TEXT_PACKAGE ) ) ? true : false;
	public static final boolean FULL_VERSION = ( FULL_VERSION_PACKAGE.equals( COPY_SCREEN_TEXT_PACKAGE ) ) ? true : false;
	/**
	 * Appends the full package name to a market details link, so the link always follows
	 * FULL_VERSION_PACKAGE.
	 */
	public static final String	FULL_VERSION_URI = "market://details?id=" + Global.FULL_VERSION_PACKAGE;
	
	public static final String FULL_VERSION_URI_DEVELOPER = "http://www.androidlicenser.com/store_fronts/1/buy";
	
	public static final String LICENSER_APPLICATION_KEY = "com.zenderel.android.copyscreentextfull";
	
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	
	public static final String	SCREEN_SHOT_BIN_ASSET = "screenshotfull";	
	
	/**
	 * Suffixes of the per-language data files; LANGUAGE_CHARSET_FILE_EXT below is a prefix of five
	 * of these entries, though it is not itself listed.
	 */
	public static final String[] LANGUAGE_FILE_EXTS = { 
		".DangAmbigs",
		".freq-dawg",
		".inttemp",
		".normproto",
		".pffmtable.all",
		".pffmtable.alpha",
		".pffmtable.alphanumeric",
		".pffmtable.default",
		".pffmtable.numeric",
		".unicharset",
		".user-words",
		".word-dawg"		
	};
	
	public static final int		ADBD_PORT = 6057;
	
	/**
	 * Not final, so any class can reassign it at run time; it starts at 0.
	 */
	public static int METHOD = 0;
	
	public static final String CROPPED_SCREEN_SHOT_FILENAME = "cropped_screenshot.png";
	
	public static final String NETWORKED_OCR_URL = "http://www.ocrwebservice.com/services/OCRWebService.asmx";
	public static final String NETWORKED_OCR_USERNAME = "ocr_user";
	public static final String NETWORKED_OCR_KEY = "YOUR_OCR_SERVICE_KEY";	
	
	public static final String SUPPORT_EMAIL = "support@mail.example";
	
	public static final String LANGUAGE_CHARSET_FILE_EXT = ".pffmtable";
	public static final String DOWNLOADABLE_LANGUAGE_LIST = "languages.txt";
	
	public static final String	LANGUAGE_DOWNLOAD_URL = "http://www.languages.example/android/copyscreentext/";
	
	/**
	 * All three directories name the same private data directory of the full package, so the files
	 * placed there share one location and need distinct names.
	 */
	public static final String SCREEN_SHOT_RAW_DIR = "/data/data/com.zenderel.android.copyscreentextfull/";
	public static final String SCREEN_SHOT_BIN_DIR = "/data/data/com.zenderel.android.copyscreentextfull/";
	public static final String	SCREEN_SHOT_CROPPED_SAVE_DIR = "/data/data/com.zenderel.android.copyscreentextfull/";
	
	public static final String SCREEN_SHOT_BIN_FILE = "screenshot";	
	public static final String SCREEN_SHOT_INVERT_COLOR_ARGS = "invert";	
	public static final String SCREEN_SHOT_RAW_FILE = "screenshot.bmp";
	
	/**
	 * Each path ends in a slash, so a file name can be appended by plain string concatenation; the
	 * results and temp directories sit inside this one.
	 */
	public static final String	TESSERACT_DIR = "/sdcard/tessdata/";
	public static final String	TESSERACT_RESULTS_DIR = "/sdcard/tessdata/out/";	
	public static final String	TESSERACT_TEMP_DIR = "/sdcard/tessdata/temp/";
	
	public static final String	FB_READ = "fbread";	
	
	public static final String	LOG_FILE = "log.txt";
	public static final String	DEBUG_FILE = "debug.zip";
}
