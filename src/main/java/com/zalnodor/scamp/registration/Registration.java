/*
 * Registers the device with a remote service by posting a form and storing the returned host, user
 * hash and key in default shared preferences. The constructor may switch the static endpoint URLs
 * to a test address, based on a string resource. Because they are static, later Register calls
 * pick up the switch. registerWithScout builds a user id from the SIM country and phone number or
 * email. It adds a pay-due time chosen by SUB_TYPE and two single-quoted object strings. It posts
 * them, reads the reply as UTF-8 and parses it. Network and parse failures both surface as
 * IOException.
 */
package com.zalnodor.scamp.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalnodor.scamp.ClientHttpRequest;
import com.zalnodor.scamp.R;
import com.zalnodor.scamp.ScampClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration {
	private static final String TAG = Registration.class.getSimpleName();

	public static final String SUB_TYPE = "HIWAY77";

	/**
	 * Not final: the constructor may overwrite both URLs, and nothing here resets them.
	 */
	public static String SCOUT_REGISTRATION_URL0 = "https://reg0.service.example/BSS/appreg";
	public static String SCOUT_REGISTRATION_URL1 = "https://reg1.service.example/BSS/appreg";

	Context activity;

	/*
	 * Constructor
	 */
	public Registration(Context activity) {
		this.activity = activity;
		// The resource is compared case-insensitively, and both URLs get the same test address.
		if (activity.getString(R.string.scouttest).equalsIgnoreCase("true")) {
			SCOUT_REGISTRATION_URL0 = "https://test.reg.service.example/BSS/appreg";
			SCOUT_REGISTRATION_URL1 = "https://test.reg.service.example/BSS/appreg";
		}

	}

	/*
	 * Strip separators and keep at most the last 10 digits
	 */
	private String formatPhoneNumber(String n) {
		// Separators such as spaces and dashes are removed before trimming: "12345678901" keeps
		// its last ten digits, "2345678901".
		String t = PhoneNumberUtils.stripSeparators(n);
		if (t.length() > 10) {
			t = t.substring(t.length() - 10);
		}
		return t;
	}

	/*
	 * Register with Scout service
	 */
	public void registerWithScout(String fnameStr, String mnameStr,
			String lnameStr, String emailStr, String serverUrl)
			throws IOException {
		Log.v(TAG, "registerWithSout(" + emailStr + ")");

		// get device/tablet phone number
		TelephonyManager mgr = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String devicePhoneNumber = mgr.getLine1Number();
		// With no line number the email stands in, so the id becomes something like "us-" followed
		// by the email.
		if (devicePhoneNumber != null) {
			devicePhoneNumber = formatPhoneNumber(mgr.getLine1Number());
		} else {
			devicePhoneNumber = emailStr;
		}
		String userRegName = mgr.getSimCountryIso() + "-" + devicePhoneNumber;

		Log.d(TAG, "registerWithScout - phone #: " + devicePhoneNumber);

		// The middle name is the only argument given a null fallback before escape() runs on it.
		if (mnameStr == null) {
			mnameStr = "";
		}

		// Hiway
		String appName = "HIWAY";
		String appVersion = "hiway"
				+ activity.getResources().getString(R.string.build_code);
		// Stays 0 when SUB_TYPE matches no branch; SUB_TYPE is the constant "HIWAY77", so the
		// calendar branch is the one taken.
		long payDue = 0;

		// get time of day in seconds
		long now = System.currentTimeMillis() / 1000L;

		// Beta
		if (Registration.SUB_TYPE.equals("BETA")) {
			payDue = 1311577200L;
		} else if (Registration.SUB_TYPE.equals("BETA2")
				|| Registration.SUB_TYPE.equals("BETA3")
				|| Registration.SUB_TYPE.equals("HIWAY77")) {
			// Beta 2 ends at 3AM 10 September 2012, device local time
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, so 8 means the ninth month; the time is converted to
			// epoch seconds below.
			cal.set(2012, 8, 10, 3, 00);
			payDue = cal.getTimeInMillis() / 1000;

		} else if (Registration.SUB_TYPE.equals("TRIAL")) {
			// 604800 seconds, added to the current time in seconds.
			long aWeek = 7 * 24 * 60 * 60;
			payDue = now + aWeek;
		}

		else if (Registration.SUB_TYPE.equals("FPS")) {
			// 86400 seconds.
			long aDay = 24 * 60 * 60;
			payDue = now + aDay;
		}

		TelephonyManager manager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();

		// Build.BRAND is used when the operator name is null or empty.
		if (carrierName == null || carrierName.length() == 0)
			carrierName = Build.BRAND;

		// post parameters to scout registration server
		Map<String, String> postParams = new HashMap<String, String>();

		// Built by string concatenation with single quotes, not by a JSON library. The entered
		// names and email are escaped, so an apostrophe such as in O'Brien stays inside its value.
		emailStr = escape(emailStr);
		fnameStr = escape(fnameStr);
		mnameStr = escape(mnameStr);
		lnameStr = escape(lnameStr);
		// pay_due is in epoch seconds, and every value, numbers included, is wrapped in single
		// quotes.
		String userBillInfo = "{" + "'sub_type': '" + Registration.SUB_TYPE
				+ "', " + "'sub_state': '1', " + "'pay_due': '" + payDue
				+ "', " + "'email': '" + emailStr + "', " + "'carrier': '"
				+ carrierName + "', " + "'make': '" + Build.MANUFACTURER
				+ "', " + "'model': '" + Build.MODEL + "', " + "'product': '"
				+ Build.PRODUCT + "', " + "'device': '" + Build.DEVICE + "', "
				+ "'firmware': '" + Build.VERSION.RELEASE + "'" + "}";

		String userNameInfo = "{" + "'first_name': '" + fnameStr + "', "
				+ "'middle_initial': '" + mnameStr + "', " + "'last_name': '"
				+ lnameStr + "'" + "}";

		Log.d(TAG, "registerWithScout: userBillInfo = " + userBillInfo);

		// Keys use bracketed form names, and each nested object string is sent as one field value.
		postParams.put("app[0][name]", appName);
		postParams.put("app[0][ver]", appVersion);
		postParams.put("app[0][user]", userNameInfo);
		postParams.put("app[0][service][Hiway]", userBillInfo);
		postParams.put("scout_user_id", userRegName);
		postParams.put("scamp_ver", "0.9");

		// *** DEBUG ***
		for (String key : postParams.keySet()) {
			Log.d(TAG, key + " = " + postParams.get(key));
		}
		// END DEBUG

		// Send post request
		InputStream post = ClientHttpRequest.post(new URL(serverUrl),
				postParams);

		// A null stream yields "", which fails the JSON parse and ends as an IOException.
		String responseString = readStream(post);

		// *** DEBUG ***
		Log.d(TAG, "registerWithScout: response length = "
				+ responseString.length());
		// END DEBUG

		try {
			// Preferences are written only if all three keys are present; otherwise the
			// JSONException is thrown on as an IOException, so Register reports the failure.
			JSONObject json = new JSONObject(responseString);
			// getJSONObject and getString throw JSONException if any key along "scamp" → "params"
			// → "hiway_host" is missing.
			String hiwayHost = json.getJSONObject("scamp")
					.getJSONObject("params").getString("hiway_host");
			String userHash = json.getJSONObject("scamp").getString("user_hash");
			String userPsk = json.getJSONObject("scamp").getString("user_psk");

			Log.d(TAG, "hiway_host : " + hiwayHost);
			Log.d(TAG, "user_hash  : " + userHash);
			Log.d(TAG, "user_psk   : received");

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(activity).edit();
			editor.putString("hiwayHost", hiwayHost);
			editor.putString(ScampClient.userHashKey, userHash);
			editor.putString("userPsk", userPsk);
			// commit writes synchronously, which is acceptable here since Register calls this off
			// the UI thread.
			editor.commit();

		} catch (JSONException e) {
			// The JSONException is kept as the cause.
			throw new IOException(e);
		}

	}

	/*
	 * Backslash-escape backslashes and single quotes for a single-quoted value
	 */
	private static String escape(String value) {
		// Backslashes are doubled first so the backslash added before a quote is not doubled
		// again: a\b becomes a\\b and a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/*
	 * Read the input stream and return a string
	 */
	private String readStream(InputStream is) throws IOException {
		String s = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line gets "\n", so original line endings become newlines and the result
					// ends with one.
					sb.append(line).append("\n");
				}
			} finally {
				// Runs even when decoding or reading throws, so the stream is always closed.
				is.close();
			}
			s = sb.toString();
		}
		return s;
	}

}
