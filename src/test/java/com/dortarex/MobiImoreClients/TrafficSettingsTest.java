/*
 * Drives the traffic settings list through Robolectric, using the list built in setUp. Each test
 * taps rows, reads row captions from fresh adapter views and checks the shared preferences, the
 * traffic database and the services started or stopped. A child screen is opened from the intent
 * the tap starts and closed with OK. The list screen is then paused and resumed before captions
 * are read again. Going by the assertions, the rows used are 0 month limit, 1 month warning, 2
 * settlement day, 3 day warning, 4 revise, 5 clear, 6 monitoring switch and 7 over-warning switch.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.NetTraffic.ActivityNetTrafficSettings;
import com.dortarex.MobiImoreClients.NetTraffic.DayNetTrafficItem;
import com.dortarex.MobiImoreClients.NetTraffic.ServiceNetTraffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** T4: the traffic settings and their screens. */
@RunWith(AppTestRunner.class)
public class TrafficSettingsTest {
	Application app;
	SharedPreferences prefs;
	ActivityController<ActivityNetTrafficSettings> controller;
	ListView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The same preferences file name the app's screens save to, so the key names read below
		// must match what they write.
		prefs = app.getSharedPreferences("DortaRex_MobiImoreClient", Context.MODE_PRIVATE);
		// setup() takes the activity through create, start and resume, so the list and its adapter
		// exist before the lookup below.
		controller = Robolectric.buildActivity(ActivityNetTrafficSettings.class).setup();
		list = controller.get().findViewById(R.id.listNetTraffic);
	}

	View row(int position) {
		// A null convertView makes the adapter build a new row each call, so what is read reflects
		// its current data, not a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	String caption(int position) {
		View row = row(position);
		TextView caption = row.findViewById(R.id.txtCaption);
		// Switch rows hide txtCaption and show their state on btnSwitch, so the text comes from
		// whichever of the two is visible.
		return (caption.getVisibility() == View.VISIBLE ? caption : (TextView) row.findViewById(R.id.btnSwitch))
				.getText().toString();
	}

	/** Taps a row and starts the screen it opens. */
	Activity open(int position) {
		list.performItemClick(row(position), position, position);
		// Null when the tap started no screen, as for the month warning before any limit exists,
		// which shows a toast instead.
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		return intent == null ? null : Screens.launch(intent);
	}

	/** OK on a child screen, then back on the settings list. */
	void ok(Activity child) {
		child.findViewById(R.id.btnOK).performClick();
		assertTrue(child.isFinishing());
		// Pausing and resuming the list is what the caption assertions after each OK rely on to
		// see the value the child saved.
		controller.pause().resume();
	}

	static void addDay(Context context, long date, long mobileRx, long mobileTx, long wifi) {
		DayNetTrafficItem item = new DayNetTrafficItem();
		item.SetDateTime(date);
		item.SetMobileRxBytes(mobileRx);
		item.SetMobileTxBytes(mobileTx);
		// Only wifi receive bytes are set; the settlement test expects this value alone as the
		// month's wifi total.
		item.SetWifiRxBytes(wifi);
		DBAdapter db = new DBAdapter(context);
		db.OpenDB();
		db.InsertDayNetTraffic(item);
		db.CloseDB();
	}

	@Test
	public void limitAndWarningsAreSetThroughTheirScreens() {
		String none = app.getString(R.string.HAVNT_SETTING);
		assertEquals(none, caption(0));
		assertEquals(none, caption(1));
		// Over-warning starts disabled on a fresh preferences file.
		assertEquals(app.getString(R.string.HAS_DISABLED), caption(7));

		// the month warning asks for a limit first
		assertNull(open(1));
		assertEquals(app.getString(R.string.MONTH_TRAFFIC_LIMIT_FIRST), ShadowToast.getTextOfLatestToast());

		Activity limit = open(0);
		((EditText) limit.findViewById(R.id.editMonthLimit)).setText("500");
		ok(limit);
		// Saving a 500 MB limit also turns on the month warning at its default 90% and enables
		// over-warning.
		assertEquals("500M", caption(0));
		assertEquals("90%", caption(1));
		assertEquals(app.getString(R.string.HAS_ENABLED), caption(7));

		Activity warning = open(1);
		TextView value = warning.findViewById(R.id.txtWarningValue);
		// The label shows the percent and the MB it stands for: 90% of 500 is 450.
		assertEquals(String.format(app.getString(R.string.MONTH_TRAFFIC_WARNING_VALUE), 90, 450), value.getText().toString());
		((SeekBar) warning.findViewById(R.id.seekBarWarining)).setProgress(33);
		// Moving the bar updates the label at once: 33% of 500 is 165.
		assertEquals(String.format(app.getString(R.string.MONTH_TRAFFIC_WARNING_VALUE), 33, 165), value.getText().toString());
		ok(warning);
		assertEquals("33%", caption(1));

		Activity day = open(3);
		// The day warning screen reuses the limit layout's views, with its title set to the day
		// warning text.
		assertEquals(app.getString(R.string.DAY_TRAFFIC_WARNING), ((TextView) day.findViewById(R.id.txtMonthLimit)).getText().toString());
		((EditText) day.findViewById(R.id.editMonthLimit)).setText("10");
		ok(day);
		assertEquals("10M", caption(3));

		// clearing the limit clears the month warning; the day warning keeps over-warning on
		limit = open(0);
		((EditText) limit.findViewById(R.id.editMonthLimit)).setText("");
		ok(limit);
		assertEquals(none, caption(0));
		assertEquals(none, caption(1));
		// An emptied limit field leaves no limit, and the warning percentage is stored as 0.
		assertEquals(0, prefs.getInt("MonthTrafficWarning", -1));
		assertEquals(app.getString(R.string.HAS_ENABLED), caption(7));
	}

	@Test
	public void settlementDayReviseAndClearWorkOnTheStoredDays() throws Exception {
		long today = TrafficSamplingTest.today();
		addDay(app, today, 1000, 500, 300);
		// Yesterday's row, 24 hours before today's timestamp, lies outside a month that starts
		// today.
		addDay(app, today - 24 * 3600 * 1000L, 2000, 0, 0);
		// A stale value, so the 1500 checked later can only come from recomputing the month.
		prefs.edit().putLong("MonthMobile", 99).commit();

		// today as the settlement day: the month is today's row alone
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		list.performItemClick(row(2), 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// One item per possible day of the month; item i stands for day i + 1, so today sits at
		// index day - 1, which is also what gets stored.
		assertEquals(31, shadowOf(dialog).getItems().length);
		String choice = shadowOf(dialog).getItems()[day - 1].toString();
		shadowOf(dialog).clickOnItem(day - 1);
		assertEquals(day - 1, prefs.getInt("SettlementDay", -1));
		// Only today's row counts: 1000 received plus 500 sent is 1500, and yesterday's 2000 is
		// left out.
		assertEquals(1500, prefs.getLong("MonthMobile", -1));
		assertEquals(300, prefs.getLong("MonthWifi", -1));
		assertEquals(choice, caption(2));

		// revising: input in MB with at most two decimals; today's traffic comes from the database
		Activity revise = open(4);
		EditText edit = revise.findViewById(R.id.editTrafficRevise);
		assertEquals("0", edit.getText().toString());
		edit.setText("1.234");
		// The field keeps at most two decimals, so the third digit typed is dropped.
		assertEquals("1.23", edit.getText().toString());
		edit.setText("1.5");
		ok(revise);
		// The revised amount is stored in bytes: 1.5 × 1024 × 1024 = 1572864.
		assertEquals(1572864, prefs.getLong("MonthMobile", -1));
		// Today's figure stays the database's 1000 + 500, not the revised amount.
		assertEquals(1500, prefs.getLong("TodayMobile", -1));

		// clearing asks first
		list.performItemClick(row(5), 5, 5);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.CLEAR_TRAFFIC_DATA_ASK), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the confirm button posted before the database and
		// preferences are checked.
		shadowOf(Looper.getMainLooper()).idle();
		DBAdapter db = new DBAdapter(app);
		db.OpenDB();
		// Clearing removes the stored day rows, so today's lookup gives null and the month sum is
		// 0.
		assertNull(db.GetDayNetTraffic(today));
		assertEquals(0, db.GetMonthMobileTraffic());
		db.CloseDB();
		assertEquals(0, prefs.getLong("MonthMobile", -1));
		assertEquals(0, prefs.getLong("TodayMobile", -1));
		assertEquals(0, prefs.getLong("MonthWifi", -1));
	}

	@Test
	public void switchesToggleMonitoringAndOverWarning() {
		// Monitoring starts enabled on fresh preferences.
		assertEquals(app.getString(R.string.HAS_ENABLED), caption(6));
		((Button) row(6).findViewById(R.id.btnSwitch)).performClick();
		assertFalse(prefs.getBoolean("EnableTrafficMonitor", true));
		assertEquals(ServiceNetTraffic.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.HAS_DISABLED), caption(6));

		((Button) row(6).findViewById(R.id.btnSwitch)).performClick();
		assertTrue(prefs.getBoolean("EnableTrafficMonitor", false));
		assertEquals(ServiceNetTraffic.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		((Button) row(7).findViewById(R.id.btnSwitch)).performClick();
		// Over-warning was off, so one tap turns it on.
		assertTrue(prefs.getBoolean("EnableOverWarning", false));
		assertEquals(app.getString(R.string.HAS_ENABLED), caption(7));
	}
}
