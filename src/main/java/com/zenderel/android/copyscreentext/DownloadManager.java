package com.zenderel.android.copyscreentext;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Gets the list of languages the language server offers and installs one of them.
 * The list (languages.txt) has a line "code,size in bytes,full name" for each language;
 * a language is <code>.zip beside it, holding <code> + each of Global.LANGUAGE_FILE_EXTS.
 * The zip is downloaded and unzipped in the temp dir, then moved into the tessdata dir.
 */
public class DownloadManager 
{
	// Messages to the handler, besides CopyScreenText's 5 (no list) and 6 (the list)
	public static final int DOWNLOAD_PROGRESS = 1;		// arg1: percent
	public static final int DOWNLOAD_UNZIPPING = 2;
	public static final int DOWNLOAD_SUCCESS = 3;
	public static final int DOWNLOAD_ERROR = 4;
	
	public class ServerLanguage
	{
		public String sExtName;		// eng
		public String sFullName;	// English
		public long lDownloadSz;	// bytes
	}
	
	public ServerLanguage[] m_ServerLanguages;
	
	private Handler m_MessageHandler;
	private String m_sUrl;
	/**
	 * Volatile because CancelDownload runs on the calling thread and the flag is read on the
	 * download thread.
	 */
	private volatile boolean m_bCancelDownload;
	
	public void SetMessageHandler(Handler handler)
	{
		m_MessageHandler = handler;
	}
	
	// Returns false when the list can't be had
	public boolean DownloadLanguageBrief(String url, String file)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL(url + file).openConnection();
			ArrayList<ServerLanguage> languages = new ArrayList<ServerLanguage>();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")))
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					// The limit of 3 keeps commas inside the full name, so "eng,1200,English, UK"
					// gives s[2] = "English, UK". A line with fewer fields or a size that isn't a
					// number throws, which fails the whole list.
					String[] s = line.split(",", 3);
					ServerLanguage language = new ServerLanguage();
					language.sExtName = s[0];
					language.lDownloadSz = Long.parseLong(s[1]);
					language.sFullName = s[2];
					languages.add(language);
				}
			}
			
			// The URL and list change only after every line parsed.
			m_sUrl = url;
			m_ServerLanguages = languages.toArray(new ServerLanguage[languages.size()]);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	// Downloads and installs m_ServerLanguages[index] in its own thread
	public void DownloadLanguage(final int index)
	{
		// Reset before the thread starts so that an earlier cancel doesn't stop this download.
		m_bCancelDownload = false;
		new Thread()
		{
			public void run()
			{
				String lang = m_ServerLanguages[index].sExtName;
				File zip = new File(Global.TESSERACT_TEMP_DIR, lang + ".zip");
				boolean installed = false;
				try
				{
					// Each step runs only if the one before it succeeded. The cancel flag is
					// checked again after unzipping, so a late cancel moves nothing into tessdata.
					installed = DownloadFile(m_sUrl + lang + ".zip", zip) && UnzipLanguage(zip, lang) 
						&& !m_bCancelDownload && InstallLanguage(lang);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				
				// No half language is left behind
				zip.delete();
				for(int i = 0; i < Global.LANGUAGE_FILE_EXTS.length; i++)
					new File(Global.TESSERACT_TEMP_DIR, lang + Global.LANGUAGE_FILE_EXTS[i]).delete();
				
				// A cancelled download sends neither success nor error.
				if(installed)
					m_MessageHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				else if(!m_bCancelDownload)
					m_MessageHandler.sendEmptyMessage(DOWNLOAD_ERROR);
			}
		}.start();
	}
	
	public void CancelDownload()
	{
		m_bCancelDownload = true;
	}
	
	private boolean DownloadFile(String url, File file) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		InputStream in = c.getInputStream();
		// This is -1 when the server gives no length. For example, a length of 512000 with 256000
		// bytes done reports 50.
		long size = c.getContentLength();
		long done = 0;
		
		// If the output file can't be opened, the input stream is still closed.
		try(in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[1024];
			int len;
			while(!m_bCancelDownload && (len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
				done += len;
				// Without a content length (-1) there is no percent to give
				if(size > 0)
					m_MessageHandler.obtainMessage(DOWNLOAD_PROGRESS, (int)(done * 100 / size), 0).sendToTarget();
			}
		}
		
		// A short download counts as a failure, but with an unknown length any amount read is
		// accepted.
		return !m_bCancelDownload && (size < 0 || done == size);
	}
	
	// Unzips the language's files into the temp dir; false when one is missing
	private boolean UnzipLanguage(File zip, String lang) throws IOException
	{
		m_MessageHandler.sendEmptyMessage(DOWNLOAD_UNZIPPING);
		ZipFile zipFile = new ZipFile(zip);
		try
		{
			for(int i = 0; i < Global.LANGUAGE_FILE_EXTS.length; i++)
			{
				// Entries are looked up by exact name, so only lang plus each extension is
				// written, and under that same name.
				ZipEntry entry = zipFile.getEntry(lang + Global.LANGUAGE_FILE_EXTS[i]);
				// Returning here still closes the zip in finally. Files already extracted stay in
				// the temp dir until the caller deletes them.
				if(entry == null)
					return false;
				
				try(InputStream in = zipFile.getInputStream(entry);
					OutputStream out = new FileOutputStream(new File(Global.TESSERACT_TEMP_DIR, entry.getName())))
				{
					byte[] buffer = new byte[1024];
					int len;
					while((len = in.read(buffer)) > 0)
						out.write(buffer, 0, len);
				}
			}
		}
		finally
		{
			zipFile.close();
		}
		return true;
	}
	
	// The .unicharset goes last: it marks the language as installed
	private boolean InstallLanguage(String lang)
	{
		// Any failed move stops the loop before the .unicharset is moved.
		for(int i = 0; i < Global.LANGUAGE_FILE_EXTS.length; i++)
			if(!Global.LANGUAGE_FILE_EXTS[i].equals(".unicharset") && !MoveToTessdata(lang + Global.LANGUAGE_FILE_EXTS[i]))
				return false;
		return MoveToTessdata(lang + ".unicharset");
	}
	
	private boolean MoveToTessdata(String name)
	{
		// renameTo returns false rather than throwing when the move can't be done.
		return new File(Global.TESSERACT_TEMP_DIR, name).renameTo(new File(Global.TESSERACT_DIR, name));
	}
}
