/*
 * Drives CountdownActivity under Robolectric with DeviceContextService running, moving the main
 * looper on in 100 ms steps and recording each distinct countdown text. setUp starts the service
 * before any test opens the screen. open() sets whether the GPS provider is enabled before the
 * activity is built, so the screen sees that state from its first lifecycle step. The tests check
 * four things: the run from 5s to 0s followed by playback, a count frozen by pausing, the off
 * button, and the suggestion dialog (extra "dialog") holding the count until it is answered.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalnodor.scamp.service.DeviceContextService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The countdown screen before playback, with and without the settings suggestion. */
@RunWith(RobolectricTestRunner.class)
public class CountdownActivityTest {

	ServiceController<DeviceContextService> service;
	/**
	 * Assigned only in open(), and tearDown pauses it unconditionally, so every test must call
	 * open() first.
	 */
	ActivityController<CountdownActivity> screen;
	CountdownActivity countdown;
	/**
	 * The exact list of distinct texts a full run shows, one per second; watch() collapses
	 * repeats, so this is what six seconds of idling yields.
	 */
	static final List<String> COUNTS = Arrays.asList("5s", "4s", "3s", "2s", "1s", "0s");

	@Before
	public void setUp() {
		TestHost.installed();
		service = TestHost.startService();
	}

	@After
	public void tearDown() {
		// The screen goes down before the service it was started against.
		screen.pause().stop().destroy();
		service.destroy();
	}

	private void open(Intent intent, boolean gps) {
		// The provider state must be set before buildActivity, because the dialog text chosen at
		// setup depends on it.
		shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// setup() takes the activity through create, start and resume, so the count is already
		// running when this returns.
		screen = Robolectric.buildActivity(CountdownActivity.class, intent).setup();
		countdown = screen.get();
	}

	/** Idles the screen for about n seconds; returns the counts it showed on the way. */
	private List<String> watch(int n) {
		List<String> counts = new ArrayList<>();
		// Reads n*10+1 times, before each idle; for watch(6) that is 61 reads at 0, 100, ... 6000
		// ms, so a text that first appears at 6 s is still caught.
		for (int i = 0; i <= n * 10; i++) {
			String count = ((TextView) countdown.findViewById(R.id.off_countdown)).getText().toString();
			// Only changes are kept: "5s" held for ten steps is listed once, and a text that comes
			// back after a different one is listed again.
			if (counts.isEmpty() || !counts.get(counts.size() - 1).equals(count)) {
				counts.add(count);
			}
			// Moves the paused looper's clock 100 ms ahead and runs every task that falls due in
			// that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return counts;
	}

	private String started() {
		// getNextStartedActivity removes the intent it returns, so a second call in the same test
		// does not see the same start again.
		Intent next = shadowOf(countdown).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void countsDownAndOpensPlayback() {
		open(new Intent(), true);
		assertEquals(COUNTS, watch(6));
		assertEquals(PlaybackActivity.class.getName(), started());
		assertTrue(countdown.isFinishing());
	}

	@Test
	public void leavingStopsTheCount() {
		open(new Intent(), true);
		List<String> before = watch(2);
		screen.pause();
		// watch(10) starts with the text showing at pause time, so equality with the last text
		// seen before the pause proves the count never moved in ten seconds.
		assertEquals(before.subList(before.size() - 1, before.size()), watch(10));
		assertNull(started());
	}

	@Test
	public void offButtonQuits() {
		open(new Intent(), true);
		// Set active first, so the false read after the click shows the off button's effect.
		TestHost.hiway().setActive(true);
		countdown.findViewById(R.id.off_button).performClick();
		assertFalse(TestHost.hiway().isActive());
		assertTrue(countdown.isFinishing());
	}

	@Test
	public void suggestionWithGpsOnThenContinueCounts() {
		open(new Intent().putExtra("dialog", true), true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(countdown.getString(R.string.dialog_message_gps_battery_drain)));
		// While the suggestion dialog is open the count stays on its first value for ten seconds.
		assertEquals(Arrays.asList("5s"), watch(10));

		// The negative button dismisses the suggestion, and the full count then runs from 5s.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(COUNTS, watch(6));
		assertEquals(PlaybackActivity.class.getName(), started());
	}

	@Test
	public void suggestionWithGpsOffSetsManualAndViewSettingsOpensThem() {
		open(new Intent().putExtra("dialog", true), false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(countdown.getString(R.string.dialog_message_gps_disabled)));
		// With GPS off, "playback" already reads "headset" once the dialog is shown, before either
		// button is pressed.
		assertEquals("headset", PreferenceManager.getDefaultSharedPreferences(countdown).getString("playback", ""));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts its work, so the looper is drained before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), started());
		// Pausing and stopping mimics the settings screen covering this one; the count must stay
		// at 5s meanwhile.
		screen.pause().stop();
		assertEquals(Arrays.asList("5s"), watch(10));

		// back from the settings the count runs
		screen.restart().start().resume();
		assertEquals(COUNTS, watch(6));
		assertEquals(PlaybackActivity.class.getName(), started());
	}
}
