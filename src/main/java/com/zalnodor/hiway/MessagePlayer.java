/*
 * Drives one incoming SMS or email through a spoken dialog: it names the sender, reads the body,
 * asks by voice whether to listen, reply, call or ignore, then records, transcribes and sends a
 * spoken reply by SMS or SMTP. run() sets up the wake lock, keyguard, audio mutes and a speech
 * session, then loops over the playing state held in msg and calls one handler per state; each
 * handler speaks, listens and sets the next state until FINISHED. userWants(), halt() and a timer
 * task run on other threads and change running, interruptedByUser and the state in msg, so every
 * handler checks interruptedByUser again after each blocking call. The screen is updated by
 * posting message codes to PlaybackActivity's handler or by starting that activity.
 */
package com.zalnodor.hiway;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;

import com.zalnodor.scamp.CompleteMessage;
import com.zalnodor.scamp.PlaybackActivity;
import com.zalnodor.scamp.R;
import com.zalnodor.scamp.ScampClient;
import com.zalnodor.scamp.audio.AudioFileRecorder;
import com.zalnodor.scamp.audio.WaveFileWriter;
import com.zalnodor.scamp.service.DeviceContextService;
import com.zalnodor.scamp.silencedetector.SilenceDetector;
import com.zalnodor.svoxandroid.SVoxApi;
import com.zalnodor.svoxandroid.ScoMediaPlayer;
import com.zalnodor.svoxandroid.SvoxLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This thread runs a single message.
 *
 */
public class MessagePlayer extends Thread {
	/**
	 * Key of the extra that carries the reply body on each SMS-sent broadcast intent built in
	 * sendSMS.
	 */
	public static final String KEY_REPLY_BODY = "reply";

	/**
	 * Chooses between two recording paths: when true, the speech API records and returns text;
	 * when false, a local WAV file is recorded with a silence detector and uploaded through
	 * checkTranscription. Being static, it applies to every player at once.
	 */
	static boolean use_google_transcription = true;

	private static final String TAG = "MPLAY";
	
	/**
	 * Folder under external storage for recorded WAV files; the constructor creates it when
	 * absent.
	 */
	private static final String TMP_DIRECTORY = Environment.getExternalStorageDirectory() + "/tmp/";
	
	Context ctx;
	AudioFileRecorder recorder;

	/**
	 * Cleared by the FINISHED state, by halt() and when no speech instance exists; the state loop,
	 * the session wait and the prompt retries all stop once it is false.
	 */
	boolean running = true;

	/**
	 * Static, so it keeps the path of the previous player's recording; in debug builds
	 * transcribeRecording deletes that file and keeps the current one in its place.
	 */
	static String lastTmpFile = "";
	
	/**
	 * Refreshed in the constructor and on every pass of the state loop; volatile because other
	 * threads may read it.
	 */
	protected volatile long activityTs = 0;

	PowerManager.WakeLock wakeLock;
	Timer timer = null;
	
	/**
	 * Set by userWants, halt and the prompt abort timer from other threads, and reset at the start
	 * of each loop pass; handlers test it after blocking calls so they do not overwrite the state
	 * the interrupting thread chose.
	 */
	private volatile boolean interruptedByUser = false;
	
	/**
	 * This and the next three runnables post a fixed code (105, 108, 106, 107) to
	 * PlaybackActivity's handler and do nothing when no activity instance exists; startAsrFree and
	 * stopAsr go to the speech API during recording, and cancelAsr runs after transcription and
	 * when the loop ends.
	 */
	Runnable startAsr = new Runnable() {
		@Override
		public void run() {
			if (PlaybackActivity.instance != null) {
				Log.d(TAG, "send startAsr to PlaybackActivity");
	  			Message m = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 105);
				PlaybackActivity.instance.mainMessageHandler.sendMessage(m);
			}
		}
	};  
	
	Runnable startAsrFree = new Runnable() {
		@Override
		public void run() {
			if (PlaybackActivity.instance != null) {
				Log.d(TAG, "send startAsr to PlaybackActivity");
	  			Message m = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 108);
				PlaybackActivity.instance.mainMessageHandler.sendMessage(m);
			}
		}
	};  

	Runnable stopAsr = new Runnable() {
		@Override
		public void run() {
			if (PlaybackActivity.instance != null) {
				Log.d(TAG, "send stopAsr to PlaybackActivity");
	  			Message m = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 106);
				PlaybackActivity.instance.mainMessageHandler.sendMessage(m);
			}
		}
	};  
	
	Runnable cancelAsr = new Runnable() {
		@Override
		public void run() {
			if (PlaybackActivity.instance != null) {
				Log.d(TAG, "send stopAsr to PlaybackActivity");
	  			Message m = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 107);
				PlaybackActivity.instance.mainMessageHandler.sendMessage(m);
			}
		}
	};  
	
	  /**
	   * Passed to prompt4_svox as a callback; it turns on prompt mode in msg and shows the
	   * activity, choosing the record helper for reply and transcribe states and the playback
	   * helper otherwise, both of which end in wakeupPlaybackActivity.
	   */
	  Runnable updateAboutVoicePrompt = new Runnable() {
		    @Override
			public void run() {
		    	msg.setPromptMode(true);
		    	switch (msg.getPlayingState()) {
		    	case REPLY_COMPLETE:
		    	case REPLY_FAIL:
		    	case REPLY_RECORDING:
		    	case REPLY_SEND:
		    	case REPLY_VERIFY:
		    	case TRANSCRIBE:
		    		wakeupRecordActivity();
		    		break;
		    	default:
		    		wakeupPlaybackActivity();
		    		break;
				}
		    }
		  };

	CompleteMessage msg;
	/**
	 * Set by the 45-second abort task in getPrompt and cleared at the start of every getPrompt
	 * call.
	 */
	volatile boolean promptAborted = false;
	private volatile boolean recorderReady = false;

	String currentTmpFile = "";
	/**
	 * Cleared by finishRecording from another thread to end the local recording loop.
	 */
	volatile boolean recording = true;
	/**
	 * Set only by finishRecording; after a transcription that needs no verification, true leads to
	 * REPLY_SEND and false to REPLY_COMPLETE.
	 */
	volatile boolean wantToSend = false;
	/**
	 * Transcribed reply text; replyVerify reads it aloud and replySend and sendEmail send it.
	 */
	String recorded_reply = "";

	private AudioManager audioService;

	private ScoMediaPlayer successBeep;

	private ScoMediaPlayer errorBeep;

	/**
	 * Played three times with a one-second delay as the reply countdown; countdownCompleteBeep is
	 * handed to the recorder to mark the start of recording.
	 */
	ScoMediaPlayer countdownBeep;
	ScoMediaPlayer countdownCompleteBeep;

	SharedPreferences preferences;

	/**
	 * Keyguard is disabled while a message plays and re-enabled at the end of run.
	 */
	KeyguardManager.KeyguardLock kgl;
	
	/**
	 * Reads its context from DeviceContextService, so that service must have set it before
	 * construction. The timer is a daemon thread, so it does not keep the process alive, and run
	 * cancels it when the message ends.
	 */
	public MessagePlayer(CompleteMessage msg) {
		activityTs = System.currentTimeMillis();
		this.ctx = DeviceContextService.context;
		this.msg = msg;
		timer = new Timer("MessagePlayer Timers", true);

		// Grab the Audio Service
		audioService = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		successBeep = new ScoMediaPlayer(ctx, R.raw.beep_success_16, R.raw.beep_success_22, SVoxApi.getAudioOutput());

		errorBeep = new ScoMediaPlayer(ctx, R.raw.beep_error_16, R.raw.beep_error_22, SVoxApi.getAudioOutput());

		countdownBeep = new ScoMediaPlayer(ctx, R.raw.beep1_16, R.raw.beep1_22, SVoxApi.getAudioOutput());
		countdownCompleteBeep = new ScoMediaPlayer(ctx, R.raw.beep2_16, R.raw.beep2_22, SVoxApi.getAudioOutput());

		// Create wakelock to keep screen awake
		wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "SCAMP.P");

		File tmp = new File(TMP_DIRECTORY);
		if (!tmp.exists()) {
			tmp.mkdir();
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

	    KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
	    kgl = km.newKeyguardLock("HiWay.player");
	}

	HiWay hiway() {
		return DeviceContextService.hiway();
	}

	/**
	 * Fetches the speech API instance on every call; run treats a null instance as the speech
	 * engine being unavailable.
	 */
	SVoxApi svox() { return SVoxApi.getInstance(DeviceContextService.context,
			ScampClient.isSvoxInstalled());
	}

	@Override
	public void run() {
		// Without a speech instance nothing plays: the activity is woken, running is cleared and
		// the lock tagged 'H' is released.
		if (svox() != null) {

			Log.d(TAG, "start new msg = " + msg.toString());

			// The wake lock turns the screen on bright when acquired; it is acquired only if not
			// already held, so a second acquire does not stack.
			if (!wakeLock.isHeld()) {
				Log.i(TAG, " before wakeLock.acquire()");
				wakeLock.acquire();
			}
			kgl.disableKeyguard();
			
			// Notification sounds are muted only when their volume is above zero. That decision is
			// kept for the end, where a muted stream reads as volume zero, to unmute them again.
			boolean notificationsMuted = audioService.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0;
			if (notificationsMuted) {
				audioService.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
			}
			audioService.setStreamMute(AudioManager.STREAM_MUSIC, false);

			int i = 0;
			
			svox().startSession();
			// Polls every 20 ms while the session is not ready; because ++i is tested first, i
			// runs 1 to 99 and the wait lasts about 2 seconds at most, after which setSession is
			// called either way.
			while (!svox().sessionReady() && running && ++i < 100) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			svox().setSession();
			svox().setActiveGrammar("hiway");

			// Stat value 0 is recorded for this message kind at the start; later code sets 1 on
			// stop or cancel, 2 when a reply is sent and 3 when a new recording is asked for.
			hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 0);

			// Loop while keeping state and no errors.
			loop: while (running) {
				// Each pass runs the handler for the current state; the handler blocks while
				// speaking or listening and sets the next state. An exception from a handler
				// forces FINISHED, so the next pass ends the loop.
				activityTs = System.currentTimeMillis();
				try {
					// An ongoing phone call ends the message at once, without running any handler.
					if (!hiway().isOnCall()) {
						// A stored paymentStatus of "402" forces FINISHED before the switch, so
						// this very pass stops the loop.
						if (preferences.getString("paymentStatus", "").equals("402")) {
							Log.e(TAG, "PAYMENT REQUIRED !!!");
							msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
							wakeupPlaybackActivity();
						}
						Log.d(TAG, "msg state = " + msg.getPlayingState());
						// Cleared before each handler so an interrupt left over from the previous
						// state does not skip the new one; userWants sets it again while the
						// handler blocks.
						interruptedByUser = false;
						switch (msg.getPlayingState()) {
						case SAY_SUBJECT:
							saySubject();
							break;
						case PROMPT_LISTEN:
							promptListen();
							break;
						case SAY_BODY:
							sayBody();
							break;
						case PROMPT_LONG:
							promptBodyLong();
							break;
						case SAY_BODY_LONG:
							sayBodyLong();
							break;
						case CALL:
							stateCall();
							break;
						case PROMPT_REPLY:
							promptReply();
							break;
						case REPLY_START:
							replyStart();
							break;
						case REPLY_RECORDING:
							replyRecording();
							break;
						case TRANSCRIBE:
							transcribeRecording();
							break;
						case REPLY_VERIFY:
							replyVerify();
							break;
						case REPLY_FAIL:
							replyFail();
							break;
						case REPLY_COMPLETE:
							replyComplete();
							break;
						case REPLY_SEND:
							replySend();
							break;
						case FINISHED:
							// Stops the loop; both update helpers end in posting the refresh code
							// 103.
							running = false;
							updatePlaybackActivity();
							updateRecordActivity();
							break;
						default:
							break;
						}
					} else {
						msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
						break loop;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
				}
					
			}
			// Teardown order: cancel recognition, post close code 104, cancel timers, end the
			// speech session, release the wake lock, re-enable the keyguard, unmute notifications,
			// ask hiway to check the next message after 2000 ms, then halt.
			cancelAsr.run();
			
			Log.d(TAG, "About to close PlaybackActivity=" + PlaybackActivity.instance + 
					" msg count=" + hiway().messageCount() +
					" isIdle=" + hiway().isIdle());
			
			if (PlaybackActivity.instance != null) {
					Log.d(TAG, "Send close to PlaybackActivity");
		  			Message m = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 104);
					PlaybackActivity.instance.mainMessageHandler.sendMessage(m);
			} else {
				Log.d(TAG, "Do not close PlaybackActivity");
			}

			// Cancelling the timer drops any pending abort task; a cancelled Timer cannot schedule
			// again, so this player cannot prompt afterwards.
			timer.cancel();
			
			svox().endSession();
			// Release the wakelock
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			kgl.reenableKeyguard();
			
			if (notificationsMuted) {
				audioService.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			}
			
			if (hiway() != null) {
				hiway().pushCheckNextMessage(2000);
			}


			// Called on this thread, so isAlive() is true and halt sets FINISHED again and
			// releases the 'H' lock.
			halt();

			Log.d(TAG, "Completed");

		} else {
			Log.e(TAG, "SVOX not ready !!!");
			wakeupPlaybackActivity();
			running = false;
			SvoxLock.release('H');
		}

	}

	/**
	 * Called from other threads with a command word: it marks the interrupt, stops current speech
	 * or recognition, then sets the state the loop runs next. For example "reply" during SAY_BODY
	 * cuts the speech, sayBody sees the flag and sets nothing, and the next pass runs REPLY_START.
	 * An unknown word only interrupts, so the current state runs again.
	 */
	public void userWants(String cmd) {
		Log.d(TAG, "userWants " + cmd);
		interruptedByUser = true;
		Log.d(TAG, "userWants stop start");
		svox().interruptSvox(msg.getPromptMode());
		Log.d(TAG, "userWants stop ended");

		if (cmd.equalsIgnoreCase("reply")) {
			msg.setPlayingState(CompleteMessage.PlayingState.REPLY_START);
		} else if (cmd.equalsIgnoreCase("recorder_new")) {
			hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 3);
			msg.setPlayingState(CompleteMessage.PlayingState.REPLY_START);
		} else if (cmd.equalsIgnoreCase("long_listen")) {
			msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY_LONG);
		} else if (cmd.equalsIgnoreCase("long_ignore")) {
			msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_REPLY);
		} else if (cmd.equalsIgnoreCase("call")) {
			msg.setPlayingState(CompleteMessage.PlayingState.CALL);
		} else if (cmd.equalsIgnoreCase("stop") || cmd.equalsIgnoreCase("recorder_cancel")) {
			hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 1);
			msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
		} else if (cmd.equalsIgnoreCase("ignore")) {
			// "ignore" counts El/Sl when the reply prompt was active and Ei/Si at any earlier
			// stage.
			if (msg.getPlayingState() == CompleteMessage.PlayingState.PROMPT_REPLY) {
				hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.El : HiWay.StatsEnum.Sl);
			} else {
				hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.Ei : HiWay.StatsEnum.Si);
			}
			msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
		} else if (cmd.equalsIgnoreCase("again")) {
			hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.Ea : HiWay.StatsEnum.Sa);
			msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY);
		} else if (cmd.equalsIgnoreCase("replay") || cmd.equalsIgnoreCase("listen")) {
			msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY);
		} else if (cmd.equalsIgnoreCase("recorder_verify_repeat")) {
			hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.Er : HiWay.StatsEnum.Sr);
			msg.setPlayingState(CompleteMessage.PlayingState.REPLY_VERIFY);
		} else if (cmd.equalsIgnoreCase("recorder_stop_send")) {
			msg.setPlayingState(CompleteMessage.PlayingState.REPLY_VERIFY);
		} else if (cmd.equalsIgnoreCase("recorder_send")) {
			msg.setPlayingState(CompleteMessage.PlayingState.REPLY_SEND);
		} else if (cmd.equalsIgnoreCase("again")) {
			msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY);
		}
		Log.d(TAG, "userWants msg state=" + msg.getPlayingState());
	}

	/**
	 * Activity update activity
	 */
	private void updatePlaybackActivity() {
		if (PlaybackActivity.instance != null) {
			Log.d(TAG, "send refresh to PlaybackActivity");
  			Message m = Message.obtain(PlaybackActivity.instance.mainMessageHandler, 103);
			PlaybackActivity.instance.mainMessageHandler.sendMessage(m);
		}
	}
	
	/**
	 * Starts PlaybackActivity with CLEAR_TOP and NEW_TASK, the latter needed when starting from a
	 * non-activity context, when it is paused or has no instance; otherwise only posts the refresh
	 * code 103.
	 */
	private void wakeupPlaybackActivity() {
		if (PlaybackActivity.paused || PlaybackActivity.instance == null) {
			Log.d(TAG, "wakeup PlaybackActivity");
			Intent i = new Intent(DeviceContextService.context, PlaybackActivity.class);
			i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			DeviceContextService.context.startActivity(i);
		} else {
			updatePlaybackActivity();
		}
	}

	/**
	 * Popup Activity
	 */
	private void updateCountdownPopup() {
		updatePlaybackActivity();
	}

	private void wakeupCountdownPopup() {
		wakeupPlaybackActivity();
	}

	/**
	 * Record Activity update activity
	 */
	private void updateRecordActivity() {
		// The popup and record helpers all delegate to the playback activity, which shows every
		// stage.
		updatePlaybackActivity();
	}

	private void wakeupRecordActivity() {
		wakeupPlaybackActivity();
	}

	/**
	 * Text to speech. SVOX. Wrapper interface(s). The following functions will
	 * encapsulate the usage of SVOX.
	 */

	private void say(String msg) {
		svox().say2(msg);
	}

	/**
	 * Looks up the contact first so contactName is filled before it is spoken; the spoken text is
	 * the prefix, a newline, the name, and ". Subject: " with the subject when it is not null.
	 */
	private void saySubject() {
		Log.d(TAG, "saySubject");
		lookupContact();
		wakeupPlaybackActivity();
		
		String messageSubject = getCurrentMessage().getSubject();
		final String vocalPrefix;
		if (this.getCurrentMessage().isEmail()) {
			vocalPrefix = ctx.getString(R.string.dialog_vocal_incoming_email_prefix);
		} else {
			vocalPrefix = ctx.getString(R.string.dialog_vocal_incoming_sms_prefix);
		}
		String vocalMessage = vocalPrefix + "\n"
				+ msg.contactName + ((messageSubject != null) ? ". Subject: " + messageSubject : "");
		say(vocalMessage);
		// Advances only if the speech ran to its end; after an interrupt the state set by
		// userWants stays.
		if (!interruptedByUser) {
			msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_LISTEN);
		}
	}
	
	
	/**
	 * Speaks vocalMessage unless the playPrompt preference is other than "true", then listens with
	 * only the given grammar rule active, for up to five attempts. Returns the recognized word, or
	 * "" after five failures, an interrupt, the timeout or an exception. A 45-second task aborts
	 * recognition and ends the whole message.
	 */
	private String getPrompt(String grammar, String vocalMessage) {
		String promptResult = null;
		// Since --retrys >= 0 is tested first, attempts run with retrys 4, 3, 2, 1 and 0, which is
		// five tries.
		int retrys = 5;
		promptAborted = false;
		
		// Runs on the timer thread 45 s after scheduling unless cancelled first; it sets FINISHED,
		// so it ends the message and not only this prompt.
		TimerTask abortTimer = new TimerTask() {
			@Override
			public void run() {
				Log.w(TAG,"!!! Abort Recognition !!!");
				promptAborted = true;		
				svox().interruptRecognition(msg.getPromptMode());
				interruptedByUser = true;
				msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
			}
		};
		
	
		if (preferences.getString("playPrompt", "true").equals("true")) {
			say(vocalMessage);
			if (interruptedByUser) {
				return "";
			}
		}
		// Scheduled after the opening prompt has been spoken, so the speaking time does not count
		// toward the 45 s.
		timer.schedule(abortTimer, 45000);
		
		try {
			while (running && --retrys >= 0 && !promptAborted) {
				Log.w(TAG,"Prompt i=" + retrys);
				// Rules are cleared and the single grammar set again before every attempt.
				svox().deactivateAllRules();
				svox().setActiveRule(grammar);
	
				if (interruptedByUser) {
					Log.w(TAG,"Prompt interrupted i=" + retrys);
					promptResult = null;
					break;
				}

				promptResult = svox().prompt4_svox(updateAboutVoicePrompt);
				// Prompt mode, set by updateAboutVoicePrompt during recognition, is cleared after
				// each attempt.
				msg.setPromptMode(false);
	
				if (interruptedByUser || promptAborted) {
					Log.w(TAG,"Prompt aborted i=" + retrys);
					promptResult = null;
					break;
				}

				if (promptResult != null && promptResult.length() != 0) {
					Log.w(TAG,"Prompt succ i=" + retrys);
					// A non-empty result plays the success beep and ends the retries.
					successBeep.playWait();
					break;
				}

				Log.w(TAG,"Prompt failed i=" + retrys);
				errorBeep.playWait();
				// The first failure (retrys 4) plays only the error beep; from the second failure
				// on the prompt is spoken again, so failures at retrys 4 and 3 repeat the prompt
				// once.
				if (retrys < 4) {
					say(vocalMessage);
				}
			}
		} catch (Exception e) {
			Log.w(TAG,"Prompt exception i=" + retrys);
			promptResult = null;
			e.printStackTrace();
		}
		
		// Cancelling stops the abort task if it has not fired yet; abortTimer is assigned once
		// above and is never null here.
		if (abortTimer != null) {
			abortTimer.cancel();
		}

		return (promptResult != null) ? promptResult : "";
	}

	/**
	 * Asks listen or ignore; an empty or other answer sets PROMPT_LISTEN again, so the loop reruns
	 * this prompt with a fresh 45-second timer.
	 */
	private void promptListen() {
		Log.d(TAG, "promptListen");
		wakeupPlaybackActivity();
		
		String vocalMessage = ctx.getResources().getString(R.string.dialog_vocal_incoming_suffix);
		
		if (!interruptedByUser) {
			String result = getPrompt("listen_ignore", vocalMessage);

			if (!interruptedByUser) {
				if (result.equalsIgnoreCase("listen")) {
					msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY);
				} else if (result.equalsIgnoreCase("ignore")) {
					hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.Ei : HiWay.StatsEnum.Si);
					msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
				} else {
					msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_LISTEN);
				}
			}
		}
	}

	/**
	 * Reads the short form when there is one, otherwise the full text, marks the message seen or
	 * read, then goes to PROMPT_LONG when a short form was read and to PROMPT_REPLY otherwise.
	 */
	private void sayBody() {
		Log.d(TAG, "sayBody");
		wakeupPlaybackActivity();
		
		if (!interruptedByUser) {
			if (msg.hasShortMessage()) {
				say(msg.getShortMessage());
				if (interruptedByUser) {
					return;
				}
			} else {
				say(msg.getMessage());
			}
			
			if (!interruptedByUser) {
				if (msg.isEmail()) {
					// The account is found by msg.getOrgEmail(); when none matches, the message is
					// only logged and not marked seen.
					EmailAccount e = hiway().findEmailAccount(msg.getOrgEmail());
					if (e != null) {
						e.notifyEmailSeen(msg.getEmailId());
					} else {
						Log.w(TAG, "cannot find email account !!!");
					}
				} else {
					markCurrentSMSRead();
				}
				if (!interruptedByUser) {
					if (msg.hasShortMessage()) {
						msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_LONG);
					} else {
						msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_REPLY);
					}
				}
			}
		}
	}

	/**
	 * Offers the rest of a long message: "listen" counts Ec and goes to SAY_BODY_LONG, "ignore"
	 * skips to the reply prompt, and any other answer repeats this state.
	 */
	private void promptBodyLong() {
		Log.d(TAG, "sayBodyLong");
		wakeupPlaybackActivity();
		
		if (!interruptedByUser) {
			say("Would you like to keep listening ? ");
			
			if (!interruptedByUser) {
				String result = getPrompt("listen_ignore", "Say: Listen, or Ignore.");

				if (!interruptedByUser) {
					if (result.equalsIgnoreCase("listen")) {
						hiway().incStat(HiWay.StatsEnum.Ec);
						msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY_LONG);
					} else if (result.equalsIgnoreCase("ignore")) {
						msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_REPLY);
					} else {
						msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_LONG);
					}
				}
			}
		}
	}

	/**
	 * Speaks the remainder only when a short form was read before.
	 */
	private void sayBodyLong() {
		Log.d(TAG, "sayBodyLong");
		wakeupPlaybackActivity();
		
		if (!interruptedByUser) {
			if (msg.hasShortMessage()) {
				say(msg.getRemainder());
			}
			if (!interruptedByUser) {
				msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_REPLY);
			}
		}
	}

	/**
	 * Runs the content-provider work on its own thread so the dialog does not wait for it. It
	 * finds the inbox row by address and exact body, stores its thread_id and person on msg for
	 * replySend, and sets read and seen on that row by _id. When no row matches, the exception is
	 * only printed and setReplyValues is not called.
	 */
	public final void markCurrentSMSRead() {
		if (!msg.isEmail()) {
			new Thread() {
				// Get _id, person (contact id), thread_id
				private final String[] projection = { 
						"_id",
						"person",
						"thread_id"
				};
				private final String selection = "address=? AND body=?";
				
				@Override
				public void run() {
					Cursor cursor = null;
					try {
						String[] selectionArgs = { msg.getDisplayOriginatingAddress(),msg.getMessage() };
						cursor = ctx.getContentResolver().query(Uri.parse("content://sms/inbox"), 
								projection, selection, selectionArgs, null);
						
						// Mark it as read
						ContentValues values = new ContentValues(2);
						values.put("read", 1);
						values.put("seen", 1);
				        
						// Record thread id and contact person id
						cursor.moveToFirst();
						// Only the first matching row is used when several share the same address
						// and body.
						msg.setReplyValues(
								cursor.getString(cursor.getColumnIndex("thread_id")),
								cursor.getString(cursor.getColumnIndex("person")));
						// Column 0 is _id because it comes first in the projection.
						ctx.getContentResolver().update(Uri.parse("content://sms/inbox"),
								values,
								"_id='" + cursor.getString(0) + "'", null);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Close cursor, also when no row matched
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}.start();
		}

	}

	/**
	 * Asks reply, again or ignore, plus call for messages without an email source; "call" is
	 * confirmed with a yes/no prompt before the CALL state.
	 */
	private void promptReply() {
		Log.d(TAG, "promptListen");
		wakeupPlaybackActivity();
		
		String vocalMessage;
		if (msg.hasEmailSource()) {
			vocalMessage = ctx.getResources().getString(R.string.dialog_vocal_reply_or_again_email);
		} else {
			vocalMessage = ctx.getResources().getString(R.string.dialog_vocal_reply_or_again);
		}
		if (!interruptedByUser) {
			// Sources with email use a grammar without "call"; for an email, a "call" answer fails
			// the isEmail check below and falls to the last branch, repeating this prompt.
			String result = getPrompt(msg.hasEmailSource() ? "reply_again_ignore" : "reply_call_again_ignore", vocalMessage);

			if (!interruptedByUser) {
				if (result.equalsIgnoreCase("reply")) {
					msg.setPlayingState(CompleteMessage.PlayingState.REPLY_START);
				} else if (result.equalsIgnoreCase("call") && !msg.isEmail()) {
					// Verify wants to call
					say("Do you really want to call " + msg.contactName + " ?");
					if (!interruptedByUser) {
						String confirm = getPrompt("yes_no", "Say: yes, or no");
	
						if (!interruptedByUser) {
							if (confirm.equalsIgnoreCase("yes")) {
								msg.setPlayingState(CompleteMessage.PlayingState.CALL);
							} else {
								msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_REPLY);
							}
						}
					}
				} else if (result.equalsIgnoreCase("again")) {
					hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.Ea : HiWay.StatsEnum.Sa);
					msg.setPlayingState(CompleteMessage.PlayingState.SAY_BODY);
				} else if (result.equalsIgnoreCase("ignore")) {
					hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.El : HiWay.StatsEnum.Sl);
					msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
				} else {
					msg.setPlayingState(CompleteMessage.PlayingState.PROMPT_REPLY);
				}
			}
		}
	}
	
	/**
	 * Start either SMS or Voice email reply process This function displays popup
	 * sequences or invokes voice for appropriate message.
	 */

	final void replyStart() {
		Log.d(TAG, "replyStart");
		wakeupRecordActivity();

		// Counts down 3, 2, 1 with a beep per step, refreshing the activity before each so it can
		// show the count; an interrupt returns mid-count and keeps the state userWants set.
		// Afterwards it sets phase 0, prepares the local recorder and moves to REPLY_RECORDING.
		msg.setCountdownReplyReady(3);
		while (msg.getCountdownReplyReady() > 0) {
			Log.d(TAG, "replyStart counter is " + msg.getCountdownReplyReady());
			if (interruptedByUser) {
				return;
			}
			updatePlaybackActivity();
			// The delay is set again on every pass before playWait.
			countdownBeep.setDelay(1000);
			countdownBeep.playWait();
			msg.setCountdownReplyReady(msg.getCountdownReplyReady() - 1);
		}
		if (!interruptedByUser) {
			msg.setCountdownReplyReady(0);
			wakeupPlaybackActivity();
			
			msg.setRecordingPhase(0);
			wakeupRecordActivity();
			setupRecorder();
			if (!interruptedByUser) {
				msg.setPlayingState(CompleteMessage.PlayingState.REPLY_RECORDING);
			}
		}
	}

	/**
	 * Acts only on the local path: builds a timestamped WAV path, a recorder with a silence
	 * detector and a completion-beep runnable, and resets recording state. A failure to set the
	 * output file is only printed, and recorderReady still becomes true.
	 */
	private final void setupRecorder() {
		if (use_google_transcription == false) {
			recorderReady = false;
			Log.d(TAG, "setupRecorder start");
			// The path is TMP_DIRECTORY plus "hw_", the current milliseconds and ".wav".
			currentTmpFile = TMP_DIRECTORY 
					+ "hw_" + (System.currentTimeMillis())
					+ ".wav";
			recorder = new AudioFileRecorder(
					new SilenceDetector(this), 
					new WaveFileWriter(),
					new Runnable() { @Override
					public void run() {
						countdownCompleteBeep.setDelay(500);	
						  countdownCompleteBeep.playWait(); } });
			recording = true;
			recorded_reply = "";
			try {
				recorder.setOutputFile(currentTmpFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			recorderReady = true;
			Log.d(TAG, "setupRecorder end");
		}
	}

	/**
	 * Ends the local recording loop; saveMessage later decides between sending at once and asking
	 * send, new or cancel.
	 */
	public final void finishRecording(boolean saveMessage) {
		wantToSend = saveMessage;
		recording = false;
	}

	/**
	 * Clears the previous reply, then records. The remote path blocks in startAsrAndWaitForVoice
	 * with the ASR runnables and the completion beep. The local path records until
	 * finishRecording, an interrupt or 30 s, raising the recording phase every 10 s.
	 */
	private void replyRecording() {
		
		Log.d(TAG, "replyRecording recorderReady=" + recorderReady);
		recording = true;
		recorded_reply = "";
		msg.setReplyRecordedText("");
		if (use_google_transcription) {
			// let SVoxApi do the recording and the transcription
			svox().startAsrAndWaitForVoice(startAsrFree, stopAsr, countdownCompleteBeep);
		} else {
			wakeupRecordActivity();
			try {
				Log.d(TAG, "replyRecording start recorderReady=" + recorderReady);
				recorder.start();

				int count = 0;
				long startTime = System.currentTimeMillis();
				msg.setRecordingPhase(count);
				wakeupRecordActivity();
				while (recording && !interruptedByUser) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException ie) {
					}
					long elapsed = System.currentTimeMillis() - startTime;
					// Phase from elapsed time: 12500 ms gives 1, 25000 gives 2, 30000 or more
					// gives 3, which stops the loop; with 250 ms sleeps it may stop up to about
					// 250 ms after 30 s.
					int new_count = (elapsed < 10000) ? 0 : (elapsed < 20000) ? 1 : (elapsed < 30000) ? 2 : 3;
					if (msg.getRecordingPhase() != new_count) {
						msg.setRecordingPhase(new_count);
						wakeupRecordActivity();
					}
	
					if (new_count >= 3) {
						Log.d(TAG, "stop recording - exceeded time");
						break;
					}
				}
				recorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		
			// always cleanup
			recorder.release();
			recorderReady = false;
		}
		// FINISHED or REPLY_START set by an interrupt are kept; any other state, including the
		// REPLY_RECORDING this started in, moves to TRANSCRIBE.
		if ((msg.getPlayingState() != CompleteMessage.PlayingState.FINISHED) && 
				(msg.getPlayingState() != CompleteMessage.PlayingState.REPLY_START))  {
			msg.setPlayingState(CompleteMessage.PlayingState.TRANSCRIBE);
		}
	}

	/**
	 * Gets the reply text by one of two paths, then picks the next state: empty text counts Ne and
	 * goes to REPLY_FAIL; otherwise the text is stored on msg and goes to REPLY_VERIFY when
	 * verification is on, else to REPLY_SEND or REPLY_COMPLETE by wantToSend.
	 */
	private void transcribeRecording() {
		Log.d(TAG, "transcribeRecording");
		wakeupRecordActivity();
		if (use_google_transcription) {
			long transcriptionReqStart = System.currentTimeMillis();
			// Waits up to 20000 ms for the recognition result.
			recorded_reply = svox().waitOnAsrResult(20000);
			cancelAsr.run();
			// The Tr stat gets -1 when no text came back and the elapsed milliseconds otherwise,
			// for example 3400.
			long trtime = -1;
			if ((recorded_reply != null) && (recorded_reply.trim().length() != 0)) {
				trtime = (System.currentTimeMillis() - transcriptionReqStart);
			}
			hiway().setStat(HiWay.StatsEnum.Tr, trtime);
		} else {
			String vocalMessage = ctx.getString(R.string.dialog_message_transcribing);
			if (interruptedByUser) {
				return;
			}
			say(vocalMessage);
			String userHash = preferences.getString(ScampClient.userHashKey,"");
			recorded_reply = checkTranscription(userHash) ;
		}
		Log.i(TAG,"recorded_reply=" + recorded_reply);
		if ((recorded_reply == null) || (recorded_reply.trim().length() == 0)) {
			hiway().incStat(HiWay.StatsEnum.Ne);
			msg.setPlayingState(CompleteMessage.PlayingState.REPLY_FAIL);
		} else {
			msg.setReplyRecordedText(recorded_reply);
			if (needToVerify()) {
				msg.setPlayingState(CompleteMessage.PlayingState.REPLY_VERIFY);
			} else {
				// On the remote path finishRecording is never called here, so wantToSend keeps
				// whatever value it last had, false from the start.
				if (wantToSend) {
					msg.setPlayingState(CompleteMessage.PlayingState.REPLY_SEND);
				} else {
					msg.setPlayingState(CompleteMessage.PlayingState.REPLY_COMPLETE);
				}
			}
		}
		
		if (use_google_transcription) {
			hiway().sendAsyncTranscriptionRequest();
		}
		

		// When the string resource debug is "true", the current WAV is kept and the previous one
		// deleted; otherwise the current file is deleted. Any error here is ignored.
		try {
			if (ctx.getString(R.string.debug).equalsIgnoreCase("true")) {
				if ((lastTmpFile != null) && (lastTmpFile.length() > 0)) (new File(lastTmpFile)).delete();
				lastTmpFile = currentTmpFile;
			} else {
				(new File(currentTmpFile)).delete();
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * A missing email_verify or sms_verify preference counts as "true", so verification is on by
	 * default.
	 */
	final boolean needToVerify() {
		if (msg.isEmail()) {
			return PreferenceManager.getDefaultSharedPreferences(ctx)
					.getString("email_verify", "true").equals("true");
		} else {
			return PreferenceManager.getDefaultSharedPreferences(ctx)
					.getString("sms_verify", "true").equals("true");
		}
	}

	/**
	 * Uploads the local WAV through hiway's transcribeText2; a null result or an exception
	 * triggers one retry after switchServer. Success resets the stats, and Tr always gets the
	 * total time including any retry. Returns null when both attempts fail.
	 */
	private String checkTranscription(String userHash) {
		Log.d(TAG, "checkTranscription" +
				" userHash=" + userHash +
				" msg.getOriginatingAddress()=" + msg.getOriginatingAddress() +
				" currentTmpFile=" + currentTmpFile);
		String status = null;
		long transcriptionReqStart = System.currentTimeMillis();
		try {		
			status = hiway().transcribeText2(currentTmpFile,userHash,msg.getOriginatingAddress());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (status == null) {
			try {
				hiway().switchServer();
				status = hiway().transcribeText2(currentTmpFile,userHash, msg.getOriginatingAddress());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (status != null) {
			hiway().resetStats();
		}
		hiway().setStat(HiWay.StatsEnum.Tr, System.currentTimeMillis() - transcriptionReqStart);
		Log.d(TAG, "checkTranscription done");
		return status;
	}

	
	/**
	 * Reads the transcribed text back, then asks repeat, send, new or cancel; both "repeat" and an
	 * unrecognized answer return to REPLY_VERIFY, but only "repeat" counts Er/Sr.
	 */
	private void replyVerify() {
		Log.d(TAG, "replyVerify");
		wakeupRecordActivity();
		
		String messagePrefix, messagePrompt;
		messagePrefix = ctx.getString(R.string.dialog_vocal_verification_prefix);
		messagePrompt = ctx.getString(R.string.dialog_vocal_verification_suffix);
		// The capacity is only a starting size; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(messagePrefix.length() + recorded_reply.length());
		sb.append(messagePrefix);
		sb.append(" ");
		sb.append(recorded_reply);
		String vocalMessage = sb.toString();

		if (!interruptedByUser) {
			say(vocalMessage);
			
			if (!interruptedByUser) {
				// PROMPT
				String result = getPrompt("repeat_send_new_cancel", messagePrompt);
	
				if (!interruptedByUser) {
					if (result.equalsIgnoreCase("new")) {
						hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 3);
						msg.setPlayingState(CompleteMessage.PlayingState.REPLY_START);
					} else if (result.equalsIgnoreCase("cancel")) {
						hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 1);
						msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
					} else if (result.equalsIgnoreCase("send")) {
						msg.setPlayingState(CompleteMessage.PlayingState.REPLY_SEND);
					} else if (result.equalsIgnoreCase("repeat")) {
						hiway().incStat(msg.isEmail() ? HiWay.StatsEnum.Er : HiWay.StatsEnum.Sr);
						msg.setPlayingState(CompleteMessage.PlayingState.REPLY_VERIFY);
					} else {
						msg.setPlayingState(CompleteMessage.PlayingState.REPLY_VERIFY);
					}
				}
			}
		}
	}

	/**
	 * After an empty transcription, "again" restarts the countdown through REPLY_START, "cancel"
	 * finishes, and anything else repeats this failure prompt.
	 */
	private void replyFail() {
		Log.d(TAG, "replyFail");
		wakeupRecordActivity();
		
		String vocalMessage = ctx.getString(R.string.dialog_vocal_transcription_fail);
		if (!interruptedByUser) {
			say(vocalMessage);
			
			if (!interruptedByUser) {
				String result = getPrompt("cancel_again", " Say again, or cancel");
	
				if (!interruptedByUser) {
					if (result.equalsIgnoreCase("again")) {
						msg.setPlayingState(CompleteMessage.PlayingState.REPLY_START);
					} else if (result.equalsIgnoreCase("cancel")) {
						msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
					} else {
						msg.setPlayingState(CompleteMessage.PlayingState.REPLY_FAIL);
					}
				}
			}
		}
	}

	/**
	 * Reached when verification is off and the reply was not marked to send; unlike the other
	 * prompts, an unrecognized answer finishes the message instead of asking again.
	 */
	private void replyComplete() {
		Log.d(TAG, "replyComplete");
		wakeupRecordActivity();
		
		String vocalMessage = ctx.getString(R.string.dialog_vocal_sms_recorded);
		
		if (!interruptedByUser) {
			String result = getPrompt("send_new_cancel", vocalMessage);
		
			if (!interruptedByUser) {
				if (result.equalsIgnoreCase("new")) {
					hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 3);
					msg.setPlayingState(CompleteMessage.PlayingState.REPLY_START);
				} else if (result.equalsIgnoreCase("cancel")) {
					msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
				} else if (result.equalsIgnoreCase("send")) {
					msg.setPlayingState(CompleteMessage.PlayingState.REPLY_SEND);
				} else {
					msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
				}
			}
		}
	}

	/**
	 * Sends by email or SMS and, for SMS, inserts a copy into the sent box using the reply values
	 * from markCurrentSMSRead. A failed send is printed, skips the spoken confirmation and stat 2,
	 * and the message still finishes with responseSent false.
	 */
	private void replySend() {
		Log.d(TAG, "replySend");
		// Cleared first, so the activity shows the reply as unsent until sending has succeeded.
		msg.setResponseSent(false);
		wakeupRecordActivity();
	
		try {
			if (msg.isEmail()) {
				sendEmail();
			} else {
				sendSMS(ctx,SmsManager.getDefault(),recorded_reply,msg.getOriginatingAddress(),msg.getDisplayOriginatingAddress());
				ctx.getContentResolver().insert(Uri.parse("content://sms/sent"),
						getCurrentMessage().getReplyValues());
			}
			String vocalMessage = ctx.getString(getCurrentMessage().isEmail() ? 
					R.string.dialog_vocal_email_sent
					: R.string.dialog_vocal_sms_sent);
	
			hiway().setStat(msg.isEmail() ? HiWay.StatsEnum.Es : HiWay.StatsEnum.Ss, 2);
			msg.setResponseSent(true);
			wakeupRecordActivity();
	
			// Returning here keeps the state chosen by userWants instead of setting FINISHED
			// below.
			if (interruptedByUser) {
				return;
			}
	        say(vocalMessage);
	
	        if (interruptedByUser) {
	        	return;
	        }

			// Wait a little bit
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}

		msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);	
		wakeupRecordActivity();
	}
	
	/**
	 * Speaks the name, counts Sc and starts ACTION_CALL to the displayed address, which needs the
	 * call-phone permission. An interrupt returns before the idle period and FINISHED are set; an
	 * exception is printed and the message still finishes.
	 */
	private void stateCall() {
		Log.d(TAG, "stateCall");
		wakeupPlaybackActivity();
		
		try {
			if (interruptedByUser) {
				return;
			}
			say("Calling " + msg.contactName);
			
			if (interruptedByUser) {
				return;
			}
			
			hiway().incStat(HiWay.StatsEnum.Sc);
			Intent callIntent = new Intent(Intent.ACTION_CALL);

			callIntent.setData(Uri.parse("tel:" + msg.getDisplayOriginatingAddress()));
			// With an activity present the call is started from it with flags that keep it out of
			// history; otherwise the service context needs NEW_TASK.
			if (PlaybackActivity.instance != null) {
		        callIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		        callIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		        callIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
		        callIntent.addFlags( Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		        callIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
				PlaybackActivity.instance.startActivity(callIntent);
			} else {
		        callIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(callIntent);
			}
			
			if (interruptedByUser) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hiway().setIdlePeriod(10000);
		msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
	}
	
	/**
	 * Send an SMS message
	 * 
	 * @param ctx
	 *            - application context
	 * @param smsManager
	 *            - instance of SMSManager
	 * @param body
	 *            - body of text message
	 * @param destination
	 *            - destination address
	 * @param displayDestination
	 *            - destination address for display
	 */
	// Note: displayDestination is for formatted display of SMS address
	final void sendSMS(Context ctx, SmsManager smsManager,
			String body, String destination, String displayDestination) {

		if (displayDestination.contains("@")) {
					StringBuilder newReply = new StringBuilder(body.length()+1+body.length()) ;
					newReply.append(displayDestination);
					newReply.append(' ');
					newReply.append(body);
					body = newReply.toString() ;
		}

		// divideMessage splits the text into parts that each fit one SMS.
		ArrayList<String> parts = smsManager.divideMessage(body);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(
				parts.size());

		// One sent intent per part, built from the last part down and inserted at index 0 so the
		// list ends in part order; with 3 parts i runs 2, 1, 0 and the list becomes [pi0, pi1,
		// pi2]. The part index is the request code, which keeps the intents distinct.
		for (int i = parts.size() -1; i >=0 ; i -= 1) {
			// Pending Intent for the MessageBroadcast Reciever
			Intent sentMessageBroadcastIntent = new Intent(
					"com.zalnodor.scamp.SMS_SENT");
			// Each part's intent carries the whole body, not only that part's text.
			sentMessageBroadcastIntent.putExtra(KEY_REPLY_BODY, body);

			// FLAG_CANCEL_CURRENT drops an earlier intent with the same request code, so extras
			// from a previous reply are not reused.
			PendingIntent pi = PendingIntent.getBroadcast(ctx, i,
					sentMessageBroadcastIntent,
					PendingIntent.FLAG_CANCEL_CURRENT
							| PendingIntent.FLAG_UPDATE_CURRENT);
			sentIntents.add(0,pi);
		}
		

		// Send with PendingIntent
		smsManager.sendMultipartTextMessage(destination, null, parts,
                    sentIntents, null);

	}

	/**
	 * Builds an SMTP session for the account matching msg.getOrgEmail(), on port 587 with STARTTLS
	 * and authentication, and sends the reply text plus a signature to the original sender with
	 * "Re: " and the original subject.
	 */
	final void sendEmail() throws MessagingException {
		Log.i(TAG, "SENDING AN EMAIL!!!");

		Properties propertiesMap = new Properties();

		EmailAccount ea = hiway().findEmailAccount(msg.getOrgEmail());
		// Without a matching account nothing is sent, and the failure goes to the caller.
		if (ea == null) {
			Log.i(TAG, "SENDING AN EMAIL!!! Cannot find email account for " + msg.getOrgEmail());
			throw new MessagingException("Cannot find email account for " + msg.getOrgEmail());
		} else {
			propertiesMap.setProperty("mail.transport.protocol", "smtp");
			propertiesMap.setProperty("mail.host", ea.getEmailSmtpServer());
			propertiesMap.setProperty("mail.user", ea.getEmailAddress());
			propertiesMap.setProperty("mail.password", ea.getEmailPassword());
			propertiesMap.setProperty("mail.smtp.starttls.enable", "true");
			propertiesMap.setProperty("mail.smtp.auth", "true");
			propertiesMap.setProperty("mail.smtp.port", "587");
			propertiesMap.setProperty("mail.smtp.socketFactory.port", "587");
			propertiesMap
					.setProperty("mail.smtp.socketFactory.fallback", "false");
			propertiesMap.setProperty("mail.smtp.quitwait", "false");

			Log.e(TAG, propertiesMap.getProperty("mail.host"));
			Log.e(TAG, propertiesMap.getProperty("mail.user"));

			try {
				// prepare message
				Address to_address = new InternetAddress(
						msg.getOriginatingAddress());
				Address from_address = new InternetAddress(
						ea.getEmailAddress());

				// create session account added
				Authenticator smtpAuthenticator = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// Supplies the account's address and password when the session
						// authenticates.
						return new PasswordAuthentication(ea.getEmailAddress(), ea.getEmailPassword());
					}
				};

				// getInstance creates a new session for each send rather than using the shared
				// default session.
				Session mailSession = Session.getInstance(propertiesMap,
						smtpAuthenticator);

				Transport transport = mailSession.getTransport();

				String signature = "\n\nSent via Hi!Way";

				MimeMessage message = new MimeMessage(mailSession);
				message.setSubject("Re: " + msg.getSubject());
				message.setContent(recorded_reply + signature, "text/plain");
				message.addRecipient(javax.mail.Message.RecipientType.TO,
						to_address);
				message.setFrom(from_address);

				// Connects to mail.host from the properties, using the authenticator above.
				transport.connect();

				// Send the email
				try {
					transport.sendMessage(message, new Address[] { to_address });
				} finally {
					// The transport is closed whether or not sending throws.
					transport.close();
				}
			} catch (Exception e) {
				// Printed and thrown on, so the caller does not count the reply as sent.
				e.printStackTrace();
				throw e;
			}
		}
	}

	private CompleteMessage getCurrentMessage() {
		return msg;
	}

	/**
	 * Sets contactName and contactPhoto: the default name is the display address, which is looked
	 * up in contacts by email filter for email sources and by phone lookup otherwise. A hit
	 * replaces the name and loads the photo blob by its PHOTO_ID. An email with no hit uses the
	 * display-name part of an address written as Name <address>.
	 */
	private final void lookupContact() {
		msg.contactName = msg.getDisplayOriginatingAddress();
		msg.contactPhoto = null;
		Uri personUri = null;
		Cursor cur = null;
		if (msg.hasEmailSource()) {
			personUri = Uri.withAppendedPath(
					ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
					Uri.encode(msg.contactName));
			cur = ctx.getContentResolver()
					.query(personUri,
							new String[] { ContactsContract.Data.DISPLAY_NAME, 
							ContactsContract.Contacts.PHOTO_ID }, null, null, null);
		} else {
			personUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(msg.contactName));
			cur = ctx.getContentResolver()
					.query(
							personUri,
							new String[] {	ContactsContract.Data.DISPLAY_NAME,
											ContactsContract.Contacts.PHOTO_ID }, null, null, null);
		}
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			msg.contactName = cur.getString(0);
			long photo_id = cur.getLong(1);

			// find photo blob
			Cursor photoCur = ctx.getContentResolver()
					.query(
							ContactsContract.Data.CONTENT_URI, 
							new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, 
							ContactsContract.Data._ID + "=?", 
							new String[] { Long.toString(photo_id) }, 
							null);
			if (photoCur.getCount() > 0) {
				photoCur.moveToFirst();
				byte[] bm = photoCur.getBlob(0);
				msg.contactPhoto = BitmapFactory.decodeByteArray(bm, 0, bm.length);
			}
			photoCur.close();
		} else if (msg.isEmail()) {
			try {
				InternetAddress addr = new InternetAddress(msg.contactName);
				msg.contactName = addr.getPersonal();
			} catch (AddressException e) {
				e.printStackTrace();
			}
		}

		// getPersonal gives null for an address with no display name, so the display address is
		// put back.
		if (msg.contactName == null) msg.contactName = msg.getDisplayOriginatingAddress();
		if (cur != null) cur.close();
	}

	public boolean isRunning() { return running; }

	/**
	 * May run on other threads or at the end of run; while the thread is alive it stops the loop,
	 * marks the interrupt, finishes the message, stops speech and releases the 'H' lock. Once the
	 * thread has ended it does nothing.
	 */
	public void halt() {
		if (this.isAlive()) {
			Log.i(TAG, "halt");
			running = false;

			interruptedByUser = true;
	
			if (msg != null) {
				msg.setPlayingState(CompleteMessage.PlayingState.FINISHED);
			}
	
			if (svox() != null) {
				svox().stop();
			}
			SvoxLock.release('H');
		}
	}

}
