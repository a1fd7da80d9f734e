/*
 * Collects incoming SMS and email as CompleteMessage objects in a queue and plays them one at a
 * time through a MessagePlayer, but only while the active flag is set, either by GPS motion or by
 * headset mode. Event handlers wrap their work in Runnables posted to this RThread's queue, so the
 * queue, currentMessage and player are normally changed from that loop. doCheckPendingMessage is
 * the central step: it retires finished playback, applies a postponed shutdown, and starts the
 * next message once the call, idle, settings and SvoxLock gates pass. DTimers schedule delayed
 * checks and a recurring payment-status request through ServerApi, which fails over between two
 * server URLs. Email accounts live in numbered SharedPreferences files, tracked by a counter in
 * the default preferences.
 */
package com.zalnodor.hiway;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalnodor.scamp.CompleteMessage;
import com.zalnodor.scamp.PlaybackActivity;
import com.zalnodor.scamp.R;
import com.zalnodor.scamp.ScampClient;
import com.zalnodor.scamp.prefs.StopBarPreference;
import com.zalnodor.scamp.service.DeviceContextService;
import com.zalnodor.scamp.service.comm.ServerApi;
import com.zalnodor.scamp.service.eventsources.email.LocalMessage;
import com.zalnodor.svoxandroid.SVoxApi;
import com.zalnodor.svoxandroid.SvoxLock;
import com.zalnodor.tools.DTimer;
import com.zalnodor.tools.DTimerListener;
import com.zalnodor.tools.RThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Each DTimer is given its own Runnable, so onTimerExpired is never needed for dispatch here.
 */
public class HiWay extends RThread implements DTimerListener {

	public static final boolean replyEnabled = true;
	private static final String TAG = "HIWAY";
	/**
	 * Both URLs are static and the constructor reassigns them in test mode; switchServer toggles
	 * between them by comparing against SCOUT_SERVER_0.
	 */
	private static String SCOUT_SERVER_0 = "http://server0.hiway.example/";
	private static String SCOUT_SERVER_1 = "http://server1.hiway.example/";
	
	/**
	 * GPS speeds are compared against this in both directions. While inactive, only a speed
	 * strictly above it activates. While active, only a speed strictly below it starts or
	 * continues the stop timer; a speed exactly equal to it resets the timer.
	 */
	public static final float DEFAULT_SPEED_THRESHOLD = 2.2352F; // m/s 
	
	/**
	 * The message being played and its player thread are set together when playback starts and are
	 * cleared together when it ends or is cancelled.
	 */
	CompleteMessage currentMessage = null;
	MessagePlayer player = null;

	/**
	 * Set to the current time when setActive turns on and set to null when it turns off.
	 */
	private Date activeTimestamp = null;
	private static ServerApi serverAPI;
	/**
	 * Appended to the stats string sent to the server; getStats resets it to "0,0" if it is null
	 * or empty.
	 */
	private String locationPosition = "0,0";
	private boolean autoMode = true;
	private boolean active = false;
	/**
	 * Set when motion detection wants to deactivate while a message is playing.
	 * doCheckPendingMessage honours it once playback is done, and a faster GPS fix clears it.
	 */
	private boolean needToShutdown = false;
	/**
	 * While true, doCheckPendingMessage starts no new message.
	 */
	public boolean userIsEditingSettings = false;
	
	/**
	 * MaxStat is a sentinel: its ordinal sizes the stats array and bounds every loop over it, and
	 * it has no slot of its own.
	 */
	enum StatsEnum {
		Si, Sc, Sa, Sl, Sr, Ss,
		Ei, Ec, Ea, El, Er, Es,
		Nl, Ne, Tr, MaxStat
	}
	
	String loadGrammas[] = {"hiway"};
	/**
	 * Cleared after the first successful call path through loadGrammarFiles, so the grammar files
	 * are written and loaded only once per instance.
	 */
	boolean loadGrammarFilesNeeded = true;
	/**
	 * Updated by pushEventWiredState: a state of 0 sets it to true and any other state sets it to
	 * false.
	 */
	boolean headsetUnplugged = true;
	
	/**
	 * There are fifteen counters, one per constant before MaxStat.
	 */
	protected long[] stats = new long[StatsEnum.MaxStat.ordinal()];
	
	DeviceContextService service;
	ArrayList<EmailAccount> emailAccounts;
	
	/**
	 * Written by setIdlePeriod and read by isIdle, possibly on different threads, hence volatile.
	 */
	private volatile long idleStart = 0L;
	private volatile long idleInterval = 0L;

	public enum ConnectionStatus {
		DISCONNECTED,		// not connected
		CONNECTING,			// trying to connect
		CONNECTED,			// connected okay
		ERROR,				// some error
		UNKNOWN,			// unknown must have left this value OR it was in a bad state
	}
	
	/**
	 * Each account has its own preferences file named from its index; for example, account 2 uses
	 * "emailAccount2".
	 */
	public static SharedPreferences getEmailAccountPreferences(int num) {
		return DeviceContextService.context.getSharedPreferences("emailAccount" + num, Context.MODE_PRIVATE);
	}
	
	public int getEmailAccountCounter() {
		return PreferenceManager.getDefaultSharedPreferences(service).getInt("emailAccountCounter", 0);
	}
	
	/**
	 * Reads the stored count and writes back count+1; commit writes synchronously.
	 */
	public void incrementEmailAccountCounter() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		int emailAccountCounter = pref.getInt("emailAccountCounter", 0);
		pref.edit().putInt("emailAccountCounter", emailAccountCounter+1).commit();
	}
	
	/**
	 * Does nothing for an empty address. Otherwise it optionally stores the address, then always
	 * writes type "imap" together with an incoming and an outgoing server. These come from a
	 * handful of recognised domains or from the defaults. The password is left untouched.
	 */
	public static void populateEmailAcountFromEmailAddress(SharedPreferences p, String email, boolean updateEmail) {
		if (email.length() > 0) {
			SharedPreferences.Editor e = p.edit();
			if (updateEmail) {
				e.putString("emailUser", email);
			}
			
			// Configure non-secret fields based upon email...
			String emailType = "imap";
			String emailServer = "imap.gmail.com";
			String emailSmtpServer = "smtp.gmail.com";
			
			// The limit of 2 splits only at the first '@', so "a@b@c" yields the domain "b@c",
			// which matches nothing and keeps the defaults. An address without '@' also keeps the
			// defaults.
			String[] parts = email.split("@", 2);
			if (parts.length == 2) {
				if (parts[1].equalsIgnoreCase("yahoo.com")) {
					emailType = "imap";
					emailServer = "imap.mail.yahoo.com";
					emailSmtpServer = "smtp.mail.yahoo.com";
				} else if (parts[1].equalsIgnoreCase("hiway.example")) {
					emailType = "imap";
					emailServer = "secure.emailsrvr.com";
					emailSmtpServer = "secure.emailsrvr.com";
				} else if (parts[1].equalsIgnoreCase("mac.com")) {
					emailType = "imap";
					emailServer = "mail.mac.com";
					emailSmtpServer = "smtp.mac.com";
				} else if (parts[1].equalsIgnoreCase("me.com")) {
					emailType = "imap";
					emailServer = "mail.me.com";
					emailSmtpServer = "smtp.me.com";
				} 
				
				// This is a separate if rather than an else-if, but since the domains differ, at
				// most one branch ever matches.
				if (parts[1].equalsIgnoreCase("aol.com")) {
					emailType = "imap";
					emailServer = "imap.aol.com";
					emailSmtpServer = "smtp.aol.com";
				}				
				
			}
			e.putString("emailType", emailType);
			e.putString("emailServer", emailServer);
			e.putString("emailSmtpServer", emailSmtpServer);
			e.commit();
		}
	}
	
	/**
	 * Order matters here: the server URLs are fixed before ServerApi is built, and the message
	 * queue exists before any queued Runnable can touch it.
	 */
	public HiWay(DeviceContextService service) {
		this.service = service;

		emailAccounts = new ArrayList<EmailAccount>();
		
		if (service.getString(R.string.scouttest).equalsIgnoreCase("true")) {
			SCOUT_SERVER_0 = "http://test0.hiway.example/";
			SCOUT_SERVER_1 = "http://test0.hiway.example/";
		}
		serverAPI = new ServerApi(SCOUT_SERVER_0);

		autoMode = PreferenceManager.getDefaultSharedPreferences(service).getString("playback", "motion").equals("motion");

		// Called for the side effect of obtaining the SVoxApi instance; the return value is
		// discarded.
		svox();
		messages = new Vector<CompleteMessage>();
		currentMessage = null;

		// An existing playback screen means the user is already in the player, so playback starts
		// active.
		if (PlaybackActivity.instance != null) {
			setActive(true);
		}

		// These calls start the recurring payment check, compute the stop-detection limits, and
		// queue a first pending-message check.
		setNextCheckPayment();
		setStopDetectionState();
		pushCheckNextMessage();

		// checking emailAccountCounter, and if 0, this is a new/upgraded install and we need to move settings to new email account 0
		addRunnableMessage(new Runnable() {
			public void run() {
				int emailAccountCounter = PreferenceManager.getDefaultSharedPreferences(service).getInt("emailAccountCounter", 0);
				
				// load the existing accounts
				for (int i = 0; i < emailAccountCounter; i++) {
					populateEmailAccount(i, false);			
				}
				
				if (emailAccountCounter == 0) {
					// move fields to emailAccount0 prefs
					SharedPreferences src = PreferenceManager.getDefaultSharedPreferences(service);
					SharedPreferences pref = getEmailAccountPreferences(0);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("emailEnabled", src.getBoolean("emailEnabled", true));
					editor.putString("emailType",src.getString("emailType", "imap"));
					editor.putString("emailServer", src.getString("emailServer", ""));
					editor.putString("emailSmtpServer", src.getString("emailSmtpServer", ""));
					editor.putString("emailUser", src.getString("emailUser", ""));
					editor.putString("emailPassword", src.getString("emailPassword", ""));
					editor.commit();

					addEmailAccount();
				}
			}
		});		
	}
	
	public boolean isAutoMode() {
		return autoMode;
	}
	
	/**
	 * Persists "motion" or "headset", forces the active state on, and recomputes stop detection.
	 * Headset mode sets maxStopTime to -1, which disables motion shutdown.
	 */
	public void setAutoMode(boolean autoMode, boolean updatePref) {
		this.autoMode = autoMode;
		Log.w(TAG, "setAutoMode to " + autoMode);
		if (updatePref) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
			editor.putString("playback", autoMode ? "motion" : "headset");
			editor.commit();
		}
		setActive(true);
		setStopDetectionState();
		service.updateNotification();
	}

	/**
	 * An unset preference counts as "motion".
	 */
	final boolean queryPlaybackMode(String mode) {
		return PreferenceManager.getDefaultSharedPreferences(service).getString("playback", "motion").equals(mode);	
	}
	
	/**
	 * Each timer's Runnable checks the payment status and then schedules the next timer, so the
	 * check repeats every 3600000 ms, or every 300000 ms in test mode.
	 */
	private void setNextCheckPayment() {
		int timer = 3600000; // one hour by default
		if (service.getString(R.string.scouttest).equalsIgnoreCase("true")) {
			timer = 60 * 5 * 1000; // 5 mins
		}
		
		new DTimer(timer, this, new Runnable() {
			public void run() {
				doCheckPaymentStatus();
				setNextCheckPayment();
			}
		});		
	}
	
	public void pushCheckNextMessage() {
		pushCheckNextMessage(0);
	}
	
	/**
	 * A timeout of 0 queues the check immediately; any other value delays it by that many
	 * milliseconds through a DTimer.
	 */
	public void pushCheckNextMessage(int timeout) {
		Runnable r = new Runnable() {
			public void run() {
				doCheckPendingMessage();
			}};
			
		if (timeout == 0) {
			addRunnableMessage(r);
		} else {
			new DTimer(timeout, this, r);
		}
	}

	/**
	 * True when nothing is playing or the current message has reached FINISHED.
	 */
	private boolean donePlayingMessage() {
		return 
				(currentMessage == null) || 
				(currentMessage != null && currentMessage.getPlayingState() == CompleteMessage.PlayingState.FINISHED);
	}
	
	/**
	 * Gates are evaluated in order. First, a postponed shutdown. Next, an empty queue or
	 * incomplete setup; incomplete setup opens the setup activity and leaves the message queued.
	 * Then the current player's liveness, the call state, the idle window and settings editing.
	 * Last, the email-only filter and the SvoxLock. Only when all pass does the head of the queue
	 * start playing.
	 */
	private void doCheckPendingMessage() {
		
		Log.i(TAG, "doCheckPendingMessage onCall=" + isOnCall() + " getCurrentMessage() = " + currentMessage + " getCurrentMessage() complete = " + (currentMessage == null || currentMessage.isComplete()) + " messages.size = " + messages.size());

		// Finished playback is retired first so that donePlayingMessage below can see an empty
		// slot.
		if (currentMessage != null && currentMessage.getPlayingState() == CompleteMessage.PlayingState.FINISHED) {
	        Log.d(TAG, "reset current message");
	        if (player != null && player.isAlive()) {
	        	player.halt();
	        }
	        player = null;
			currentMessage = null;
		}

		// check for delayed shutdown that needs to occur when current message was complete...
		if (needToShutdown && donePlayingMessage()) {
			needToShutdown = false;
			setActive(false);
			if (PlaybackActivity.instance != null) {
	            // This is the same notification to the playback screen that pushEventGPS sends
	            // when motion detection shuts off.
	            Message popupHandlerMessage = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 100);
	            PlaybackActivity.instance.mainMessageHandler.sendMessage(popupHandlerMessage);
			}
		} else if (messages.size() == 0) {
			// do nothing .. 				
		} else if (!isInitializationCompleted()) {
			startScampActivity();
		} else {
			// A message that is not finished is only kept if its player is running, alive and
			// active within the last 180000 ms (3 minutes). For example, if activityTs is 200 s
			// old, the player is halted and the next message is tried. A null or stopped player
			// also falls through to cancellation.
			if (this.currentMessage != null) {
				if (currentMessage.getPlayingState() == CompleteMessage.PlayingState.FINISHED) {
			        Log.d(TAG, "reset current message");
			        if (player != null) {
			        	player.halt();
			        }
			        player = null;
					currentMessage = null;
					// continue to play next one...
				} else {
					// still playing: halt the player if it has been idle too long
					if (player != null && player.isRunning() && player.isAlive()) {
						if (System.currentTimeMillis() - player.activityTs < 180000L) {
							return; // we are still okay, player hasn't been idle too long...
						}
					}
			        Log.d(TAG, "cancel current message");
			        if (player != null) {
			        	player.halt();
			        }
			        player = null;
					currentMessage = null;
					// continue to play next one...
				}
			}
			
			// check if in a call
			if (isOnCall()) {
				// do nothing
			} else if (isIdle()) {
				Log.d(TAG, "idle state");
			} else if (userIsEditingSettings) {
				Log.d(TAG, "userIsEditingSettings... returning");
			} else if (PreferenceManager.getDefaultSharedPreferences(service).getString("what_to_send", "both").equals("email") && ("" + String.valueOf(messages.elementAt(0))).contains("SMS")) {
				Log.d("TAG", "this is an SMS and the settings are set to Email Only. returning " + String.valueOf(messages.elementAt(0)));
				messages.removeElementAt(0); // remove this pending message
			} else {
				
				// test lock (cover both Player and other SVOX recognition case...
				if (!SvoxLock.acquire('H')) {
					Log.i(TAG, "lock cannot be acquired - wait for next time");
				} else {
					// else we start the new message
					currentMessage = messages.elementAt(0);
					messages.removeElementAt(0);
					// The grammar files must exist before the first MessagePlayer runs
					// recognition.
					loadGrammarFiles();
					player = new MessagePlayer(currentMessage);
					player.start();
				}
				
			}
		}
	}

	private void loadGrammarFiles() {
		if (loadGrammarFilesNeeded) {
			saveGrammarFileFromRaw(R.raw.hiwaygrm, "hiway.grm");
			saveGrammarFileFromRaw(R.raw.hiwayvoc, "hiway.voc");
			svox().loadAllGrammas(loadGrammas);
			loadGrammarFilesNeeded = false;
		}
	}
	
	/**
	 * Copies a raw resource into a fixed directory on external storage, deleting any old file
	 * first. mkdir creates only the last path element, so the parent directories must already
	 * exist. Any exception is logged and swallowed, leaving the file missing or partial.
	 */
	private void saveGrammarFileFromRaw(int resId, String name) {
		String fname = "";
		try
		{
			byte[] buffer = new byte[1024];

			File externalDir = Environment.getExternalStorageDirectory();
			String dirname = externalDir.getAbsolutePath() + "/" + "hiway_svox/ASR/Grammars/en-US";
			File dir = new File(dirname);
			dir.mkdir();

			fname = dirname + "/" + name;
			Log.e(TAG, "create grammar file: " + fname);

			InputStream is = service.getResources().openRawResource(resId);

			new File(fname).delete();		
			FileOutputStream out = new FileOutputStream(fname);
			Log.d(TAG, "save db to " + fname);
			// read returns -1 at end of stream, which stops the loop.
			for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.close();
			is.close();
		}
		catch(Exception e)
		{
			Log.e(TAG, "error save to " + fname);
			e.printStackTrace();
		}
	}
	
	/**
	 * Commands are forwarded only while a message is still playing and has a player; otherwise
	 * they are dropped.
	 */
	public void userWants(String cmd) {
		Log.d(TAG, "userWants " + cmd);
		if (currentMessage != null && currentMessage.getPlayingState() != CompleteMessage.PlayingState.FINISHED
				&& player != null) {
			player.userWants(cmd);
		}
	}
	
	public CompleteMessage getCurrentMessage() {
		return currentMessage;
	}

	/**
	 * Ringing and off-hook both count as being on a call.
	 */
	public boolean isOnCall() {
		TelephonyManager tm = (TelephonyManager) service.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);
	}

	/**
	 * FIFO queue: new items are appended and playback always takes element 0. Vector synchronises
	 * each individual call.
	 */
	Vector<CompleteMessage> messages;
	
	public SVoxApi svox() {
		return SVoxApi.getInstance(DeviceContextService.context, ScampClient.isSvoxInstalled());
	}

	// runs in blocking thread
	public void halt() {
		// Email accounts are halted before the thread itself so they stop feeding events into a
		// stopped loop.
		for (EmailAccount e: emailAccounts) {
			e.halt();
		}
		super.haltThread();
	}
	
	/**
	 * Unlike pushEventSMS, this does not check isActive. smscounter is pre-incremented, so the
	 * first text ends in 1.
	 */
	public void pushEventFakeSMS() {
		addRunnableMessage(new Runnable() {
			public void run() {
				Log.d(TAG, "===>>> NEW_EVENT FAKE SMS ");
				messages.add(new CompleteMessage("5550000000", "Fake message from LG Phoenix " + ++smscounter));
				pushCheckNextMessage();
			}});
	}
	
	static int smscounter = 0;
	/**
	 * Ignored while inactive. Each PDU in the standard "pdus" extra is parsed separately. A part
	 * goes to the playing message if that message is incomplete and accepts it, otherwise to the
	 * first pending non-email message that accepts it, otherwise into a new CompleteMessage. For
	 * example, part 2 of a two-part text joins part 1 wherever part 1 currently is.
	 */
	public void pushEventSMS(final Bundle bundle) {
		addRunnableMessage(new Runnable() {
			public void run() {
				Log.d(TAG, "===>>> NEW_EVENT SMS ");
				if (isActive()) {
					// extract message out
					Object[] pdus = (Object[]) bundle.get("pdus");
					if (pdus != null) {
						final int size = pdus.length;
	
						for (int i = 0; i < size; i++) {
							// extract this part of SMS message (each important part of a CompleteMessage may be split up into more than one message)
							SmsMessage currentSMS = SmsMessage.createFromPdu((byte[]) pdus[i]);
		
							// check to see if we need to add it to currentMessage
							if (currentMessage == null || currentMessage.isComplete() || !currentMessage.appendMessage(currentSMS)) {
								// if not, then check to see if we need to add it to messages
								
								// for now, just do a linear scan...
								int numMessages = messages.size();
								boolean foundPart = false;
								for (int j = 0; j < numMessages; j++) {
									CompleteMessage m = messages.get(j);
									if (!m.isEmail()) {
										if (m.appendMessage(currentSMS)) {
											Log.d(TAG, "append SMS to pending SMS");
											foundPart = true;
											break;
										}
									}
								}
		
								// if not, then create a whole new object, and add to messages list
								if (!foundPart) {
									Log.d(TAG, "append brand new SMS");
									messages.add(new CompleteMessage(currentSMS));
								}
							} else {
								Log.d(TAG, "append SMS to currentMessage");
							}
						}
					}
					pushCheckNextMessage();
				}
			}});
	}
	
	/**
	 * The microphone value is only logged.
	 */
	public void pushEventWiredState(final int state, final int microphone) {
		addRunnableMessage(new Runnable() {
			public void run() {
				Log.d(TAG, "===>>> NEW_EVENT microphone=" + microphone + " st=" + state);
				if (state == 0) {
					headsetUnplugged = true;
				} else {
					headsetUnplugged = false;
				}
			}
		});
	}
	
	/**
	 * Posted with priority so it runs ahead of queued work. A starting call halts and discards the
	 * playing message, which is not requeued; the end of a call triggers a new check.
	 */
	public void pushEventInCall(final boolean incall) {
		addPriorityRunnableMessage(new Runnable() {
			public void run() {
				Log.d(TAG, "===>>> NEW_EVENT in Call " + incall);
				if (incall && currentMessage != null && player != null) {
					currentMessage = null;
					if (player.isAlive()) {
						player.halt();
					}
					player = null;
				} else if (!incall) {
					pushCheckNextMessage();
				}
			}
		});
	}
	
	/**
	 * Only logged; the screen state affects nothing else here.
	 */
	public void pushEventScreenState(final boolean screenOn) {
		addRunnableMessage(new Runnable() {
			public void run() {
				Log.d(TAG, "===>>> NEW_EVENT screen state " + screenOn);
			}
		});
	}
	
	/**
	 * -1 means no stop is in progress or motion shutdown is disabled. maxStopTime is in seconds
	 * and is multiplied by 1000 before comparison with milliseconds.
	 */
	long stopTimestamp;
	long maxStopTime;
	
	/**
	 * Always restarts stop timing. In motion mode the limit comes from the stop_times array,
	 * indexed by the StopBarPreference option clamped to at most 2.
	 */
	public final void setStopDetectionState() {
		stopTimestamp = -1;
		if (queryPlaybackMode("motion")) {
			int[] stopTimes = service.getResources().getIntArray(R.array.stop_times);
			int prefVal = StopBarPreference.getStopOption(PreferenceManager.getDefaultSharedPreferences(service).getInt("stop_time", 1));
			if (prefVal > 2) prefVal = 2;
			maxStopTime = stopTimes[prefVal];
		} else {
			maxStopTime = -1; // to turn off and comply with headset mode
		}
		
		Log.w(TAG, "setStopDetectionState: stopTimestamp=" + stopTimestamp + " maxStopTime=" + maxStopTime + " stop_time=" + PreferenceManager.getDefaultSharedPreferences(service).getInt("stop_time", 1));
	}
	
	/**
	 * The location is stored on every fix. In auto mode, an inactive instance activates on a fast
	 * fix. An active one with a limit times stops: with maxStopTime 60, the first slow fix at time
	 * t records t. A slow fix at t+60 s or later deactivates, or only sets needToShutdown while a
	 * message plays. Any fast fix in between restarts timing.
	 */
	public void pushEventGPS(final float speed, final String lastLocationPosition) {
		addRunnableMessage(new Runnable() {
			public void run() {
				Log.i(TAG, "===>>> NEW_EVENT GPS speed=" + speed + " loc=" + lastLocationPosition + " maxStopTime=" + maxStopTime + " interval(sec)=" + (System.currentTimeMillis() - stopTimestamp) / 1000);

				// set location position for future reference
				HiWay.this.locationPosition = lastLocationPosition;
				
				if (!isAutoMode()) {
					Log.i(TAG, "Skip GPS check while in MANUAL mode");					
				} else if (!isActive()) {
					if (speed > DEFAULT_SPEED_THRESHOLD) {
						setActive(true); 
					}
				} else if (maxStopTime > -1) {
					if (speed < DEFAULT_SPEED_THRESHOLD) {
						// maybe set the stopped...
						long newTimestamp = System.currentTimeMillis();
						if (stopTimestamp > -1) {
							if (newTimestamp - stopTimestamp >= maxStopTime * 1000) {
								// avoid race condition (don't shut off if playing message)
								if (currentMessage == null || (currentMessage != null && currentMessage.getPlayingState() == CompleteMessage.PlayingState.FINISHED)) {
									Log.i(TAG, "Motion Detection shutting off Hiway" + " newTimestamp=" + newTimestamp + " stopTimestamp=" + stopTimestamp + " maxStopTime=" + maxStopTime);
									setActive(false); 
									if (PlaybackActivity.instance != null) {
							            Message popupHandlerMessage = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 100);
							            PlaybackActivity.instance.mainMessageHandler.sendMessage(popupHandlerMessage);
									}
								} else {
									Log.d(TAG, "Postpone shutdown while message is playing...");
									needToShutdown = true;
								}
							}
						} else {
							stopTimestamp = newTimestamp;
						}
					} else {
						// reset timer (if speed is not low enough...), and a postponed shutdown with it
						stopTimestamp = -1;
						needToShutdown = false;
					}
				}
			}
		});			
	}
	
	/**
	 * isActive is checked on the caller's thread when the event is posted, not when it runs. No
	 * playback check is queued here; callers must trigger one.
	 */
	public void pushEventEmail(final String orgEmail, final long eid, final String sender, final String subject, final String body) {
		if (isActive()) {
			addRunnableMessage(new Runnable() {
				public void run() {
					Log.d(TAG, "===>>> NEW_EVENT email " + sender);
		
					messages.add(new CompleteMessage(orgEmail, eid, sender, subject, body, PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())));
				}});
		}
	}
	
	/**
	 * All the email Runnables are posted before the single pushCheckNextMessage, so the check is
	 * queued after them.
	 */
	public void pushEventEmails(final String orgEmail, final List<LocalMessage> emails) {
		if (isActive()) {
			for (LocalMessage l: emails) {
				pushEventEmail(orgEmail, l.getEid(), l.getSender(), l.getSubject(), l.getBody());
			}
			pushCheckNextMessage();
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Acts only on an actual change. The priority Runnable runs for both activation and
	 * deactivation: it empties the queue, stops playback, recomputes stop detection and reconnects
	 * every email account.
	 */
	public synchronized void setActive(boolean newActive) {
		if (active != newActive) {
			Log.i(TAG, "setActive " + newActive);
			active = newActive;
			setActiveTimestamp(active ? Calendar.getInstance().getTime() : null);
			service.updateNotification();
			
			addPriorityRunnableMessage(new Runnable() {
				public void run() {
					messages.clear();

					// interrupt current message
					if (player != null && player.isAlive()) {
						player.halt();
					}
					player = null;
					currentMessage = null;
					
					setStopDetectionState();
					notifyEmailAccountUpdated(-1); // make sure we are all connected now that we reset the active flag
				}
			});
		}
	}
	
	/**
	 * Setup counts as complete only when the speech engine is marked installed and a non-empty
	 * user hash is stored.
	 */
	public boolean isInitializationCompleted() {
		boolean svoxInstalled = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).getBoolean(ScampClient.svoxInstalledKey, false);
		String hashKey = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).getString(ScampClient.userHashKey, "");
		Log.d(TAG, "svoxInstalled=" + svoxInstalled + "hashKey=" + ScampClient.userHashKey + " len=" + hashKey.length());
		return (svoxInstalled && hashKey.length() > 0);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such as
	 * this service.
	 */
	public final void startScampActivity() {
		Log.i("ScampClient", "startClient...");
		Intent intent = new Intent(DeviceContextService.context, ScampClient.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		DeviceContextService.context.startActivity(intent);	
	}
	
	public boolean isGPSEnabled() {
		return service.getGpsEvent().isGPSEnabled();
	}

	public boolean setMinimumNotificationSpeed(float minSpeed) throws RemoteException {
		return service.getGpsEvent().setClientMinimumNotificationSpeed(minSpeed);
	}

	/**
	 * Tells HiWay that a message is no longer valid.
	 */
	
	public void cancelCurrentMessagePlaying() {
		Log.d(TAG, "cancelCurrentMessagePlaying");
		currentMessage = null;
	}

	/**
	 * The current stats string is always attached to the request.
	 */
	public String transcribeText2(String filePath, String userHash, String destAddr) throws RemoteException {
		return serverAPI.transcribeText2(filePath, userHash, destAddr, getStats());
	}

	public void abortTranscription() {
		serverAPI.abortTranscription();
	}

	/**
	 * Any URL other than SCOUT_SERVER_0 switches to SCOUT_SERVER_0. In test mode both URLs are
	 * equal, so the toggle changes nothing.
	 */
	public void switchServer() throws RemoteException {
		if (serverAPI.getServerUrl().equals(SCOUT_SERVER_0)) {
			serverAPI.setServerUrl(SCOUT_SERVER_1);
		} else {
			serverAPI.setServerUrl(SCOUT_SERVER_0);
		}
	}

	public RThread getRThread() {
		return this;
	}

	public void onTimerExpired(int timerId) {
		// do nothing
	}

	/**
	 * Runs checkPaymentStatus on a new plain thread rather than the HiWay loop, and the returned
	 * status is discarded.
	 */
	public void sendAsyncTranscriptionRequest() {

		new Thread() {
			public void run() {
				try {
					checkPaymentStatus();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		}.start();
	}

	/**
	 * Sends a request with an empty file path and destination plus the stored user hash.
	 * Exceptions are caught here and leave status as "". A non-null status resets the counters, so
	 * each report covers only the period since the last non-null response.
	 */
	protected String checkPaymentStatus() throws IOException {
		String status = "";
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
			String userHash = prefs.getString(ScampClient.userHashKey, "");
			Log.i(TAG, "userHash len: " + userHash.length());
			status = transcribeText2("", userHash, "");
			Log.i(TAG, " statusCode: " + status);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (status != null) {
			resetStats();
		}
		return status;
	}


	public void incStat(StatsEnum stat) {
		stats[stat.ordinal()]++;
		Log.d(TAG, "INC stat " + stat.name() + " val=" + stats[stat.ordinal()]);
	}

	public void setStat(StatsEnum stat, long val) {
		stats[stat.ordinal()] = val;
		Log.d(TAG, "Set stat " + stat.name() + " val=" + stats[stat.ordinal()]);
	}

	/**
	 * Also stores 0 under the "Nl" key in the default preferences.
	 */
	public void resetStats() {
		Log.d(TAG, "resetStats");
		for (int i = 0; i < StatsEnum.MaxStat.ordinal(); i++){
			stats[i] = 0;
		}
		PreferenceManager.getDefaultSharedPreferences(service).edit().putLong("Nl",0L).commit();
	}

	/**
	 * Produces fifteen comma-separated counters followed by the location string, all in brackets.
	 * With all counters at zero and no fix, this gives fifteen 0s followed by ",0,0]".
	 */
	public String getStats() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < StatsEnum.MaxStat.ordinal(); i++){
			if (i == 0) {
				sb.append("" + stats[i]);
			} else {
				sb.append("," + stats[i]);
			}
		}
		if (locationPosition == null || locationPosition.length() == 0) {
			locationPosition = "0,0";
		}
		sb.append("," + locationPosition);
		sb.append("]");

		Log.d(TAG, "getStats: " + sb.toString());
		return sb.toString();
	}

	/**
	 * Skipped until setup is complete. A null status from the current server switches servers and
	 * retries once. Either success stores "paymentStatus". The switched server stays in use for
	 * later checks.
	 */
	protected void doCheckPaymentStatus() {
		if (isInitializationCompleted()) {

			Log.i(TAG, "doCheckPaymentStatus");

			String status;
			try {
				status = checkPaymentStatus();
				Log.i(TAG, "checkPaymentStatus returned status code: " + status);
				if (status == null) {
					throw new IOException();
				} else {
					PreferenceManager.getDefaultSharedPreferences(service).edit().putString("paymentStatus", status).commit();
				}
			} catch (IOException e) {
				Log.e(TAG, "Unable to connect to server - switching to alternate server");
				e.printStackTrace();

				// try the alternate server
				try {
					switchServer();
					status = checkPaymentStatus();
					Log.i(TAG, "checkPaymentStatus returned status code: " + status);
					if (status == null) {
						throw new IOException();
					} else {
						PreferenceManager.getDefaultSharedPreferences(service).edit().putString("paymentStatus", status).commit();
					}
				} catch (IOException e2) {
					Log.e(TAG, "Unable to connect to server - alternate server not responding");
					e2.printStackTrace();
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * return count of messages pending
	 */
	
	public int messageCount() {
		return messages.size();
	}
	
	/**
	 * Performs periodic check that things are okay
	 */
	
	protected void healthCheck() {
		for (EmailAccount e: emailAccounts) {
			e.healthCheck();
		}
		doCheckPendingMessage();
	}
	
	/**
	 * The recheck fires 1000 ms after the window ends, so it sees isIdle false. For example, an
	 * interval of 5000 starts a 6000 ms timer, and 6000 > 5000.
	 */
	public void setIdlePeriod(int interval) {
		idleInterval = interval;
		idleStart = System.currentTimeMillis();
		Log.i(TAG, "Set idle interval to " + interval);
		new DTimer(interval + 1000, this, new Runnable() {
			public void run() {
				doCheckPendingMessage();
			}});
	}
	
	/**
	 * The window is inclusive of its end. Once it has expired, both fields are zeroed, so later
	 * calls return false without a time comparison.
	 */
	public boolean isIdle() {
		boolean idle = false;
		if (idleInterval != 0) {
			idle = System.currentTimeMillis() - idleStart <= idleInterval;
		}
		
		if (!idle) {
			idleInterval = 0;
			idleStart = 0;
		}

		return idle;
	}

	/**
	 * Get Nl value returned by server and store away for stats.
	 */
	
	public void setNL(long numLaunches) {
		setStat(StatsEnum.Nl, numLaunches);
	}
	
	/**
	 * Returns emailAccountsArray (not a copy, use with caution!).
	 */
	
	public List<EmailAccount> getEmailAccountsArray() {
		return emailAccounts;
	}
	
	/**
	 * Populate an entry in the emailAccounts array, optionally resetting its preferences.
	 */
	
	private void populateEmailAccount(int i, boolean reset) {
		SharedPreferences pref = getEmailAccountPreferences(i);
		if (reset) {
			SharedPreferences.Editor e = pref.edit();
			e.clear();
			e.putBoolean("emailEnabled", true);
			e.commit();
		}
		emailAccounts.add(new EmailAccount(this, i, pref));
	}

	/**
	 * Adds a new entry to the emailAccountList
	 */
	
	public int addEmailAccount() {
		// create preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		int emailAccountCounter = pref.getInt("emailAccountCounter", 0);
		Log.d(TAG, "addingEmailAccount. emailaccountCounter = " + emailAccountCounter);
		populateEmailAccount(emailAccountCounter, true);
		pref.edit().putInt("emailAccountCounter", emailAccountCounter+1).commit();
		
		return emailAccountCounter;
	}
	
	/**
	 * Email checking is on for every "what_to_send" value except "sms".
	 */
	public boolean isEmailCheckEnabled() {
		return !PreferenceManager.getDefaultSharedPreferences(service).getString("what_to_send", "both").equals("sms");		
	}
	
	/**
	 * Signal that an emailAccount has been updated, reconnecting it.
	 * @param number can be a particular email account, or -1 for all
	 */
	
	public void notifyEmailAccountUpdated(final int number) {
		// reconnect accounts on a background thread
		new Thread() {
			public void run() {
				for (EmailAccount e: emailAccounts) {
					// wait 100 ms between starting accounts
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						
					}
					if (number == -1) {
						e.reconnect();
					} else {
						if (e.number == number) {
							e.reconnect();
							break;
						}
					}
				}			
			}}.start();
	}

	public int emailAcountsEnabledCounter() {
		int c = 0;
		for (EmailAccount e: emailAccounts) {
			if (e.isEnabled()) {
				c++;
			}
		}
		
		return c;
	}
	/**
	 * Returns the first account whose address matches, ignoring case, or null if none does.
	 */
	public EmailAccount findEmailAccount(String email) {
		EmailAccount ret = null;
		
		for (EmailAccount e: emailAccounts) {
			if (e.getEmailAddress().equalsIgnoreCase(email)) {
				ret = e;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Counts matching addresses ignoring case, so a result above 1 means duplicates.
	 */
	public int countEmailAccount(String email) {
		int ret = 0;
		
		for (EmailAccount e: emailAccounts) {
			if (e.getEmailAddress().equalsIgnoreCase(email)) {
				ret++;
			}
		}
		
		return ret;
	}
	
	/**
	 * The break right after remove is required, because changing the list during the for-each
	 * would break its iterator. Renumbering then keeps account numbers contiguous from 0 so they
	 * match the counter. For example, deleting 1 from accounts 0, 1, 2 leaves 0 and 1 and a
	 * counter of 2. An unmatched position leaves the counter unchanged but still renumbers.
	 */
	public void deleteEmailAccount(int position) {
		Log.d(TAG, "deleteEmailAccount position=" + position);
		
		for (EmailAccount e: emailAccounts) {
			Log.d(TAG, "deleteEmailAccount e.number=" + e.number + " email=" + e.getEmailAddress());
			if (e.number == position) {
				e.halt();
				e.resetPref();
				emailAccounts.remove(e);
	
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
				int emailAccountCounter = pref.getInt("emailAccountCounter", 0);
				pref.edit().putInt("emailAccountCounter", emailAccountCounter-1).commit();
				break;
			}
		}
		int i = 0;
		for (EmailAccount e: emailAccounts) {
			Log.d(TAG, "setNewNumber e.number=" + e.number + " i=" + i + " email=" + e.getEmailAddress());
			e.setNewNumber(i++);
		}
	}
	
	public Date getActiveTimestamp() {
		return activeTimestamp;
	}

	public void setActiveTimestamp(Date activeTimestamp) {
		this.activeTimestamp = activeTimestamp;
	}
	
	/**
	 * A new SVoxApi lookup is made on each call, and its listener is returned.
	 */
	public RecognitionListener getAsrListener() {
		return svox().getAsrListener();
	}
	
}
