/*
 * A preference screen for app-wide settings, loaded from the settings XML, whose changes are
 * pushed into the service object returned by DeviceContextService.hiway(). The change listener is
 * registered in onResume and removed in onPause, so reactions and summary updates happen only
 * while the screen is in the foreground. The userIsEditingSettings flag is set true in onCreate
 * and onResume, and cleared in onPause and onDestroy. Choosing "motion" playback runs a GPS check
 * that may open the system location settings with request code 0, and onActivityResult repeats
 * that check when the user comes back.
 */
package com.zalnodor.scamp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.prefs.CustomListPreference;
import com.zalnodor.scamp.service.DeviceContextService;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Opens the system location-source settings screen. It is started with request code 0, which
     * is the code onActivityResult matches in order to check GPS again.
     */
    static final Intent GPS_INTENT = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    /**
     * Set in onCreate from the preference screen, then used by onResume, onPause,
     * setEmailSMSSectionState and the cancel handler of the GPS dialog.
     */
    SharedPreferences prefs;
    private LayoutInflater inflator;
    private ActivityManager activityManager;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service object can be null, so every use of it in the lifecycle methods is guarded.
        if (hiway() != null) {
            hiway().userIsEditingSettings = true;
        }
        inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        addPreferencesFromResource(R.xml.settings);
        prefs = getPreferenceScreen().getSharedPreferences();
        setTitle(R.string.settings_title);
        String playback = prefs.getString("playback", "motion");
        // stop_time can be edited only in "motion" playback, and an unset value counts as
        // "motion". It is enabled again only by handleGPSSetting, once GPS is found on.
        if (!playback.equals("motion")) findPreference("stop_time").setEnabled(false);
        findPreference("emailAccounts").setOnPreferenceClickListener(this);
        setEmailSMSSectionState();
        // RESULT_OK is the default result; onNewIntent overrides it when it receives a quit extra.
        setResult(RESULT_OK);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getBooleanExtra("quit", false)) {
            // Result code reported to the caller when the user quits
            setResult(-2);
            finish();
        }
        super.onNewIntent(intent);
    }
    private HiWay hiway() {
        return DeviceContextService.hiway();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = false;
        // Only emailAccounts has this click listener. Returning true marks the click as handled,
        // and any other key returns false so the default handling applies.
        if (preference.getKey().equals("emailAccounts")) {
            Intent intent = new Intent(getApplication(), SettingsAccountsActivity.class);
            // The activity is started from the application context, which has no task of its own,
            // so Android requires FLAG_ACTIVITY_NEW_TASK here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
            result = true;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        Log.d(TAG, key);
        getResources();
        try {
            if (key.equals("playback")) {
                // "motion" turns auto mode on and then runs the GPS check. Any other value
                // disables stop_time and turns auto mode off.
                if (sharedPreferences.getString(key, "motion").equals("motion")) {
                    hiway().setAutoMode(true, false);
                    handleGPSSetting();
                } else {
                    findPreference("stop_time").setEnabled(false);
                    hiway().setAutoMode(false, false);
                }
            } else if (key.equals("what_to_send")) {
                Log.d(TAG, "Email or SMS");
                setEmailSMSSectionState();
            } else if (key.equals("debugLogging")) {
                DeviceContextService.setLogging(sharedPreferences.getBoolean("debugLogging", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A list preference first gets its entry label as its summary. If the key has a stored
        // value, the block below then replaces it with " " plus the stored value.
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
        Preference secondPref = getPreferenceScreen().findPreference(key);
        Map<String, ?> valuesMap = sharedPreferences.getAll();
        Object value = valuesMap.get(key);
        if (value != null) {
            if (secondPref != null) {
                // A non-empty password is masked. An empty one falls through to the else branch
                // and shows just " ".
                if (key.equals("emailPassword") && value.toString().length() > 0) {
                    secondPref.setSummary(" ******");
                } else {
                    secondPref.setSummary(" " + value.toString());
                }
                secondPref.setDefaultValue(value.toString());
            }
        }
    }
    @SuppressWarnings("deprecation")
    private final void setEmailSMSSectionState() {
        if (hiway() != null) {
            hiway().notifyEmailAccountUpdated(-1);
        }
        String what_to_send = prefs.getString("what_to_send", "both");
        try {
            if (what_to_send.equals("sms")) {
                findPreference("emailLimit").setEnabled(false);
                findPreference("email_verify").setEnabled(false);
                findPreference("email_section").setEnabled(false);
                findPreference("sms_verify").setEnabled(true);
            } else {
                findPreference("email_section").setEnabled(true);
                findPreference("emailLimit").setEnabled(true);
                findPreference("email_verify").setEnabled(true);

                if (what_to_send.equals("email")) {
                    findPreference("sms_verify").setEnabled(false);
                    findPreference("email_section").setEnabled(true);
                    findPreference("emailLimit").setEnabled(true);
                    findPreference("email_verify").setEnabled(true);
                } else {
                    //Enabled all
                    findPreference("email_section").setEnabled(true);
                    findPreference("emailLimit").setEnabled(true);
                    findPreference("email_verify").setEnabled(true);
                    findPreference("sms_verify").setEnabled(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * commit writes the value synchronously. While this activity's listener is registered, the
     * write also fires onSharedPreferenceChanged for the key.
     */
    static final void modifySetting(final SharedPreferences prefs, String setting, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(setting, value);
        edit.commit();
    }
    /**
     * Returns true when the service reports GPS on. It returns false when it shows the GPS dialog.
     * After a RemoteException it returns whatever LocationManager reports for the GPS provider,
     * without showing the dialog or enabling stop_time.
     */
    private final boolean handleGPSSetting() {
        Resources res = getResources();
        // The values and entries arrays run in parallel, and both are indexed by previousSelection
        // to revert the list.
        final String[] values = res.getStringArray(R.array.values_playback);
        final String[] options = res.getStringArray(R.array.entries_playback);
        CustomListPreference playbackList = (CustomListPreference) findPreference("playback");
        final int previousSelection = playbackList.getPreviousSelectionIndex();
        boolean ret = false;
        // AutoMode requested
        try {
            if (!DeviceContextService.hiway().isGPSEnabled()) {
                // The dialog cannot be cancelled, so the user must either open the settings or
                // press cancel, which reverts the choice.
                new AlertDialog.Builder(this)//
                        .setTitle("GPS Disabled")//
                        .setIcon(R.drawable.ic_crosshair)//
                        .setView(inflator.inflate(R.layout.dialog_enable_gps, null))//
                        .setInverseBackgroundForced(true)//
                        .setPositiveButton("GPS Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(GPS_INTENT, 0);
                            }
                        })//
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reverting stores the previous value and shows that entry's
                                // label. Because the write fires the change listener, a reverted
                                // value other than "motion" also turns auto mode off.
                                modifySetting(prefs, "playback",values[previousSelection]);
                                findPreference("playback").setSummary(options[previousSelection]);
                            }
                        }).setCancelable(false)//
                        .show();
            } else {
                findPreference("stop_time").setEnabled(true);
                DeviceContextService.hiway().setMinimumNotificationSpeed(0f);
                ret = true;
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
            ret = ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return ret;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is used only for the GPS settings screen. If GPS is still off when the
        // user returns, the check shows the dialog again, so the loop ends only when GPS is on or
        // the user presses cancel.
        if (requestCode == 0) {
            handleGPSSetting();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // Fix the summary text of the settings show up under the header
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (hiway() != null) {
            hiway().userIsEditingSettings = true;
        }
        // Paired with the unregister call in onPause, so the listener is active only while the
        // screen is resumed.
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateSummary();
    }
    private void updateSummary() {
        getPreferenceScreen().getSharedPreferences().getAll();
        Preference p = getPreferenceScreen().findPreference("emailAccounts");
        // Without the service object there is no account count, and the summary is left as it is.
        if (null != p && hiway() != null) {
            // The count comes from the service object, for example "2 account(s) enabled".
            int counter = hiway().emailAcountsEnabledCounter();
            p.setSummary(counter + " account(s) enabled");
        }
    }

    @Override
    protected void onPause() {
        // The listener is removed before super.onPause, so no changes are handled while the
        // activity is pausing.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        Log.d(TAG, "onPause");
        if (hiway() != null) {
            hiway().userIsEditingSettings = false;
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if (hiway() != null) {
            // Runs on every stop, and onDestroy calls it again.
            hiway().pushCheckNextMessage();
        }
    }
    @Override
    protected void onDestroy() {
        // The flag is cleared before super.onDestroy, and pushCheckNextMessage runs after it.
        if (hiway() != null) {
            hiway().userIsEditingSettings = false;
        }
        super.onDestroy();
        if (hiway() != null) {
            hiway().pushCheckNextMessage();
        }
    }
}
