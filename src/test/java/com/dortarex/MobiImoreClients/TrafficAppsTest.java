/*
 * Tests the per-app traffic list. Fake packages with chosen uids are installed through the shadow
 * package manager. UidCounters supplies the per-uid receive and send counts. ActivityAppNetTraffic
 * is then opened, and the test waits for its progress dialog to close before reading the rows. The
 * tests cover one row per uid, totals made of received plus sent bytes, uids left out when they
 * show no traffic, the not-supported text, and a pause and resume in the middle of loading.
 * UidCounters' latch can hold the receive reads to model a slow device.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.NetTraffic.ActivityAppNetTraffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** T3: traffic per installed app. */
@RunWith(AppTestRunner.class)
@Config(shadows = TrafficAppsTest.UidCounters.class)
public class TrafficAppsTest {
	/** The device's per-uid counters, as the test sets them (Robolectric's own give UNSUPPORTED for every uid). */
	@Implements(TrafficStats.class)
	public static class UidCounters extends ShadowTrafficStats {
		/**
		 * uid to {rx, tx}. The map is static because the shadow methods are static, and it is
		 * cleared before each test.
		 */
		static final Map<Integer, long[]> bytes = new HashMap<>();
		/** Holds the reads until opened, as a slow device would. */
		static CountDownLatch gate = new CountDownLatch(0);

		/**
		 * Waits on the gate before reading, so a closed gate stalls the load. A latch with count 0
		 * lets it through at once.
		 */
		@Implementation
		protected static long getUidRxBytes(int uid) {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// A uid with no entry reads as UNSUPPORTED, so the screen treats it as having no
			// counter.
			return bytes.containsKey(uid) ? bytes.get(uid)[0] : TrafficStats.UNSUPPORTED;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return bytes.containsKey(uid) ? bytes.get(uid)[1] : TrafficStats.UNSUPPORTED;
		}
	}

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Resetting here stops one test's counters or closed gate from leaking into later tests.
		UidCounters.bytes.clear();
		UidCounters.gate = new CountDownLatch(0);
	}

	/**
	 * A uid may be given to several packages, as 10050 is below, to model packages sharing a uid.
	 */
	void install(String pkg, String label, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * The load can finish before the dialog is checked, so the loop simply ends if the dialog is
	 * already gone.
	 */
	Activity openAndLoad() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(ActivityAppNetTraffic.class).setup().get();
		// the progress dialog is up while the list builds (it may be gone already: the build runs at once)
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Polls for up to 5 seconds, idling the main looper between checks so the worker's result
		// is applied.
		long end = System.currentTimeMillis() + 5000;
		while (progress.isShowing() && System.currentTimeMillis() < end)
			Screens.settle(20);
		assertFalse(progress.isShowing());
		return activity;
	}

	@Test
	public void listsAppsWithTheirUidsBytes() throws Exception {
		install("org.example.browser", "浏览器", 10050);
		// Shares uid 10050 with the browser; the test expects a single row labelled with the
		// browser's name.
		install("org.example.browserplugin", "插件", 10050);
		install("org.example.idle", "闲置", 10060);
		install("org.example.upload", "上传", 10070);
		UidCounters.bytes.put(10050, new long[] { 3000, 1000 });
		// A uid with zero in both directions gets no row.
		UidCounters.bytes.put(10060, new long[] { 0, 0 });
		// Receive is UNSUPPORTED and send is 2048. The test expects a row for this uid and checks
		// only its upload value.
		UidCounters.bytes.put(10070, new long[] { TrafficStats.UNSUPPORTED, 2048 });

		Activity activity = openAndLoad();
		ListView list = activity.findViewById(R.id.listApp);
		assertEquals(View.VISIBLE, list.getVisibility());
		// one row per uid: the idle uid and the browser's second package have none
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("浏览器", text(row, R.id.textAppName));
		// Total is received plus sent: 3000 + 1000 = 4000. Upload is the sent count, download the
		// received count.
		assertEquals(Formatter.formatFileSize(app, 4000), text(row, R.id.textAppTotal));
		assertEquals(Formatter.formatFileSize(app, 1000), text(row, R.id.textAppUpload));
		assertEquals(Formatter.formatFileSize(app, 3000), text(row, R.id.textAppDownload));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("上传", text(row, R.id.textAppName));
		assertEquals(Formatter.formatFileSize(app, 2048), text(row, R.id.textAppUpload));
	}

	@Test
	public void notSupportedTextWithoutCountersOrOnOms() throws Exception {
		install("org.example.browser", "浏览器", 10050);
		Activity activity = openAndLoad();
		// With no counters set, every uid reads UNSUPPORTED, so the list is hidden and the
		// not-supported text shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textNotSupport).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.listApp).getVisibility());

		UidCounters.bytes.put(10050, new long[] { 3000, 1000 });
		// With counters present, an "OPhone" brand still gives the not-supported view.
		ShadowBuild.setBrand("OPhone");
		activity = Robolectric.buildActivity(ActivityAppNetTraffic.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textNotSupport).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.listApp).getVisibility());
	}

	/** Back on screen while the list still loads: no second load, and no progress dialog is left up. */
	@Test
	public void resumeWhileLoadingLeavesNoDialogUp() throws Exception {
		install("org.example.browser", "浏览器", 10050);
		UidCounters.bytes.put(10050, new long[] { 3000, 1000 });
		// A latch with count 1 holds the first receive read, so the load is still running during
		// the pause and resume.
		UidCounters.gate = new CountDownLatch(1);
		ActivityController<ActivityAppNetTraffic> screen = Robolectric.buildActivity(ActivityAppNetTraffic.class).setup();
		screen.pause().resume();
		// Opening the gate lets the held load finish; settle then gives it 300 ms to post its
		// result.
		UidCounters.gate.countDown();
		Screens.settle(300);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		// A single row shows that resuming did not start a second load that added rows again.
		assertEquals(1, ((ListView) screen.get().findViewById(R.id.listApp)).getAdapter().getCount());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
