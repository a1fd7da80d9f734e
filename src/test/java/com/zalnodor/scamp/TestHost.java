package com.zalnodor.scamp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.service.DeviceContextService;
import com.zalnodor.svoxandroid.SVoxApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part around the app under Robolectric: an installed and registered app, the speech
 * stand-in's files (said.txt is what the driver says, spoken.txt what the app said), the media
 * and SMS support Robolectric lacks, and the creation of the started service.
 */
public final class TestHost {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registered, voice data installed and EULA accepted, under this build's keys. */
	public static void installed() {
		String build = app().getString(R.string.build_number);
		ScampClient.userHashKey = "userHash_" + build;
		ScampClient.svoxInstalledKey = "svoxInstalled_" + build;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(ScampClient.svoxInstalledKey, true)
				.putString(ScampClient.userHashKey, "hash").putBoolean("eula_" + build, true).commit();
		new File(SVoxApi.getSvoxInstallDir(), "ASR/Grammars/en-US").mkdirs();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10, 0));
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		// the engine keeps its first context; each test's application starts it again
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(SVoxApi.class, "svox"), "inited", false);
	}

	/** Android's part of starting the service: it creates it. */
	public static ServiceController<DeviceContextService> startService() {
		return Robolectric.buildService(DeviceContextService.class).create();
	}

	public static HiWay hiway() {
		return DeviceContextService.hiway();
	}

	/** The words the driver says next, one a line. */
	public static void say(String... words) throws Exception {
		Files.write(new File(SVoxApi.getSvoxInstallDir(), "said.txt").toPath(),
				(String.join("\n", words) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** All the app has said so far, a "say: " line each. */
	public static String spoken() {
		try {
			return new String(Files.readAllBytes(new File(SVoxApi.getSvoxInstallDir(), "spoken.txt").toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void until(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The driver dictates a reply to Android's recognizer once the app listens. */
	public static void dictate(String text) throws Exception {
		until("the recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
				&& shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(sr).triggerOnEndOfSpeech();
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		shadowOf(sr).triggerOnResults(b);
	}

	/** The radio hands the service one SMS_RECEIVED broadcast with these parts from one number. */
	public static void receive(String from, String... bodies) throws Exception {
		Object[] pdus = new Object[bodies.length];
		for (int i = 0; i < bodies.length; i++) {
			pdus[i] = pdu(from, bodies[i]);
		}
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
	}

	/** A GSM deliver PDU from a number, as the radio hands it to SMS_RECEIVED. */
	private static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		o.write(from.length());
		o.write(0x81);
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			o.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		o.write(0);
		o.write(0);
		o.write(new byte[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0 }, 0, 7);
		byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
		o.write(userData, 0, userData.length);
		return o.toByteArray();
	}
}
