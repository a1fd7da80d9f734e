/*
 * Tests the email account list and edit screens against HiWay's account list and the per-account
 * SharedPreferences. start() writes numbered files "emailAccount0", "emailAccount1" and so on,
 * plus the counter, before starting the service, then waits until HiWay has loaded them. Each test
 * then opens SettingsAccountsActivity or SettingsEmailActivity, drives clicks and preference
 * edits, and checks both the list rows and the stored preferences. One test runs GreenMail as an
 * IMAPS server to provoke a login failure. The last test checks that the device's "com.google"
 * accounts are imported on the first launch and not on a later one.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalnodor.hiway.EmailAccount;
import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.service.DeviceContextService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The email accounts list and account edit screens, and the first start's import of the device's accounts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountsActivityTest {

	/**
	 * Each field stays null unless a test uses it, and tearDown skips the null ones.
	 */
	ServiceController<DeviceContextService> service;
	ActivityController<?> screen;
	GreenMail mail;

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		if (service != null) service.destroy();
		if (mail != null) mail.stop();
	}

	/** Accounts 0.. with these settings, then the service with HiWay's accounts loaded. */
	private List<EmailAccount> start(String[]... accounts) throws Exception {
		TestHost.installed();
		// registration stores the address as "email"
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("email", "driver@hiway.example")
				.putInt("emailAccountCounter", accounts.length).commit();
		for (int i = 0; i < accounts.length; i++) {
			// Each entry is {"on" or "off", user, password}; every account is IMAP with both
			// servers on localhost.
			TestHost.app().getSharedPreferences("emailAccount" + i, 0).edit().putBoolean("emailEnabled", accounts[i][0].equals("on"))
					.putString("emailType", "imap").putString("emailServer", "localhost").putString("emailSmtpServer", "localhost")
					.putString("emailUser", accounts[i][1]).putString("emailPassword", accounts[i][2]).commit();
		}
		service = TestHost.startService();
		// With no accounts given, HiWay still ends up with one entry, so the wait is for max(1,
		// n); start() with no arguments waits for size 1.
		TestHost.until("accounts loaded", () -> TestHost.hiway().getEmailAccountsArray().size() == Math.max(1, accounts.length));
		return TestHost.hiway().getEmailAccountsArray();
	}

	private ListView openList() {
		screen = Robolectric.buildActivity(SettingsAccountsActivity.class).setup();
		return (ListView) ((SettingsAccountsActivity) screen.get()).findViewById(R.id.accountsListView);
	}

	private String row(ListView list, int position, int id) {
		// getChildAt counts laid-out children, so it matches the position only while the list
		// shows its rows from the top.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private String lastWarning() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addedAccountIsEditedWithProviderServersWarningsAndMaskedPassword() throws Exception {
		start(new String[] { "on", "first@hiway.example", "pw" });
		openList();
		((SettingsAccountsActivity) screen.get()).findViewById(R.id.btnAddAccount).performClick();
		// Adding an account creates number 1 in HiWay and starts the edit screen; its intent is
		// taken from the application's started activities.
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(1, TestHost.hiway().getEmailAccountsArray().get(1).number);
		// The list screen is destroyed before the edit screen is built from that intent.
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(SettingsEmailActivity.class, edit).setup();
		SettingsEmailActivity account = (SettingsEmailActivity) screen.get();
		SharedPreferences pref = HiWay.getEmailAccountPreferences(1);

		((EditTextPreference) account.findPreference("emailUser")).setText("me@yahoo.com");
		// Entering the user fills in the IMAP server summary and stores the SMTP server, both
		// derived from the address's domain.
		assertEquals("imap.mail.yahoo.com", account.findPreference("emailServer").getSummary());
		assertEquals("smtp.mail.yahoo.com", pref.getString("emailSmtpServer", ""));

		((EditTextPreference) account.findPreference("emailUser")).setText("not an address");
		assertEquals(account.getString(R.string.dialog_error_invalid_email), lastWarning());

		((EditTextPreference) account.findPreference("emailUser")).setText("FIRST@hiway.example");
		// The duplicate check ignores case, and after these rejected entries the stored user is
		// empty.
		assertTrue(lastWarning().startsWith("Account with FIRST@hiway.example email exists already"));
		assertEquals("", pref.getString("emailUser", null));

		((EditTextPreference) account.findPreference("emailUser")).setText("me@gmail.com");
		((ListPreference) account.findPreference("emailType")).setValue("pop3");
		// Switching the type to pop3 with the address typed just before brings up the invalid
		// POP/IMAP warning.
		assertEquals(account.getString(R.string.dialog_error_invalid_popimap), lastWarning());

		((EditTextPreference) account.findPreference("emailPassword")).setText("secret");
		// The password's summary is shown masked instead of the text that was entered.
		assertEquals(" ******", account.findPreference("emailPassword").getSummary());
	}

	@Test
	public void settingsScreensOpenAndCloseBeforeTheServiceRuns() throws Exception {
		TestHost.installed();
		// The app is installed but no service has started, so HiWay does not exist yet.
		assertNull(TestHost.hiway());
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		screen.pause().stop().destroy();

		ListView list = openList();
		assertEquals(0, list.getCount());
		((SettingsAccountsActivity) screen.get()).findViewById(R.id.btnAddAccount).performClick();
		// With no HiWay, the list is empty and the add button starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		screen.pause().stop().destroy();

		// Extras naming account 0 open its edit screen directly, and the domain still fills the
		// server summary.
		Intent edit = new Intent().putExtra("emailAccountName", "emailAccount0").putExtra("emailAccountNumber", 0);
		screen = Robolectric.buildActivity(SettingsEmailActivity.class, edit).setup();
		SettingsEmailActivity account = (SettingsEmailActivity) screen.get();
		((EditTextPreference) account.findPreference("emailUser")).setText("me@yahoo.com");
		assertEquals("imap.mail.yahoo.com", account.findPreference("emailServer").getSummary());
	}

	@Test
	public void deletingTheMiddleAccountAfterItsEditScreensRenumbersTheRest() throws Exception {
		List<EmailAccount> accounts = start(new String[] { "on", "a@hiway.example", "" }, new String[] { "on", "b@hiway.example", "" },
				new String[] { "off", "c@hiway.example", "" });
		List<ActivityController<SettingsEmailActivity>> edited = new ArrayList<>();
		// Each round opens the list, clicks row i, destroys the list, and opens that row's edit
		// screen to set password "p" plus i.
		for (int i = 0; i < 3; i++) {
			ListView list = openList();
			list.getOnItemClickListener().onItemClick(list, list.getChildAt(i), i, 0);
			screen.pause().stop().destroy();
			edited.add(Robolectric.buildActivity(SettingsEmailActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup());
			((EditTextPreference) edited.get(i).get().findPreference("emailPassword")).setText("p" + i);
			edited.get(i).pause().stop().destroy();
		}
		ListView list = openList();
		// A long click on the middle row asks whether to delete that account.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		assertEquals("Do you want to delete b@hiway.example email account ?", lastWarning());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmation's work is posted, so the looper is drained before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, list.getChildCount());
		assertEquals("a@hiway.example", row(list, 0, R.id.label));
		assertEquals("c@hiway.example", row(list, 1, R.id.label));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(TestHost.app()).getInt("emailAccountCounter", 0));
		for (int i = 0; i < 2; i++) {
			// accounts is the list HiWay returned at start, so it shows the renumbering: the
			// remaining two accounts are now 0 and 1.
			assertEquals(i, accounts.get(i).number);
		}
		SharedPreferences c = HiWay.getEmailAccountPreferences(1);
		// The third account moved into slot 1 with its password, user and disabled state, and file
		// 2 was emptied.
		assertEquals("p2", c.getString("emailPassword", ""));
		assertEquals("c@hiway.example", c.getString("emailUser", ""));
		assertFalse(c.getBoolean("emailEnabled", true));
		assertTrue(HiWay.getEmailAccountPreferences(2).getAll().isEmpty());
	}

	@Test
	public void wrongPasswordShowsErrorWithReasonAndDisabledAccountStaysOff() throws Exception {
		ServerSetup imaps = new ServerSetup(993, "127.0.0.1", "imaps");
		imaps.setServerStartupTimeout(30000);
		mail = new GreenMail(imaps);
		mail.start();
		mail.setUser("me@hiway.example", "me@hiway.example", "right");
		// Account 0 is disabled with the right password, and account 1 is enabled with the wrong
		// one.
		List<EmailAccount> accounts = start(new String[] { "off", "me@hiway.example", "right" }, new String[] { "on", "me@hiway.example", "wrong" });
		ListView list = openList();
		// HiWay is made active after the list opens, and the test waits for account 1 to reach
		// ERROR.
		TestHost.hiway().setActive(true);
		TestHost.until("error", () -> accounts.get(1).getStatus() == HiWay.ConnectionStatus.ERROR);

		assertTrue(row(list, 1, R.id.desc).contains("Invalid login/password"));
		// The failing row shows the "process" icon, while the disabled account stays DISCONNECTED
		// with the "disabled" icon.
		assertEquals(R.drawable.process, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(HiWay.ConnectionStatus.DISCONNECTED, accounts.get(0).getStatus());
		assertEquals(R.drawable.disabled, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstStartImportsTheDevicesGoogleAccountsOnce() throws Exception {
		// With no accounts, HiWay holds one entry before the launch.
		start();
		AccountManager am = AccountManager.get(TestHost.app());
		shadowOf(am).addAccount(new Account("pat@gmail.com", "com.google"));
		shadowOf(am).addAccount(new Account("sam@yahoo.com", "com.google"));
		// Only accounts of type "com.google" are imported; both such accounts join the one
		// existing entry, which makes three, and the other type is skipped.
		shadowOf(am).addAccount(new Account("other@hiway.example", "com.example"));
		screen = Robolectric.buildActivity(ScampClient.class).setup();
		HiWay hiway = TestHost.hiway();
		assertEquals(3, hiway.getEmailAccountsArray().size());
		assertEquals(1, hiway.findEmailAccount("pat@gmail.com").number);
		// The imported accounts get server settings derived from their address domains.
		assertEquals("imap.gmail.com", HiWay.getEmailAccountPreferences(1).getString("emailServer", ""));
		assertEquals("smtp.mail.yahoo.com", HiWay.getEmailAccountPreferences(2).getString("emailSmtpServer", ""));
		assertEquals(3, hiway.getEmailAccountCounter());

		screen.pause().stop().destroy();
		// An account added before a later launch is not imported, and the count stays at three.
		shadowOf(am).addAccount(new Account("later@gmail.com", "com.google"));
		screen = Robolectric.buildActivity(ScampClient.class).setup();
		assertEquals(3, hiway.getEmailAccountsArray().size());
		assertNull(hiway.findEmailAccount("later@gmail.com"));
	}
}
