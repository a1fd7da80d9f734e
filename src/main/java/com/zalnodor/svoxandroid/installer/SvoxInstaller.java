/*
 * Keeps a set of data files in the install directory current by comparing each file's CRC32 with
 * an expected value from a resource list and downloading the missing or differing ones.
 * runInstaller calls needsInstallation unless forced, and then install builds the download list.
 * install hands the list to one background task that fetches gzip-compressed files, reports
 * progress and finally notifies the activity through InstallerActivityInterface. Each list entry
 * is a relative file name and an 8-digit hex CRC separated by a semicolon. The task is static, so
 * starting an install cancels one still running from any instance.
 */
package com.zalnodor.svoxandroid.installer;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnodor.svoxandroid.R;
import com.zalnodor.svoxandroid.SVoxApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;

public class SvoxInstaller {
	
	public static final int INSTALLER_RESULT = 21;
	/**
	 * Reused across downloadFile calls to hash file names into remote names; it is reset before
	 * each use.
	 */
	private final CRC32 crc = new CRC32();
	private String[] fileList;
	private String destination;
	
	InstallerActivityInterface act;
	
	private String downloadUrl;
	
	/**
	 * Progress counters in files: maxVal is the list size and curVal the number already current or
	 * downloaded.
	 */
	int maxVal = 0;
	int curVal = 0;
	
	private static AsyncTask<Void, Integer, Boolean> downloadTask = null;

	public SvoxInstaller(InstallerActivityInterface act) {

		this.act = act;
		// The interface implementation must also be an Activity, since its resources supply the
		// file list and the server URL.
		Activity activity = (Activity) act;
		fileList = activity.getResources().getStringArray(R.array.install_filelist);
		destination = SVoxApi.getSvoxInstallDir();
		downloadUrl = activity.getString(R.string.svox_server);
	}
	
	private void install() throws IOException {
		// cancel previous task
		if(downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		
		final LinkedList<String> downloadList = new LinkedList<String>();
		
		for (String s : fileList) {
			// Index 0 is the relative path and index 1 the expected checksum.
			String[] fileAndCrc = s.split(";");
			
			File check = new File(destination,fileAndCrc[0]);
			if(!check.exists()) {
				downloadList.add(fileAndCrc[0]);
			} else {
				try {
					CheckedInputStream cis = new CheckedInputStream(new FileInputStream(check), new CRC32());
					byte[] buffer = new byte[1024];
					while (cis.read(buffer) > -1); //Read until end
					// pad makes the computed hex match the stored 8-digit form, so a CRC of 0x1a2b
					// becomes 00001a2b.
					String fileChecksum = pad(Long.toHexString(cis.getChecksum().getValue()));

					if (!fileChecksum.equals(fileAndCrc[1])) {
						downloadList.add(fileAndCrc[0]);
					}
					
					cis.close();
				} catch (FileNotFoundException e) {
					// A file that cannot be read is not current, so it is downloaded again.
					downloadList.add(fileAndCrc[0]);
				}
			}			
		}
			
    	maxVal = fileList.length;
    	// Files already current count as done, so progress starts above zero; with 10 listed and 4
    	// to fetch it starts at 6.
    	curVal = fileList.length-downloadList.size();
    	Log.d("SvoxInstaller", "start files="+downloadList.size());
    	if(downloadList.size()>0) {
    		downloadTask = new AsyncTask<Void,Integer, Boolean>() {
	    		int pval = fileList.length-downloadList.size();
        		String error_msg = null;

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected Boolean doInBackground(Void... args) {
					boolean successful = true;
			        for (String file : downloadList) {
			        	// Cancellation stops the loop before the next file is fetched.
			        	if(!isCancelled()) {
				        	try {
				        		Log.d("SvoxInstaller", "download "+file+" pval="+pval+" max="+downloadList.size());
				        		downloadFile(file);
				        		publishProgress(++pval);
							} catch (IOException e) {
								e.printStackTrace();
								successful = false;
								error_msg = "Exception: "+e.toString()
										+" file="+file+" destination="+destination;
								
							}
			        	} else {
			        		return false;
			        	}
			        }
			        Log.d("SvoxInstaller", "DONE!");
			        return successful;
				}
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					curVal = values[0];
		        	// Percent for the activity; 7 of 10 files gives 70, and maxVal is at least 1
		        	// because the task runs only for a non-empty list.
		        	act.setSvoxInstallProgress(curVal*100/maxVal);
				}

				@Override
				protected void onPostExecute(final Boolean successful) {
					Log.d("SvoxInstaller", "onPostExecute "+successful);
		        	if(successful) {
		        		act.setSvoxInstallStatus(true);
		                // error_msg is null here, because it is set only when a download throws,
		                // and that makes the result false.
		                act.svoxInstallCompleted(true, error_msg);
		        	} else {
		        		Log.d("SvoxInstaller","Error during download.");
		        		act.svoxInstallCompleted(false, error_msg);
		        	}
				}
	        };
	        
	        downloadTask.execute();
    	} else {
    		// With nothing to fetch, completion is reported at once with no message and no
    		// progress updates.
    		act.svoxInstallCompleted(true, null);
    	}
	}

	public void downloadFile(String filename) throws IOException {
		// the remote name is the CRC32 of the file name
		crc.reset();
		crc.update(filename.getBytes("US-ASCII"));
		// The remote name is the server URL with the padded CRC32 of the ASCII file name appended.
		URL url = new URL(downloadUrl+pad(Long.toHexString(crc.getValue())));
		
		Log.d("SvoxInstaller", "Install-- "+url.toString()+" -> "+filename);
		
		Log.d("SvoxInstaller", "create dir0: "+destination);
		// mkdir creates only the last level, so the destination's parent must exist; folders
		// inside the file name are created with mkdirs below.
		File f = new File(destination);
		if(!f.exists()) {
			if(!f.mkdir()) {
				throw new IOException("Failed to create destination: "+f.getAbsolutePath());
			};
		}
		Log.d("SvoxInstaller", "create dir: "+f.getAbsolutePath());
		
		File outFile = new File(destination, filename);
		
		if(!outFile.getParentFile().exists()) {
			if(!outFile.getParentFile().mkdirs()) {
				throw new IOException("Failed to create directory: "+outFile.getParentFile().getAbsolutePath());
			}
		}
		Log.d("SvoxInstaller", "create file: "+outFile.getAbsolutePath());
		
		URLConnection connection = url.openConnection();
		
		InputStream is = connection.getInputStream();
		// The server sends gzip data that is decompressed while writing, so the saved file is the
		// one whose CRC is later checked.
		InputStream gzIs = new GZIPInputStream(is);

		FileOutputStream out = new FileOutputStream(outFile);
		Log.d("create file2: ",outFile.getAbsolutePath());
		byte[] buffer = new byte[1024];
		int tot=0;
		try {
			for (;;) {
				int count = gzIs.read(buffer);
				if (count <= -1) {
					break;
				}
				tot+=count;
				out.write(buffer, 0, count);
			}
		} finally {
			// Closed also when the download or the data fails.
			gzIs.close();
			out.close();
		}
	}

	/**
	 * Run installer
	 * @param activity
	 * @param force true to install even if all files are up-to-date
	 * @return true if installer will start
	 * @throws IOException
	 */
	public boolean runInstaller(Activity activity, boolean force) throws IOException {
		Log.d("SvoxInstaller", "runInstaller()");
		
		// force skips the checksum scan entirely.
		boolean alreadyInstalled = !force && !needsInstallation();
		if (alreadyInstalled) {
			Log.d("SvoxInstaller", "not installing");
			act.setSvoxInstallStatus(true);
			return false;
		} else {
			Log.d("SvoxInstaller", "installing");
			install();
			return true;
		}
	}

	/**
	 * Iterates through all files and calculate checksum
	 * @return true if some files are not up-to-date
	 * @throws IOException
	 */
	public boolean needsInstallation() throws IOException {
        // Returns at the first missing or mismatched file, so later files are not read.
        for (String s : fileList) {
            String[] fileAndCrc = s.split(";");
            
            File check = new File(destination, fileAndCrc[0]);
            if(!check.exists()) {
            	Log.w("SvoxInstaller", "File mising: "+fileAndCrc[0]);
            	return true;
            }
            try {
            	//Check pre-existing file
            	CheckedInputStream cis = new CheckedInputStream(
                        new FileInputStream(check), new CRC32());
            	byte[] buffer = new byte[1024];
            	while (cis.read(buffer) > -1); //Read until end
            	String fileChecksum = pad(Long.toHexString(cis.getChecksum().getValue()));
            	
            	if(!fileChecksum.equals(fileAndCrc[1])) {
            		Log.w("SvoxInstaller","CRC mismatch: "+fileAndCrc[0]+" "+fileChecksum);
            		cis.close();
            		return true;
            	}
            	
            	cis.close();
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
            	return true;
            }
        }
		return false;
	}
    
    private String pad(String hexString) {
    	// Prepends one zero per call until the string is 8 characters; longer strings are returned
    	// unchanged.
    	if(hexString.length()<8) return pad("0"+hexString);
    	return hexString;
    }
}
