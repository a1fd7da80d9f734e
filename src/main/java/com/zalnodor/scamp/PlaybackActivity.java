package com.zalnodor.scamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.CompleteMessage.PlayingState;
import com.zalnodor.scamp.service.DeviceContextService;

/**
 * The screen shown while a message plays: who, what and the state of the current message. Its
 * buttons do what the spoken commands do, and it runs Android's speech recognizer for
 * MessagePlayer.
 */
public class PlaybackActivity extends Activity {
	private static final String TAG = "PLAYBACK";

	/**
	 * Set while the screen exists. HiWay and MessagePlayer post to its handler.
	 */
	public static PlaybackActivity instance = null;
	public static boolean paused = false;

	// The command buttons and what each asks of HiWay.userWants, in the same order.
	private static final int[] BUTTONS = { R.id.button_listen, R.id.button_ignore, R.id.button_reply,
			R.id.button_call, R.id.button_again, R.id.button_send, R.id.button_cancel,
			R.id.button_repeat, R.id.button_new };
	private static final String[] COMMANDS = { "listen", "ignore", "reply", "call", "again",
			"recorder_send", "recorder_cancel", "recorder_verify_repeat", "recorder_new" };

	private SpeechRecognizer recognizer = null;

	/**
	 * 100 Hi!Way turned itself off, 103 refresh, 104 message ended, 105 listen for a command,
	 * 108 listen for a dictated reply, 106 stop listening, 107 cancel listening.
	 */
	public final Handler mainMessageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			Log.d(TAG, "handleMessage " + m.what);
			switch (m.what) {
			case 100:
				new AlertDialog.Builder(PlaybackActivity.this)
					.setMessage(R.string.dialog_message_turned_hiway_off)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
				break;
			case 103:
				refresh();
				break;
			case 104:
				// The screen stays while other messages wait to be played.
				if (hiway().messageCount() == 0) {
					finish();
				}
				break;
			case 105:
			case 108:
				startListening(m.what == 105);
				break;
			case 106:
				if (recognizer != null) recognizer.stopListening();
				break;
			case 107:
				if (recognizer != null) recognizer.cancel();
				break;
			}
		}
	};

	private static HiWay hiway() {
		return DeviceContextService.hiway();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		instance = this;
		// The layout is chosen by orientation at creation time only, as in LoginActivity.
		setContentView(HiWayHelper.isVertical(this) ? R.layout.playback : R.layout.playback_landscape);

		for (int i = 0; i < BUTTONS.length; i++) {
			final String cmd = COMMANDS[i];
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CompleteMessage msg = hiway().getCurrentMessage();
					// At "keep listening?" listen and ignore mean the rest of the body.
					boolean longPrompt = msg != null && msg.getPlayingState() == PlayingState.PROMPT_LONG
							&& (cmd.equals("listen") || cmd.equals("ignore"));
					hiway().userWants(longPrompt ? "long_" + cmd : cmd);
				}
			});
		}
		findViewById(R.id.button_mode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final boolean auto = hiway().isAutoMode();
				new AlertDialog.Builder(PlaybackActivity.this)
					.setTitle(R.string.dialog_mode_title)
					.setMessage(auto ? R.string.dialog_mode_manual_text : R.string.dialog_mode_auto_text)
					.setPositiveButton(auto ? R.string.dialog_mode_manual_yes : R.string.dialog_mode_auto_yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hiway().setAutoMode(!auto, true);
							refresh();
						}
					})
					.setNegativeButton(R.string.dialog_mode_cancel, null).show();
			}
		});
		findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quit();
			}
		});
		findViewById(R.id.button_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(PlaybackActivity.this)
					.setTitle(R.string.info_dlg_title)
					.setMessage(R.string.info_dlg_text)
					.setPositiveButton(R.string.info_dlg_quit, null).show();
			}
		});
	}

	/**
	 * Shows the current message: who, its state as text, and the buttons for that state.
	 */
	private void refresh() {
		CompleteMessage msg = hiway().getCurrentMessage();
		boolean idle = msg == null || msg.getPlayingState() == PlayingState.FINISHED;
		boolean reply = !idle && msg.getPlayingState().compareTo(PlayingState.REPLY_START) >= 0;
		boolean recorded = reply && (msg.getPlayingState() == PlayingState.REPLY_VERIFY
				|| msg.getPlayingState() == PlayingState.REPLY_COMPLETE);
		Log.d(TAG, "refresh " + (idle ? "idle" : msg.getPlayingState()));

		findViewById(R.id.idle_buttons).setVisibility(idle ? View.VISIBLE : View.GONE);
		findViewById(R.id.playback_buttons).setVisibility(!idle && !reply ? View.VISIBLE : View.GONE);
		findViewById(R.id.recordLayout).setVisibility(reply ? View.VISIBLE : View.GONE);
		// Calls go to phone numbers only, and only a recorded reply can be sent or repeated.
		findViewById(R.id.button_call).setEnabled(!idle && !msg.hasEmailSource());
		findViewById(R.id.button_send).setEnabled(recorded);
		findViewById(R.id.button_repeat).setEnabled(recorded);
		((Button) findViewById(R.id.button_mode)).setText(hiway().isAutoMode() ? "Auto" : "Manual");

		((TextView) findViewById(R.id.contactText)).setText(idle ? "" : msg.contactName);
		((TextView) findViewById(R.id.promptText)).setText(idle ? "" : stateText(msg));
		ImageView photo = (ImageView) findViewById(R.id.photoImage);
		if (!idle && msg.contactPhoto != null) {
			photo.setImageBitmap(msg.contactPhoto);
		} else {
			photo.setImageResource(R.drawable.default_head);
		}
	}

	private String stateText(CompleteMessage msg) {
		switch (msg.getPlayingState()) {
		case SAY_SUBJECT:
			return msg.isEmail() ? getString(R.string.dialog_vocal_incoming_email_prefix) + " " + msg.getSubject()
					: getString(R.string.dialog_vocal_incoming_sms_prefix);
		case PROMPT_LISTEN:
			return getString(R.string.dialog_vocal_incoming_suffix);
		case SAY_BODY:
			return msg.hasShortMessage() ? msg.getShortMessage() : msg.getMessage();
		case PROMPT_LONG:
			return "Would you like to keep listening ?";
		case SAY_BODY_LONG:
			return msg.getRemainder();
		case CALL:
			return "Calling " + msg.contactName;
		case PROMPT_REPLY:
			return getString(msg.hasEmailSource() ? R.string.dialog_vocal_reply_or_again_email
					: R.string.dialog_vocal_reply_or_again);
		case REPLY_START:
			return String.valueOf(msg.getCountdownReplyReady());
		case REPLY_RECORDING:
			return "Recording " + (msg.getRecordingPhase() * 10) + "s";
		case TRANSCRIBE:
			return getString(R.string.dialog_message_transcribing);
		case REPLY_VERIFY:
		case REPLY_COMPLETE:
			return msg.getReplyRecordedText();
		case REPLY_FAIL:
			return getString(R.string.dialog_vocal_transcription_fail);
		case REPLY_SEND:
			return msg.getResponseSent() ? getString(msg.isEmail() ? R.string.dialog_vocal_email_sent
					: R.string.dialog_vocal_sms_sent) : "Sending...";
		default:
			return "";
		}
	}

	/**
	 * Starts Android's recognizer; its results go to the SVOX listener MessagePlayer waits on.
	 */
	private void startListening(boolean commandMode) {
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(this);
			recognizer.setRecognitionListener(hiway().getAsrListener());
		}
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		// A command is matched on the first word of up to five results.
		if (commandMode) {
			i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		}
		recognizer.startListening(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.prefs) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the playing message, quits as ScampClient.quit does, and closes the screen.
	 */
	public void quit() {
		Log.d(TAG, "quit");
		hiway().userWants("stop");
		hiway().cancelCurrentMessagePlaying();
		ScampClient.quit(this);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		paused = false;
		refresh();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (recognizer != null) {
			recognizer.destroy();
		}
		// A newer screen may already have replaced this one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
