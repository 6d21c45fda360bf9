/*
 * Exercises the expense screens: the new-expense form with its kind and date pickers, and the
 * expense history with re-upload and delete. Results are checked through the stub server's
 * "expenddetail" records, the ExpensesSQLItem rows, and item stock. Picker results come back
 * through shadowOf(screen).receiveResult, which hands each child activity's result code and intent
 * to the form, the way the platform would. The helper shown types into ChooseKind's filter and
 * drains the main looper before reading the rows. photoWidth is shared with DayBackTest.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ExpensesTest {
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/** C8: kind picked by typing pinyin, a date picked, a photo taken, the expense uploaded and saved as sent; stock rises. */
	@Test
	public void newExpenseIsUploadedSavedAndRaisesStock() throws Exception {
		// Item 11 (大米) starts with a stock of 2.
		StockData.login("pass123", 2);
		IncomeTest.login("canteen03", "a&b+1=%");
		ActivityExpenses screen = Robolectric.buildActivity(ActivityExpenses.class).setup().get();
		screen.findViewById(R.id.newexpenses_Button01).performClick();
		// Pressing OK on the untouched form must be refused with a toast, before any kind, price
		// or count is set.
		assertEquals(screen.getString(R.string.PLEASE_ENTER_THE_PRICE_COUNT), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.newexpenses_kind_ll).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		ChooseKind kinds = Robolectric.buildActivity(ChooseKind.class, pick).setup().get();
		View error = kinds.findViewById(R.id.choose_kind_text);
		// The filter matches pinyin, upper-case initials ("SYY"), and Chinese characters. "mi"
		// matches two kinds, and the full "dami" narrows them to one.
		assertEquals("[大米, 面粉]", shown(kinds, "mi"));
		assertEquals("[食用油]", shown(kinds, "SYY"));
		assertEquals("[鸡蛋]", shown(kinds, "蛋"));
		// The "no match" text stays hidden while something matches and appears only once the list
		// is empty.
		assertEquals(View.GONE, error.getVisibility());
		assertEquals("[]", shown(kinds, "xyz"));
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("[大米]", shown(kinds, "dami"));
		ListView list = kinds.findViewById(R.id.kindlistview);
		// Row 0 of the list filtered by "dami" is 大米. Its unit, 公斤, is then shown on the form.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(screen).receiveResult(pick, shadowOf(kinds).getResultCode(), shadowOf(kinds).getResultIntent());
		assertEquals("公斤", ((TextView) screen.findViewById(R.id.newexpenses_unit)).getText().toString());

		screen.findViewById(R.id.newexpenses_date_choose).performClick();
		Intent date = shadowOf(screen).getNextStartedActivity();
		ChooseDate dates = Robolectric.buildActivity(ChooseDate.class, date).setup().get();
		((DatePicker) dates.findViewById(R.id.datepicker)).updateDate(2024, 4, 7);
		dates.findViewById(R.id.choosedateButton01).performClick();
		shadowOf(screen).receiveResult(date, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());
		assertEquals("2024年05月07日", ((TextView) screen.findViewById(R.id.newexpenses_date)).getText().toString());

		// a lone decimal point is no count
		((EditText) screen.findViewById(R.id.newexpenses_unitprice_edit)).setText("36.5");
		((EditText) screen.findViewById(R.id.newexpenses_count_edit)).setText(".");
		// The earlier refusal left the same toast text, so the reset ensures the assert sees a new
		// one.
		ShadowToast.reset();
		screen.findViewById(R.id.newexpenses_Button01).performClick();
		assertEquals(screen.getString(R.string.PLEASE_ENTER_THE_PRICE_COUNT), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.newexpenses_count_edit)).setText("3");
		((EditText) screen.findViewById(R.id.expenses_remarks)).setText("早市");
		IncomeTest.takePhoto(screen, R.id.newexpenses_img_button, false);
		screen.findViewById(R.id.newexpenses_Button01).performClick();
		StockData.confirm();

		assertEquals(1, StubServer.records("expenddetail").size());
		// Money carries the typed 36.5 as it stands, not 3 × 36.5 = 109.5. The same 36.5 is saved
		// as m_ExpensesTotal below.
		assertTrue(StubServer.records("expenddetail").get(0).contains("<Date>2024年05月07日</Date><DataId>11</DataId>"
				+ "<DataTitle>大米</DataTitle><Count>3</Count><Unit>公斤</Unit><Money>36.5</Money>"));
		assertEquals(screen.getString(R.string.UPDATE_SUCC), ShadowToast.getTextOfLatestToast());
		DBAdapter db = StockData.db();
		ExpensesSQLItem[] saved = db.GetALLExpenses();
		db.CloseDB();
		assertEquals(1, saved.length);
		// State 0 marks an expense the server accepted.
		assertEquals(0, saved[0].m_ExpensesState);
		assertEquals(480, photoWidth(saved[0].m_ExpensesImage));
		assertTrue(StubServer.records("expenddetail").get(0).contains("<Image>" + saved[0].m_ExpensesImage + "</Image>"));
		assertEquals("11 2024年05月07日 3.0 36.5 早市", saved[0].m_ExpensesDataID + " " + saved[0].m_ExpensesDate + " "
				+ saved[0].m_ExpensesCount + " " + saved[0].m_ExpensesTotal + " " + saved[0].m_ExpensesRemarks);
		// An expense raises stock: 2 + 3 = 5.
		assertEquals(5.0, StockData.item("11").m_ItemInventory, 0);
		assertTrue(screen.isFinishing());
		assertFalse(StubServer.plainPaths.contains("/result/xml/expenddetail"));
	}

	/** A rejected password saves no expense, so the stock must not rise either; the password dialog opens. */
	@Test
	public void passwordErrorSavesNothingAndLeavesStock() throws Exception {
		// With "old" the stub answers with a password error, which the app meets with MyDialog.
		StockData.login("old", 2);
		ActivityExpenses screen = Robolectric.buildActivity(ActivityExpenses.class).setup().get();
		screen.findViewById(R.id.newexpenses_kind_ll).performClick();
		// Returns a kind directly, with the "kind_name" extra, instead of going through
		// ChooseKind.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("kind_name", "大米"));
		((EditText) screen.findViewById(R.id.newexpenses_unitprice_edit)).setText("10");
		((EditText) screen.findViewById(R.id.newexpenses_count_edit)).setText("3");
		screen.findViewById(R.id.newexpenses_Button01).performClick();
		StockData.confirm();

		assertTrue(ShadowDialog.getLatestDialog() instanceof MyDialog);
		assertEquals(0, StubServer.records("expenddetail").size());
		DBAdapter db = StockData.db();
		assertEquals(0, db.GetALLExpenses().length);
		db.CloseDB();
		// Stock stays at 2 because no expense was stored.
		assertEquals(2.0, StockData.item("11").m_ItemInventory, 0);
	}

	/** C9: the history lists expenses newest first with their state; re-upload sends one, delete takes its count off. */
	@Test
	public void historyReuploadsAndDeletes() throws Exception {
		// Stock of 5 for item 11 and 8 for item 12. The two seeded expenses are added without
		// touching stock.
		StockData.login("pass123", 5, 8);
		IncomeTest.login("canteen03", "a&b+1=%");
		DBAdapter db = StockData.db();
		for (String dataId : new String[] { "11", "12" }) {
			ExpensesSQLItem e = new ExpensesSQLItem();
			e.m_ExpensesDataID = dataId;
			// The date comes from the id's second digit: "11" gives 2024年05月01日 and "12" gives
			// 2024年05月02日.
			e.m_ExpensesDate = "2024年05月0" + dataId.charAt(1) + "日";
			e.m_ExpensesCount = 3;
			e.m_ExpensesTotal = e.m_ExpensesUnitPrice = 20;
			e.m_ExpensesRemarks = "";
			e.m_ExpensesState = 1;
			db.AddExpenses(e);
		}
		db.CloseDB();
		ActivityController<ActivityExpensesHisItem> shown = Robolectric.buildActivity(ActivityExpensesHisItem.class).setup();
		ActivityExpensesHisItem list = shown.get();
		// Newest date first, so 面粉 (2024年05月02日) is row 0.
		assertTrue(Screens.text(list), Screens.text(list).contains("面粉\n2024年05月02日\n未上传\n大米\n2024年05月01日\n未上传"));

		ListView rows = list.findViewById(R.id.mylistview);
		// Row 1 is 大米, dated 2024年05月01日.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity details = Screens.launch(shadowOf(list).getNextStartedActivity());
		assertTrue(Screens.text(details), Screens.text(details).contains("支出种类:大米\n数量:3.0公斤\n总价:20.0元"));
		details.findViewById(R.id.he_Button01).performClick();
		StockData.confirm();
		assertTrue(StubServer.records("expenddetail").get(0).contains("<DataTitle>大米</DataTitle><Count>3.0</Count>"));
		assertTrue(details.isFinishing());
		// Pause, resume and an idle main looper make the list reload with the new state.
		shown.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.text(list), Screens.text(list).contains("大米\n2024年05月01日\n已上传"));

		// Row 0 is 面粉. Deleting it takes its count of 3 off stock, 8 − 3 = 5, and leaves 大米 at 5.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		details = Screens.launch(shadowOf(list).getNextStartedActivity());
		details.findViewById(R.id.he_Button02).performClick();
		StockData.confirm();
		db = StockData.db();
		assertEquals(1, db.GetALLExpenses().length);
		db.CloseDB();
		assertEquals(5.0, StockData.item("12").m_ItemInventory, 0);
		assertEquals(5.0, StockData.item("11").m_ItemInventory, 0);
		assertFalse(StubServer.plainPaths.contains("/result/xml/expenddetail"));
	}

	/** The width of a saved photo: the camera's 1600 pixels shrunk to 480. */
	static int photoWidth(String base64) {
		// Decodes with the app's own base64 routine, then reads the JPEG's width.
		byte[] jpeg = CommonFunc.decBase64S2B(base64);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	/** Types into ChooseKind's filter and returns the names its list then shows. */
	private static String shown(ChooseKind kinds, String typed) {
		((EditText) kinds.findViewById(R.id.choose_kind_edit)).setText(typed);
		// Running the main looper lets the filter's posted work refill the list before its rows
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = kinds.findViewById(R.id.kindlistview);
		List<String> names = new ArrayList<>();
		// Only child views that were laid out are read, and their order is the list's order.
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.kind_txt)).getText().toString());
		return names.toString();
	}
}
