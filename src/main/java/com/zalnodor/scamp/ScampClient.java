/*
 * Bootstraps the app: it starts the background service, shows the tutorial and the EULA, and then
 * walks the user through several startup stages before opening the playback screen. onResume calls
 * startHiway once SimpleEula.show() returns true. startHiway sends the user to LoginActivity if no
 * user hash is stored, imports Google accounts once, and runs the SVOX installer while it is not
 * marked installed; only after those stages does it open PlaybackActivity and finish. The
 * installer reports back through the InstallerActivityInterface callbacks. Those callbacks store
 * the installed flag and lead, through the settings dialog, back into startHiway. A quit request
 * arriving in the launch intent or a new intent skips all of this and shuts HiWay down.
 */
package com.zalnodor.scamp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.hiway.EmailAccount;
import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.eula.SimpleEula;
import com.zalnodor.scamp.service.DeviceContextService;
import com.zalnodor.svoxandroid.AudioInputReader;
import com.zalnodor.svoxandroid.SVoxApi;
import com.zalnodor.svoxandroid.installer.InstallerActivityInterface;
import com.zalnodor.svoxandroid.installer.SvoxInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This is the start-up activity that bootstraps the Hi!Way application and then
 * redirects to the appropriate page.
 */

public class ScampClient extends Activity implements InstallerActivityInterface {
   
    private static final String TAG = ScampClient.class.getSimpleName();
    
	public static final String REFRESH_REQ_PARAM = "didSvoxRefresh8";
	public static final String EVENTS_ARRAY = "events";
	
	static String emailReplyGateway;
	static boolean canQuit;
	/**
	 * Set in onDestroy when the tutorial was still showing, so the next onCreate (for example
	 * after rotation) reopens it; cleared when the tutorial closes.
	 */
	static boolean tutorialWasOpen = false;
	
    /**
     * Both keys are replaced in onCreate by a version with the build number appended, so static
     * readers see the bare defaults until an instance has been created.
     */
    public static String userHashKey = "userHash";
    public static String svoxInstalledKey = "svoxInstalled_";
    
    public static boolean logDbg = true;
    /**
     * Static, so the tutorial opens by itself only on the first onCreate after the class loads; a
     * login cancelled with quit also clears it.
     */
    private static boolean firstTimeShowTutorial = true;
	
	static {
	    // Evaluated once at class load: false on SEMC-branded devices, on devices
	    // CountdownActivity reports as Galaxy S, and on the model "Droid".
	    canQuit = !Build.BRAND.equals("SEMC") && !CountdownActivity.isGalaxyS() && !Build.MODEL.equals("Droid");
	}
	

    AlarmManager alarm;
    SharedPreferences preferences;
    

    private AlertDialog settingsDialog;
    

    /**
     * Non-null only while a tutorial dialog exists; the dialog's close callback resets it to null
     * so the next showTutorial builds a fresh one.
     */
    TutorialDialog tutDlg = null;
    private View.OnClickListener tutClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showTutorial();
        }
    };

    
    /**
     * Creates the tutorial lazily and shows it only if not already visible, so repeated clicks or
     * onCreate calls do not stack dialogs. When it closes, the settings dialog follows only if
     * SVOX is already marked installed; otherwise svoxInstallCompleted shows it later.
     */
    private void  showTutorial() {
        
        if(tutDlg == null) {
            tutDlg = new TutorialDialog(this, getWindowManager().getDefaultDisplay(), 
                    HiWayHelper.isVertical(this), new Runnable() {
                public void run() {
                    tutorialWasOpen = false;
                    tutDlg = null;
                    
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(svoxInstalledKey, false)){
                    	showCheckSettingsDialog();
                    }
                }
            });
        }
        
        if(!tutDlg.isShowing())
            tutDlg.show();
    }

	/**
	 * Returns true only when the marker was unset and Google accounts were imported; on every
	 * later call it returns false without touching AccountManager.
	 */
	private boolean detectUserEmailAddresses() {
		boolean state = false;
		Log.d(TAG, "startDetectUserEmailAddresses");
		SharedPreferences emailDetectionPrefs = getSharedPreferences("EMAILDETECTION", Context.MODE_PRIVATE);
		String hasDetectedEmailAddresses = emailDetectionPrefs.getString("hasDetectedEmailAddressesKey", "initialUse");
		Log.d(TAG, "hasDetectedEmailAddresses" + hasDetectedEmailAddresses);

		if ((hasDetectedEmailAddresses == "initialUse"))
		{
			//check if has user has accounts in account manager
        	AccountManager accountManager = AccountManager.get(this.getApplicationContext());
			Account[] myAccounts = getAccounts(accountManager);
			
	       	// The marker is written before the accounts are examined, so detection is not retried
	       	// even when no Google account was found.
	       	SharedPreferences.Editor sPedit2 = emailDetectionPrefs.edit();
			sPedit2.putString("hasDetectedEmailAddressesKey", "emailAddressesDetected");
			sPedit2.commit();		
			
			//if no, do nothing and exit method
			if(myAccounts == null) {
				Log.d(TAG, "User has no accounts in AccountManager");
			}
			else{	//if yes, add to Hi!Way
				Log.d(TAG, "User has accounts in AccountManager");
				state =	addAccountsToEmailSettings(myAccounts);				
			}
		}
		else {
			Log.d(TAG, "ENDDetectUserEmailAddresses");

		}
		return state;
	}
	
	/**
	 * Adds each account whose name passes the email check and is not already known to HiWay,
	 * giving it the current counter as its preferences slot. For example, with the counter at 2
	 * and two new valid addresses, slots 2 and 3 are filled and the counter ends at 4. Returns
	 * true whatever was added.
	 */
	private boolean addAccountsToEmailSettings(Account[] accounts) {
		Log.d(TAG, "startaddAccountsToEmailSettings");

		boolean success = false;
		int i = 0;
		//loop through user email accounts to put in the tmp email settings
		
		final HiWay hiway = hiway();
		
		while (i < accounts.length)
		{
			Account account = accounts[i];
			Log.d(TAG, "going through while loop. i = " + i);

			boolean validEmail = LoginActivity.isValidEmailAddress(account.name);	
			if (validEmail&&hiway.findEmailAccount(account.name)==null)
			{
				int emailAccountCounter = hiway.getEmailAccountCounter();
				Log.d(TAG, "emailAccountCounter" + emailAccountCounter);
				SharedPreferences prefs = HiWay.getEmailAccountPreferences(emailAccountCounter);

				SharedPreferences.Editor sPedit2 = prefs.edit();
				// The slot is wiped first so that values left from an earlier account with the
				// same number do not mix with the new one.
				sPedit2.clear();
				sPedit2.putBoolean("emailEnabled", true);
				sPedit2.putString("emailName", account.name);
				sPedit2.commit();
				
				HiWay.populateEmailAcountFromEmailAddress(prefs, account.name, true);							
				hiway.getEmailAccountsArray().add(new EmailAccount(hiway, emailAccountCounter, prefs));
				hiway.incrementEmailAccountCounter();
			}	
			++i;
		}
		success = true;
		return success;
	}

	/**
	 * Only accounts of type "com.google" are considered. An empty result becomes null, which is
	 * what the caller tests for.
	 */
	private Account[] getAccounts(AccountManager tmpAccountManager) {
		Account[] accounts = tmpAccountManager.getAccountsByType("com.google");
		if (accounts.length<=0) {
			accounts = null;
		}
		return accounts;
	}

    // Runs the SVOX installer unless it is already installed; returns true if the installer was started.
    private boolean startSvoxInstaller() {
    	Log.d(TAG, "startSvoxInstaller");

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	if(!settings.getBoolean(svoxInstalledKey, false)){
    		Log.d(TAG, "startSvoxInstaller try to start installer");
	    	svoxInstaller = new SvoxInstaller(ScampClient.this);
	    	try {
				// A false result from runInstaller lets startHiway go on to playback. On an
				// IOException the error dialog exits the app on OK, yet true is still returned so
				// startHiway stops here.
				if(!svoxInstaller.runInstaller(this, false)) {
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				showDialogInThread(getString(R.string.svox_error_text), true);
			}
			
			return true; 
    	}else{
    		return false;
    	}
	}

	SvoxInstaller svoxInstaller = null;
	
	/**
	 * Checks if Hi!Way has a stored user hash, and if not, 
	 * redirects to the login screen.
	 * 
	 * @return Returns "true" if the system is not logged in.
	 */
    private boolean checkLogin() {
        // An empty stored hash means no login. LoginActivity's result comes back in
        // onActivityResult under request code 100.
        String userHash = preferences.getString(ScampClient.userHashKey, "");
        boolean needsLogin = userHash.equals("");
        if (needsLogin) {
           	startActivityForResult(new Intent(this, LoginActivity.class), 100);
        } 
        return needsLogin;
    }
    
    /**
     * Starts the playback screen once login and SVOX installation are done.
     */
    public synchronized void startHiway() {    
    	// Runs from onResume, from request 21 and from the settings dialog's Continue button, so
    	// it can run many times. Each stage either blocks (login, installer) or is skipped once
    	// done, and only the final stage finishes this activity.
    	if (! checkLogin() ) {
    		//Email Accounts
            if(detectUserEmailAddresses()) {
                Log.d(TAG, "DONEWITHstartDetectUserEmailAddresses");
            }
            if (!startSvoxInstaller()) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean licenseAgreementApproved=preferences.getBoolean("licenseAgreementApproved", false);

	            String email = preferences.getString("email", "");
	            
	            Log.d(TAG, "in startHiway, email = " + email);

	            // When no email is stored and the license flag is still false, the service is
	            // started and the flag is set to true. Because the editor is cleared first, the
	            // commit also removes every other entry in the default preferences.
	            if(email.length() == 0)
	            {
              	if(!licenseAgreementApproved){

	            		Log.d("TAG", "didRefuseLicenseAgreement initially. startingSCampService.");
	            		DeviceContextService.startSCampService(this.getApplicationContext());
	            		SharedPreferences.Editor sPedit2 = preferences.edit();
	            		sPedit2.clear();
	            		sPedit2.putBoolean("licenseAgreementApproved", true);
	            		Log.d(TAG, "changed licenseAgreementApproved to true");
	            		sPedit2.commit();	
		            }

	            }
	            Log.d(TAG, "startHiway PlaybackActivity");
	            // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
	            final Intent i = new Intent(this.getApplicationContext(), PlaybackActivity.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            getApplicationContext().startActivity(i);
	            
	            // Finishing removes this start-up screen, so Back from playback does not return to
	            // it.
	            this.finish();
            }
    	}
    }
    
    /*
     * Get the Hi!Way event manager instance.
     */
    private static HiWay hiway() {
    	return DeviceContextService.hiway();    	
    }
 
	/**
	 * Static check used without an activity instance. It is false while the service has no
	 * context, and it reads the build-specific key only after onCreate has set it.
	 */
	public static boolean isSvoxInstalled() {
		boolean res = false;
		if(DeviceContextService.context != null &&
		PreferenceManager.getDefaultSharedPreferences(DeviceContextService.context).getBoolean(svoxInstalledKey, false)){
			res = true;
		}else{
			Log.d(TAG, "init() not downloaded yet !!!");
		}
		return res;
	}

    protected void onNewIntent(Intent intent) { 
    	Log.d(TAG, "onNewIntent");
    	
    	// Same quit handling as in onCreate: an existing playback screen quits itself, otherwise
    	// the static quit runs. The service is then stopped unless HiWay is in auto mode.
    	if(intent.getBooleanExtra("__hiway_quit__", false)) {
    		if(PlaybackActivity.instance != null) {
    			PlaybackActivity.instance.quit();
    		}else{
    			quit(this);
    		}
    		
        	if(!hiway().isAutoMode()) {
            	DeviceContextService.stopHiwayService(this);
            }          
        	
            finish();
    	}
    }
    
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
                  
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        
    	// logDbg follows the "debug" string resource, compared case-insensitively with "true".
    	if(getString(R.string.debug).equalsIgnoreCase("true")){
    		logDbg = true;
    	}else{
    		logDbg = false;
    	}

        Log.d(TAG, "onCreate " + 
                "Version=" + getResources().getString(R.string.build_number) + 
                " Manuf=" + Build.MANUFACTURER +
                " Model=" + Build.MODEL +
                " getNetworkCountryIso=" + tm.getNetworkCountryIso() +
                " getSimCountryIso=" + tm.getSimCountryIso() +
                " getSimOperator=" + tm.getSimOperator());
        
        // Suffixing with the build number means a login hash or SVOX flag stored under another
        // build number is not read.
        userHashKey = "userHash_" + getString(R.string.build_number);
        svoxInstalledKey = "svoxInstalled_" + getString(R.string.build_number);
        
        AudioInputReader.context = getApplicationContext();
        
        //in case of quit this code sync with onNewIntent !!!
    	if(getIntent().getBooleanExtra("__hiway_quit__", false)) {
    		Log.d(TAG, "got suit on create in mode " + hiway().isAutoMode());
    		if(PlaybackActivity.instance != null) {
    			PlaybackActivity.instance.quit();
    		}
    		else{
    			quit(this);
    		}
    		
        	if(!hiway().isAutoMode()) {
            	DeviceContextService.stopHiwayService(this);
            }
            
            finish();
    	}
    	else{
    	
	    	// hiway() can be null before the service has created it. When present and inactive, it
	    	// is reactivated and put into its stop-detection state.
	    	if(hiway() != null){
	    		if(!hiway().isActive()){
		    		hiway().setActive(true);
			    	hiway().setStopDetectionState();
	    		}
	    	}
	    	
	    	DeviceContextService.startSCampService(this.getApplicationContext());
	    	
        	setContentView(R.layout.init_screen);
        	
        	// Must be set here because checkLogin reads this field when onResume calls startHiway.
        	preferences = PreferenceManager.getDefaultSharedPreferences(this);
        	alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        	       
	        View tutBtn = findViewById(R.id.tutButton);
	        tutBtn.setOnClickListener(tutClickListener);
	        
	        if(firstTimeShowTutorial || tutorialWasOpen) {
	            showTutorial();
	            firstTimeShowTutorial = false;
	        }
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
    	Log.d(TAG, "onActivityResult requestCode=" + requestCode +  " resultCode=" + resultCode);


    	// Request 21 simply resumes the startup sequence.
    	if (requestCode == 21) {
    		startHiway();
    	}
    	else if(requestCode == 100){
    		Log.d(TAG, "onActivityResult 100");

        	// Only a cancelled login whose result carries quit=true ends the app. A cancel without
        	// data leaves this screen, and the next onResume runs checkLogin again.
        	if(resultCode == RESULT_CANCELED && data != null) {
        		
        		if(data.getBooleanExtra("quit", false)) {
            		Log.d(TAG, "onActivityResult cancelled");
            		firstTimeShowTutorial = false;
            		if(tutDlg != null && tutDlg.isShowing()) {
            			tutDlg.dismiss();
            		}
            		quit(this);
                    finish();
        		}
        	}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onResume() {
    	super.onResume();
    	 
		Log.d(TAG, "onResume");
    
        // Startup continues only when show() returns true.
        if(new SimpleEula(this).show()) {
        	startHiway();
        }
    }
    
    public void onStart() {
    	super.onStart();
    	Log.d(TAG, "onStart");
    }

    public void onPause() {
    	super.onPause();
    	
    	// The EULA key carries the build number like the other keys. Until it is true, the service
    	// is stopped whenever this screen leaves the foreground.
    	final String eulaKey = "eula_" + getString(R.string.build_number);
    	final boolean hasBeenShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(eulaKey, false);
 		Log.d(TAG, "onPause  " + hasBeenShown);

    	if (!hasBeenShown) {
    		Log.d(TAG, "user hasn't answered registration question yet, suspending service temporarily.");
    		DeviceContextService.stopHiwayService(this);
    	}
    }

    public void onDestroy() {
    	super.onDestroy();

		Log.d(TAG, "onDestroy");

    	// Recording whether the tutorial was visible before dismissing it lets a recreated
    	// activity reopen it, and dismissing avoids leaving its window attached to a destroyed
    	// activity.
    	if(tutDlg != null) {
    	    if(tutDlg.isShowing()) {
    	        tutorialWasOpen = true;
    	    }
    	    tutDlg.dismiss();
    	}
        if(settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }
    
    /**
     * In auto mode it restores the default minimum notification speed and deactivates HiWay but
     * keeps the service running. In manual mode it stops the service instead. hiway() must be
     * non-null here.
     */
    static final void quit(Context context) {
    	Log.d(TAG, "quit ... mode=" + hiway().isAutoMode());

    	try {
			if(hiway().isAutoMode()) {
				Log.d(TAG, "quit deregister in auto mode");
				DeviceContextService.hiway().setMinimumNotificationSpeed(HiWay.DEFAULT_SPEED_THRESHOLD);
				hiway().setActive(false);
			}
			else{
				Log.d(TAG, "quit in manuall mode");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	

    	if(!hiway().isAutoMode()) {
        	DeviceContextService.stopHiwayService(context);
        } 

    }
    
    /**
     * Reads the stream as UTF-8 lines and ends each one with "\n", so the result always has a
     * trailing newline. A null stream gives "", and the stream is closed even when reading throws.
     */
    private String readStream(InputStream inputStream) throws IOException {
    	String result = "";
    	if(inputStream != null) {
	    	StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				inputStream.close();
			}
			result = sb.toString();
    	}
    	return result;
    }
  
    /**
     * The message always begins with the preferences suggestion and then adds either the
     * GPS-disabled or the battery-drain text. If the GPS check throws, neither is added. "View
     * settings" opens SettingsActivity, while "Continue" re-enters startHiway. Always returns
     * true.
     */
    final boolean showCheckSettingsDialog() {
    	
    	AlertDialog.Builder builder =new AlertDialog.Builder(ScampClient.this)
		.setPositiveButton(R.string.button_view_settings, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	startActivity(new Intent(ScampClient.this, SettingsActivity.class));
		    }
		})
		.setNegativeButton(R.string.button_continue, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	startHiway();
		    }
		});
    	
    	
		Resources res = getResources();
		final StringBuilder dialogString = new StringBuilder();
    	
		dialogString.append(res.getString(R.string.dialog_message_suggest_preferences));
		
    	try{
    	    if(!DeviceContextService.hiway().isGPSEnabled()) {
    	    	// With GPS off, the "playback" preference is switched to "headset" before the
    	    	// dialog is shown.
    	    	SettingsActivity.modifySetting(PreferenceManager.getDefaultSharedPreferences(ScampClient.this), "playback", "headset");
    	    	dialogString.append(res.getString(R.string.dialog_message_gps_disabled));
    	    }
    	    else {
    	    	dialogString.append(res.getString(R.string.dialog_message_gps_battery_drain));
    	    }
    	    
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	// API level 7 and below get the extra note about Bluetooth headsets.
    	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
    	    dialogString.append(res.getString(R.string.dialog_message_no_bluetooth_headset));
    	}
    	
		builder.setMessage(dialogString.toString());
    	settingsDialog = builder.create();
    	settingsDialog.show();
    	return true;
    }

	@Override
	public void svoxInstallCompleted(boolean succes, String errDesc) {
		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setText("Initialization is completed");
		

		if(succes){
			if(tutDlg != null && tutDlg.isShowing()) {
				Toast.makeText(this, "Hi!Way initialization is completed", Toast.LENGTH_SHORT).show();
			}else{
				showCheckSettingsDialog();
			}
		}
		else{
            if(tutDlg != null && tutDlg.isShowing()) {
                tutDlg.dismiss();
            }
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String message = "SVOX installation failed. " + errDesc +
					"\ngetSvoxInstallDir=" + SVoxApi.getSvoxInstallDir() +
					"\ngetExternalStorageDirectory=" + Environment.getExternalStorageDirectory() + 
					"\ngetExternalStorageState=" + Environment.getExternalStorageState();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ScampClient.this);
					builder.setMessage(message)
				           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   ScampClient.this.finish();
				            		System.exit(0);
				           }
				       });
					builder.create().show();
				}
				
			});
		}
	
	}
	  /**
	   * Posts the dialog to the UI thread. With quit set, OK finishes the activity and calls
	   * System.exit.
	   */
	  private void showDialogInThread(final String message,final boolean quit) {

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(ScampClient.this);
					builder.setMessage(message)
				           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   if(quit){
									ScampClient.this.finish();
				            		System.exit(0);
				            	   }
				           }
				       });
					builder.create().show();
				}
			});
			
			
		}


	@Override
	public void setSvoxInstallProgress(int precent) {
		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setText("Initializing is in progress: " + precent + "%");
	}


	@Override
	public void setSvoxInstallStatus(boolean isInstalled) {
		// Persists the flag that startSvoxInstaller, the tutorial callback and isSvoxInstalled
		// read; committed synchronously so it is visible at once.
		PreferenceManager.getDefaultSharedPreferences(ScampClient.this).edit().putBoolean(svoxInstalledKey, isInstalled).commit();
	}
}
