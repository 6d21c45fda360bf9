/*
 * Checks the home tab: its three totals, read from the database, and the screen each of its eight
 * entries opens. The first test sees zeros on an empty database, adds two incomes and one expense
 * through DBAdapter, and uses pause and resume to make the screen reload. The second clicks each
 * entry in turn and reads the activity that click started.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** C5: the home tab's totals from the database and its eight entries. */
@RunWith(AppTestRunner.class)
public class ClientHomeTest {
	private static String totals(Activity home) {
		// Joins income, expense and balance with spaces so one assertion checks all three.
		return ((TextView) home.findViewById(R.id.txt_Income_Funds)).getText() + " "
				+ ((TextView) home.findViewById(R.id.txt_Expenses_Funds)).getText() + " "
				+ ((TextView) home.findViewById(R.id.txt_Balance_Funds)).getText();
	}

	@Test
	public void showsTotalsFromDatabase() {
		ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
		assertEquals("0.00元 0.00元 0.00元", totals(controller.get()));

		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.OpenDB();
		// Two incomes totalling 100.5 + 20 = 120.50.
		for (double money : new double[] { 100.5, 20 }) {
			IncomeSQLItem income = new IncomeSQLItem();
			income.m_IncomeCount = money;
			db.AddIncome(income);
		}
		ExpensesSQLItem expense = new ExpensesSQLItem();
		// Balance: 120.50 - 130.75 = -10.25, shown with two decimals and its minus sign.
		expense.m_ExpensesTotal = 130.75;
		db.AddExpenses(expense);
		db.CloseDB();

		// The totals change only after resume re-reads the database.
		controller.pause().resume();
		assertEquals("120.50元 130.75元 -10.25元", totals(controller.get()));
	}

	@Test
	public void entriesOpenTheirScreens() {
		Activity home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Keeps the entries in insertion order, so the clicks run in a fixed sequence.
		Map<Integer, Class<?>> entries = new LinkedHashMap<>();
		entries.put(R.id.btn_Income_Add, ActivityInCome.class);
		entries.put(R.id.btn_Income_History, ActivityInComeHis.class);
		entries.put(R.id.btn_Expenses_Add, ActivityExpenses.class);
		entries.put(R.id.btn_Expenses_History, ActivityExpensesHisItem.class);
		entries.put(R.id.Ll_FeedBack, ActivityDayBack.class);
		entries.put(R.id.btn_FeedBack_History, ActivityDayBackHisItem.class);
		entries.put(R.id.Ll_Check_Stock, ActivityCheckStock.class);
		entries.put(R.id.Ll_Blogs, ActivityNotes.class);
		for (Map.Entry<Integer, Class<?>> entry : entries.entrySet()) {
			home.findViewById(entry.getKey()).performClick();
			assertEquals(entry.getValue().getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
