/*
 * Tests the traffic sampling chain. Opening the traffic tab starts ServiceNetTraffic, which
 * schedules a repeating 30-second alarm. Each alarm intent makes NetTrafficAlarmReceiver read the
 * mobile counters and add the change since its last sample. It stores that day's row in the
 * database and the running totals in preferences, then broadcasts the totals. `startSampling`
 * returns the alarm intent, and `sample` sets the counters, fires that intent and waits for the
 * new update broadcast. The tests cover growth from one sample to the next, a new day and the
 * monthly settlement day, an existing row for today, and the over-limit notifications.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dortarex.MobiImoreClients.NetTraffic.ActivityNetTraffic;
import com.dortarex.MobiImoreClients.NetTraffic.ActivityNetTrafficMonitor;
import com.dortarex.MobiImoreClients.NetTraffic.DayNetTrafficItem;
import com.dortarex.MobiImoreClients.NetTraffic.NetTrafficAlarmReceiver;
import com.dortarex.MobiImoreClients.NetTraffic.ServiceNetTraffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** T1: the traffic service's alarm and the receiver that samples the counters. */
@RunWith(AppTestRunner.class)
public class TrafficSamplingTest {
	/**
	 * The action of the receiver's totals broadcast; TrafficMonitorTest sends it too.
	 */
	static final String UPDATE = "com.dortarex.MobiShield.NetTraffic.Update_NetTrafficData";
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("DortaRex_MobiImoreClient", Context.MODE_PRIVATE);
		newProcess();
	}

	/** The receiver keeps its last sample in statics, which live as long as the process: a test starts a new one. */
	static void newProcess() {
		// Zeroing the last counters means a first sample of 3000 and 1000 adds the full 4000.
		Arrays.fill(NetTrafficAlarmReceiver.m_arrBytes, 0);
		ReflectionHelpers.setStaticField(NetTrafficAlarmReceiver.class, "m_lCurDate", 0L);
	}

	static long today() throws Exception {
		// Formats and re-parses the date to drop the time of day. The result is local midnight,
		// the key of today's row and the value format of CurrentDay.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return f.parse(f.format(new Date())).getTime();
	}

	/** Starts the service the traffic tab starts and returns the alarm's Intent. */
	static Intent startSampling(Application app) {
		Robolectric.buildActivity(ActivityNetTraffic.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ServiceNetTraffic.class.getName(), service.getComponent().getClassName());
		// Runs the service's onStartCommand with flags 0 and start id 1, which is what schedules
		// the alarm.
		Robolectric.buildService(ServiceNetTraffic.class, service).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Exactly one alarm, repeating every 30000 ms.
		assertEquals(1, scheduled.size());
		assertEquals(30 * 1000, scheduled.get(0).getIntervalMs());
		// The Intent inside the alarm's PendingIntent; broadcasting it acts as the alarm going
		// off.
		return shadowOf(scheduled.get(0).operation).getSavedIntent();
	}

	/** Sends the alarm's Intent with the mobile counters at rx/tx and waits for the receiver's totals broadcast. */
	static Intent sample(Application app, Intent alarm, int rx, int tx) throws InterruptedException {
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
		// Counting update broadcasts first lets the loop detect the one this sample causes.
		int before = updates(app).size();
		app.sendBroadcast(alarm);
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 seconds, idling the main looper, until a new update broadcast is
		// recorded.
		while (updates(app).size() == before && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		List<Intent> sent = updates(app);
		assertTrue("no totals broadcast", sent.size() > before);
		// The latest update broadcast, whose extras carry the new totals.
		return sent.get(sent.size() - 1);
	}

	static List<Intent> updates(Application app) {
		List<Intent> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (UPDATE.equals(i.getAction()))
				out.add(i);
		return out;
	}

	DayNetTrafficItem row(long date) {
		DBAdapter db = new DBAdapter(app);
		db.OpenDB();
		DayNetTrafficItem item = db.GetDayNetTraffic(date);
		db.CloseDB();
		return item;
	}

	@Test
	public void trafficTabStartsTheServiceWhoseAlarmSamplesTheCounters() throws Exception {
		Intent alarm = startSampling(app);

		// The first sample after the reset counts the full 3000 + 1000, both in today's row and in
		// the extras.
		Intent first = sample(app, alarm, 3000, 1000);
		DayNetTrafficItem item = row(today());
		assertEquals(3000, item.GetMobileRxBytes());
		assertEquals(1000, item.GetMobileTxBytes());
		// The test does not set Wi-Fi counters, so the expected Wi-Fi total is read from the row.
		long wifi = item.GetWifiRxBytes() + item.GetWifiTxBytes();
		assertEquals(4000, first.getLongExtra("todaymobile", -1));
		assertEquals(4000, first.getLongExtra("monthmobile", -1));
		assertEquals(wifi, first.getLongExtra("todaywifi", -1));

		// the next sample adds only the change since the last one
		Intent second = sample(app, alarm, 5000, 1500);
		item = row(today());
		// The row holds 5000 and 1500, and the total grows by the change since the last sample:
		// 4000 + 2000 + 500 = 6500.
		assertEquals(5000, item.GetMobileRxBytes());
		assertEquals(1500, item.GetMobileTxBytes());
		assertEquals(6500, second.getLongExtra("todaymobile", -1));
		assertEquals(6500, prefs.getLong("TodayMobile", -1));
		assertEquals(6500, prefs.getLong("MonthMobile", -1));
		assertEquals(item.GetWifiRxBytes() + item.GetWifiTxBytes(), second.getLongExtra("todaywifi", -1));
	}

	@Test
	public void newDayRestartsTodayAndSettlementDayClearsTheMonthOnce() throws Exception {
		Intent alarm = startSampling(app);
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// CurrentDay is yesterday's midnight, with leftover totals of 7000 for today and 90000 for
		// the month. The settlement day is set to one less than today's day of the month.
		prefs.edit().putLong("CurrentDay", today() - 24 * 3600 * 1000L).putLong("TodayMobile", 7000)
				.putLong("MonthMobile", 90000).putInt("SettlementDay", day - 1).commit();

		Intent first = sample(app, alarm, 3000, 1000);
		// Today restarts, giving 4000 rather than 11000, and the month is cleared, giving 4000
		// rather than 94000.
		assertEquals(4000, first.getLongExtra("todaymobile", -1));
		assertEquals(4000, first.getLongExtra("monthmobile", -1));
		assertTrue(prefs.getBoolean("CurrentMonthClear", false));

		// later samples of the settlement day keep adding to the month
		Intent second = sample(app, alarm, 4000, 1000);
		// The flag set on the first sample prevents a second clear: 4000 + 1000 = 5000.
		assertEquals(5000, second.getLongExtra("monthmobile", -1));

		// another settlement day: the month goes on and the flag is ready for the next one
		prefs.edit().putInt("SettlementDay", day % 28).commit();
		Intent third = sample(app, alarm, 6000, 1000);
		// Again no clear: 5000 + 2000 = 7000. The flag is reset to false.
		assertEquals(7000, third.getLongExtra("monthmobile", -1));
		assertFalse(prefs.getBoolean("CurrentMonthClear", true));
	}

	@Test
	public void todaysRowFoundAfterADateChangeIsCountedOnce() throws Exception {
		Intent alarm = startSampling(app);
		DayNetTrafficItem earlier = new DayNetTrafficItem();
		// A row for today with 2000 received already exists, while CurrentDay still says
		// yesterday.
		earlier.SetDateTime(today());
		earlier.SetMobileRxBytes(2000);
		DBAdapter db = new DBAdapter(app);
		db.OpenDB();
		db.InsertDayNetTraffic(earlier);
		db.CloseDB();
		prefs.edit().putLong("CurrentDay", today() - 24 * 3600 * 1000L).commit();

		Intent update = sample(app, alarm, 3000, 1000);
		DayNetTrafficItem item = row(today());
		// 2000 + 3000 + 1000 = 6000: the existing row is added to once, not replaced or counted
		// twice.
		assertEquals(6000, item.GetMobileRxBytes() + item.GetMobileTxBytes());
		assertEquals(6000, update.getLongExtra("todaymobile", -1));
		assertEquals(6000, update.getLongExtra("monthmobile", -1));
		assertEquals(item.GetWifiRxBytes() + item.GetWifiTxBytes(), update.getLongExtra("todaywifi", -1));
	}

	@Test
	public void warningsNotifyOnlyWhenOverAndSwitchedOn() throws Exception {
		Intent alarm = startSampling(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 1 MB a month warned at 50 %, 1 MB a day
		prefs.edit().putInt("MonthTrafficLimit", 1).putInt("MonthTrafficWarning", 50)
				.putInt("DayTrafficWarning", 1).putBoolean("EnableOverWarning", true).commit();

		// 500000 is below 524288, so notification 20001 is not posted.
		sample(app, alarm, 400000, 100000);
		assertNull(shadowOf(nm).getNotification(20001));
		// The received count goes up by 100000, giving 600000 in total, which passes the month
		// warning.
		sample(app, alarm, 500000, 100000);
		assertNotNull(shadowOf(nm).getNotification(20001));
		assertEquals(app.getString(R.string.MONTH_OVER),
				shadowOf(shadowOf(nm).getNotification(20001)).getContentText());
		// 600000 is still under the day warning, so notification 20002 is not posted.
		assertNull(shadowOf(nm).getNotification(20002));
		// The received count goes up by 500000, giving 1100000 in total, which passes the day
		// warning and posts 20002.
		sample(app, alarm, 1000000, 100000);
		assertNotNull(shadowOf(nm).getNotification(20002));

		// the monitor screen takes both away
		Robolectric.buildActivity(ActivityNetTrafficMonitor.class).setup();
		// Opening the monitor screen cancels both notifications.
		assertEquals(0, shadowOf(nm).size());

		// switched off: no warning however far over
		prefs.edit().putBoolean("EnableOverWarning", false).commit();
		// The total jumps to 3100000, far over both limits, yet with EnableOverWarning false
		// nothing is posted.
		sample(app, alarm, 3000000, 100000);
		assertEquals(0, shadowOf(nm).size());
	}
}
