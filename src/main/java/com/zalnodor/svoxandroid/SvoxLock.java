/*
 * Coordinates a lock between processes through a marker file in the install directory holding one
 * owner character. acquire treats a file younger than two minutes as held by someone else and
 * replaces an older one. release deletes the file only when its stored character matches the
 * caller's.
 */
package com.zalnodor.svoxandroid;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SvoxLock {
	static String LOCK_FILE_NAME = ".svox_lock";

	public static void release(char who) {
		Log.d("FL", "Release who=" + who);
		File f = new File(SVoxApi.getSvoxInstallDir()+File.separator+LOCK_FILE_NAME);
		if (f.exists()) {
			try {
				FileReader fr = new FileReader(f);
				// Reads just the first character, the one acquire wrote; if reading fails, the
				// file is still deleted.
				int somebody = fr.read();
				fr.close();
				if (somebody != who) {
					Log.e("FL", "Release somebody else is holding this lock : " + somebody);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("FL", "Release: read error lock file found, who=" + who);
			}
			if(!f.delete()) {
				Log.e("FL", "Release cannot delete lock file "+f.getAbsolutePath());
			}
		} else {
			Log.d("FL", "Release: no lock file found, who=" + who);
		}
	}

	//true when lock acquired, false if some other process holding a lock
	public static boolean acquire(char who) {
		boolean res = false;
		Log.d("FL", "Acquire who=" + who);
		File f = new File(SVoxApi.getSvoxInstallDir()+File.separator+LOCK_FILE_NAME);
		if (f.exists()) {
			long now = System.currentTimeMillis();
			long modified = f.lastModified();
			// Age in milliseconds since the file was last written; a file written 90 s ago gives
			// 90000, under the 120000 limit, so acquire returns false.
			long age = now - modified;

			// 2 minutes
			if (age < 1000 * 60 * 2) {
				Log.d("FL", "Acquire who=" + who + " some other process holding a lock");
				return false;
			} else {
				if(!f.delete()) {
					Log.e("FL", "Acquire cannot delete lock file "+f.getAbsolutePath());
					return true;					
				}
			}
		}

		try {
			FileWriter fw = new FileWriter(f);
			try {
				// write(int) stores the owner character as the file's only content, which release
				// compares later.
				fw.write(who);
			} finally {
				fw.close();
			}
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("FL", "Acquire who=" + who + " cannot write to a file");
		}

		return res;
	}
}
