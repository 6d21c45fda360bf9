/*
 * Tests the traffic monitor screen, which shows daily and monthly totals, the monthly limit, what
 * remains of it and a status line. It uses the preference file that the sampling receiver writes.
 * Each test first resets the receiver's static sample, and `open()` waits until the screen has
 * filled in. One test drives a real sample through TrafficSamplingTest's alarm. The other writes
 * MonthMobile directly and broadcasts the update action to step through the status thresholds.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.NetTraffic.ActivityNetTrafficMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** T2: the monitor screen. */
@RunWith(AppTestRunner.class)
public class TrafficMonitorTest {
	Application app;
	SharedPreferences prefs;
	Activity monitor;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The preference file that both the receiver and the screen use for totals and limits.
		prefs = app.getSharedPreferences("DortaRex_MobiImoreClient", Context.MODE_PRIVATE);
		// Zeroes the receiver's last sample, so the first sample counts the full counter values.
		TrafficSamplingTest.newProcess();
	}

	/**
	 * The screen fills its texts later, so this polls for up to 5 seconds until today's mobile
	 * text is set, idling the main looper between checks.
	 */
	void open() throws InterruptedException {
		monitor = Robolectric.buildActivity(ActivityNetTrafficMonitor.class).setup().get();
		long end = System.currentTimeMillis() + 5000;
		while (text(R.id.textTodayMobile).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	String text(int id) {
		return ((TextView) monitor.findViewById(id)).getText().toString();
	}

	/**
	 * The expected strings use the same Formatter, so the test expects the screen to format sizes
	 * this way.
	 */
	String size(long bytes) {
		return Formatter.formatFileSize(app, bytes);
	}

	@Test
	public void monitorShowsTheTotalsAndFollowsTheSampling() throws Exception {
		open();
		// With no limit stored, the limit reads as not set, the remainder as "-", and the status
		// asks for a limit to be set.
		assertEquals(app.getString(R.string.DAY_TRAFFIC) + size(0), text(R.id.textTodayMobile));
		assertEquals(app.getString(R.string.LIMIT_MONTH_TRAFFIC) + app.getString(R.string.HAVNT_SETTING),
				text(R.id.textLimitMonth));
		assertEquals(app.getString(R.string.REMAIN_MONTH_TRAFFIC) + "-", text(R.id.textRemainMonth));
		assertEquals(app.getString(R.string.PLEASE_SET_TRAFFIC_LIMIT), text(R.id.textLimitStatus));

		// A 100 MB limit (shown as "100M") with the warning at 90 %.
		prefs.edit().putInt("MonthTrafficLimit", 100).putInt("MonthTrafficWarning", 90).commit();
		Intent alarm = TrafficSamplingTest.startSampling(app);
		// One sample of 3000 received and 1000 sent makes 4000 for both today and the month.
		TrafficSamplingTest.sample(app, alarm, 3000, 1000);
		// Delivers the receiver's update broadcast to the open screen.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.DAY_TRAFFIC) + size(4000), text(R.id.textTodayMobile));
		assertEquals(app.getString(R.string.MONTH_TRAFFIC) + size(4000), text(R.id.textMonthMobile));
		// The test sets no Wi-Fi counters, so the expected values come from what was stored.
		assertEquals(app.getString(R.string.DAY_TRAFFIC) + size(prefs.getLong("TodayWifi", -1)), text(R.id.textTodayWIFI));
		assertEquals(app.getString(R.string.MONTH_TRAFFIC) + size(prefs.getLong("MonthWifi", -1)), text(R.id.textMonthWIFI));
		assertEquals(app.getString(R.string.LIMIT_MONTH_TRAFFIC) + "100M", text(R.id.textLimitMonth));
		// 100 × 1024 × 1024 − 4000 = 104853600 bytes remain. 4000 is far below 90 %, so the status
		// is "enough".
		assertEquals(app.getString(R.string.REMAIN_MONTH_TRAFFIC) + size(100 * 1024 * 1024 - 4000), text(R.id.textRemainMonth));
		assertEquals(app.getString(R.string.TRAFFIC_LIMIT_ENOUGH), text(R.id.textLimitStatus));
	}

	@Test
	public void statusTellsEnoughRunningOutAndRunOut() throws Exception {
		// 1 MB limit, warned at 90 %
		prefs.edit().putInt("MonthTrafficLimit", 1).putInt("MonthTrafficWarning", 90).commit();
		open();
		// The limit is 1048576 bytes and 90 % of it is 943718.4. 900000 is under that (enough).
		// 1000000 is over it but under the limit (running out). 1048576 reaches the limit and
		// 2000000 passes it (run out).
		long[] used = { 900000, 1000000, 1048576, 2000000 };
		int[] status = { R.string.TRAFFIC_LIMIT_ENOUGH, R.string.TRAFFIC_LIMIT_RUNNING_OUT,
				R.string.TRAFFIC_LIMIT_RUN_OUT, R.string.TRAFFIC_LIMIT_RUN_OUT };
		for (int i = 0; i < used.length; i++) {
			// The broadcast carries no extras, so the values on screen come from the stored
			// MonthMobile.
			prefs.edit().putLong("MonthMobile", used[i]).commit();
			app.sendBroadcast(new Intent(TrafficSamplingTest.UPDATE));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(status[i]), text(R.id.textLimitStatus));
			// The remainder is clamped at zero: at 2000000 used it shows 0, not a negative size.
			assertEquals(app.getString(R.string.REMAIN_MONTH_TRAFFIC) + size(Math.max(0, 1048576 - used[i])),
					text(R.id.textRemainMonth));
		}
		// without a warning percentage a used-up limit still shows
		prefs.edit().putInt("MonthTrafficWarning", 0).commit();
		// A new screen starts with MonthMobile still at 2000000 from the loop.
		open();
		assertEquals(app.getString(R.string.TRAFFIC_LIMIT_RUN_OUT), text(R.id.textLimitStatus));
		assertEquals(app.getString(R.string.REMAIN_MONTH_TRAFFIC) + size(0), text(R.id.textRemainMonth));
	}
}
