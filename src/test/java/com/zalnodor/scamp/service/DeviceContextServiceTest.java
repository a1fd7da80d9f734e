/*
 * Tests DeviceContextService together with HiWay: SMS broadcasts, phone call state, GPS fixes
 * passed through GPSEvent's thread, quit intents sent to the ScampClient launcher, and the status
 * notification. Each test stores the playback mode ("headset" for manual, "motion" for auto)
 * before creating the service. The fix and stop helpers feed positions and fake stop lengths
 * through private fields of GPSEvent and HiWay. tearDown turns HiWay off and waits up to 10 s for
 * its player thread before destroying the service.
 */
package com.zalnodor.scamp.service;

import static com.zalnodor.scamp.TestHost.app;
import static com.zalnodor.scamp.TestHost.hiway;
import static com.zalnodor.scamp.TestHost.spoken;
import static com.zalnodor.scamp.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.ScampClient;
import com.zalnodor.scamp.TestHost;
import com.zalnodor.scamp.service.eventsources.GPSEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The service: SMS and calls handed to HiWay, auto mode by GPS, quit, and its notification. */
@RunWith(RobolectricTestRunner.class)
public class DeviceContextServiceTest {

	ServiceController<DeviceContextService> service;
	/**
	 * Raised before each fix, so each fix has a new position; otherwise the wait for
	 * locationPosition could pass on the previous fix.
	 */
	double latitude;

	@Before
	public void setUp() {
		TestHost.installed();
	}

	@After
	public void tearDown() throws Exception {
		if (hiway() != null) {
			Thread player = ReflectionHelpers.getField(hiway(), "player");
			hiway().setActive(false); // halts a playing message
			// Joining lets a message that is still playing end before the next test starts.
			if (player != null) player.join(10000);
			service.destroy();
		}
	}

	private void start(String playback) {
		// Written before the service is created, so the service starts in that mode.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("playback", playback).commit();
		service = TestHost.startService();
	}

	private static void callState(int state) {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	private static Intent quitIntent() {
		// The extra tells ScampClient to quit, whether it arrives in onCreate or as a new intent.
		return new Intent(app(), ScampClient.class).putExtra("__hiway_quit__", true);
	}

	private static void quit() {
		Robolectric.buildActivity(ScampClient.class, quitIntent()).create().destroy();
	}

	private static String notificationText() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void smsIsAnnouncedAndPlayed() throws Exception {
		start("headset");
		hiway().setActive(true);
		TestHost.receive("5551234", "hello there");
		until("announced", () -> spoken().contains("say: New text message from 5551234"));
		assertEquals("hello there", hiway().getCurrentMessage().getMessage());
	}

	@Test
	public void callStopsThePlayingMessageAndTheNextPlaysAfterIt() throws Exception {
		start("headset");
		hiway().setActive(true);
		TestHost.receive("5551111", "first");
		TestHost.receive("5552222", "second");
		until("first announced", () -> spoken().contains("from 5551111"));

		// Off-hook means a call is active: the playing message stops and the queued one waits.
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		until("first stopped", () -> hiway().getCurrentMessage() == null);
		Thread.sleep(2500); // the ended message asks for the next one after 2 s
		assertFalse(spoken().contains("from 5552222"));

		// Once the call ends, the held second message plays.
		callState(TelephonyManager.CALL_STATE_IDLE);
		until("second announced", () -> spoken().contains("from 5552222"));
	}

	/**
	 * A GPS fix as GPSEvent takes it: once it listens, the location manager delivers the fix and
	 * GPSEvent's thread reports it to HiWay. The thread is woken instead of waiting out its 8 s and
	 * 60-120 s sleeps.
	 */
	private void fix(float speed, double lat) throws Exception {
		GPSEvent gps = service.get().getGpsEvent();
		Thread thread = ReflectionHelpers.getField(gps, "gpsThread");
		// Asleep and requesting is the 8 s wait; a report still on its way to the idle sleep is not.
		until("GPS listening", () -> {
			boolean asleep = thread.getState() == Thread.State.TIMED_WAITING;
			boolean requesting = ReflectionHelpers.getField(gps, "requestingUpdates");
			// Asleep but not requesting is the long idle sleep; interrupting it makes the thread
			// move on to requesting sooner.
			if (asleep && !requesting) {
				thread.interrupt();
			}
			return asleep && requesting;
		});
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// Delivers the fix to the listener GPSEvent registered while requesting.
		shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		until("fix taken", () -> ReflectionHelpers.getField(gps, "currentLocation") != null);
		// Wakes the thread from its 8 s wait so it reports the fix now.
		thread.interrupt();
		// Longitude is never set, so it is 0: latitude 1 gives "1,0".
		String position = Location.convert(lat, Location.FORMAT_DEGREES) + ",0";
		until("fix reported", () -> position.equals(ReflectionHelpers.getField(hiway(), "locationPosition")));
	}

	/** A stop of this length: a slow fix, its time set back, and another slow fix. */
	private void stop(long millis) throws Exception {
		// A fix at speed 0 makes HiWay note when the stop began.
		fix(0, ++latitude);
		until("stop noted", () -> (long) ReflectionHelpers.getField(hiway(), "stopTimestamp") > -1);
		// Moving the stop start back by millis lets the next slow fix see a stop that long without
		// waiting for it.
		ReflectionHelpers.setField(hiway(), "stopTimestamp", System.currentTimeMillis() - millis);
		fix(0, ++latitude);
	}

	@Test
	public void autoModeTurnsOnWhenDrivingAndOffAfterTheStopTime() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("stop_time", 10).commit(); // 3 minutes
		start("motion");
		assertFalse(hiway().isActive());
		fix(HiWay.DEFAULT_SPEED_THRESHOLD + 1, ++latitude);
		until("on", () -> hiway().isActive());
		// 179000 ms is one second short of the 3-minute stop time, so HiWay stays on; 180000 ms
		// reaches it.
		stop(179000);
		// Gives a late switch-off time to happen before the check.
		Thread.sleep(200);
		assertTrue(hiway().isActive());
		stop(180000);
		until("off", () -> !hiway().isActive());
	}

	@Test
	public void aStopPostponedByAMessageIsDroppedWhenDrivingGoesOn() throws Exception {
		start("motion");
		fix(HiWay.DEFAULT_SPEED_THRESHOLD + 1, ++latitude);
		until("on", () -> hiway().isActive());
		TestHost.receive("5551234", "hello");
		until("announced", () -> spoken().contains("say: New text message from 5551234"));
		stop(60000);
		// The stop time ran out while a message was playing, so HiWay puts off turning itself off.
		until("shutdown postponed", () -> ReflectionHelpers.getField(hiway(), "needToShutdown"));
		// Driving again should drop the postponed switch-off before the message ends.
		fix(HiWay.DEFAULT_SPEED_THRESHOLD + 1, ++latitude);
		TestHost.say("ignore");
		until("message ended", () -> hiway().getCurrentMessage() == null);
		Thread.sleep(2500); // the ended message asks for the next one after 2 s
		assertTrue(hiway().isActive());
	}

	@Test
	public void manualModeIgnoresGps() throws Exception {
		start("headset");
		GPSEvent gps = service.get().getGpsEvent();
		Thread thread = ReflectionHelpers.getField(gps, "gpsThread");
		until("GPS thread sleeping", () -> thread.getState() == Thread.State.TIMED_WAITING);
		// In manual mode GPSEvent registers no location listener.
		assertTrue(shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		// what GPSEvent would report, were it listening
		hiway().pushEventGPS(HiWay.DEFAULT_SPEED_THRESHOLD + 1, "1,0");
		until("fix handled", () -> "1,0".equals(ReflectionHelpers.getField(hiway(), "locationPosition")));
		// Gives a late switch-on time to happen; manual mode must ignore the speed.
		Thread.sleep(200);
		assertFalse(hiway().isActive());
	}

	@Test
	public void quitTurnsHiWayOffInAutoModeAndStopsTheServiceInManualMode() throws Exception {
		start("motion");
		hiway().setActive(true);
		quit();
		// In auto mode, quitting turns HiWay off but leaves the service running.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertFalse(hiway().isActive());
		service.destroy();

		start("headset");
		quit();
		// In manual mode, quitting stops the service itself.
		assertEquals(DeviceContextService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void quitIntentToTheRunningLauncherEndsItAsOnCreatesQuitDoes() throws Exception {
		start("motion");
		ActivityController<ScampClient> launcher = Robolectric.buildActivity(ScampClient.class).setup();
		// Opening the launcher in auto mode turns HiWay on.
		assertTrue(hiway().isActive());
		launcher.newIntent(quitIntent());
		assertTrue(launcher.get().isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertFalse(hiway().isActive());
		launcher.pause().stop().destroy();
		service.destroy();

		start("headset");
		launcher = Robolectric.buildActivity(ScampClient.class).setup();
		launcher.newIntent(quitIntent());
		assertTrue(launcher.get().isFinishing());
		assertEquals(DeviceContextService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		launcher.pause().stop().destroy();
	}

	@Test
	public void notificationTellsOnOffAndMode() throws Exception {
		start("headset");
		assertEquals("Hi!Way is off (manual mode)", notificationText());
		hiway().setActive(true);
		assertEquals("Hi!Way is on (manual mode)", notificationText());
		hiway().setAutoMode(true, true);
		assertEquals("Hi!Way is on (auto mode)", notificationText());
		hiway().setActive(false);
		assertEquals("Hi!Way is off (auto mode)", notificationText());
	}
}
