package com.zalnodor.hiway;

import android.content.SharedPreferences;
import android.util.Log;

import com.zalnodor.scamp.SettingsAccountsActivity;
import com.zalnodor.scamp.service.eventsources.email.LocalMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

/**
 * One email account. Its settings live in the preferences file "emailAccount<number>". While it is
 * enabled, HiWay is active and email checking is on, it keeps a JavaMail store open (imaps or pop3s
 * on the standard port) and hands the mail newer than lastSeenUid to HiWay. The network work runs
 * on its own threads, never on HiWay's.
 */
public class EmailAccount {

	private static final String TAG = "EMAIL";

	private final HiWay hiway;
	public int number;
	private SharedPreferences pref;
	private Store store = null;
	private volatile boolean halted = false;
	private volatile HiWay.ConnectionStatus status = HiWay.ConnectionStatus.DISCONNECTED;
	private volatile String statusStr = "Disconnected";

	public EmailAccount(HiWay hiway, int number, SharedPreferences pref) {
		this.hiway = hiway;
		this.number = number;
		this.pref = pref;
	}

	public boolean isEnabled() {
		return pref.getBoolean("emailEnabled", true);
	}

	public String getEmailAddress() {
		return pref.getString("emailUser", "");
	}

	public String getName() {
		return getEmailAddress();
	}

	public String getEmailSmtpServer() {
		return pref.getString("emailSmtpServer", "");
	}

	public String getEmailPassword() {
		return pref.getString("emailPassword", "");
	}

	public HiWay.ConnectionStatus getStatus() {
		return status;
	}

	public String getStatusStr() {
		return statusStr;
	}

	/**
	 * Closes the connection and opens it again with the current settings.
	 */
	public void reconnect() {
		startCheck(true);
	}

	/**
	 * Called on HiWay's idle tick: looks for new mail, opening a dropped connection again.
	 */
	public void healthCheck() {
		startCheck(false);
	}

	public void halt() {
		halted = true;
		startCheck(true);
	}

	public void resetPref() {
		pref.edit().clear().commit();
	}

	/**
	 * Moves this account's settings to the preferences file of its new number.
	 */
	public void setNewNumber(int n) {
		if (n != number) {
			SharedPreferences p = HiWay.getEmailAccountPreferences(n);
			SharedPreferences.Editor e = p.edit().clear();
			for (Map.Entry<String, ?> en: pref.getAll().entrySet()) {
				Object v = en.getValue();
				if (v instanceof Boolean) e.putBoolean(en.getKey(), (Boolean) v);
				else if (v instanceof Long) e.putLong(en.getKey(), (Long) v);
				else e.putString(en.getKey(), String.valueOf(v));
			}
			e.commit();
			pref.edit().clear().commit();
			pref = p;
			number = n;
		}
	}

	/**
	 * Marks a message seen on the server. POP3 keeps no flags, so only IMAP does anything.
	 */
	public synchronized void notifyEmailSeen(long eid) {
		Log.d(TAG, "notifyEmailSeen " + number + " uid=" + eid);
		try {
			Folder f = store.getFolder("INBOX");
			if (f instanceof UIDFolder) {
				f.open(Folder.READ_WRITE);
				((UIDFolder) f).getMessageByUID(eid).setFlag(Flags.Flag.SEEN, true);
				f.close(false);
			}
		} catch (Exception ex) {
			Log.d(TAG, "notifyEmailSeen failed " + ex);
		}
	}

	private void startCheck(final boolean reopen) {
		new Thread() {
			public void run() {
				check(reopen);
			}}.start();
	}

	private synchronized void check(boolean reopen) {
		boolean on = !halted && isEnabled() && hiway.isActive() && hiway.isEmailCheckEnabled();
		if (reopen || !on) {
			close();
		}
		if (!on && status != HiWay.ConnectionStatus.DISCONNECTED) {
			setStatus(HiWay.ConnectionStatus.DISCONNECTED, "Disconnected");
		}
		if (on) {
			try {
				if (store == null || !store.isConnected()) {
					close();
					setStatus(HiWay.ConnectionStatus.CONNECTING, "Connecting...");
					store = Session.getInstance(new Properties()).getStore(pref.getString("emailType", "imap").contains("pop") ? "pop3s" : "imaps");
					store.connect(pref.getString("emailServer", ""), getEmailAddress(), getEmailPassword());
					setStatus(HiWay.ConnectionStatus.CONNECTED, "Connected");
				}
				fetchNewMail();
			} catch (Exception ex) {
				Log.d(TAG, "account " + number + " error " + ex);
				close();
				setStatus(HiWay.ConnectionStatus.ERROR, ex.getMessage());
			}
		}
	}

	private void close() {
		if (store != null) {
			try {
				store.close();
			} catch (MessagingException ex) {
				Log.d(TAG, "close failed " + ex);
			}
			store = null;
		}
	}

	/**
	 * Walks back from the newest message to the first one at or below lastSeenUid. On the first
	 * connect (no lastSeenUid yet) it only records the newest UID. IMAP gives UIDs; POP3 has only
	 * unordered UIDL strings, so it uses the message number, which grows with new mail as long as
	 * nothing is deleted from the mailbox (this app never deletes).
	 */
	private void fetchNewMail() throws MessagingException, IOException {
		long last = pref.getLong("lastSeenUid", -1);
		long top = Math.max(last, 0);
		List<LocalMessage> list = new ArrayList<LocalMessage>();
		Folder f = store.getFolder("INBOX");
		f.open(Folder.READ_ONLY);
		for (int i = f.getMessageCount(); i > 0; i--) {
			Message m = f.getMessage(i);
			long uid = (f instanceof UIDFolder) ? ((UIDFolder) f).getUID(m) : i;
			if (uid <= last) break;
			top = Math.max(top, uid);
			if (last < 0) break;
			String body = text(m, "text/plain");
			list.add(0, new LocalMessage(uid, m.getFrom()[0].toString(), m.getSubject(), body.length() > 0 ? body : text(m, "text/*")));
		}
		f.close(false);
		Log.d(TAG, "account " + number + " lastSeenUid=" + last + " top=" + top + " new=" + list.size());
		if (top != last) {
			pref.edit().putLong("lastSeenUid", top).commit();
		}
		if (list.size() > 0) {
			hiway.pushEventEmails(getEmailAddress(), list);
		}
	}

	/**
	 * Returns the content of the first non-empty part of the given type, searching multiparts depth
	 * first, or "" when there is none.
	 */
	private static String text(Part p, String type) throws MessagingException, IOException {
		if (p.isMimeType(type)) {
			return p.getContent().toString();
		}
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = text(mp.getBodyPart(i), type);
				if (s.length() > 0) return s;
			}
		}
		return "";
	}

	private void setStatus(HiWay.ConnectionStatus s, String str) {
		Log.d(TAG, "account " + number + " status " + s + " " + str);
		status = s;
		statusStr = str;
		SettingsAccountsActivity a = SettingsAccountsActivity.instance;
		if (a != null) {
			android.os.Message msg = android.os.Message.obtain(a.mainMessageHandler, SettingsAccountsActivity.MSG_UPDATE_STATE);
			msg.getData().putInt("position", number);
			msg.sendToTarget();
		}
	}
}
