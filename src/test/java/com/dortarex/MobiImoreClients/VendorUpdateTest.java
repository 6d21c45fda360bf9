/*
 * Tests the virus database update against the stub server, both from a tap on row 5 of the
 * antivirus home and from the repeating alarm the update service schedules. Each path is judged by
 * its outcome: the stored virusdb.dat, the version saved in preferences and the ReloadVirusDB flag
 * the home screen acts on when it resumes. UpdateManager's static update flag is shared between
 * the app and these tests. The tap helper spins until the flag drops, and the test that sets it
 * resets it in finally.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityMobiShield;
import com.dortarex.MobiImoreClients.AntiVirus.ActivitySimpleAlert;
import com.dortarex.MobiImoreClients.AntiVirus.AlarmReceiver;
import com.dortarex.MobiImoreClients.AntiVirus.AntiVirusEngine;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceUpdateVirusDB;
import com.dortarex.MobiImoreClients.AntiVirus.UpdateManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A6: the virus database update from the vendor's server, by hand (row 5 of the antivirus home) and by alarm. */
@RunWith(AppTestRunner.class)
public class VendorUpdateTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// The same preferences file name the app's update writes to.
		prefs = app.getSharedPreferences("DortaRex_MobiImoreClient", 0);
	}

	/** Taps row 5 (update) of the antivirus home's list and returns the text of the alert the update ends with. */
	private static String tapAndReadAlert(ListView list) throws Exception {
		shadowOf(list).performItemClick(5);
		// Waits up to five seconds for the next screen, which must be the alert.
		Activity alert = Screens.next(5000);
		// The alert can appear before the update ends; spinning until the flag clears lets the
		// file and preferences be written before the caller checks them.
		while (UpdateManager.GetUpdateFlag())
			Thread.sleep(10);
		assertTrue(alert instanceof ActivitySimpleAlert);
		return ((TextView) alert.findViewById(R.id.txtViewContent)).getText().toString();
	}

	@Test
	public void updateByHandLoadsTheServersDatabase() throws Exception {
		ActivityController<ActivityMobiShield> shield = Robolectric.buildActivity(ActivityMobiShield.class).setup();
		ListView list = shield.get().findViewById(R.id.listMobiShield);

		assertEquals(app.getString(R.string.UPDATE_FINISHED), tapAndReadAlert(list));
		assertEquals(app.getString(R.string.UPDATE_PROMPT), ShadowToast.getTextOfLatestToast());
		String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "virusdb.dat").toPath()));
		// The stored database begins with the server's version line, whose third field is the
		// version kept for the next comparison.
		assertTrue(stored.startsWith("version|1.0.2|20130115\n"));
		assertEquals("20130115", prefs.getString("DBVersionToCmp", null));
		// Set so the home screen reloads the engine's database when it next resumes.
		assertTrue(prefs.getBoolean("ReloadVirusDB", false));

		// back on screen: the new database is loaded and its version shown
		shield.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("ReloadVirusDB", true));
		assertEquals("Android.Trojan.SmsPay", AntiVirusEngine.m_avFunc.GetVirusDetails(3, 3));
		// Lays out the list's rows so getChildAt(5) returns a view.
		shadowOf(list).populateItems();
		TextView caption = list.getChildAt(5).findViewById(R.id.txtCaption);
		// The row caption shows the new version, the second field of the stored header line.
		assertEquals(app.getString(R.string.VIRUSDB_VERSION) + "1.0.2", caption.getText().toString());

		// With the versions now equal, a second tap reports that nothing needs updating.
		assertEquals(app.getString(R.string.NOT_NEED_UPDATE), tapAndReadAlert(list));
		// Neither server path was requested over plain HTTP.
		assertFalse(StubServer.plainPaths.contains("/antivirus/getver.php"));
		assertFalse(StubServer.plainPaths.contains("/antivirus/getavdb.php"));
	}

	@Test
	public void tapWhileRunningOrOfflineStartsNoUpdate() throws Exception {
		ListView list = Robolectric.buildActivity(ActivityMobiShield.class).setup().get().findViewById(R.id.listMobiShield);
		// Stands for an update already running, as the alarm's would be.
		UpdateManager.SetUpdateFlag(true); // as while the alarm's update runs
		try {
			shadowOf(list).performItemClick(5);
			// No alert screen follows within 300 ms, only the running toast.
			assertNull(Screens.waitFor(300));
			assertEquals(app.getString(R.string.UPDATE_RUNNING), ShadowToast.getTextOfLatestToast());
		} finally {
			// Reset in finally, since a flag left set would make every later tapAndReadAlert spin.
			UpdateManager.SetUpdateFlag(false);
		}

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network, the update ends with the network error and requests no reload.
		assertEquals(app.getString(R.string.NETWORK_ERROR), tapAndReadAlert(list));
		assertFalse(prefs.getBoolean("ReloadVirusDB", false));
	}

	@Test
	public void alarmRunsTheUpdateAndRefreshesTheList() throws Exception {
		Robolectric.buildActivity(ActivityMobiShield.class).setup();
		Intent start = shadowOf(app).getNextStartedService();
		// Skips other services the home screen started until the update service's intent is found.
		while (start != null && !start.getComponent().getClassName().equals(ServiceUpdateVirusDB.class.getName()))
			start = shadowOf(app).getNextStartedService();
		assertNotNull(start);
		// Creating the service schedules the alarm checked next.
		Robolectric.buildService(ServiceUpdateVirusDB.class, start).create();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// A repeat interval of 8 × 3600 × 1000 = 28800000 ms, eight hours.
		assertEquals(8 * 3600 * 1000L, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

		// Firing the pending intent runs the update through the receiver; the loop then polls up
		// to five seconds for the refresh broadcast, idling the main looper each pass.
		alarm.operation.send();
		long end = System.currentTimeMillis() + 5000;
		Intent refresh = null;
		while (refresh == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : shadowOf(app).getBroadcastIntents())
				if ("com.dortarex.MobileShield.UPDATE_VIRUSDB".equals(sent.getAction()))
					refresh = sent;
			Thread.sleep(20);
		}
		assertNotNull(refresh);
		// The alarm path leaves the same version, file and reload flag as an update by hand.
		assertEquals("20130115", prefs.getString("DBVersionToCmp", null));
		assertTrue(new File(app.getFilesDir(), "virusdb.dat").length() > 0);
		assertTrue(prefs.getBoolean("ReloadVirusDB", false));
	}
}
