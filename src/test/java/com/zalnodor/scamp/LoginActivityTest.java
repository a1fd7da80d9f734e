/*
 * Checks LoginActivity's form warnings and its Back handling under Robolectric. warningFor fills
 * the three fields, submits, drains the main looper and returns the latest alert dialog's message,
 * so each call reads the warning that its own submit raised. Only backQuits starts
 * DeviceContextService, so that it can check Back stops that service.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zalnodor.scamp.service.DeviceContextService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The registration form's warnings, and Back, which quits. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Built but not created; each test calls setup() on it before using the activity.
	 */
	ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class);
	ServiceController<DeviceContextService> service;

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
		// Null unless backQuits ran, the only test that starts the service.
		if (service != null) {
			service.destroy();
		}
	}

	private String warningFor(LoginActivity login, String first, String last, String email) {
		((EditText) login.findViewById(R.id.fname_field)).setText(first);
		((EditText) login.findViewById(R.id.lname_field)).setText(last);
		((EditText) login.findViewById(R.id.email_field)).setText(email);
		login.findViewById(R.id.submit_button).performClick();
		// The submit's work is posted, so the looper is drained before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emptyNamesAndAnInvalidAddressWarn() {
		LoginActivity login = screen.setup().get();
		// The first name is empty and the address is invalid too, yet the empty-names warning is
		// the one shown.
		assertEquals(login.getString(R.string.dialog_empty_names), warningFor(login, "", "driver", "not an address"));
		assertEquals(login.getString(R.string.dialog_error_invalid_email), warningFor(login, "anne", "driver", "anne@"));
		assertFalse(login.isFinishing());
		// Neither rejected submit leaves the activity or stores an "email" preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("email"));
	}

	@Test
	public void backQuits() {
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("playback", "headset").commit();
		service = TestHost.startService();
		LoginActivity login = screen.setup().get();
		// onKeyUp is called directly with a Back key-up event instead of going through the window.
		login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		// Back ends with RESULT_CANCELED plus a "quit" extra of true, and stops
		// DeviceContextService through the application.
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("quit", false));
		assertEquals(DeviceContextService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
