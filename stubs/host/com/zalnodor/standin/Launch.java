/*
 * The start command's host (test class path only, left out of the test run): brings up the maker's
 * servers' stand-in, points the registration URLs at it, launches ScampClient, the launcher, under
 * Robolectric and prints what its first screen shows.
 * Run: mvn -q test -Dtest=Launch
 */
package com.zalnodor.standin;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnodor.scamp.ScampClient;
import com.zalnodor.scamp.registration.Registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		MakerServer server = MakerServer.start(80);
		Registration.SCOUT_REGISTRATION_URL0 = "http://reg0.service.example/BSS/appreg";
		Registration.SCOUT_REGISTRATION_URL1 = "http://reg1.service.example/BSS/appreg";
		try {
			ScampClient client = Robolectric.buildActivity(ScampClient.class).setup().get();
			System.out.println("== " + client.getClass().getSimpleName());
			print(client.getWindow().getDecorView());
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					System.out.println("== dialog " + (d == ShadowAlertDialog.getLatestAlertDialog()
							? org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() : d.getClass().getSimpleName()));
					print(d.getWindow().getDecorView());
				}
			}
		} finally {
			server.stop();
		}
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
