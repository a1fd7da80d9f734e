/*
 * Runs GreenMail with IMAPS and SMTP on loopback, writes one email account into preferences, and
 * starts the service and playback screen under Robolectric. Each test turns Hi!Way on with a GPS
 * event, waits for the account to record its baseline UID, sends mail, forces a check, then speaks
 * commands and dictates through TestHost. The first test checks that old mail is skipped, new mail
 * is split at the keep-listening prompt, marked seen and answered over SMTP. The other two change
 * the account after the announcement and check that the failed reply is neither delivered nor told
 * as sent.
 */
package com.zalnodor.hiway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalnodor.scamp.PlaybackActivity;
import com.zalnodor.scamp.TestHost;
import com.zalnodor.scamp.service.DeviceContextService;

import java.util.function.Consumer;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** New mail on the account's server is read aloud, marked seen and answered by voice over SMTP. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

	static final String ME = "driver@hiway.example";
	static final String BOB = "bob@sender.example";
	/**
	 * A field because GreenMailUtil.sendTextEmail needs it to deliver the tests' own mail.
	 */
	static final ServerSetup SMTP = setup(587, "smtp");

	/**
	 * IMAPS listens on 993 because EmailAccount connects to imaps without a port, which uses the
	 * standard one.
	 */
	GreenMail mail = new GreenMail(new ServerSetup[] { setup(993, "imaps"), SMTP });
	GreenMailUser me;
	ServiceController<DeviceContextService> service;
	ActivityController<PlaybackActivity> playback;

	/** A loopback server at its standard port, given time to start on a busy machine. */
	static ServerSetup setup(int port, String protocol) {
		ServerSetup s = new ServerSetup(port, "127.0.0.1", protocol);
		// The timeout is in milliseconds: 30000 is 30 seconds.
		s.setServerStartupTimeout(30000);
		return s;
	}

	@Before
	public void setUp() throws Exception {
		mail.start();
		// Login and address are the same, and the password matches emailPassword written below;
		// Bob gets a mailbox so the reply has somewhere to land.
		me = mail.setUser(ME, ME, "secret");
		mail.setUser(BOB, BOB, "bob");
		TestHost.installed();
		// The counter of 1 goes with the single preferences file emailAccount0 written next.
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putInt("emailAccountCounter", 1).putString("emailLimit", "3").commit();
		TestHost.app().getSharedPreferences("emailAccount0", 0).edit().putBoolean("emailEnabled", true).putString("emailType", "imap")
				.putString("emailServer", "localhost").putString("emailSmtpServer", "localhost")
				.putString("emailUser", ME).putString("emailPassword", "secret").commit();
		service = TestHost.startService();
		// Accounts load in the background, so the test waits for exactly one before building the
		// screen.
		TestHost.until("accounts loaded", () -> TestHost.hiway().getEmailAccountsArray().size() == 1);
		// The screen must exist because HiWay and MessagePlayer post to PlaybackActivity.instance,
		// which also runs the speech recognizer.
		playback = Robolectric.buildActivity(PlaybackActivity.class).setup();
	}

	@After
	public void tearDown() {
		playback.pause().stop().destroy();
		service.destroy();
		mail.stop();
	}

	@Test
	public void newMailIsReadMarkedSeenAndAnsweredByVoice() throws Exception {
		// Sent before the first connect, so its UID is at or below the recorded baseline and it
		// must never be spoken.
		GreenMailUtil.sendTextEmail(ME, BOB, "Old", "Sent before Hi!Way connected", SMTP);
		EmailAccount account = TestHost.hiway().getEmailAccountsArray().get(0);
		SharedPreferences pref = HiWay.getEmailAccountPreferences(0);
		// driving turns Hi!Way on, which connects the account; the first connect only records the newest UID
		TestHost.hiway().pushEventGPS(10f, "0,0");
		TestHost.until("baseline", () -> pref.contains("lastSeenUid"));
		assertEquals(HiWay.ConnectionStatus.CONNECTED, account.getStatus());

		// The display name Bob is what the announcement reads out.
		GreenMailUtil.sendTextEmail(ME, "Bob <" + BOB + ">", "Lunch", "Can we meet at noon tomorrow near the station", SMTP);
		// healthCheck runs on a new thread, so the test polls for the announcement.
		account.healthCheck();
		TestHost.until("announced", () -> TestHost.spoken().contains("New email from Bob. Subject: Lunch"));
		// Index 1 is Lunch; Old is at index 0.
		StoredMessage stored = mail.getManagers().getImapHostManager().getInbox(me).getMessages().get(1);
		// GreenMail marks a message seen even when a read-only folder fetches it; a real server does not
		stored.setFlag(Flags.Flag.SEEN, false);
		// Hear the body, keep listening past the prompt, reply, then send the dictated text.
		TestHost.say("listen", "listen", "reply", "send");
		TestHost.dictate("see you there");
		TestHost.until("reply delivered", () -> mail.getReceivedMessagesForDomain(BOB).length == 1);

		String spoken = TestHost.spoken();
		assertFalse(spoken.contains("Old"));
		// The body was cut after its first three words, with the prompt between the two parts.
		assertTrue(spoken.contains("say: Can we meet \nsay: Would you like to keep listening ? \n"));
		assertTrue(spoken.contains("say: at noon tomorrow near the station\n"));
		assertTrue(spoken.contains("Your reply is: see you there"));
		// The flag was cleared above, so it is set here only if the app set it afterwards.
		assertTrue(stored.isSet(Flags.Flag.SEEN));
		MimeMessage reply = mail.getReceivedMessagesForDomain(BOB)[0];
		assertEquals("Re: Lunch", reply.getSubject());
		assertEquals(ME, reply.getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(reply).startsWith("see you there"));
	}

	@Test
	public void aReplyRefusedBySmtpIsNotAnnouncedAsSent() throws Exception {
		replyFailsAfter(pref -> pref.edit().putString("emailPassword", "wrong").commit());
	}

	@Test
	public void aReplyWhoseAccountIsGoneIsNotAnnouncedAsSent() throws Exception {
		replyFailsAfter(pref -> pref.edit().putString("emailUser", "new@hiway.example").commit());
	}

	/** Bob's mail is announced, the account changes, and the driver's reply fails and is not told as sent. */
	private void replyFailsAfter(Consumer<SharedPreferences> change) throws Exception {
		SharedPreferences pref = HiWay.getEmailAccountPreferences(0);
		TestHost.hiway().pushEventGPS(10f, "0,0");
		TestHost.until("baseline", () -> pref.contains("lastSeenUid"));
		GreenMailUtil.sendTextEmail(ME, BOB, "Lunch", "See you", SMTP);
		TestHost.hiway().getEmailAccountsArray().get(0).healthCheck();
		TestHost.until("announced", () -> TestHost.spoken().contains("Subject: Lunch"));
		// Applied while the message waits for a command, so only the reply sees the changed
		// settings.
		change.accept(pref);
		TestHost.say("listen", "reply", "send");
		TestHost.dictate("see you there");
		// Waits for the message to end rather than for delivery, since no delivery is expected.
		TestHost.until("the message to end", () -> TestHost.hiway().getCurrentMessage() == null);
		assertTrue(TestHost.spoken().contains("Your reply is: see you there"));
		assertFalse(TestHost.spoken().contains("Email sent."));
		assertEquals(0, mail.getReceivedMessagesForDomain(BOB).length);
	}
}
