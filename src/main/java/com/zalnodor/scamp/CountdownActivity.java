/*
 * Shows a five-second countdown and then opens PlaybackActivity. When the launching intent carries
 * a "dialog" extra, a settings advice dialog is shown first. The countdown is a Runnable reposted
 * once a second on a Handler bound to the main looper. onResume starts it, or the dialog's
 * continue button does while the dialog is up, and onPause cancels it. The off button instead
 * quits the client and closes the screen.
 */
package com.zalnodor.scamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnodor.scamp.service.DeviceContextService;

/**
 * Counts down before starting playback.
 */
public class CountdownActivity extends Activity {
	static final int ONE_SECOND = 1000;
	TextView countdown;
	Handler countdownHandler;
	private AlertDialog settingsDialog;
	
	/**
	 * Seconds left. onResume resets it to 5, and onPause sets it to -1 so any tick that still runs
	 * does nothing.
	 */
	int countdownSeconds = 5;
	boolean quit = false;
	
	/**
	 * Ticks the countdown once a second and starts playback when it reaches zero.
	 */
	private final Runnable countdownRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.d("C", "countdownRunnable");
			// The value drops before it is shown. From 5, the first tick, one second in, shows
			// "4s", and the fifth shows "0s" and launches playback five seconds after the start.
			// From -1 it drops to -2 and the tick does nothing.
			countdownSeconds--;
			
			if (countdownSeconds>=0) {
				countdown.setText(new StringBuilder(String.valueOf(countdownSeconds)).append("s").toString());
				 
				if (countdownSeconds==0) {
					CountdownActivity.this.startActivity(new Intent(CountdownActivity.this, PlaybackActivity.class));
					CountdownActivity.this.finish();
					
				} else {
					// Reposting happens only above zero, so the loop stops once playback is
					// launched.
					countdownHandler.postDelayed(this, ONE_SECOND);
				}
			}// if
		}
	};
	
	View baseView=null;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
                baseView=LayoutInflater.from(getApplication()).inflate(R.layout.disable_greenlight, null);

		setContentView(baseView);
		
		this.countdown = (TextView) findViewById(R.id.off_countdown);
		
		this.countdownHandler = new Handler(getMainLooper());
		
		ImageButton offBtn = (ImageButton) findViewById(R.id.off_button);
		offBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScampClient.quit(getApplicationContext());
				CountdownActivity.this.finish();
			}
		});
		
		showCheckSettingsDialog(getIntent().getExtras());
	}

	private static final String[] GALAXY_S_MODELS = new String[] {
		"SGH-T959", "SGH-I897", "SPH-D700", "SCH-I500"};
	
    static final boolean isGalaxyS() {
    	final String device = Build.DEVICE;
    	boolean isGS = false;
    	for (int i = GALAXY_S_MODELS.length - 1; i >= 0; i--) {
    		isGS |= device.equals(GALAXY_S_MODELS[i]);
    	}
		return isGS;
    }
    
	/**
	 * Shows a dialog for user to go to preferences,
	 * or to continue with this activity.
	 * 
	 * @param extras
	 * @return boolean true if shown, else false
	 */
	final boolean showCheckSettingsDialog(Bundle extras) {
		boolean retus = false;
		// Without the "dialog" extra nothing is shown and false is returned. onResume then starts
		// the countdown itself.
		if (extras != null && extras.containsKey("dialog")) {
		
			final AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.button_view_settings, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(CountdownActivity.this, SettingsActivity.class));
					}
				})
				.setNegativeButton(R.string.button_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        // Continue starts the ticks from the current countdownSeconds, which is 5
                        // on first creation.
                        countdownHandler.postDelayed(countdownRunnable, ONE_SECOND);
					}
				});
	
			final Resources r = getResources();
			
			final StringBuilder dialogString = new StringBuilder();

			dialogString.append(r.getString(R.string.dialog_message_suggest_preferences));
			

			final boolean galaxyS = isGalaxyS();
			try {
				// With GPS off, the playback preference is switched to "headset". An exception
				// here is printed and skipped, and the dialog still shows the base advice text.
				if (!DeviceContextService.hiway().isGPSEnabled()) {
					SettingsActivity.modifySetting(PreferenceManager.getDefaultSharedPreferences(this), "playback", "headset");
					if (galaxyS) {
						dialogString.append(r.getString(R.string.dialog_message_galaxy_s));
					}
					else {
						dialogString.append(r.getString(R.string.dialog_message_gps_disabled));
					}
				}
				else {
					dialogString.append(r.getString(R.string.dialog_message_gps_battery_drain));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// API level 7 and below also gets the Bluetooth headset notice.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ECLAIR_MR1) // older platform versions
			{
				dialogString.append(r.getString(R.string.dialog_message_no_bluetooth_headset));
			
			}
			
			b.setMessage(dialogString.toString());
			settingsDialog = b.create();
			settingsDialog.show();
			retus = true;
		}
		return retus;
	}
	
	@Override
	protected void onPause() {
		System.out.println("LOOK: onPause");
		// Cancels pending ticks so playback is not launched while hidden.
		countdownSeconds = -1;
		countdownHandler.removeCallbacks(countdownRunnable);
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		ViewGroup vg=(ViewGroup) baseView.getParent();
		vg.removeView(baseView);
		if(baseView.getDrawingCache()!=null)
		baseView.getDrawingCache().recycle();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.d("C", "onResume settingsDialog="+settingsDialog);
		// On the first resume after the dialog is created it is still showing, so nothing is
		// posted until continue is picked. After returning from settings the dialog is gone, so
		// the countdown restarts at 5.
		if ((settingsDialog==null && !getIntent().hasExtra("dialog"))
				|| (settingsDialog != null && !settingsDialog.isShowing())) {
			countdownSeconds = 5;
			countdownHandler.postDelayed(countdownRunnable, ONE_SECOND);
		}
		
		super.onResume();
	}
}
