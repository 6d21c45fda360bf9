/*
 * Robolectric tests of boot handling. A BOOT_COMPLETED broadcast must start exactly the services
 * whose switches are on, in a fixed order. The process scan must then log and alert on an
 * installed package it recognises, and the alert's OK must open the virus log. A second case turns
 * two switches off and checks that a package detectable only by file MD5 draws no alert and no log
 * row.
 */
package com.dortarex.MobiImoreClients;

import static com.dortarex.MobiImoreClients.AntivirusFixtures.app;
import static com.dortarex.MobiImoreClients.AntivirusFixtures.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityVirusLog;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceProcessScan;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceRealTimeMonitor;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceUpdateVirusDB;
import com.dortarex.MobiImoreClients.NetTraffic.ServiceNetTraffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A7: at boot the receiver starts the services its switches allow; the process scan alerts on a find. */
@RunWith(AppTestRunner.class)
public class AntivirusBootTest {
	/**
	 * The engine's flag and handle are static and would survive earlier tests, so each test starts
	 * with no database loaded.
	 */
	@Before
	public void engineUnloaded() {
		CommonFunc.ReleaseVirusDB();
	}

	/**
	 * Idling the main looper lets the boot receiver run; the queue of started services is then
	 * drained in start order, which is the order the assertions compare.
	 */
	private static List<String> bootStarts() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
			started.add(i.getComponent().getClassName());
		return started;
	}

	/** Runs the boot process scan until it stops itself; returns the activity it started, if any. */
	private static Activity processScan() throws InterruptedException {
		Service scan = Robolectric.buildService(ServiceProcessScan.class).create().get();
		// Polls every 20 ms for at most 250 rounds, about five seconds, because the scan works on
		// another thread and stops itself when done.
		for (int i = 0; i < 250 && !shadowOf(scan).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertTrue(shadowOf(scan).isStoppedBySelf());
		return Screens.next(0);
	}

	@Test
	public void bootStartsServicesAndProcessScanAlertsOpensLog() throws Exception {
		assertEquals(Arrays.asList(ServiceRealTimeMonitor.class.getName(), ServiceUpdateVirusDB.class.getName(),
				ServiceProcessScan.class.getName(), ServiceNetTraffic.class.getName()), bootStarts());
		// The assertions below expect content "x" to be flagged as Android.Adware.Demo, with a log
		// row of label, apk path, type installpkg, state 0, virus name and package.
		String apk = install("com.ad.demo", "广告演示", "x");
		Activity alert = processScan();
		assertTrue(Screens.text(alert).contains("开机检测发现病毒程序，请查看日志处理\n"));
		assertEquals(Arrays.asList("广告演示|" + apk + "|installpkg|0|Android.Adware.Demo|com.ad.demo"), AntivirusFixtures.log());
		alert.findViewById(R.id.btnOK).performClick();
		assertEquals(ActivityVirusLog.class.getName(), Screens.waitFor(0).getComponent().getClassName());
	}

	@Test
	public void switchedOffServicesStayOffCleanDeviceGetsNoAlert() throws Exception {
		CommonFunc.SetBooleanPreferences(app(), "EnableMonitor", "DortaRex_MobiImoreClient", false);
		CommonFunc.SetBooleanPreferences(app(), "EnableTrafficMonitor", "DortaRex_MobiImoreClient", false);
		// With the monitor and traffic switches off, only the update and process-scan services
		// start, still in their usual relative order.
		assertEquals(Arrays.asList(ServiceUpdateVirusDB.class.getName(), ServiceProcessScan.class.getName()), bootStarts());
		install("com.good.app", "好应用", "hello");	// its apk matches by MD5, which the process scan does not read
		assertNull(processScan());
		assertEquals(0, AntivirusFixtures.log().size());
	}
}
