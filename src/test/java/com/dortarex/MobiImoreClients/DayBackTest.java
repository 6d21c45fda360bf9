/*
 * Drives the daily consumption report through its form (ActivityDayBack) and its history
 * (ActivityDayBackHisItem) under Robolectric, against the stub server. Each test seeds login
 * settings and stock, fills and confirms a screen, then checks three things: the XML the stub
 * recorded under "consumptiontoday", the sheets and lines DBAdapter stored, and each item's
 * m_ItemInventory. The helper fill relies on form.editTexts following the order of the stock rows
 * the form shows. The helper sheet writes rows the way the form would, so the history tests start
 * without going through the form.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class DayBackTest {
	/**
	 * Runs before every test. The tests read consumptiontoday records from index 0, so they expect
	 * no earlier upload under that name when they start.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/** C10: the form lists the items in stock; the report, with a photo, is uploaded, sheet and lines saved, stock falls. */
	@Test
	public void reportIsUploadedSavedAndLowersStock() throws Exception {
		// The asserts below expect items 11, 12 and 13 (大米, 面粉, 鸡蛋) to start at 10, 4 and 30.
		StockData.login("pass123", 10, 4, 30);
		IncomeTest.login("canteen03", "a&b+1=%");
		ActivityDayBack form = Robolectric.buildActivity(ActivityDayBack.class).setup().get();
		// Stock is listed with two decimals and its unit. 食用油 gets no count in this login call, so
		// the form must not list it.
		assertTrue(Screens.text(form), Screens.text(form).contains("大米\n10.00公斤\n面粉\n4.00公斤\n鸡蛋\n30.00个\n"));
		assertFalse(Screens.text(form).contains("食用油"));
		// With false, the simulated camera ignores the requested file and writes into DCIM and the
		// media store instead.
		IncomeTest.takePhoto(form, R.id.db_img_button, false);
		// The counts go in row order: 大米 2.5, 面粉 left blank, 鸡蛋 12. Only rows with a count become
		// lines, so the sheet gets two lines: 10 − 2.5 = 7.5 and 30 − 12 = 18, while 面粉 stays at
		// 4.
		fill(form, "120", "米饭炒蛋", "张三", "2.5", "", "12");
		// The upload and the save only happen once the confirmation is answered, so nothing is
		// checked before this call.
		StockData.confirm();

		String sent = StubServer.records("consumptiontoday").get(0);
		assertTrue(sent, sent.contains("<RealNumber>120</RealNumber><ReportPerson>张三</ReportPerson><Menu>米饭炒蛋</Menu>"));
		assertTrue(sent, sent.contains("<ExpensesDetails><Item><DataId>11</DataId><DataTitle>大米</DataTitle><Count>2.5"
				+ "</Count></Item><Item><DataId>13</DataId><DataTitle>鸡蛋</DataTitle><Count>12</Count></Item></ExpensesDetails>"));
		DBAdapter db = StockData.db();
		DayExpensesSQLItem[] sheets = db.GetALLDayBack();
		assertEquals(1, sheets.length);
		// State 0 marks a sheet the server accepted. The people count, menu and reporter are
		// stored exactly as typed.
		assertEquals("0 120 米饭炒蛋 张三", sheets[0].m_DayExpensesState + " " + sheets[0].m_DayExpensesRealNumber + " "
				+ sheets[0].m_DayExpensesMenu + " " + sheets[0].m_DayExpensesReportPerson);
		DayExpensesItemSQLItem[] lines = db.GetDayItemByItem(sheets[0].m_DayExpensesID);
		db.CloseDB();
		// The camera's 1600-pixel-wide photo is stored shrunk to 480 pixels wide.
		assertEquals(480, ExpensesTest.photoWidth(sheets[0].m_DayExpensesImage));
		// The stored image is the very string that was sent, so a later re-upload sends the same
		// photo.
		assertTrue(sent.contains("<Image>" + sheets[0].m_DayExpensesImage + "</Image>"));
		assertEquals(2, lines.length);
		// lines[1] is the second row filled, 鸡蛋. Its count of "12" is stored as the double 12.0.
		assertEquals("13 12.0", lines[1].m_DayExpensesItemDataID + " " + lines[1].m_DayExpensesItemCount);
		assertEquals(7.5, StockData.item("11").m_ItemInventory, 0);
		assertEquals(4.0, StockData.item("12").m_ItemInventory, 0);
		assertEquals(18.0, StockData.item("13").m_ItemInventory, 0);
		assertTrue(form.isFinishing());
		// The report must not have reached the stub's plain path, which means it went over TLS.
		assertFalse(StubServer.plainPaths.contains("/result/xml/consumptiontoday"));
	}

	/** A count above stock gives CANNOT_BEYOND_STOCK; the full stock is allowed, but people, menu and reporter are needed. */
	@Test
	public void countAboveStockAndMissingFieldsAreRefused() throws Exception {
		// Only item 11 gets stock here, 10, so the form shows a single row and each fill call
		// passes a single count.
		StockData.login("pass123", 10);
		ActivityDayBack form = Robolectric.buildActivity(ActivityDayBack.class).setup().get();
		// 10.01 exceeds the stock of 10 by 0.01, which is enough to refuse it.
		fill(form, "120", "米饭", "张三", "10.01");
		assertEquals(form.getString(R.string.CANNOT_BEYOND_STOCK), ShadowToast.getTextOfLatestToast());
		// A count equal to the full stock passes the stock check. The empty reporter is what
		// triggers DB_ALERT.
		fill(form, "120", "米饭", "", "10");
		assertEquals(form.getString(R.string.DB_ALERT), ShadowToast.getTextOfLatestToast());
		fill(form, "", "米饭", "张三", "10");
		assertEquals(form.getString(R.string.DB_ALERT), ShadowToast.getTextOfLatestToast());
		// None of the three refusals may reach the confirmation dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Without network the report is kept unsent (state 1), yet stock falls; the last five reporters/menus are offered. */
	@Test
	public void offlineReportIsKeptAndLastFiveNamesRemembered() throws Exception {
		StockData.login("pass123", 10);
		// Each remembered name ends with the separator "#,%!". Five reporters and one menu are
		// stored before the form opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("cfgsetting", 0).edit()
				.putString("cfgreport", "甲#,%!乙#,%!丙#,%!丁#,%!戊#,%!").putString("cfgmenu", "米饭#,%!").commit();
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityDayBack form = Robolectric.buildActivity(ActivityDayBack.class).setup().get();
		fill(form, "80", "米饭", "己", "4");
		StockData.confirm();

		assertEquals(0, StubServer.records("consumptiontoday").size());
		DBAdapter db = StockData.db();
		DayExpensesSQLItem[] sheets = db.GetALLDayBack();
		// State 1 keeps the sheet for a later re-upload from the history. Its single line (4 of
		// item 11) is saved as well.
		assertEquals(1, sheets[0].m_DayExpensesState);
		assertEquals(1, db.GetDayItemByItem(sheets[0].m_DayExpensesID).length);
		db.CloseDB();
		// Stock falls even though nothing was sent: 10 − 4 = 6.
		assertEquals(6.0, StockData.item("11").m_ItemInventory, 0);
		// A fresh form reads the stored names again. Adding 己 to five names drops the oldest, 甲,
		// leaving 乙 through 己, oldest first.
		form = Robolectric.buildActivity(ActivityDayBack.class).setup().get();
		assertEquals("[乙, 丙, 丁, 戊, 己]", offered(form.findViewById(R.id.db_reportperson)));
		assertEquals("[米饭]", offered(form.findViewById(R.id.db_eatingmenu)));
	}

	/** C11: the history lists reports with their state; details re-upload one (with its own date) and delete one, restoring stock. */
	@Test
	public void historyReuploadsAndDeletesRestoringStock() throws Exception {
		// The stock already reflects the two sheets added below (10 − 2.5 = 7.5, 30 − 12 = 18), as
		// if the form had saved them.
		StockData.login("pass123", 7.5, 4, 18);
		IncomeTest.login("canteen03", "a&b+1=%");
		DBAdapter db = StockData.db();
		// The sheets get ids 1 and 2 in insertion order; the delete check below reads lines of id
		// 2.
		sheet(db, "2024年05月06日", "11", 2.5);
		sheet(db, "2024年05月07日", "13", 12);
		db.CloseDB();
		ActivityController<ActivityDayBackHisItem> shown = Robolectric.buildActivity(ActivityDayBackHisItem.class).setup();
		ActivityDayBackHisItem list = shown.get();
		// The history lists the newest date first, and both sheets show as unsent.
		assertTrue(Screens.text(list), Screens.text(list).contains("2024年05月07日\n未上传\n2024年05月06日\n未上传"));

		ListView rows = list.findViewById(R.id.mylistview);
		// Row 1 is the older sheet, dated 2024年05月06日.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity details = Screens.launch(shadowOf(list).getNextStartedActivity());
		assertTrue(Screens.text(details), Screens.text(details).contains("2024年05月06日\n大米\n2.50公斤"));
		// offline, the try fails and the OK button stays usable for the next one
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline attempt.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		details.findViewById(R.id.db_his_Button01).performClick();
		StockData.confirm();
		assertEquals(details.getString(R.string.NO_NET), ShadowToast.getTextOfLatestToast());
		// After a failed attempt the OK button must stay clickable so the user can retry.
		assertTrue(details.findViewById(R.id.db_his_Button01).isClickable());
		shadowOf(cm).setActiveNetworkInfo(network);
		details.findViewById(R.id.db_his_Button01).performClick();
		// The confirmation lists each line as name:count plus unit, with the count shown as the
		// stored double 2.5.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("大米:2.5公斤"));
		StockData.confirm();
		String sent = StubServer.records("consumptiontoday").get(0);
		// A re-upload sends the sheet's own date, not today's.
		assertTrue(sent, sent.contains("<Date>2024年05月06日</Date>"));
		assertTrue(sent, sent.contains("<Item><DataId>11</DataId><DataTitle>大米</DataTitle><Count>2.5</Count></Item>"));
		assertTrue(details.isFinishing());
		// Pausing and resuming, then draining the main looper, makes the list reload and show the
		// new state.
		shown.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.text(list), Screens.text(list).contains("2024年05月06日\n已上传"));

		// Row 0 is the 2024年05月07日 sheet (id 2, 鸡蛋 12). Deleting it removes its line and gives the
		// count back: 18 + 12 = 30.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		details = Screens.launch(shadowOf(list).getNextStartedActivity());
		details.findViewById(R.id.db_his_Button02).performClick();
		StockData.confirm();
		db = StockData.db();
		assertEquals(1, db.GetALLDayBack().length);
		assertEquals(0, db.GetDayItemByItem(2).length);
		db.CloseDB();
		assertEquals(30.0, StockData.item("13").m_ItemInventory, 0);
		assertEquals(7.5, StockData.item("11").m_ItemInventory, 0);
		assertFalse(StubServer.plainPaths.contains("/result/xml/consumptiontoday"));
	}

	/** Fills the report form (people, menu, reporter, then the counts row by row) and presses its OK. */
	private static void fill(ActivityDayBack form, String people, String menu, String reporter, String... counts) {
		((EditText) form.findViewById(R.id.db_people_edit)).setText(people);
		((EditText) form.findViewById(R.id.db_eatingmenu)).setText(menu);
		((EditText) form.findViewById(R.id.db_reportperson)).setText(reporter);
		// counts[i] goes into the i-th row's field, so an empty string leaves that row without a
		// count.
		for (int i = 0; i < counts.length; i++)
			form.editTexts.get(i).setText(counts[i]);
		form.findViewById(R.id.db_Button01).performClick();
	}

	/**
	 * Lists the adapter's suggestions in the form "[a, b]", in adapter order, for one-line
	 * comparison.
	 */
	private static String offered(AutoCompleteTextView field) {
		ListAdapter adapter = field.getAdapter();
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < adapter.getCount(); i++)
			out.append(i > 0 ? ", " : "").append(adapter.getItem(i));
		return out.append("]").toString();
	}

	/** A report saved unsent, with one line, as the form saves it. */
	private static void sheet(DBAdapter db, String date, String dataId, double count) {
		// State 1 with a fixed people count, menu and reporter. The callers only vary the date and
		// the line.
		DayExpensesSQLItem sheet = new DayExpensesSQLItem();
		sheet.m_DayExpensesDate = date;
		sheet.m_DayExpensesRealNumber = 100;
		sheet.m_DayExpensesMenu = "米饭";
		sheet.m_DayExpensesReportPerson = "张三";
		sheet.m_DayExpensesState = 1;
		db.AddDayExpenses(sheet);
		DayExpensesItemSQLItem line = new DayExpensesItemSQLItem();
		// The line is tied to its sheet through GetMAXID, so it has to be read right after
		// AddDayExpenses, before any other insert.
		line.m_DayExpensesItemItemID = db.GetMAXID();
		line.m_DayExpensesItemDataID = dataId;
		// The title is copied from the stored item, as the form copies it from the row it shows.
		line.m_DayExpensesItemDataTitle = db.GetALLItemByDataID(dataId).m_ItemName;
		line.m_DayExpensesItemCount = count;
		db.AddDayExpensesItem(line);
	}
}
