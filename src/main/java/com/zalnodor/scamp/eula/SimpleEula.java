/*
 * Shows an end-user agreement dialog once per build, with its text loaded from a raw resource.
 * show builds a preference key from the build number string. When that key is not yet true, it
 * reads the agreement with readResFile, flattens the HTML to plain text and shows a dialog the
 * user must answer. Accepting stores the key and starts the main flow through the hosting
 * ScampClient activity; declining finishes the activity.
 */
package com.zalnodor.scamp.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.zalnodor.scamp.R;
import com.zalnodor.scamp.ScampClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SimpleEula {

    /**
     * Joined with the build_number string, so each distinct build value gets its own acceptance
     * flag and a new build shows the agreement again.
     */
    private String EULA_PREFIX = "eula_";
    private Activity mActivity;

    public SimpleEula(Activity context) {
    	Log.d("SimpleEula", "constructor");
        mActivity = context;
    }

    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Reads the whole raw resource by keeping an exact-size copy of each read and then joining the
     * copies in order. For example, reads of 8000, 8000 and 4000 bytes give a 20000-byte result
     * with chunks at offsets 0, 8000 and 16000. An empty resource yields a zero-length array.
     */
    public static byte[] readResFile(Context ctx, int resid) throws IOException {
		int buffSize = 8000;
		byte[] fileData = new byte[buffSize];
		InputStream inputStream = ctx.getResources().openRawResource(resid);
		ArrayList<byte[]> arr = new ArrayList<byte[]>();
		int bytesRead = 0;
		int i = 0;
		int dataSize = 0;
		// attempt to read
		dataSize = inputStream.read(fileData);
		while (dataSize >= 0) {
			bytesRead += dataSize;
			byte[] ba = new byte[dataSize];
			System.arraycopy(fileData, 0, ba, 0, dataSize);
			arr.add(ba);
			dataSize = inputStream.read(fileData);
		}

		inputStream.close();

		byte[] buffer = new byte[bytesRead];
		for (byte[] ba : arr) {
			System.arraycopy(ba, 0, buffer, i, ba.length);
			i += ba.length;
		}

        arr.clear();
        return buffer;
    }

    public boolean show() {
        Log.d("SimpleEula", "show()");

        String eulaKey = EULA_PREFIX + mActivity.getString(R.string.build_number);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        boolean hasBeenShown = prefs.getBoolean(eulaKey, false);

        if (hasBeenShown == false) {

            // Show the Eula
            String title = mActivity.getString(R.string.app_name);
            Spanned message = null;

            try {
            	message = Html.fromHtml(new String(readResFile(mActivity,R.raw.eula)));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message.toString()).setPositiveButton(R.string.eula_ok_btn_text, new DialogInterface.OnClickListener() {
                        // The host activity must be a ScampClient, because accepting casts it to
                        // call startHiway.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // Mark this version as read.
                            SharedPreferences.Editor editor = prefs.edit();
                            // commit writes synchronously, so the flag is stored before startHiway
                            // runs, and later show() calls return true without a dialog.
                            editor.putBoolean(eulaKey, true);
                            editor.commit();
                            ((ScampClient)mActivity).startHiway();
                        }
                    })
                    .setNegativeButton(R.string.eula_cancel_btn_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mActivity.finish();
                        }
                    })
                    .setCancelable(false);
            // The dialog is not cancelable, so the user must press a button: accept starts the
            // main flow and cancel finishes the activity.
            builder.create().show();
        }
        // True means the agreement was already accepted for this build. False means the dialog was
        // just shown or reading the resource failed, and the user's answer arrives later through
        // the buttons.
        return hasBeenShown;
    }
}
