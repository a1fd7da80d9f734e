/*
 * Launches ScampClient with firstTimeShowTutorial set true, then checks the EULA dialog's two
 * buttons and the tutorial. OK stores "eula_" plus the build number and starts LoginActivity.
 * Cancel finishes the launcher and leaves that flag unset. The tutorial test finds the
 * TutorialDialog among the shown dialogs, pages it to both ends, closes it, and reopens it from
 * the launcher's button.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** First start: the EULA, then the login screen; the tutorial and its controls. */
@RunWith(RobolectricTestRunner.class)
public class ScampClientStartTest {

	/**
	 * Set only by launch(), which every test calls before tearDown uses it.
	 */
	ActivityController<ScampClient> launcher;

	@After
	public void tearDown() {
		launcher.pause().stop().destroy();
	}

	private ScampClient launch() {
		// Set through ReflectionHelpers before setup, so this launch opens the tutorial.
		ReflectionHelpers.setStaticField(ScampClient.class, "firstTimeShowTutorial", true);
		launcher = Robolectric.buildActivity(ScampClient.class).setup();
		return launcher.get();
	}

	@Test
	public void eulaOkRecordsAcceptanceAndGoesOnToLogin() {
		ScampClient client = launch();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hi!Way", shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's work is posted, so the looper is drained before the preference and the next
		// activity are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(PreferenceManager.getDefaultSharedPreferences(client).getBoolean("eula_" + client.getString(R.string.build_number), false));
		Intent next = shadowOf(client).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void eulaCancelClosesTheApp() {
		ScampClient client = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(client.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(client).getBoolean("eula_" + client.getString(R.string.build_number), false));
	}

	@Test
	public void tutorialOpensOnFirstStartAndPages() {
		ScampClient client = launch();
		Dialog tutorial = null;
		// If several tutorial dialogs have been shown, the last one in the list is kept.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof TutorialDialog) {
				tutorial = d;
			}
		}
		assertNotNull(tutorial);
		TextView counter = tutorial.findViewById(R.id.pageCounter);
		assertEquals("1/17", counter.getText().toString());
		assertFalse(tutorial.findViewById(R.id.buttonPrev).isEnabled());
		// Twenty clicks is more than the sixteen needed to reach page 17, so Next has to stop at
		// the last page and not wrap around.
		for (int i = 0; i < 20; i++) {
			tutorial.findViewById(R.id.buttonNext).performClick();
		}
		assertEquals("17/17", counter.getText().toString());
		assertFalse(tutorial.findViewById(R.id.buttonNext).isEnabled());
		tutorial.findViewById(R.id.buttonPrev).performClick();
		assertEquals("16/17", counter.getText().toString());
		// Exit hides the dialog without finishing the launcher.
		tutorial.findViewById(R.id.buttonExit).performClick();
		assertFalse(tutorial.isShowing());

		// the tutorial button opens it again, on the first slide
		client.findViewById(R.id.tutButton).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof TutorialDialog && again.isShowing());
		// The reopened tutorial starts on page 1 again, not on page 16 where the first one was
		// closed.
		assertEquals("1/17", ((TextView) again.findViewById(R.id.pageCounter)).getText().toString());
	}
}
