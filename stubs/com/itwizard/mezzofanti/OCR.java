/*
 * Stand-in for Mezzofanti's OCR engine (com.itwizard.mezzofanti.OCR), whose native
 * Tesseract 2 port is not to be had. It offers the members Copy Screen Text calls and
 * hands the recognition of the pixels to the machine's Tesseract through tess4j
 * (language data from Debian's tesseract-ocr). A language counts as installed when its
 * files (<code>.unicharset) are in /sdcard/tessdata/, where the app puts them.
 */
package com.itwizard.mezzofanti;

import android.content.SharedPreferences;

import com.sun.jna.Pointer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.TessAPI;

public class OCR
{
	// Where the app installs its language files...
	public static final String LANGUAGES_PATH = "/sdcard/tessdata/";
	// Where the machine's Tesseract keeps the data it recognizes with...
	public static final String TESSDATA_PATH = "/usr/share/tesseract-ocr/5/tessdata";
	
	public static OCRConfig mConfig = new OCRConfig();
	
	private static OCR mOCR = null;
	
	private TessBaseAPI mHandle = null;
	private String mLanguage = null;
	
	/** The settings and the installed languages... */
	public static class OCRConfig
	{
		private static final String[][] LANGUAGE_NAMES = {
			{"eng", "English"}, {"deu", "German"}, {"fra", "French"}};
		
		public String[] m_asLanguages = new String[0];
		public int m_iMinOveralConfidence = 60;
		
		private String m_sLanguage = "eng";
		
		public void GetSettings(SharedPreferences prefs)
		{
			m_sLanguage = prefs.getString("set_language", "eng");
			m_iMinOveralConfidence = prefs.getInt("preferences_min_overall_confidence", 60);
		}
		
		public String GetLanguage()
		{
			return m_sLanguage;
		}
		
		public boolean IsLanguageInstalled(String code)
		{
			return new File(LANGUAGES_PATH + code + ".unicharset").exists();
		}
		
		/** The full names of the installed languages, in the order of m_asLanguages... */
		public String[] GetvLanguages()
		{
			String[] names = new String[m_asLanguages.length];
			for (int i = 0; i < names.length; i++)
				names[i] = LanguageMore(m_asLanguages[i]);
			return names;
		}
		
		/** The full name of a language code (the code itself when unknown)... */
		public static String LanguageMore(String code)
		{
			for (String[] name : LANGUAGE_NAMES)
				if (name[0].equals(code))
					return name[1];
			return code;
		}
	}
	
	public static void ReadAvailableLanguages()
	{
		mConfig.m_asLanguages = getLanguagesNative();
	}
	
	/** The codes of the languages installed in /sdcard/tessdata/... */
	public static String[] getLanguagesNative()
	{
		ArrayList<String> codes = new ArrayList<String>();
		String[] files = new File(LANGUAGES_PATH).list();
		if (files != null)
		{
			for (String file : files)
				if (file.endsWith(".unicharset"))
					codes.add(file.substring(0, file.length() - ".unicharset".length()));
		}
		String[] langs = codes.toArray(new String[0]);
		Arrays.sort(langs);
		return langs;
	}
	
	public static synchronized void Initialize()
	{
		if (mOCR == null)
			mOCR = new OCR();
	}
	
	public static OCR get()
	{
		return mOCR;
	}
	
	/** Loads the language's recognition data when it is not the one loaded... */
	public synchronized void SetLanguage(String lang)
	{
		if (lang.equals(mLanguage))
			return;
		
		if (mHandle == null)
			mHandle = TessAPI.INSTANCE.TessBaseAPICreate();
		
		if (TessAPI.INSTANCE.TessBaseAPIInit3(mHandle, TESSDATA_PATH, lang) != 0)
			mLanguage = null;
		else
			mLanguage = lang;
	}
	
	/** Recognizes the ARGB pixels; with bFilter the blank lines and surrounding spaces are dropped... */
	public synchronized String ImgOCRAndFilter(int[] img, int width, int height, boolean bFilter)
	{
		if (mLanguage == null)
			return "";
		
		// Tesseract takes 8 bit grey pixels...
		ByteBuffer grey = ByteBuffer.allocateDirect(width * height);
		for (int p : img)
			grey.put((byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000));
		grey.flip();
		
		TessAPI.INSTANCE.TessBaseAPISetImage(mHandle, grey, width, height, 1, width);
		Pointer text = TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(mHandle);
		String result = text.getString(0, "UTF-8");
		TessAPI.INSTANCE.TessDeleteText(text);
		
		if (bFilter)
			result = result.replaceAll("(?m)^[ \\t]*\\r?\\n", "").trim();
		
		return result;
	}
	
	/** The mean confidence (0-100) of the last recognition... */
	public synchronized int meanConfidenceNative()
	{
		if (mLanguage == null)
			return 0;
		
		return TessAPI.INSTANCE.TessBaseAPIMeanTextConf(mHandle);
	}
	
	/** Drops the last recognition's image and results... */
	public synchronized void OCRClean()
	{
		if (mHandle != null)
			TessAPI.INSTANCE.TessBaseAPIClear(mHandle);
	}
}
