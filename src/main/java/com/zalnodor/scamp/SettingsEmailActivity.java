/*
 * Edits the settings of a single email account, kept in a SharedPreferences file named by the
 * intent extra "emailAccountName". The extra "emailAccountNumber" is passed to
 * notifyEmailAccountUpdated in onPause. While the screen is resumed, the change listener validates
 * the user address against existing accounts, warns about pop/imap mismatches on gmail servers and
 * refreshes summaries, masking the password. Without extras no preference screen is loaded, and
 * onResume skips the summary refresh.
 */
package com.zalnodor.scamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.service.DeviceContextService;

import java.util.Map;

public class SettingsEmailActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SEA";
    /**
     * The account number comes from the extras. It stays 0 when there are no extras, and getInt
     * also returns 0 when the key is absent.
     */
    int number = 0;

    /**
     * Rebuilds the screen only when the stored emailType differs, ignoring case, from the type
     * last loaded. An unset type reads as "aaa". removeAll clears the old entries first so the XML
     * is not added twice.
     */
    private void loadPreferenceScreenByType() {
        String emailType = getPreferenceManager().getSharedPreferences().getString("emailType", "aaa");
        if (!emailType.equalsIgnoreCase(curEmailType)) {
            if (getPreferenceScreen() != null) getPreferenceScreen().removeAll();
            if (emailType.equals("imap")) {
                addPreferencesFromResource(R.xml.emailsettings);
            } else {
                addPreferencesFromResource(R.xml.emailsettings);
            }
            curEmailType = emailType;
        }
    }
    /**
     * The type last loaded into the screen. It starts empty so that the first call loads the
     * screen.
     */
    String curEmailType = "";
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hiway() != null) {
            hiway().userIsEditingSettings = true;
        }
        Log.d(TAG, "onCreate");
        setTitle("Email Account Settings");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String emailEditProfile = extras.getString("emailAccountName");
            number = extras.getInt("emailAccountNumber");
            Log.d(TAG, "Active profile edit is " + emailEditProfile);
            // The file name must be set before loadPreferenceScreenByType, because both the
            // emailType read and the inflated preferences use the manager's shared preferences.
            getPreferenceManager().setSharedPreferencesName(emailEditProfile);
            loadPreferenceScreenByType();
        } else {
            Log.d(TAG, "Active profile unknown !!!");
        }
        setResult(RESULT_OK);
    }
    private HiWay hiway() {
        return DeviceContextService.hiway();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference visualPreference = findPreference(key);
        Log.d(TAG, "onSharedPreferenceChanged " + key);
        // An empty user address is ignored. A count above 1 means another account already has this
        // address, because this account has already saved it. The field is then cleared, and the
        // resulting change event carries an empty value, so it is skipped. A valid, unique address
        // is passed to populateEmailAcountFromEmailAddress with false. An invalid address only
        // triggers a warning and stays stored.
        if (key.equals("emailUser")) {
            String value = sharedPreferences.getString(key,"");
            if (value != null && value.length() > 0) {
                if (LoginActivity.isValidEmailAddress(value)) {
                    if (hiway() != null && hiway().countEmailAccount(value) > 1) {
                        new AlertDialog.Builder(this).setMessage("Account with " + value + " email exists already. Please enter another email").setPositiveButton("Close", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();
                        sharedPreferences.edit().putString(key, "").commit();
                    }else{
                        HiWay.populateEmailAcountFromEmailAddress( sharedPreferences, sharedPreferences.getString(key,""),false);
                    }
                } else {
                    new AlertDialog.Builder(this).setTitle("Warning").setPositiveButton("Close", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setMessage(R.string.dialog_error_invalid_email).show();
                }
            }
        }
        if (key.equals("emailType")) {
            String emailServer = sharedPreferences.getString("emailServer", "");
            // Warns only for servers containing "gmail" whose protocol disagrees with the type.
            // For example, server "imap.gmail.com" with a type containing "pop" triggers the
            // warning. Nothing is changed.
            if (emailServer.contains("gmail") && ((emailServer.contains("pop") && sharedPreferences.getString(key, "").contains("imap")) || (emailServer.contains("imap") && sharedPreferences.getString(key, "").contains("pop")))) {
                Log.d("TAG", "Showing warning message");
                new AlertDialog.Builder(this).setTitle("Warning").setPositiveButton("Close", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setMessage(R.string.dialog_error_invalid_popimap).show();
            }
        }
        if (key.equals("emailPassword")) {
            if (sharedPreferences.getString(key, "").length() > 0) {
                visualPreference.setSummary(" ******");
            } else {
                visualPreference.setSummary("");
            }
        } else if (key.equals("lastSeenUid")) {
            Log.d("TAG", "lastSeenUid key = " + key + " sharedPreferences.getAll().get(key).toString()" + sharedPreferences.getAll().get(key).toString());
            Log.d("TAG", "scheduling a reconnect to avoid improper connection status");
        } else {
            Log.d("TAG", "key = " + key + " sharedPreferences.getAll().get(key).toString()" + sharedPreferences.getAll().get(key).toString());
            visualPreference.setSummary(sharedPreferences.getAll().get(key).toString());
            visualPreference.setDefaultValue(sharedPreferences.getAll().get(key).toString());
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (hiway() != null) {
            hiway().userIsEditingSettings = false;
        }
        // Pairs with the register call in onResume. The account number is then reported to the
        // service object, which is null-guarded like the flag update.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (hiway() != null) {
            hiway().notifyEmailAccountUpdated(number);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (hiway() != null) {
            hiway().pushCheckNextMessage();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (hiway() != null) {
            hiway().userIsEditingSettings = true;
        }
        // Registered on the named account file, so changes to other preference files do not reach
        // this listener.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Without the extras no screen was loaded, so there are no summaries to refresh.
        if (getPreferenceScreen() != null) {
            updateSummary();
        }
    }
    /**
     * Walks every stored key and updates only those that have an entry on the screen. Unlike the
     * main settings screen, it adds no leading space, so an empty password shows an empty summary.
     */
    private void updateSummary() {
        Map<String, ?> valuesMap = getPreferenceScreen().getSharedPreferences().getAll();
        for (String key : valuesMap.keySet()) {
            Preference secondPref = getPreferenceScreen().findPreference(key);
            if (secondPref != null) {
                Object value = valuesMap.get(key);
                if (value != null) {
                    if (key.equals("emailPassword") && value.toString().length() > 0) {
                        secondPref.setSummary(" ******");
                    } else {
                        secondPref.setSummary("" + value.toString());
                    }
                    secondPref.setDefaultValue(value.toString());
                }
            }
        }
    }
}
