/*
 * Robolectric tests of the antivirus home screen. Opening it must copy and load the shipped
 * database, list six rows with their status texts and start the monitor and update services.
 * Clicking the monitor row must toggle the service, its row text and its stored switch. A second
 * case plants an unreadable database and a disabled monitor, then checks the failure toast, the
 * unloaded engine and that only the update service starts.
 */
package com.dortarex.MobiImoreClients;

import static com.dortarex.MobiImoreClients.AntivirusFixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityMobiShield;
import com.dortarex.MobiImoreClients.AntiVirus.AntiVirusEngine;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceRealTimeMonitor;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceUpdateVirusDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A1: the antivirus home loads the shipped database, shows its six rows and starts and switches its services. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h800dp")
public class AntivirusHomeTest {
	@Before
	public void engineUnloaded() {
		// The engine is static, so it is released here to make each test load the database itself.
		CommonFunc.ReleaseVirusDB();
	}

	@Test
	public void homeLoadsDatabaseShowsRowsAndSwitchesMonitor() {
		ActivityMobiShield home = Robolectric.buildActivity(ActivityMobiShield.class).setup().get();
		assertTrue(AntiVirusEngine.GetVirusDBFlag());
		// The file exists afterwards because InitializeVirusDB copies the raw resource when the
		// file is absent.
		assertTrue(new File(app().getFilesDir(), "virusdb.dat").exists());
		assertTrue(Screens.text(home).contains("全盘扫描\n尚未扫描\n快速扫描\n尚未扫描\n实时监控\n实时监控已开启\n"
				+ "云查杀\n尚未扫描\n查看日志\n查看病毒扫描记录\n更新病毒库\n病毒库版本：1.0.1\n"));
		ShadowApplication shadowApp = shadowOf(app());
		assertEquals(ServiceRealTimeMonitor.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(ServiceUpdateVirusDB.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		ListView list = home.findViewById(R.id.listMobiShield);
		// Row 2 is the real-time monitor; the h800dp qualifier makes the screen tall enough for
		// all six rows to be laid out, since getChildAt returns only rows that are on screen.
		list.performItemClick(list.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceRealTimeMonitor.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertTrue(Screens.text(home).contains("实时监控\n实时监控已关闭\n"));
		// The default of true makes this assertion prove that false was actually written.
		assertFalse(CommonFunc.GetBooleanPreferences(home, "EnableMonitor", "DortaRex_MobiImoreClient", true));

		list.performItemClick(list.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceRealTimeMonitor.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals("实时监控已开启", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableDatabaseToastsAndDisabledMonitorIsNotStarted() throws Exception {
		// Because the file already exists, InitializeVirusDB skips the copy from resources and
		// tries to load this text, which fails.
		AntivirusFixtures.write(new File(app().getFilesDir(), "virusdb.dat"), "not a virus database\n");
		CommonFunc.SetBooleanPreferences(app(), "EnableMonitor", "DortaRex_MobiImoreClient", false);
		ActivityMobiShield home = Robolectric.buildActivity(ActivityMobiShield.class).setup().get();
		assertEquals("病毒库加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(AntiVirusEngine.GetVirusDBFlag());
		assertTrue(Screens.text(home).contains("实时监控\n实时监控已关闭\n"));
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(ServiceUpdateVirusDB.class.getName(), started.getComponent().getClassName());
		// No second service starts: the disabled monitor stays off even though loading failed.
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
