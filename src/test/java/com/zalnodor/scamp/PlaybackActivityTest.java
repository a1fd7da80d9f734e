/*
 * Runs the SMS voice dialog end to end under Robolectric. Messages come in through
 * TestHost.receive, the recognizer's answers are queued with say, reply text is supplied with
 * dictate, and everything the app speaks is read back from spoken() as lines starting with "say:
 * ". SmsStore is registered under authority "sms", so the app's inbox query, its read marking and
 * its sent-message insert land in SmsStore's fields for checking. setUp makes HiWay active and
 * opens PlaybackActivity; tearDown first waits until no MessagePlayer thread is left.
 */
package com.zalnodor.scamp;

import static com.zalnodor.scamp.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnodor.hiway.MessagePlayer;
import com.zalnodor.scamp.service.DeviceContextService;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The SMS voice dialog end to end, spoken and through the playback screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

	/** The phone's SMS store (authority "sms"): an inbox of one row, and what the app writes. */
	public static class SmsStore extends ContentProvider {
		/**
		 * Volatile because the provider may be called from a thread other than the test's, while
		 * the test polls these fields.
		 */
		volatile String[] inboxArgs;
		volatile ContentValues marked, sent;
		volatile String markedWhere;

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }

		/**
		 * Records the selection arguments and always answers with the same single row: _id 7,
		 * person 3, thread_id 12. The test expects that _id in the read marking and that thread_id
		 * on the sent row.
		 */
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			inboxArgs = args;
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "person", "thread_id" });
			c.addRow(new Object[] { 7, 3, 12 });
			return c;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			marked = values;
			markedWhere = uri + " " + where;
			return 1;
		}

		public Uri insert(Uri uri, ContentValues values) {
			sent = uri.toString().equals("content://sms/sent") ? values : null;
			return uri;
		}
	}

	private SmsStore sms;
	private ServiceController<DeviceContextService> service;
	private ActivityController<PlaybackActivity> controller;
	private PlaybackActivity screen;

	@Before
	public void setUp() {
		installed();
		sms = Robolectric.setupContentProvider(SmsStore.class, "sms");
		service = startService();
		hiway().setActive(true); // as ScampClient does when launched
		controller = Robolectric.buildActivity(PlaybackActivity.class).setup();
		screen = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// a message still playing would go on into the next test
		until("the message to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MessagePlayer));
		// The screen closes before the service it depends on is destroyed.
		controller.pause().stop().destroy();
		service.destroy();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int count(String s, String part) {
		// The quoted part splits literally, and the -1 limit keeps trailing empty pieces, so
		// pieces minus one is the number of matches; for example "x\nx\n" split on "x\n" gives
		// three pieces, so two matches.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void smsIsReadAndAnsweredByVoice() throws Exception {
		// Queued before the message arrives; the answers are used in this order: listen, then
		// reply, then send.
		say("listen", "reply", "send");
		receive("5551234567", "Running late");
		// "2" on the prompt is part of the countdown before dictation, so by then the body has
		// been read.
		until("the countdown", () -> text(R.id.promptText).equals("2"));
		// The spoken text is passed as the assertion message so a failure shows it.
		assertTrue(spoken(), spoken().contains("say: New text message from 5551234567\nsay: Say: Listen, or Ignore.\nsay: Running late\n"));
		dictate("see you soon");
		until("the reply sent", () -> sms.sent != null);
		assertTrue(spoken().contains("say: Your reply is: see you soon\n"));
		// The shadow SmsManager keeps the parameters of the last multipart send, which here is a
		// single part.
		ShadowSmsManager.TextMultipartParams p = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5551234567", p.getDestinationAddress());
		assertEquals(Arrays.asList("see you soon"), p.getParts());
		// the read inbox row gives the sent one its thread
		assertArrayEquals(new String[] { "5551234567", "Running late" }, sms.inboxArgs);
		// The read and seen marking targets the inbox row by the _id that SmsStore.query returned.
		assertEquals("content://sms/inbox _id='7'", sms.markedWhere);
		assertEquals(1, (int) sms.marked.getAsInteger("read"));
		assertEquals(1, (int) sms.marked.getAsInteger("seen"));
		assertEquals("5551234567", sms.sent.getAsString("address"));
		assertEquals("see you soon", sms.sent.getAsString("body"));
		assertEquals("12", sms.sent.getAsString("thread_id"));
		until("the screen to close", () -> screen.isFinishing());
		assertTrue(spoken().endsWith("say: Text message sent.\n"));
	}

	@Test
	public void ignoreAgainAndCall() throws Exception {
		// Answers for both messages: "ignore" for the first; then "listen", "again", "call" and
		// "yes" for the second.
		say("ignore", "listen", "again", "call", "yes");
		receive("5550001111", "Ignore me");
		receive("5550002222", "Call me back");
		until("the second message", () -> spoken().contains("say: New text message from 5550002222"));
		// Ignoring the first message leaves the screen open for the second one.
		assertFalse("the screen waits for the next message", screen.isFinishing());
		until("the call", () -> {
			// Each poll removes one started intent, and the loop goes on until a CALL intent to
			// the second sender's number shows up.
			Intent i = shadowOf(screen).getNextStartedActivity();
			return i != null && Intent.ACTION_CALL.equals(i.getAction()) && "tel:5550002222".equals(i.getDataString());
		});
		String s = spoken();
		assertTrue(s.contains("say: New text message from 5550001111\n"));
		assertFalse(s.contains("Ignore me"));
		// The body is spoken twice, once for "listen" and once for "again".
		assertEquals(2, count(s, "say: Call me back\n"));
		assertTrue(s.contains("say: Do you really want to call 5550002222 ?\n"));
		until("the screen to close", () -> screen.isFinishing());
	}

	@Test
	public void twoPartSmsIsOneMessage() throws Exception {
		// both parts in one broadcast
		say("listen", "ignore");
		// Parts marked "(1/2)" and "(2/2)" are joined without their markers, so the body spoken is
		// "Hello world".
		receive("5553334444", "(1/2)Hello ", "(2/2)world");
		until("the first body", () -> spoken().contains("say: Hello world\n"));
		until("the first message to end", () -> screen.isFinishing());
		// the second part arrives while the first is being announced
		receive("5556667777", "(1/2)Good ");
		until("the announcement", () -> spoken().contains("say: New text message from 5556667777\n"));
		receive("5556667777", "(2/2)night");
		// The second part completes the message that was already being announced, instead of
		// starting a new one.
		until("the second part", () -> hiway().getCurrentMessage().isComplete());
		say("listen", "ignore");
		until("the second body", () -> spoken().contains("say: Good night\n"));
		// Two announcements in all, one per message and not one per part.
		assertEquals(2, count(spoken(), "say: New text message from"));
		until("the second message to end", () -> hiway().getCurrentMessage().getPlayingState() == CompleteMessage.PlayingState.FINISHED);
		// parts in reverse order, then slashes that are no part marker
		say("listen", "ignore", "listen", "ignore");
		// The parts arrive as (3/3), (2/3), (1/3) and are joined in marker order, giving "one two
		// three".
		receive("5551112222", "(3/3)three", "(2/3)two ", "(1/3)one ");
		// "(y/n)" and "5/6" are not part markers, so this body is spoken unchanged.
		receive("5553334444", "(y/n) dinner on 5/6?");
		until("the third body", () -> spoken().contains("say: one two three\n"));
		until("the fourth body", () -> spoken().contains("say: (y/n) dinner on 5/6?\n"));
	}

	@Test
	public void emailOnlySkipsSms() throws Exception {
		// Setting "what_to_send" to "email" leaves SMS out.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("what_to_send", "email").commit();
		receive("5558889999", "Skip me");
		shadowOf(Looper.getMainLooper()).idle();
		// HiWay takes the SMS, then checks it; the check runs before the second step below
		CountDownLatch checked = new CountDownLatch(1);
		hiway().addRunnableMessage(() -> hiway().addRunnableMessage(checked::countDown));
		// Waits at most ten seconds for the inner step to run; after that HiWay holds no current
		// message, keeps none queued, and nothing has been spoken.
		assertTrue(checked.await(10, TimeUnit.SECONDS));
		assertNull(hiway().getCurrentMessage());
		assertEquals(0, hiway().messageCount());
		assertEquals("", spoken());
	}

	@Test
	public void buttonsDriveTheDialogAndTheScreenShowsIt() throws Exception {
		// Before any message arrives, only the idle buttons are shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.idle_buttons).getVisibility());
		receive("5554445555", "Never read");
		receive("5552223333", "Lunch at noon?");
		until("the listen prompt", () -> text(R.id.promptText).equals("Say: Listen, or Ignore."));
		// The first message is shown first, with the playback buttons, while the second waits.
		assertEquals("5554445555", text(R.id.contactText));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.playback_buttons).getVisibility());
		// Ignoring moves on to the second message without reading out the first one's body.
		screen.findViewById(R.id.button_ignore).performClick();
		until("the next message", () -> text(R.id.contactText).equals("5552223333") && text(R.id.promptText).equals("Say: Listen, or Ignore."));
		assertFalse(spoken().contains("Never read"));
		screen.findViewById(R.id.button_listen).performClick();
		until("the reply prompt", () -> text(R.id.promptText).equals("Say: Reply, Call, Again, or Ignore."));
		assertTrue(spoken().contains("say: Lunch at noon?\n"));
		screen.findViewById(R.id.button_reply).performClick();
		until("the countdown", () -> text(R.id.promptText).equals("2"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.recordLayout).getVisibility());
		// Send stays disabled until a dictated reply has been read back onto the prompt.
		assertFalse(screen.findViewById(R.id.button_send).isEnabled());
		dictate("sure");
		until("the read-back", () -> text(R.id.promptText).equals("sure"));
		assertTrue(screen.findViewById(R.id.button_send).isEnabled());
		// Cancel drops the reply: the screen closes, returns to idle with an empty contact, and
		// nothing reaches the sent box.
		screen.findViewById(R.id.button_cancel).performClick();
		until("the screen to close", () -> screen.isFinishing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.idle_buttons).getVisibility());
		assertEquals("", text(R.id.contactText));
		assertNull(sms.sent);
	}

	@Test
	public void manualModeThenExitStopsTheService() throws Exception {
		Button mode = screen.findViewById(R.id.button_mode);
		assertEquals("Auto", mode.getText().toString());
		mode.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("manual mode", () -> !hiway().isAutoMode());
		assertEquals("Manual", mode.getText().toString());
		screen.findViewById(R.id.button_exit).performClick();
		assertTrue(screen.isFinishing());
		// Exit finishes the screen and stops DeviceContextService.
		assertEquals(DeviceContextService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
	}
}
