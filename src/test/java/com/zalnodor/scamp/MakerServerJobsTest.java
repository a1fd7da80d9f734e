/*
 * Runs the jobs that talk to MakerServer, which the tests start locally on port 80 and then
 * inspect through its requests log and its users and voice maps. setUp sets both registration
 * URLs, turns off the first-start tutorial and stores EULA acceptance for the current build, so
 * ScampClient goes on to login or the voice data step. It also builds the per-build user-hash and
 * voice-installed keys from R.string.build_number. The tests cover registration success and two
 * ways it fails, voice installation with its progress text, download of stale files only, a file
 * missing on the server, and a payment status that keeps a later message silent.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.registration.Registration;
import com.zalnodor.scamp.service.DeviceContextService;
import com.zalnodor.standin.MakerServer;
import com.zalnodor.svoxandroid.SVoxApi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that rest on the maker's servers: registration, voice data install and payment status. */
@RunWith(RobolectricTestRunner.class)
public class MakerServerJobsTest {

	/**
	 * Stays null in tests that need no server, such as the one that registers with nothing
	 * listening; tearDown checks for that.
	 */
	MakerServer server;
	ServiceController<DeviceContextService> service;
	/**
	 * Every controller passed through show() is kept here, so tearDown can destroy each one,
	 * including several launchers in one test.
	 */
	List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	String build;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Set again before each test, because one test replaces both values with a path that
		// answers without the expected keys.
		Registration.SCOUT_REGISTRATION_URL0 = "http://reg0.service.example/BSS/appreg";
		Registration.SCOUT_REGISTRATION_URL1 = "http://reg1.service.example/BSS/appreg";
		// The tutorial flag is set through ReflectionHelpers; tutorialWasOpen is assigned
		// directly.
		ReflectionHelpers.setStaticField(ScampClient.class, "firstTimeShowTutorial", false);
		ScampClient.tutorialWasOpen = false;
		build = TestHost.app().getString(R.string.build_number);
		// These tests read the user hash and the voice-installed flag from the preferences under
		// these keys, both built from the build number.
		ScampClient.userHashKey = "userHash_" + build;
		ScampClient.svoxInstalledKey = "svoxInstalled_" + build;
		prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
		// This is the key ScampClientStartTest sees the EULA's OK button write, stored here in
		// advance so no EULA dialog comes up.
		prefs.edit().putBoolean("eula_" + build, true).commit();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The controller is recorded before setup, then taken to the resumed state and its activity
	 * returned.
	 */
	private <T extends Activity> T show(ActivityController<T> c) {
		screens.add(c);
		return c.setup().get();
	}

	private String downloads() {
		// Keeps only request lines containing " GET /svox/" and renders them with List.toString,
		// for example "[host GET /svox/name]", or "[]" when nothing was downloaded.
		return server.requests.stream().filter(r -> r.contains(" GET /svox/")).collect(Collectors.toList()).toString();
	}

	private void dialogSaying(String text) throws Exception {
		// Matches on contains, so a dialog message that adds text around the given words still
		// counts.
		TestHost.until("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
	}

	/**
	 * A null intent starts the form directly. The lower-case last name and the trailing space in
	 * the address are the inputs the first test uses to check capitalization and trimming.
	 */
	private LoginActivity register(Intent intent) {
		LoginActivity login = show(Robolectric.buildActivity(LoginActivity.class, intent));
		((EditText) login.findViewById(R.id.fname_field)).setText("anne");
		((EditText) login.findViewById(R.id.lname_field)).setText("o'brien");
		((EditText) login.findViewById(R.id.email_field)).setText("anne@hiway.example ");
		login.findViewById(R.id.submit_button).performClick();
		return login;
	}

	@Test
	public void firstStartRegistersThenInstallsVoiceDataWithProgress() throws Exception {
		server = MakerServer.start(80);
		ActivityController<ScampClient> launcher = Robolectric.buildActivity(ScampClient.class);
		ScampClient client = show(launcher);
		// ScampClient opens the login screen for a result; its intent is reused to build that
		// screen, and the launcher is paused as if covered.
		Intent toLogin = shadowOf(client).getNextStartedActivityForResult().intent;
		launcher.pause();

		LoginActivity login = register(toLogin);
		TestHost.until("registration", login::isFinishing);
		// A single registration has reached the server, so its only users key is the hash the app
		// must have saved.
		String hash = server.users.keySet().iterator().next();
		assertEquals(hash, prefs.getString(ScampClient.userHashKey, ""));
		// The "app[0][user]" form field carries JSON, and its last name arrives with the first
		// letter upper-cased.
		assertEquals("O'brien", new JSONObject(server.users.get(hash).get("app[0][user]")).getString("last_name"));
		// The address typed with a trailing space is stored trimmed as HiWay account 0's user.
		assertEquals("anne@hiway.example", HiWay.getEmailAccountPreferences(0).getString("emailUser", ""));

		// back on the launcher the voice data install follows
		List<String> progress = new ArrayList<String>();
		((TextView) client.findViewById(R.id.textView1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				progress.add(s.toString());
			}
		});
		// Delivers the login result and resumes the launcher, which starts the voice data install;
		// the watcher above records each text textView1 shows while it runs.
		shadowOf(client).receiveResult(toLogin, Activity.RESULT_OK, null);
		launcher.resume();
		// The preferences suggestion appears once the install has finished, so by then the
		// progress list is complete.
		dialogSaying(client.getString(R.string.dialog_message_suggest_preferences));
		assertEquals("[Initializing is in progress: 50%, Initializing is in progress: 100%, Initialization is completed]", progress.toString());
		assertTrue(prefs.getBoolean(ScampClient.svoxInstalledKey, false));
		// Each file name the server offers must exist under the SVOX install directory.
		for (String name : server.voice.values()) {
			assertTrue(name, new File(SVoxApi.getSvoxInstallDir(), name).exists());
		}
	}

	@Test
	public void registrationWithTheServerDownShowsTheError() throws Exception {
		// No server is started, so the registration request cannot connect.
		register(null);
		dialogSaying("registration failed due to a network error");
		assertFalse(prefs.contains(ScampClient.userHashKey));
	}

	@Test
	public void aRegistrationAnswerWithoutItsKeysShowsTheError() throws Exception {
		server = MakerServer.start(80);
		// this path answers in JSON, but without the "scamp" keys
		Registration.SCOUT_REGISTRATION_URL0 = "http://reg0.service.example/SmsToAudio/reply_message";
		Registration.SCOUT_REGISTRATION_URL1 = "http://reg1.service.example/SmsToAudio/reply_message";
		register(null);
		dialogSaying("registration failed due to a network error");
		assertFalse(prefs.contains(ScampClient.userHashKey));
	}

	@Test
	public void onlyVoiceDataThatIsNotCurrentIsDownloaded() throws Exception {
		server = MakerServer.start(80);
		// Stored as if registration already happened, so ScampClient goes straight to the voice
		// data check.
		prefs.edit().putString(ScampClient.userHashKey, "hash").putString("email", "anne@hiway.example").commit();
		File current = new File(SVoxApi.getSvoxInstallDir(), "TTS/en-US/readme.txt");
		File stale = new File(SVoxApi.getSvoxInstallDir(), "ASR/Grammars/en-US/readme.txt");
		current.getParentFile().mkdirs();
		stale.getParentFile().mkdirs();
		// This copy matches the file in stubs/voice byte for byte, while the second file holds
		// "old", so only the second one should be fetched.
		Files.copy(new File("stubs/voice/TTS/en-US/readme.txt").toPath(), current.toPath());
		Files.write(stale.toPath(), "old".getBytes());

		ScampClient client = show(Robolectric.buildActivity(ScampClient.class));
		dialogSaying(client.getString(R.string.dialog_message_suggest_preferences));
		// The server names each voice file by MakerServer.crcName of its relative path, so exactly
		// one GET for the stale file's name is expected.
		assertEquals("[voice.hiway.example GET /svox/" + MakerServer.crcName("ASR/Grammars/en-US/readme.txt".getBytes()) + "]", downloads());
		assertTrue(prefs.getBoolean(ScampClient.svoxInstalledKey, false));

		// a start under a new build (its flag unset) finds every file current and goes on to playback
		prefs.edit().remove(ScampClient.svoxInstalledKey).commit();
		// With the flag removed and the log cleared, a second launch has to check the files again
		// from scratch.
		server.requests.clear();
		client = show(Robolectric.buildActivity(ScampClient.class));
		// With every file current, the launcher opens PlaybackActivity directly, downloads
		// nothing, and sets the flag again.
		assertEquals(PlaybackActivity.class.getName(), shadowOf(client).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[]", downloads());
		assertTrue(prefs.getBoolean(ScampClient.svoxInstalledKey, false));
	}

	@Test
	public void aVoiceFileMissingOnTheServerEndsInTheFailureDialog() throws Exception {
		server = MakerServer.start(80);
		// Drops one file from the server's map, which is keyed by crcName of its path, so fetching
		// it fails during install.
		server.voice.remove(MakerServer.crcName("TTS/en-US/readme.txt".getBytes()));
		prefs.edit().putString(ScampClient.userHashKey, "hash").putString("email", "anne@hiway.example").commit();
		show(Robolectric.buildActivity(ScampClient.class));
		dialogSaying("SVOX installation failed");
		// After the failed install the voice-installed flag stays unset.
		assertFalse(prefs.getBoolean(ScampClient.svoxInstalledKey, false));
	}

	@Test
	public void unpaidStatusFromTheSecondServerStopsTheNextMessage() throws Exception {
		server = MakerServer.start("127.0.0.2", 80, new File("stubs/voice"));
		TestHost.installed();
		service = TestHost.startService();
		HiWay hiway = TestHost.hiway();
		// what the hourly DTimer runs on HiWay's thread
		hiway.addRunnableMessage(() -> ReflectionHelpers.callInstanceMethod(hiway, "doCheckPaymentStatus"));
		TestHost.until("payment status", () -> prefs.contains("paymentStatus"));
		assertEquals("402", prefs.getString("paymentStatus", ""));
		// The check made exactly one request: a POST to the reply_message path on server1.
		assertEquals("[server1.hiway.example POST /SmsToAudio/reply_message]", server.requests.toString());

		hiway.setActive(true);
		TestHost.receive("5551234567", "Hello there");
		// A one-element array lets the lambda below keep the message it caught while the condition
		// is polled.
		CompleteMessage[] taken = new CompleteMessage[1];
		TestHost.until("the message is taken", () -> (taken[0] = hiway.getCurrentMessage()) != null);
		TestHost.until("the message is done", () -> hiway.getCurrentMessage() == null);
		assertEquals(CompleteMessage.PlayingState.FINISHED, taken[0].getPlayingState());
		// The message is taken and runs to FINISHED, yet nothing is spoken once the stored status
		// is "402".
		assertEquals("", TestHost.spoken());
	}
}
