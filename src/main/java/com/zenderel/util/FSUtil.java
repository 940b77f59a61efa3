/*
 * Probes whether the process can read the framebuffer device, and offers file copy helpers and a
 * recursive zip writer. rootPermissions tries up to three probes in order: a plain sh, then su,
 * then an fbread command. It stops at the first probe whose stderr holds no failure marker.
 * copyAsset and copyFile both wrap a source in a buffered stream and hand it to copyInputStream,
 * which writes it to a path in BUFFER_SIZE chunks. zipDir walks a directory tree and appends each
 * regular file to a ZipOutputStream that the caller owns and closes.
 */
package com.zenderel.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FSUtil {
	private static final String FB = "/dev/graphics/fb0";
	private static final String NULL = "/dev/null";
	private static final String DENIED = "denied";
	private static final String NOT_FOUND = "not found";
	private static final String FBREAD = "fbread";
	/**
	 * 16384 bytes, or 16 KiB, used as the chunk size by both the copy loop and the zip loop.
	 */
	private static int BUFFER_SIZE = 16384;
	
	/**
	 * Returns true as soon as one probe passes; a probe fails when its error output matches a
	 * marker or its stream handling throws.
	 */
	public static boolean rootPermissions() {
		boolean hasPermission = false;
		
		try {
			boolean result = true;
			String command = "cat " + FB + " > " + NULL + "\n";
			Process p = Runtime.getRuntime().exec("sh");
			DataOutputStream dos = null;
			InputStream is = null;
			InputStream es = null;
			BufferedReader reader = null;
			try {
				dos = new DataOutputStream(p.getOutputStream());
				// The trailing exit makes the shell end after one command; readLine only returns
				// null once the shell closes its output, so without it the drain loops below would
				// block.
				dos.writeBytes(command);
				dos.flush();
                dos.writeBytes("exit\n");
                dos.flush();
                			
                is = p.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
		        String line;
		        while ((line = reader.readLine()) != null) {
		        	System.out.println(line);
		        }
		        if (reader != null)
		        	reader.close();
		        
				es = p.getErrorStream();
		        reader = new BufferedReader(new InputStreamReader(es));
		        while ((line = reader.readLine()) != null) {
		        	System.out.println(line);
		        	// Only lines containing "denied", in any case, mark failure; any other error
		        	// text leaves result true.
		        	if (line.toLowerCase().contains(DENIED))
		        		result = false; 
		        }
			}
			catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			}
			finally {
				if (es != null)
					es.close();
				if (is != null)
					is.close();
				if (dos != null)
					dos.close();
				if (reader != null)
					reader.close();
			}
            // Waits for the shell only after its streams are closed; the exit code is not checked.
            p.waitFor();

			hasPermission = result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs the same cat probe through su, but only when the sh probe failed or threw.
		if (!hasPermission) {
			try {
				boolean result = true;
				String command = "cat " + FB + " > " + NULL + "\n";
				Process p = Runtime.getRuntime().exec("su");
				DataOutputStream dos = null;
				InputStream is = null;
				InputStream es = null;
				BufferedReader reader = null;
				try {
					dos = new DataOutputStream(p.getOutputStream());
					dos.writeBytes(command);
					dos.flush();
	                dos.writeBytes("exit\n");
	                dos.flush();
	                			
	                is = p.getInputStream();
	                reader = new BufferedReader(new InputStreamReader(is));
			        String line;
			        while ((line = reader.readLine()) != null) {
			        	System.out.println(line);
			        }
			        if (reader != null)
			        	reader.close();
			        
					es = p.getErrorStream();
			        reader = new BufferedReader(new InputStreamReader(es));
			        while ((line = reader.readLine()) != null) {
			        	System.out.println(line);
			        	if (line.toLowerCase().contains(DENIED))
			        		result = false; 
			        }
				}
				catch (Exception ex) {
					ex.printStackTrace();
					result = false;
				}
				finally {
					if (es != null)
						es.close();
					if (is != null)
						is.close();
					if (dos != null)
						dos.close();
					if (reader != null)
						reader.close();
				}
	            p.waitFor();

				hasPermission = result;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// Last resort, reached only if both cat probes failed.
			if (!hasPermission) {
				try {
					// Fall back to the fbread tool
					boolean result = true;
					String command = FBREAD + " > " + NULL + "\n";
					Process p = Runtime.getRuntime().exec("sh");
					DataOutputStream dos = null;
					InputStream is = null;
					BufferedReader isReader = null;
					try {
						dos = new DataOutputStream(p.getOutputStream());
						dos.writeBytes(command);
						dos.flush();
		                dos.writeBytes("exit\n");
		                dos.flush();
		                			                
		                is = p.getErrorStream();
						isReader = new BufferedReader(new InputStreamReader(is));
				        String line;
				        while ((line = isReader.readLine()) != null) {
				        	// Here a "not found" message, such as a shell reporting an unknown
				        	// command, also counts as failure; stdout is not read in this probe.
				        	if (line.toLowerCase().contains(DENIED)
				        			|| line.toLowerCase().contains(NOT_FOUND))
				        		result = false; 
				        }
					}
					catch (Exception ex) {
						ex.printStackTrace();
						result = false;
					}
					finally {
						if (is != null)
							is.close();
						if (dos != null)
							dos.close();
						if (isReader != null)
							isReader.close();
					}
		            p.waitFor();
	
					hasPermission = result;
				}
				catch (Exception ex) {
					// Any exception from starting or waiting on this probe means no permission.
					hasPermission = false;
				}
			}
		}	
		
		return hasPermission;
	}

	/**
	 * An existing dst counts as success without copying, so a stale file at that path is kept as
	 * is.
	 */
	public static boolean copyAsset(Context context, String src, String dst) {
		boolean result = false;

		File f = new File(dst);
		if (f.exists())
			result = true;
		else {
			BufferedInputStream is = null;
			try {
				is = new BufferedInputStream(context.getAssets().open(src));
				result = copyInputStream(is, dst);
			}
			catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			// A failure while closing the asset stream turns the result false even after a
			// complete copy.
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		
		return result;
	}

	public static boolean copyFile(File src, File dst) {
		// Creates any missing parent directories; the result of mkdirs is ignored, and a failure
		// surfaces when the output file is opened.
		dst.getParentFile().mkdirs();
		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(src));
			boolean result = copyInputStream(is, dst.getAbsolutePath());
			is.close();
			return result;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Leaves the input stream open for the caller to close, and truncates any existing file at
	 * dst; a close failure on the output also yields false.
	 */
	private static boolean copyInputStream(BufferedInputStream is, String dst) {
		boolean result = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dst);
			int len;
			byte[] buffer = new byte[BUFFER_SIZE];
			// A read of 0 or -1 ends the copy.
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		if (fos != null) {
			try {
				fos.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Entries are named by the full path built from rootDir. For example, rootDir "/sdcard/a"
	 * holding b.txt gives the entry "/sdcard/a/b.txt". Directories get no entries of their own, so
	 * empty ones are absent.
	 */
	public static void zipDir(String rootDir, ZipOutputStream out) {
		try {
			File rootDirectory = new File(rootDir);
			// If rootDir is not a readable directory, list() returns null and the loop's exception
			// is swallowed below, so nothing is added.
			String[] dirList = rootDirectory.list();
			// Buffer for reading
			byte[] readBuffer = new byte[BUFFER_SIZE];
			// Count of bytes read
			int bytesIn = 0;
			// Loop through dirList, and zip the files
			for (int i = 0; i < dirList.length; i++) {
				File f = new File(rootDirectory, dirList[i]);
				if (f.isDirectory()) {
					// If the file is a directory, recurse into it
					String filePath = f.getPath();
					zipDir(filePath, out);
				}
				else {
					// If the file is a file (not a directory) push it to the .zip
					FileInputStream fis = new FileInputStream(f);
					try {
						ZipEntry anEntry = new ZipEntry(f.getPath());
						// putNextEntry closes the previous entry, so entries are never closed
						// explicitly here.
						out.putNextEntry(anEntry);
						while ((bytesIn = fis.read(readBuffer)) != -1) {
							out.write(readBuffer, 0, bytesIn);
						}
					}
					finally {
						fis.close();
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
}
