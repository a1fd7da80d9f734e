/*
 * Collects the user's email and first, middle and last names, validates them, saves the typed
 * values to the default shared preferences and hands them to a Register task. The fields are
 * pre-filled from those same preferences. When the task's callback reports status 0, the first
 * email account's preferences are filled from the address if empty, and the activity finishes. Any
 * other status shows an error dialog whose OK button ends the process. Back quits the client and
 * returns a canceled result.
 */
package com.zalnodor.scamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.registration.Register;
import com.zalnodor.scamp.registration.Registration;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Asks the user for name and email address and registers them.
 * 
 * The previously entered values are shown to the user, utilizing
 * a shared preference to keep track of the previous entries.
 * 
 *
 */
public class LoginActivity extends Activity {
	static final String DISPLAY_DIALOG = "dialog";
	private static final String TAG = LoginActivity.class.getSimpleName();
	private Register registerTask;

	View baseView=null;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseView=LayoutInflater.from(getApplication()).inflate(HiWayHelper.isVertical(this) ? R.layout.login : R.layout.landscape_login_email, null);

		setContentView(baseView);
		
		setUpButtons();
	}
	
	/**
	 * Uppercases only the first character, so "smith" becomes "Smith" and the rest is kept as
	 * typed. Null or empty input gives "".
	 */
	private String processNameText(String in) {
		if (in == null || in.length() == 0) {
			return "";
		}
		else {
			return in.substring(0,1).toUpperCase() + in.substring(1);
		}
	}
	
    public static boolean isValidEmailAddress(String email) {
    	boolean retus = false;
	try {
    		InternetAddress ia = new InternetAddress(email, true);
			retus = email.contains("@")
					&& (email.contains(".") || email.contains("["))
					&& !email.contains("..")
					&& !email.contains(".@")
					&& !email.contains("@.");
    		
    	} catch (AddressException e) {
    	}
    	return retus;
   	}
	
	/**
	 * Create UI for button functionality.
	 */
	private final void setUpButtons() {
		
		// Each field starts with the value saved on the last valid submit, or empty.
		final EditText email = (EditText) findViewById(R.id.email_field);
		email.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""));
		
		
		final EditText fname = (EditText) findViewById(R.id.fname_field);
		fname.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("fname", ""));
		
		final EditText mname = (EditText) findViewById(R.id.mname_field);
		mname.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("mname", ""));
		
		final EditText lname = (EditText) findViewById(R.id.lname_field);
		lname.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("lname", ""));

		Button registerButton = (Button) findViewById(R.id.submit_button);
		
		
		email.setFocusable(true);
		final InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		registerButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				
				final String emailStr = email.getText().toString().trim();
				final String fnameStr = processNameText(fname.getText().toString().trim());
				// The middle name is uppercased entirely, while the first and last names are only
				// capitalized.
				final String mnameStr = mname.getText().toString().trim().toUpperCase();
				final String lnameStr = processNameText(lname.getText().toString().trim());
				
				final boolean valid = isValidEmailAddress(emailStr);
				// Length is read after trimming, so a name of spaces is empty. Empty names are
				// reported before an invalid email.
				if (fnameStr.length() <= 0 || lnameStr.length() <= 0 || !valid) {
					if (fnameStr.length() == 0 || lnameStr.length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						
						builder.setTitle("Warning")
							.setPositiveButton("Close",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).setMessage(R.string.dialog_empty_names).
						show();	
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						
						builder.setTitle("Warning")
							.setPositiveButton("Close",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).setMessage(R.string.dialog_error_invalid_email).
						show();
					}
				}
				else {
					
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
					// The raw field text is saved, not the trimmed and capitalized values sent for
					// registration, so the form shows exactly what was typed next time.
					e.putString("email", email.getText().toString());
					e.putString("fname", fname.getText().toString());
					e.putString("mname", mname.getText().toString());
					e.putString("lname", lname.getText().toString());
					e.commit();
					
					registerTask = new Register(LoginActivity.this, fnameStr, mnameStr, lnameStr, emailStr, new Registration(LoginActivity.this), 
							new Runnable() {
								public void run() {
									// The callback reads the status from the registerTask field at
									// the time it runs.
									onRegisterStatusReceived(registerTask.getStatus());
								}});
					registerTask.register(true);
				}
				
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.d("Login", "onDestroy");
		// A task exists only once a valid form has been submitted. It is halted before the
		// inflated view is detached from its parent.
		if (registerTask != null) {
			registerTask.halt();
		}
		ViewGroup vg=(ViewGroup) baseView.getParent();
		vg.removeView(baseView);
		if(baseView.getDrawingCache()!=null)
		baseView.getDrawingCache().recycle();
		super.onDestroy();
	}


	private void onRegisterStatusReceived(int status) {
		// RESULT_OK is set before the status is checked. On failure the process exits from the
		// error dialog instead of finishing normally.
		setResult(Activity.RESULT_OK);
		if (status == 0) {
			
			// The address is stored as typed, so it is trimmed here as it was for registration.
			final String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").trim();
			// Account slot 0 is filled from the address only when its "emailUser" is empty, so an
			// account set up earlier is left alone.
			final SharedPreferences emailPrefs = HiWay.getEmailAccountPreferences(0);
			if (emailPrefs.getString("emailUser", "").length() == 0) {
				HiWay.populateEmailAcountFromEmailAddress(emailPrefs, email, true);
			}
			
			
			Log.d(TAG, "Finish login activity");
			finish();
		}
		else {
			String errorMsg = "Sorry, registration failed due to a network error."
				+ "  Please, try again later";
			showDialogInThread(errorMsg, true);
		}
	}
	
	private void showDialogInThread(final String message, final boolean quit) {
		final LoginActivity _this = this;
		
		// Posting to the UI thread lets this method be called from any thread, since dialogs must
		// be built on the UI thread.
		_this.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(_this);
				builder.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only when quit is true does OK finish the activity and end the whole
							// process with System.exit(0). Otherwise the button just closes the
							// dialog.
							if (quit) {
								_this.finish();
								System.exit(0);
							}
						}
					});
				builder.create().show();
			}
		});
	}
	
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnval = true;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Log.d(TAG, "onKey: KEYCODE_BACK WAS RELEASED");
					// The client is quit first. The caller then receives RESULT_CANCELED with a
					// "quit" extra of true.
					ScampClient.quit(this);
					Intent data = new Intent();
					data.putExtra("quit", true);
					this.setResult(RESULT_CANCELED, data);
					finish();
					
					// keep the task in the background instead of leaving it in the back stack
					moveTaskToBack(true);
					break;
				}
				// other actions fall through to the default handling
				
			default:
				// Returning the superclass result leaves every key other than a released back key
				// to default handling.
				returnval = super.onKeyUp(keyCode, event);
		}
		return returnval;
		
	}
}
