/*
 * Drives the settings screen under Robolectric the way a user would, tapping preference rows and
 * dialog choices. Each test then checks both the stored shared preference and the effect on the
 * HiWay instance held by the running DeviceContextService. setUp prepares the installed app state,
 * creates the service, waits for HiWay's first email account, turns GPS on and only then builds
 * the activity; tearDown takes the activity down before destroying the service. The tap and pick
 * helpers find rows by key or title, and TestHost.until runs the main looper for the work HiWay
 * finishes after a setting changes.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.service.DeviceContextService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen: each row does its job in the preferences and in HiWay. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	ServiceController<DeviceContextService> service;
	ActivityController<SettingsActivity> screen;
	SettingsActivity settings;
	/**
	 * The default SharedPreferences the screen writes; assertions read stored values here rather
	 * than from the preference widgets.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestHost.installed();
		service = TestHost.startService();
		// Account 0 shows up only after the service has run for a while, so the activity is built
		// after this wait and its accounts row already sees that account.
		TestHost.until("email account 0", () -> TestHost.hiway().getEmailAccountsArray().size() == 1);
		// GPS starts on so that choosing Auto settles at once; the test that wants the GPS
		// Disabled dialog turns it off itself.
		gps(true);
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings = screen.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(settings);
	}

	@After
	public void tearDown() {
		// screen is null when a test has already destroyed the activity itself, so it is not
		// destroyed twice.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		service.destroy();
	}

	private void gps(boolean on) {
		shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Taps the row with this key or title, as the user does. */
	private void tap(String keyOrTitle) {
		// Adapter positions match list positions, which is why the same index i is passed to
		// performItemClick; matching the title as well as the key lets rows be tapped by their
		// visible title.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Preference row = (Preference) rows.getItem(i);
			if (keyOrTitle.equals(row.getKey()) || keyOrTitle.equals(String.valueOf(row.getTitle()))) {
				// A null view still runs the screen's item-click handling; idling the main looper
				// then shows any dialog the row posts.
				settings.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + keyOrTitle);
	}

	/** Opens a list row and picks the choice at index. */
	private void pick(String key, int index) {
		tap(key);
		// Relies on tap having just shown the row's list dialog. populateItems creates the child
		// views, and getChildAt counts from the first visible row, so index equals the choice only
		// while the list is unscrolled.
		ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		shadowOf(choices).populateItems();
		choices.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean enabled(String key) {
		return settings.findPreference(key).isEnabled();
	}

	private String summary(String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	private long maxStopTime() {
		// Private HiWay field read by reflection: -1 while stop detection is off, otherwise
		// seconds (60 for the default one minute, 300 for five minutes).
		return ReflectionHelpers.getField(TestHost.hiway(), "maxStopTime");
	}

	@Test
	public void playbackModeSwitchesHiWayAndStopTime() throws Exception {
		// Index 1 is Manual. HiWay turns stop detection off after the setting changes, so the last
		// check waits with until instead of asserting at once.
		pick("playback", 1);
		assertEquals("headset", prefs.getString("playback", ""));
		assertEquals("Manual", summary("playback"));
		assertFalse(enabled("stop_time"));
		assertFalse(TestHost.hiway().isAutoMode());
		TestHost.until("stop detection off", () -> maxStopTime() == -1);

		// back to auto while HiWay is on: stop detection comes back with the stop time
		pick("playback", 0);
		assertEquals("motion", prefs.getString("playback", ""));
		assertEquals("Auto", summary("playback"));
		assertTrue(enabled("stop_time"));
		assertTrue(TestHost.hiway().isAutoMode());
		TestHost.until("stop detection on", () -> maxStopTime() == 60);
	}

	@Test
	public void autoWithGpsOffOffersGpsSettingsAndCancelRestoresManual() {
		// Starts from Manual so that picking Auto afterwards is a real change and runs the GPS
		// check.
		pick("playback", 1);
		gps(false);
		pick("playback", 0);
		AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Disabled", shadowOf(gpsDialog).getTitle().toString());
		// The negative button cancels and puts the mode back to Manual, both in the preference and
		// in HiWay.
		gpsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("headset", prefs.getString("playback", ""));
		assertEquals("Manual", summary("playback"));
		assertFalse(TestHost.hiway().isAutoMode());
		assertFalse(enabled("stop_time"));

		// GPS Settings: the location settings open; coming back with GPS on enables stop_time
		pick("playback", 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts the location settings for a result, recorded by the activity
		// shadow.
		Intent location = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", location.getAction());
		gps(true);
		// The result comes back as RESULT_CANCELED, yet stop_time is enabled: what counts is that
		// GPS is now on.
		shadowOf(settings).receiveResult(location, SettingsActivity.RESULT_CANCELED, null);
		assertTrue(enabled("stop_time"));
		assertEquals("motion", prefs.getString("playback", ""));
	}

	@Test
	public void stopTimeSliderStoresStepAndHiWayUsesIt() throws Exception {
		// The slider label follows the progress as it moves, before OK; only the positive button
		// stores the raw progress value (25 here), not minutes.
		tap("stop_time");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView shown = dialog.findViewById(R.id.num_minutes);
		SeekBar bar = dialog.findViewById(R.id.stop_time);
		assertEquals("1 minute", shown.getText().toString());
		bar.setProgress(15);
		assertEquals("3 minutes", shown.getText().toString());
		bar.setProgress(25);
		assertEquals("5 minutes", shown.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, prefs.getInt("stop_time", 0));
		assertEquals("5 minutes", summary("stop_time"));

		// HiWay turning on by speed reads the stop time: 5 minutes
		TestHost.hiway().pushEventGPS(10f, "0,0");
		// Speed 10 turns HiWay on by motion, which arms stop detection with the stored 5 minutes,
		// 5 × 60 = 300 s.
		TestHost.until("stop detection of 300 s", () -> maxStopTime() == 300);
	}

	@Test
	public void whatToSendEnablesSections() {
		// Index 0 is text messages only, 1 includes email and 2 both. The email rows are enabled
		// only when email is sent, and sms_verify only when text messages are.
		pick("what_to_send", 0);
		assertEquals("sms", prefs.getString("what_to_send", ""));
		assertEquals("Text messages only", summary("what_to_send"));
		assertFalse(enabled("emailAccounts"));
		assertFalse(enabled("emailLimit"));
		assertFalse(enabled("email_verify"));
		assertTrue(enabled("sms_verify"));

		pick("what_to_send", 1);
		assertTrue(enabled("emailAccounts"));
		assertTrue(enabled("emailLimit"));
		assertTrue(enabled("email_verify"));
		assertFalse(enabled("sms_verify"));

		pick("what_to_send", 2);
		assertEquals("both", prefs.getString("what_to_send", ""));
		assertTrue(enabled("emailAccounts") && enabled("emailLimit") && enabled("email_verify") && enabled("sms_verify"));
	}

	@Test
	public void listsStoreTheStringsTheReadersUse() {
		// 26 words: with the 25-word limit, the remainder is the 26th word, "twentysix".
		String body = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen "
				+ "seventeen eighteen nineteen twenty twentyone twentytwo twentythree twentyfour twentyfive twentysix";
		pick("emailLimit", 0);
		assertEquals("25", prefs.getString("emailLimit", ""));
		assertEquals("25 words", summary("emailLimit"));
		// CompleteMessage reads the limit from the same preferences the screen wrote, so this
		// proves the stored string is one it understands.
		CompleteMessage cut = new CompleteMessage("me@example.com", 1, "you@example.com", "hi", body, prefs);
		assertEquals("twentysix", cut.getRemainder());

		// Unlimited is stored as 0: the whole email is read
		pick("emailLimit", 3);
		assertEquals("Unlimited", summary("emailLimit"));
		// With the limit stored as 0, nothing is cut off, so there is no remainder.
		assertNull(new CompleteMessage("me@example.com", 1, "you@example.com", "hi", body, prefs).getRemainder());

		// In each of these yes/no lists, index 1 stores the string "false", not a boolean, and
		// each row words its summary its own way.
		pick("email_verify", 1);
		pick("sms_verify", 1);
		pick("playPrompt", 1);
		assertEquals("false", prefs.getString("email_verify", ""));
		assertEquals("false", prefs.getString("sms_verify", ""));
		assertEquals("false", prefs.getString("playPrompt", ""));
		assertEquals("No", summary("sms_verify"));
		assertEquals("Off", summary("playPrompt"));
	}

	@Test
	public void aChoiceScrolledIntoViewIsTheOnePicked() {
		tap("emailLimit");
		ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// room for one row: scrolling to the last choice shows it in the recycled first row
		int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
		// A list 1 pixel high has room for a single row.
		int oneRow = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY);
		choices.measure(width, oneRow);
		choices.layout(0, 0, 480, 1);
		// Selecting choice 3 and laying out again makes the list reuse its only child view for
		// position 3.
		choices.setSelection(3);
		choices.measure(width, oneRow);
		choices.layout(0, 0, 480, 1);
		assertEquals(3, choices.getFirstVisiblePosition());
		// Child 0 now shows choice 3, so the click has to store Unlimited ("0"), not the first
		// choice's "25".
		choices.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", prefs.getString("emailLimit", ""));
		assertEquals("Unlimited", summary("emailLimit"));
	}

	@Test
	public void accountsRowCountsEnabledAccountsAndOpensTheList() {
		HiWay hiway = TestHost.hiway();
		// Together with account 0 there are three accounts; disabling account 1 leaves two
		// enabled.
		hiway.addEmailAccount();
		hiway.addEmailAccount();
		HiWay.getEmailAccountPreferences(1).edit().putBoolean("emailEnabled", false).commit();
		// Pausing and resuming refreshes the row summary, which the screen computes when it
		// resumes.
		screen.pause().resume();
		assertEquals("2 account(s) enabled", summary("emailAccounts"));

		tap("emailAccounts");
		// The accounts row uses a plain startActivity, so it is recorded on the application
		// shadow.
		Intent accounts = shadowOf(settings.getApplication()).getNextStartedActivity();
		assertEquals(SettingsAccountsActivity.class.getName(), accounts.getComponent().getClassName());
	}

	@Test
	public void debugLoggingGoesThroughTheServiceAndStaysOffWithoutLogcat() {
		// Clearing the log first means the count below sees only the two taps in this test.
		ShadowLog.clear();
		tap("debugLogging");
		assertTrue(prefs.getBoolean("debugLogging", false));
		tap("debugLogging");
		assertFalse(prefs.getBoolean("debugLogging", true));
		// each change reached the logger, which stays off on a host without logcat
		assertEquals(2, ShadowLog.getLogsForTag("SCAMP-SERVICE").stream().filter(l -> l.msg.equals("setLogging false")).count());
	}

	@Test
	public void helpRowsOpenTheirDialogs() {
		// These help rows are tapped by their visible title, which tap also matches.
		int[] titles = { R.string.preference_title_stt_help, R.string.preference_title_launch, R.string.preference_title_quit,
				R.string.preference_title_privacy_policy };
		for (int title : titles) {
			tap(settings.getString(title));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(settings.getString(title), shadowOf(dialog).getTitle().toString());
			// Closed before the next tap, so only that row's dialog is showing when it is checked.
			dialog.dismiss();
		}
	}

	@Test
	public void leavingLetsHiWayPlayPendingMessages() throws Exception {
		HiWay hiway = TestHost.hiway();
		// HiWay is on while the settings screen is open, so the incoming message is held; the
		// reply "ignore" is queued now for when it finally plays.
		hiway.setActive(true);
		TestHost.say("ignore");
		TestHost.receive("5551234", "hello");
		TestHost.until("message held", () -> hiway.messageCount() == 1
				&& ShadowLog.getLogsForTag("HIWAY").stream().anyMatch(l -> l.msg.startsWith("userIsEditingSettings")));
		// While held, the message stays queued and is not made the current one.
		assertNull(hiway.getCurrentMessage());

		// Destroying the screen clears userIsEditingSettings; the field is nulled so tearDown
		// skips the activity.
		screen.pause().stop().destroy();
		screen = null;
		assertFalse(hiway.userIsEditingSettings);
		// With settings closed, HiWay takes the held message off the queue, announces it, and the
		// queued "ignore" finishes it.
		TestHost.until("message taken", () -> hiway.messageCount() == 0 && hiway.getCurrentMessage() != null);
		TestHost.until("message ignored", () -> hiway.getCurrentMessage().getPlayingState() == CompleteMessage.PlayingState.FINISHED);
		assertTrue(TestHost.spoken().contains("New text message from 5551234"));
	}
}
