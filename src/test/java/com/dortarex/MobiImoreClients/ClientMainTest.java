/*
 * Checks ActivityMain: its three tabs and the radio buttons that switch them, the stored count of
 * how often it opened, and the exit question on Back. tap clicks a radio button, idles the main
 * looper, and returns the class of the activity now shown in the current tab. Confirming the exit
 * also removes the image folder on external storage.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityMobiShield;
import com.dortarex.MobiImoreClients.NetTraffic.ActivityNetTraffic;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** C4: ActivityMain's three tabs, switched by the radio buttons; the open counter; Back asks before leaving. */
@RunWith(AppTestRunner.class)
public class ClientMainTest {
	private static ActivityMain open() {
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	/**
	 * Idles first so the tab switch has finished before the current activity is read.
	 */
	private static Class<?> tap(ActivityMain main, int radio) {
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getLocalActivityManager().getCurrentActivity().getClass();
	}

	@Test
	public void radioButtonsSwitchTabs() {
		ActivityMain main = open();
		// The home tab is shown on opening.
		assertEquals(ActivityHome.class, main.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(ActivityNetTraffic.class, tap(main, R.id.radioSettings));
		assertEquals(ActivityMobiShield.class, tap(main, R.id.radioSysMng));
		assertEquals(ActivityHome.class, tap(main, R.id.radioFileSafe));
		// Returning to the home radio selects tab index 0.
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void countsOpensAndAsksBeforeLeaving() {
		open();
		// Two opens in one test raise OpenTimes to 2.
		ActivityMain main = open();
		assertEquals(2, CommonFunc.GetIntPreferences(RuntimeEnvironment.getApplication(), "OpenTimes",
				"DortaRex_MobiImoreClient", 0));

		// Back asks before leaving instead of finishing at once.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出本软件？", shadowOf(ask).getMessage().toString());
		// The negative answer keeps the activity open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());

		// Created here so the confirmed exit below can be seen to remove it.
		File images = new File(Environment.getExternalStorageDirectory(), "mobiimoreclients/image");
		images.mkdirs();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The exit also deleted the image folder.
		assertFalse(images.exists());
	}
}
