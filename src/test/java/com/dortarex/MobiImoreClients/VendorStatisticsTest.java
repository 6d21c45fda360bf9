package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** C4's statistics upload: ActivityMain sends the encrypted statistics to the vendor's server. */
@RunWith(AppTestRunner.class)
public class VendorStatisticsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DortaRex_MobiImoreClient", 0);
		waitForUpload(); // an upload of an earlier test's start may still run
	}

	/** Starts ActivityMain and waits until its statistics upload (if any) has ended; returns what the server kept. */
	private static List<String> startMain() throws Exception {
		Robolectric.buildActivity(ActivityMain.class).setup();
		waitForUpload();
		return StubServer.records("statistic");
	}

	/** Joins ActivityMain's upload threads. */
	private static void waitForUpload() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("ActivityMain$ThreadUploadStatisticInfo"))
				thread.join(5000);
	}

	@Test
	public void firstStartSendsStatisticsOnce() throws Exception {
		int before = StubServer.records("statistic").size();
		List<String> kept = startMain();
		assertEquals(before + 1, kept.size());
		String sent = kept.get(kept.size() - 1);
		assertTrue(sent, sent.startsWith("os=Android;os_ver=" + Build.VERSION.RELEASE + ";app_name=MobiShield;"));
		assertTrue(sent, sent.endsWith(";avrg_times=-1;"));
		assertTrue(prefs.getBoolean("IsFreeRegistered", false));
		long posted = prefs.getLong("LastPostTime", 0);
		assertTrue(System.currentTimeMillis() - posted < 60000);

		assertEquals(before + 1, startMain().size()); // the same day: nothing more
		assertEquals(posted, prefs.getLong("LastPostTime", 0));
	}

	@Test
	public void afterAWeekSendsOpensPerThirtyDays() throws Exception {
		long tenDaysAgo = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
		prefs.edit().putBoolean("IsFreeRegistered", true).putInt("OpenTimes", 4).putLong("LastPostTime", tenDaysAgo)
				.commit();
		List<String> kept = startMain(); // the fifth open in ten days: 15 in thirty
		assertTrue(kept.get(kept.size() - 1).endsWith(";avrg_times=15;"));
		assertEquals(0, prefs.getInt("OpenTimes", -1));
		assertTrue(prefs.getLong("LastPostTime", 0) > tenDaysAgo);
	}
}
