/*
 * Runs a registration request on a background AsyncTask, optionally behind an indeterminate
 * progress dialog. The result is 0 for success or -1 for failure. On the UI thread it is saved in
 * status, and then the caller's Runnable runs. The expected order is construct, register, then
 * read getStatus from inside the Runnable. halt cancels the task so the Runnable never fires.
 */
package com.zalnodor.scamp.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

public class Register {
	private static final String TAG = Register.class.getSimpleName();

	private Resources resources;
	private SharedPreferences prefs;
	private Context context;

	private ProgressDialog progress = null;

	RegisterTask task = null;

	/**
	 * -1 means both "no result yet" and "failed", so only 0 tells success apart.
	 */
	private int status = -1;

	private Registration registration;
	private Runnable runner;

	private String fnameStr;
	private String mnameStr;
	private String lnameStr;
	private String emailStr;

	public Register(Activity context, String fname, String mname, String lname,
			String email, Registration reg, Runnable runner) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		resources = context.getResources();

		emailStr = email;
		fnameStr = fname;
		mnameStr = mname;
		lnameStr = lname;
		registration = reg;
		this.runner = runner;
	}

	/*
	 * It's time to register
	 */
	public void register(boolean showProgessDialog) {
		// Pop up a progress dialog
		if (showProgessDialog) {
			progress = ProgressDialog.show(context, "", "Registering Hi!Way ...",
					true);
		}

		// Start lengthy operation in a background thread
		task = new RegisterTask();
		// Each call makes a new task and replaces the field, so halt reaches only the latest one.
		task.execute();
	}

	/**
	 * Called on the UI thread from onPostExecute; a failing dismiss is swallowed so the runner
	 * still runs.
	 */
	private void onRegisterStatusReceived(int status) {
		this.status = status;
		if (progress != null)
			try {
				progress.dismiss();
			} catch (Exception e) {

			}

		runner.run();
	}

	public int getStatus() {
		return status;
	}

	private class RegisterTask extends AsyncTask<Void, Void, Integer> {

		protected Integer doInBackground(Void... params) {

			try {
				// Tries the first endpoint, then on an IOException tries the second once; any
				// other exception from the first attempt skips the fallback.
				registration.registerWithScout(fnameStr, mnameStr, lnameStr,
						emailStr, Registration.SCOUT_REGISTRATION_URL0);
				return 0;
			} catch (IOException e) {
				Log.d(TAG, "Registration failed due to network error - "
						+ Registration.SCOUT_REGISTRATION_URL0);
				try {
					registration.registerWithScout(fnameStr, mnameStr, lnameStr,
							emailStr, Registration.SCOUT_REGISTRATION_URL1);
					return 0;
				} catch (IOException e1) {
					Log.d(TAG, "Registration failed due to network error - "
							+ Registration.SCOUT_REGISTRATION_URL1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached when both endpoints fail or the first attempt throws a non-IO exception.
			return -1;
		}

		/**
		 * AsyncTask skips this after the task is cancelled, so a halted registration leaves status
		 * at -1.
		 */
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "status: " + result);
			onRegisterStatusReceived(result);
		}
	}

	/**
	 * The progress dialog is dismissed here as well, since onRegisterStatusReceived won't run
	 * after cancel.
	 */
	public void halt() {
		if (task != null)
			task.cancel(true);
		if (progress != null)
			progress.dismiss();
	}
}
