/*
 * Starts the HiWay engine when the service is created and feeds it the phone's broadcasts and
 * call-state changes until the service is destroyed. onCreate chains a crash handler, sets up
 * logging, builds and starts HiWay, registers the receiver and call listener, and posts the
 * notification last; onDestroy undoes these steps and clears hiway. Other classes reach the engine
 * through the static hiway() and context. SCO and Bluetooth changes go to the speech API, and
 * power changes only set onExternalPower.
 */
package com.zalnodor.scamp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.R;
import com.zalnodor.scamp.ScampClient;
import com.zalnodor.scamp.service.eventsources.GPSEvent;
import com.zalnodor.scamp.service.logger.SdLogger;
import com.zalnodor.svoxandroid.SVoxApi;

/**
 * Background service: runs HiWay and hands it the phone's events (SMS, calls, headset, screen,
 * Bluetooth, power), and keeps a notification telling whether Hi!Way is on and in which mode.
 */
public class DeviceContextService extends Service {

	private static final String TAG = "SCAMP-SERVICE";
	private static final int NOTIFICATION_ID = 1;
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public static Context context;
	/**
	 * Volatile so threads other than the main one see the receiver's latest write; it starts false
	 * and changes only when a power broadcast arrives here.
	 */
	public static volatile boolean onExternalPower = false;
	/**
	 * Null before onCreate and again after onDestroy, so callers of hiway() must allow for null.
	 */
	private static HiWay hiway;
	/**
	 * Static so setLogging and the crash handler use one logger, even when no service instance
	 * exists.
	 */
	private static final SdLogger logger = new SdLogger();

	private GPSEvent gpsEvent;
	/**
	 * The handler in place before onCreate; each crash is passed on to it, and onDestroy restores
	 * it.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	public static HiWay hiway() {
		return hiway;
	}

	public static void startSCampService(Context ctx) {
		ctx.startService(new Intent(ctx, DeviceContextService.class));
	}

	public static void stopHiwayService(Context ctx) {
		ctx.stopService(new Intent(ctx, DeviceContextService.class));
	}

	public static void setLogging(boolean logging) {
		Log.d(TAG, "setLogging " + logger.setLogging(logging));
	}

	public GPSEvent getGpsEvent() {
		return gpsEvent;
	}

	/**
	 * Each action maps to one call. Missing extras fall back to 0 for the headset and -1 for SCO
	 * and Bluetooth; -1 never equals the connected or on state, so a missing extra reads as off.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive " + action);
			if (SMS_RECEIVED.equals(action)) {
				hiway.pushEventSMS(intent.getExtras());
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				hiway.pushEventWiredState(intent.getIntExtra("state", 0), intent.getIntExtra("microphone", 0));
			} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
				hiway.pushEventScreenState(Intent.ACTION_SCREEN_ON.equals(action));
			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				SVoxApi.notifyScoEnabled(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				SVoxApi.notifyBluetoothEnabled(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON);
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				onExternalPower = Intent.ACTION_POWER_CONNECTED.equals(action);
			}
		}
	};

	private PhoneStateListener callListener;
	/**
	 * The call state last passed to HiWay; false matches the idle state.
	 */
	private boolean inCall = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		context = this;

		// while logging is on, an uncaught exception goes to the log file before the usual handling
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// The crash is logged and flushed first, because the previous handler may end the
				// process.
				logger.logUncaughtException(e);
				logger.flush();
				if (previousHandler != null) previousHandler.uncaughtException(t, e);
			}
		});
		// Read once at creation; later changes go through setLogging.
		setLogging(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debugLogging", false));

		// HiWay is built and started before the receiver and listener are registered, so no event
		// reaches a null engine.
		hiway = new HiWay(this);
		hiway.start();
		gpsEvent = new GPSEvent(this);

		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(receiver, filter);

		callListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				Log.d(TAG, "onCallStateChanged " + state);
				// only changes: the state given on registering would clear HiWay's queued start-up work
				if (inCall != (state != TelephonyManager.CALL_STATE_IDLE)) {
					// Example: IDLE on registering gives false != false, so nothing is sent;
					// RINGING flips inCall to true and sends it; OFFHOOK after that sends nothing;
					// IDLE sends false.
					inCall = !inCall;
					hiway.pushEventInCall(inCall);
				}
			}
		};
		telephony().listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Posted here because the call from HiWay's constructor returned early while hiway was
		// still null.
		updateNotification();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Event sources stop first and hiway is cleared last, so a broadcast arriving before
		// unregistering still finds an engine.
		gpsEvent.halt();
		hiway.halt();
		telephony().listen(callListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(receiver);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		hiway = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private TelephonyManager telephony() {
		// the same manager HiWay.isOnCall asks
		return (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
	}

	/**
	 * Shows whether Hi!Way is on or off and in which mode; HiWay calls this when either changes.
	 */
	public void updateNotification() {
		if (hiway == null) return; // HiWay's constructor may call this before hiway is set; onCreate shows it afterwards
		String text = "Hi!Way is " + (hiway.isActive() ? "on" : "off") + " (" + (hiway.isAutoMode() ? "auto" : "manual") + " mode)";
		Log.d(TAG, "notification: " + text);
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, ScampClient.class), 0);
		// Ongoing, and notify with the fixed NOTIFICATION_ID replaces the earlier notification
		// instead of adding one.
		Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_on_white)
				.setContentTitle(getString(R.string.app_name)).setContentText(text)
				.setContentIntent(pi).setOngoing(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
	}
}
